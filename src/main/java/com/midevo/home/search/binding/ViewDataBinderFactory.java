/*
 * Creates the RecyclerView view holder for each kind of search row. createViewHolder switches on
 * the entry's SearchEntry.Type, inflates the matching layout into the parent without attaching it,
 * and wraps the view in the binder that later fills it from entries. The factory builds one
 * SelfUpdatingIconBitmapCache in its constructor and hands it to every online and promoted
 * suggestion holder, so they all share it. cancelIconDownloads and cleanUp forward to that same
 * cache.
 */
package com.midevo.home.search.binding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.midevo.home.R;
import com.midevo.home.search.SearchAdapter;
import com.midevo.home.search.SelfUpdatingIconBitmapCache;
import com.midevo.home.search.entry.SearchEntry;
import com.midevo.home.search.suggest.SuggestionEntryViewDataBinder;
import com.midevo.home.settings.UserSettings;

public class ViewDataBinderFactory {

    private final SelfUpdatingIconBitmapCache mDownloader;

    public ViewDataBinderFactory(Context context,
            SelfUpdatingIconBitmapCache.DownloadListener downloadListener) {
        mDownloader =
                new SelfUpdatingIconBitmapCache(context, downloadListener);
    }

    /**
     * Several types share a holder. ONLINE_SEARCH_RESULT and PROMOTED_SEARCH_RESULT both get a
     * suggestion holder built from online_search_suggestion_container. LOCAL_HEADING and
     * ONLINE_HEADING both get a heading holder. The heading holder ignores the listener and
     * settings arguments.
     */
    public SearchViewDataBinder createViewHolder(ViewGroup parent,
            SearchEntry.Type type,
            SearchAdapter.SearchSuggestionEventListener listener,
            UserSettings userSettings) {
        SearchViewDataBinder result;
        switch (type) {
            case LOCAL_SEARCH_RESULT:
                result = createSuggestionViewHolder(parent, listener);
                break;
            case ONLINE_SEARCH_RESULT:
            case PROMOTED_SEARCH_RESULT:
                result = createOnlineSearchViewHolder(parent, listener, mDownloader, userSettings);
                break;
            case ONLINE_HEADING:
            case LOCAL_HEADING:
                result = createHeadingViewHolder(parent);
                break;
            case SEARCH_ON_GOOGLE_PLAY_BUTTON:
                result = createGooglePlayButtonHolder(parent, listener, userSettings);
                break;
            // Every constant that SearchEntry.Type declares has a case above, so this branch only
            // runs if a new constant is added without a case. A null type fails earlier, with a
            // NullPointerException at the switch.
            default:
                throw new IllegalArgumentException("Unknown type: " + type.toString());
        }
        return result;
    }

    private SearchViewDataBinder createHeadingViewHolder(ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // Passing false for attachToRoot applies the parent's layout params but leaves adding the
        // view to the RecyclerView. The RecyclerView attaches holder views itself.
        View onlineTitleContainer =
                layoutInflater.inflate(R.layout.online_title_container, parent, false);
        return new HeadingViewDataBinder(onlineTitleContainer);
    }

    private SearchViewDataBinder createOnlineSearchViewHolder(ViewGroup parent,
                SearchAdapter.SearchSuggestionEventListener listener,
                SelfUpdatingIconBitmapCache downloader,
                UserSettings userSettings) {

        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View searchSuggestionView =
                layoutInflater.inflate(R.layout.online_search_suggestion_container, parent, false);
        // The downloader passed here is the factory's own mDownloader, so all suggestion holders
        // from this factory use one icon cache.
        return new SuggestionEntryViewDataBinder(searchSuggestionView, listener, downloader,
                userSettings);
    }

    private SearchViewDataBinder createSuggestionViewHolder(ViewGroup parent,
            SearchAdapter.SearchSuggestionEventListener listener) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // LocalSearchEntryViewDataBinder casts this view to TextView when binding and to
        // LocalSearchItemView on click. The root of local_search_item_container must therefore be
        // of those types.
        View itemContainerView =
                layoutInflater.inflate(R.layout.local_search_item_container, parent, false);
        return new LocalSearchEntryViewDataBinder(itemContainerView, listener);
    }

    /**
     * Only reaches the shared cache, so holders that are already bound keep using the same
     * instance afterwards.
     */
    public void cancelIconDownloads() {
        mDownloader.cancel();
    }

    /**
     * Forwards to the shared cache's cleanUp. Holders created earlier still hold a reference to
     * that cache.
     */
    public void cleanUp() {
        mDownloader.cleanUp();
    }

    private SearchViewDataBinder createGooglePlayButtonHolder(ViewGroup parent,
                SearchAdapter.SearchSuggestionEventListener listener,
                UserSettings userSettings) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // GooglePlayDataBinder casts this inflated root to TextView, so the layout's root view
        // must be a TextView.
        View googlePlayButton =
                layoutInflater.inflate(R.layout.googleplay_button_container, parent, false);
        return new GooglePlayDataBinder(googlePlayButton, listener, userSettings);
    }
}

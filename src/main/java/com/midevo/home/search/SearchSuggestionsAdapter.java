/*
 * Feeds a search list with a fixed heading at index 0, followed by local suggestion entries built
 * from SearchSuggestionsModel. When the online feature is on and online suggestions are enabled,
 * it also hands its shared entry list to an OnlineSuggestions object, which reports its own
 * inserts and removals back through the NotifyContainerChanged callbacks. As a model observer it
 * rebuilds the local entries on every model change. The settings listener only acts between
 * registerForModelChanges and unregisterForModelChanges. onDestroy detaches from the model and
 * cleans up the online part.
 */
package com.midevo.home.search;

import android.content.Context;

import com.midevo.home.R;
import com.midevo.home.data.Item;
import com.midevo.home.model.ModelObserver;
import com.midevo.home.search.entry.HeadingEntry;
import com.midevo.home.search.entry.SearchEntry;
import com.midevo.home.search.suggest.OnlineSuggestions;
import com.midevo.home.search.suggest.OnlineSuggestionsStatusCallback;
import com.midevo.home.settings.UserSettings;

import java.util.List;

public class SearchSuggestionsAdapter extends SearchAdapter implements ModelObserver, NotifyContainerChanged {
    private final SearchSuggestionsModel mSuggestionsModel;
    /**
     * Null when the online feature is off or online suggestions were disabled at construction,
     * which is why every use checks for null.
     */
    private OnlineSuggestions mOnlineSuggestions;
    /**
     * Stays null when the online feature is off, which turns registerForModelChanges and
     * unregisterForModelChanges into no-ops.
     */
    private UserSettings.UserSettingsListener mUserSettingsListener;

    public SearchSuggestionsAdapter(Context context, UserSettings userSettings, SearchSuggestionsModel suggestionsModel, int nbrOfColumns,
            OnlineSuggestionsStatusCallback onLoadedListener) {
        super(context, nbrOfColumns, userSettings);
        mSuggestionsModel = suggestionsModel;
        mSuggestionsModel.addModelObserver(this);
        // The heading must go in before any local items, because getLocalSuggestionStartIndex
        // assumes it sits at index 0.
        addSuggestionsHeader(context);
        // If the model is not loaded yet, local items arrive later through onModelChanged.
        if (mSuggestionsModel.isLoaded()) {
            updateLocalItems();
        }
        if (userSettings.isOnlineSuggestionsFeatureOn()) {
            initOnlineSuggestions(context, onLoadedListener);
        }
    }

    private void initOnlineSuggestions(Context context, OnlineSuggestionsStatusCallback onLoadedListener) {
        mUserSettingsListener = new UserSettings.UserSettingsListener.Adapter() {
            @Override
            public void onOnlineSuggestionsStatusChanged(boolean onlineSuggestionsOn) {
                mSuggestionsModel.setOnlineSuggestionsEnabled(onlineSuggestionsOn);
            }
        };

        // Decided once, here; a later settings toggle only changes the model's result limit
        // through the listener and never creates or drops the OnlineSuggestions object.
        if (mUserSettings.isOnlineSuggestionsEnabled()) {
            mOnlineSuggestions = new OnlineSuggestions(context, mViewBinderFactory, mSearchEntries, this, mUserSettings, onLoadedListener);
        } else {
            mOnlineSuggestions = null;
        }
    }

    public void registerForModelChanges() {
        if (mUserSettingsListener != null) {
            mUserSettings.addUserSettingsListener(mUserSettingsListener);
            // Pushes the current setting right away, so a change made while unregistered is still
            // applied.
            mSuggestionsModel.setOnlineSuggestionsEnabled(mUserSettings.isOnlineSuggestionsEnabled());
        }
    }

    public void unregisterForModelChanges() {
        if (mUserSettingsListener != null) {
            mUserSettings.removeUserSettingsListener(mUserSettingsListener);
        }
    }

    @Override
    public void onModelChanged() {
        updateLocalItems();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSuggestionsModel.removeModelObserver(this);
        if (mOnlineSuggestions != null) {
            mOnlineSuggestions.cleanUp();
        }
    }

    private void updateLocalItems() {
        // Clears every earlier local result first, so repeated model changes never duplicate
        // entries; the heading and online entries keep their types and stay.
        mSearchEntries.removeTypes(SearchEntry.Type.LOCAL_SEARCH_RESULT);
        int localSuggestionPosition = getLocalSuggestionStartIndex();
        List<Item> suggestions = mSuggestionsModel.getAvailableItems();
        for (Item item : suggestions) {
            SearchEntry searchItem = SearchAdapterHelper.getSearchEntry(item);
            if (searchItem != null) {
                // Example: if the model returns A, B, C and B has no search entry, A lands at
                // index 1 and C at index 2, before any entries that follow.
                mSearchEntries.add(localSuggestionPosition++, searchItem);
            }
        }
        // A full refresh, because the entries after the local block may have shifted.
        notifyDataSetChanged();
    }

    private void addSuggestionsHeader(Context context) {
        String title = context.getString(R.string.search_suggestions_heading);
        String content = context.getString(R.string.search_suggestions_subheading);
        HeadingEntry header = new HeadingEntry(SearchEntry.Type.LOCAL_HEADING, title, content, false);
        mSearchEntries.add(0, header);
        notifyItemInserted(0);
    }

    private int getLocalSuggestionStartIndex() {
        return 1;
    }

    @Override
    public void onModelItemChanged(Item item) {
        // No specific action required for now.
    }

    @Override
    public void onModelOrderChanged() {
        // No specific action required for now.
    }

    @Override
    public void itemRangeInserted(int positionStart, int itemCount) {
        // Zero-length ranges are dropped instead of forwarded.
        if (itemCount > 0) {
            notifyItemRangeInserted(positionStart, itemCount);
        }
    }

    @Override
    public void itemRangeRemoved(int positionStart, int itemCount) {
        if (itemCount > 0) {
            notifyItemRangeRemoved(positionStart, itemCount);
        }
    }

    @Override
    public void dataSetChanged() {
        notifyDataSetChanged();
    }

    public void reloadPersonalizedRecommendations(Context context) {
        if (mOnlineSuggestions != null) {
            mOnlineSuggestions.reloadPersonalizedRecommendations(context);
        }
    }

    public void updateRecommendations(Context context) {
        if (mOnlineSuggestions != null) {
            mOnlineSuggestions.update(context);
        }
    }

}

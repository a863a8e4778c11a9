/*
 * RecyclerView adapter over a SearchEntryContainer, laid out in a grid. Each entry's Type ordinal
 * is its view type; ViewDataBinderFactory builds a holder per type with the suggestion listener
 * and user settings. The span lookup gives headings, online and promoted results and the Google
 * Play button the full row, and other entries one column. A selected position is tracked, but a
 * row shows selected only while view selection is enabled. Downloaded icons refresh the matching
 * suggestion row.
 */
package com.midevo.home.search;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.midevo.home.search.binding.SearchViewDataBinder;
import com.midevo.home.search.binding.ViewDataBinderFactory;
import com.midevo.home.search.entry.LocalSearchEntry;
import com.midevo.home.search.entry.SearchEntry;
import com.midevo.home.search.entry.SuggestionEntry;
import com.midevo.home.settings.UserSettings;

import java.security.InvalidParameterException;

public class SearchAdapter extends RecyclerView.Adapter<SearchViewDataBinder>
        implements SelfUpdatingIconBitmapCache.DownloadListener {

    private static final String TAG = SearchAdapter.class.getSimpleName();

    public interface SearchSuggestionEventListener {
        void onSuggestionClick(int adapterPosition, View view);

        void onSuggestionClick(String query, String packageName);
    }

    private final SpanSizeLookup mSpanSizeLookup;
    /**
     * Grid column count; full-width entry types span this many columns.
     */
    private final int mNbrOfSearchColumns;
    protected final ViewDataBinderFactory mViewBinderFactory;
    protected final UserSettings mUserSettings;
    private SearchSuggestionEventListener mSuggestionEventListener;

    /**
     * Backing list for every adapter position; counts and lookups all read it.
     */
    final SearchEntryContainer mSearchEntries = new SearchEntryContainer();

    /**
     * -1 means no selection; any value outside 0..count-1 is treated as none.
     */
    private int mSelectedPosition = -1;
    private boolean mIsViewSelectionEnabled = false;

    SearchAdapter(Context context, int nbrOfSearchColumns, UserSettings homeSettings) {
        // Stable ids come from each entry's getId, so those ids must stay unique across entries.
        setHasStableIds(true);
        mSpanSizeLookup = new SpanSizeLookup();
        mNbrOfSearchColumns = nbrOfSearchColumns;
        mViewBinderFactory = new ViewDataBinderFactory(context, this);
        mUserSettings = homeSettings;
    }

    @Override
    public long getItemId(int position) {
        return mSearchEntries.get(position).getId();
    }

    public void onDestroy() {
        mViewBinderFactory.cleanUp();
        setSearchSuggestionEventListener(null);
    }

    /**
     * Integer.MIN_VALUE stands for no local entry.
     */
    public int getFirstSearchSuggestionId() {
        int id = Integer.MIN_VALUE;
        LocalSearchEntry localSearchEntry = mSearchEntries.getFirstLocalSearchEntry();
        if (localSearchEntry != null) {
            id = localSearchEntry.getSuggestionId();
        }
        return id;
    }

    /**
     * Linear scan that returns the first local entry with this suggestion id, or -1 when none
     * matches.
     */
    public int getPositionFromSuggestionId(int id) {
        int nbrOfItems = getItemCount();
        for (int position = 0; position < nbrOfItems; ++position) {
            final SearchEntry searchEntry = mSearchEntries.get(position);
            if (searchEntry instanceof LocalSearchEntry) {
                if (((LocalSearchEntry) searchEntry).getSuggestionId() == id) {
                    return position;
                }
            }
        }
        return -1;
    }

    public String getFirstSearchLabel() {
        String label = null;
        LocalSearchEntry localSearchEntry = mSearchEntries.getFirstLocalSearchEntry();
        if (localSearchEntry != null) {
            label = localSearchEntry.getLabel();
        }
        return label;
    }

    /**
     * Null when the stored position is out of range, for example after the list shrank.
     */
    public SearchEntry getSelectedSearchEntry() {
        return getSearchEntry(mSelectedPosition);
    }

    private SearchEntry getSearchEntry(int position) {
        SearchEntry searchEntry = null;
        if (isPositionLegal(position)) {
            searchEntry = mSearchEntries.get(position);
        }
        return searchEntry;
    }

    public boolean isLocalSearchEntry(int position) {
        SearchEntry searchEntry = getSearchEntry(position);
        return searchEntry != null && searchEntry.getType() == SearchEntry.Type.LOCAL_SEARCH_RESULT;
    }

    public boolean isSearchEntrySelectable(int position) {
        final SearchEntry searchEntry = getSearchEntry(position);
        return searchEntry != null && searchEntry.isSelectable();
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    /**
     * Changes the selected position, refreshes the previously and newly selected entries and
     * scrolls to the new one if it is a legal position.
     */
    public void setSelectedPosition(int newSelectedPosition, GridLayoutManager gridLayoutManager) {
        // The old position is kept so both rows are rebound: moving from 3 to 5 refreshes 3 and 5
        // and scrolls to 5, while setting -1 only refreshes the old row.
        int previousSelectedPosition = mSelectedPosition;
        mSelectedPosition = newSelectedPosition;
        if (isPositionLegal(previousSelectedPosition)) {
            notifyItemChanged(previousSelectedPosition);
        }
        if (isPositionLegal(mSelectedPosition)) {
            notifyItemChanged(mSelectedPosition);
            gridLayoutManager.scrollToPosition(mSelectedPosition);
        }
    }

    public void setSearchSuggestionEventListener(SearchSuggestionEventListener listener) {
        mSuggestionEventListener = listener;
    }

    /**
     * Rebinds all rows, since each row's selected state depends on this flag.
     */
    public void enableViewSelection(boolean enableViewSelection) {
        mIsViewSelectionEnabled = enableViewSelection;
        notifyDataSetChanged();
    }

    public int getNumberOfColumns() {
        return mNbrOfSearchColumns;
    }

    @Override
    public SearchViewDataBinder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        SearchViewDataBinder binder = null;
        // Only ordinals of SearchEntry.Type are accepted; any other view type is logged and yields
        // a null holder.
        if (viewType >= 0 && viewType < SearchEntry.Type.values().length) {
            binder = mViewBinderFactory.createViewHolder(viewGroup,
                    SearchEntry.Type.values()[viewType], mSuggestionEventListener, mUserSettings);
        } else {
            Log.e(TAG, "Tried to instantiate illegal type: " + viewType);
        }
        return binder;
    }

    @Override
    public void onBindViewHolder(SearchViewDataBinder viewHolder, int position) {
        SearchEntry searchEntry = mSearchEntries.get(position);

        try {
            // A binding error is logged, and the row still gets its selected state below.
            viewHolder.bind(searchEntry);
        } catch (InvalidParameterException e) {
            Log.e(TAG, "Binding error.", e);
        }

        // Selection is shown only while enabled, even if mSelectedPosition is legal.
        boolean selected = mIsViewSelectionEnabled && position == mSelectedPosition;
        viewHolder.itemView.setSelected(selected);
    }

    @Override
    public int getItemCount() {
        return mSearchEntries.getCount();
    }

    public SpanSizeLookup getSpanSizeLookup() {
        return mSpanSizeLookup;
    }

    /**
     * Delegates to getItemSpan so spans follow the current entries.
     */
    private class SpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        @Override
        public int getSpanSize(int position) {
            return getItemSpan(position);
        }
    }

    private int getItemSpan(int position) {
        // Out-of-range positions and single-column types span 1.
        int itemSpan = 1;
        if (isPositionLegal(position)) {
            SearchEntry.Type type = mSearchEntries.get(position).getType();
            switch (type) {
                case LOCAL_HEADING:
                case ONLINE_HEADING:
                case ONLINE_SEARCH_RESULT:
                case PROMOTED_SEARCH_RESULT:
                case SEARCH_ON_GOOGLE_PLAY_BUTTON:
                    itemSpan = mNbrOfSearchColumns;
                    break;
                default:
                    // Other types occupy a single column
                    break;
            }
        }
        return itemSpan;
    }

    @Override
    public int getItemViewType(int position) {
        // Illegal positions give -1, which onCreateViewHolder rejects.
        int itemViewType = -1;
        if (isPositionLegal(position)) {
            itemViewType = mSearchEntries.get(position).getType().ordinal();
        }
        return itemViewType;
    }

    @Override
    public void onIconDownloaded(String packageName) {
        // The position found for the package is used only when the entry there is a suggestion
        // with that same package name, so other rows are not refreshed by mistake.
        int position = mSearchEntries.getPosition(packageName);
        if (isPositionLegal(position)) {
            SearchEntry entry = mSearchEntries.get(position);
            if (entry instanceof SuggestionEntry
                    && ((SuggestionEntry) entry).getPackageName().equals(packageName)) {
                notifyItemChanged(position);
            }
        }
    }

    /**
     * Checked against the current item count, so the result can change as entries are added or
     * removed.
     */
    public boolean isPositionLegal(int position) {
        return position >= 0 && position < getItemCount();
    }
}

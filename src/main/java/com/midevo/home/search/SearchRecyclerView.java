/*
 * Moves a selection through a SearchAdapter with the D-pad and turns Enter into listener
 * callbacks. No selection is stored here: each move reads the adapter's current position, computes
 * the next selectable position, and reports it through onSelectedPositionChanged, so the listener
 * must apply it to the adapter for the next key press to start from there. Local entries form a
 * grid of getNumberOfColumns columns, so up and down on them jump a row, while left, right and
 * moves between other entries step linearly. Enter dispatches on the selected entry's type, and
 * online and Google Play actions are logged with the user settings.
 */
package com.midevo.home.search;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.midevo.home.search.entry.GooglePlayEntry;
import com.midevo.home.search.entry.LocalSearchEntry;
import com.midevo.home.search.entry.SearchEntry;
import com.midevo.home.search.entry.SuggestionEntry;
import com.midevo.home.search.suggest.OnlineSuggestions;
import com.midevo.home.settings.UserSettings;

public class SearchRecyclerView extends RecyclerView {

    /**
     * Receives selection changes and Enter actions; the two Enter overloads carry either a query
     * with an optional genre or a local suggestion id.
     */
    public static interface SearchRecyclerViewListener {
        void onSearchSuggestionItemKeyEnterEvent(String pkgName, String genre);

        void onSearchSuggestionItemKeyEnterEvent(int suggestionId);

        void onSelectedPositionChanged(int selectedPosition);
    }

    private SearchRecyclerViewListener mListener;
    /**
     * Passed to OnlineSuggestions tracking on Enter; it stays null until setUserSettings is
     * called.
     */
    private UserSettings mUserSettings;

    public SearchRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewListener(SearchRecyclerViewListener listener) {
        mListener = listener;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        // Make sure that a view is selected when focus is gained.
        final Adapter adapter = getAdapter();
        // Gaining focus selects the first selectable entry from position 0, while losing focus, an
        // empty adapter or an adapter that is not a SearchAdapter reports -1 instead. Nothing is
        // reported unless both an adapter and a listener exist.
        if (adapter != null && mListener != null) {
            int nextSelectedPosition = -1;
            if (gainFocus && adapter.getItemCount() > 0 && adapter instanceof SearchAdapter) {
                final int startPos = 0;
                nextSelectedPosition = getNextSelectablePositionDownwards(startPos, (SearchAdapter) adapter);
            }
            mListener.onSelectedPositionChanged(nextSelectedPosition);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        SearchAdapter adapter = null;
        if (getAdapter() instanceof SearchAdapter) {
            adapter = (SearchAdapter) getAdapter();
        }

        final boolean successful;
        // Keys are handled only while the adapter has a selection and items; otherwise false is
        // returned without calling super, which leaves the key to other handlers.
        if (adapter != null && adapter.getSelectedPosition() != RecyclerView.NO_POSITION
                && adapter.getItemCount() != 0) {
            switch(keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    successful = handleKeyNavigationEvent(keyCode, adapter);
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    SearchEntry searchEntry = adapter.getSelectedSearchEntry();
                    successful = handleKeyEnterEvent(searchEntry);
                    break;
                // Keys other than the D-pad and Enter fall back to RecyclerView's own handling.
                default:
                    successful = super.onKeyDown(keyCode, event);
                    break;
            }
        } else {
            successful = false;
        }

        return successful;
    }

    private boolean handleKeyNavigationEvent(int keyCode, SearchAdapter adapter) {
        boolean successful = false;
        int nextSelectedPosition;

        switch(keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                nextSelectedPosition = getNextSelectablePositionUpwards(adapter);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                nextSelectedPosition = getNextSelectablePositionDownwards(adapter);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                nextSelectedPosition = getNextSelectablePositionToTheLeft(adapter);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                nextSelectedPosition = getNextSelectablePositionToTheRight(adapter);
                break;
            default:
                nextSelectedPosition = RecyclerView.NO_POSITION;
                break;
        }

        // The key is consumed only when a listener exists and the adapter accepts the computed
        // position; when no position is found, the event is left unconsumed.
        if (mListener != null && adapter.isPositionLegal(nextSelectedPosition)) {
            mListener.onSelectedPositionChanged(nextSelectedPosition);
            successful = true;
        }

        return successful;
    }

    /**
     * Left and right ignore rows: they step to the nearest selectable position before or after the
     * current one, so left from the first column can land at the end of the previous row.
     */
    private int getNextSelectablePositionToTheLeft(SearchAdapter adapter) {
        final int startPos = adapter.getSelectedPosition() - 1;
        return getNextSelectablePositionUpwards(startPos, adapter);
    }

    private int getNextSelectablePositionToTheRight(SearchAdapter adapter) {
        final int startPos = adapter.getSelectedPosition() + 1;
        return getNextSelectablePositionDownwards(startPos, adapter);
    }

    private int getNextSelectablePositionUpwards(SearchAdapter adapter) {
        final int currentlySelectedPosition = adapter.getSelectedPosition();

        // If current search entry is a local search entry, then get the first entry upwards
        // that is located in a different row.
        // All other entries will be a direct sibling to the selected position.
        final int positionOffset;
        // For a local entry, the scan starts one row up in the same column; with 4 columns and
        // selection 6, it starts at 2 and walks backward to the first selectable position.
        if (adapter.isLocalSearchEntry(currentlySelectedPosition)) {
            positionOffset = -adapter.getNumberOfColumns();
        } else {
            positionOffset = -1;
        }
        final int startPos = currentlySelectedPosition + positionOffset;
        return getNextSelectablePositionUpwards(startPos, adapter);
    }

    private int getNextSelectablePositionUpwards(int startPos, SearchAdapter adapter) {
        // A negative startPos skips the loop and yields NO_POSITION.
        for (int i = startPos; i >= 0; i--) {
            if (adapter.isSearchEntrySelectable(i)) {
                return i;
            }
        }

        return RecyclerView.NO_POSITION;
    }

    private int getNextSelectablePositionDownwards(SearchAdapter adapter) {
        final int currentlySelectedPos = adapter.getSelectedPosition();

        // If current entry is a local search entry, then we need to search for the next local
        // entry that is positioned in a different row.
        int nextPos = RecyclerView.NO_POSITION;
        if (adapter.isLocalSearchEntry(currentlySelectedPos)) {
            // Active search is ongoing and currentlySelectedPos is pointing to a local search
            // entry. It means that if it exists another local search entry then it has to
            // start on any of the next rows that comes after currentlySelectedPos's row.
            final int numCols = adapter.getNumberOfColumns();
            // Scans backward from the cell directly below to the cell right after the current one,
            // so a shorter next row yields its last local entry. With 4 columns and selection 2,
            // positions 6 down to 3 are checked, and if only 0 to 5 are local, 5 is found.
            final int nextLocalSearchEntryPos = getNextLocalSearchEntryPositionUpwards(
                    currentlySelectedPos + numCols, currentlySelectedPos + 1, adapter);

            if (nextLocalSearchEntryPos != RecyclerView.NO_POSITION) {
                // First possible local search entry to be shown in the search panel grid
                final int firstPos = getNextLocalSearchEntryPositionDownwards(0, adapter);
                if (firstPos != RecyclerView.NO_POSITION) {
                    // Rows are counted from the first local entry rather than from position 0,
                    // since other entries may come before the grid. In the example with firstPos
                    // 0, the rows are 0 and 1, so 5 is chosen; with selection 1 and locals 0 to 3,
                    // candidate 3 is still on row 0 and is rejected.
                    final int currentRow = (currentlySelectedPos - firstPos) / numCols;
                    final int nextRow = (nextLocalSearchEntryPos - firstPos) / numCols;
                    if (nextRow > currentRow) {
                        // The next selectable local search entry is positioned in a row
                        // that comes after the currently selected one
                        nextPos = nextLocalSearchEntryPos;
                    }
                }
            }
        }

        // There was no next local search entry. Try to find if there exists a next suggestion entry.
        if (nextPos == RecyclerView.NO_POSITION) {
            // This fallback is also the only path when the selection is not a local entry, so
            // moving down from a non-local entry reaches only other non-local entries.
            nextPos = getNextSelectableNonLocalSearchEntryPositionDownwards(currentlySelectedPos + 1, adapter);
        }

        return nextPos;
    }

    private int getNextSelectablePositionDownwards(int startPos, SearchAdapter adapter) {
        final int count = adapter.getItemCount();
        for (int i = startPos; i < count; i++) {
            if (adapter.isSearchEntrySelectable(i)) {
                return i;
            }
        }

        return RecyclerView.NO_POSITION;
    }

    private int getNextLocalSearchEntryPositionDownwards(int startPos, SearchAdapter adapter) {
        final int count = adapter.getItemCount();
        for (int i = startPos; i < count; i++) {
            if (adapter.isLocalSearchEntry(i)) {
                return i;
            }
        }

        return RecyclerView.NO_POSITION;
    }

    /**
     * Scans from startPos down to endPos inclusive and returns NO_POSITION when endPos is greater
     * than startPos.
     */
    private int getNextLocalSearchEntryPositionUpwards(int startPos, int endPos, SearchAdapter adapter) {
        for (int i = startPos; i >= endPos; i--) {
            if (adapter.isLocalSearchEntry(i)) {
                return i;
            }

        }

        return RecyclerView.NO_POSITION;
    }

    private int getNextSelectableNonLocalSearchEntryPositionDownwards(int startPos, SearchAdapter adapter) {
        final int size = adapter.getItemCount();
        for (int i = startPos; i < size; i++) {
            if (!adapter.isLocalSearchEntry(i) && adapter.isSearchEntrySelectable(i)) {
                return i;
            }
        }

        return RecyclerView.NO_POSITION;
    }

    /**
     * Types other than the three handled here leave the key unconsumed; each case relies on the
     * type for its cast.
     */
    private boolean handleKeyEnterEvent(SearchEntry searchEntry) {
        boolean successful = false;
        if (searchEntry != null && mListener != null) {
            switch (searchEntry.getType()) {
                case LOCAL_SEARCH_RESULT:
                    handleKeyEnterOnLocalEntry((LocalSearchEntry) searchEntry);
                    successful = true;
                    break;
                case ONLINE_SEARCH_RESULT:
                    // Log this action
                    OnlineSuggestions.trackOnlineSearchAction("SearchRecommendedClicked", mUserSettings);
                    handleKeyEnterOnSuggestionEntry((SuggestionEntry) searchEntry);
                    successful = true;
                    break;
                case SEARCH_ON_GOOGLE_PLAY_BUTTON:
                    // Log this action
                    OnlineSuggestions.trackOnlineSearchAction("SearchGooglePlayClicked", mUserSettings);
                    handleKeyEnterOnGooglePlayEntry((GooglePlayEntry) searchEntry);
                    successful = true;
                    break;
            }
        }
        return successful;
    }

    private void handleKeyEnterOnLocalEntry(LocalSearchEntry entry) {
        if (mListener != null) {
            mListener.onSearchSuggestionItemKeyEnterEvent(entry.getSuggestionId());
        }
    }

    private void handleKeyEnterOnSuggestionEntry(SuggestionEntry entry) {
        if (mListener != null) {
            // The package name is turned into a query by SuggestionEntry.formatQuery and passed
            // along with the entry's genre.
            final String queryText =
                    com.midevo.home.search.entry.SuggestionEntry.formatQuery(entry.getPackageName());
            mListener.onSearchSuggestionItemKeyEnterEvent(queryText, entry.getGenre());
        }
    }

    private void handleKeyEnterOnGooglePlayEntry(GooglePlayEntry entry) {
        if (mListener != null) {
            final String query = entry.getQuery();
            // The Google Play entry passes its query with a null genre through the same overload
            // used for suggestions.
            mListener.onSearchSuggestionItemKeyEnterEvent(query, null);
        }
    }

    public void setUserSettings(UserSettings userSettings) {
        mUserSettings = userSettings;
    }
}

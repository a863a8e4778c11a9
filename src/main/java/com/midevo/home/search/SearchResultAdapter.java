/*
 * Rebuilds the inherited entry list for each query: the trimmed query's local matches, already
 * sorted by SearchAdapterHelper, are followed by a single reused Google Play entry that carries
 * the query.
 */
package com.midevo.home.search;

import android.content.Context;
import android.text.TextUtils;

import com.midevo.home.R;
import com.midevo.home.search.entry.GooglePlayEntry;
import com.midevo.home.search.entry.LocalSearchEntry;
import com.midevo.home.settings.UserSettings;

import java.util.ArrayList;

public class SearchResultAdapter extends SearchAdapter {

    private final String mGooglePlayButtonLabel;
    private GooglePlayEntry mGooglePlayEntry;

    public SearchResultAdapter(Context context, int nbrOfColumns, UserSettings userSettings) {
        super(context, nbrOfColumns, userSettings);
        mGooglePlayButtonLabel = context.getString(R.string.search_panel_google_play_button_text);
    }

    public void update(String queryText) {
        String query = queryText;
        if (!TextUtils.isEmpty(queryText)) {
            query = queryText.trim();
        }

        // A null or whitespace-only query trims to empty, which leaves the list with neither local
        // matches nor a Google Play entry.
        mSearchEntries.clear();
        if (!TextUtils.isEmpty(query)) {
            ArrayList<LocalSearchEntry> querySearchEntries = SearchAdapterHelper.getSearchEntriesFromQuery(query);
            mSearchEntries.addAll(querySearchEntries);
        }
        updateGooglePlayEntry(query);
        notifyDataSetChanged();
    }

    private void updateGooglePlayEntry(String query) {
        if (mGooglePlayButtonLabel != null) {
            // The entry is created once and reused, so its search text changes only on nonempty
            // queries.
            if (mGooglePlayEntry == null) {
                mGooglePlayEntry = new GooglePlayEntry(mGooglePlayButtonLabel);
            }
            boolean validGoogleSearchQuery = !TextUtils.isEmpty(query);

            if (validGoogleSearchQuery) {
                mGooglePlayEntry.setSearchText(query);
                mSearchEntries.add(mGooglePlayEntry);
            }
        }
    }

    /**
     * Reads the retained entry, which still holds the text of the last nonempty query after an
     * empty update; the result is null before any entry exists.
     */
    public String getGooglePlayQuery() {
        String query = null;
        if (mGooglePlayEntry != null) {
            query = mGooglePlayEntry.getQuery();
        }
        return query;
    }
}

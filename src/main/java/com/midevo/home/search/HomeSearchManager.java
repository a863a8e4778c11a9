package com.midevo.home.search;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

/**
 * Handles the opening of the global search.
 */
public class HomeSearchManager {

    private static final String LOG_TAG = HomeSearchManager.class.getSimpleName();

    private final SearchManager mSearchManager;
    private final Context mContext;

    public HomeSearchManager(Context context) {
        mContext = context;
        mSearchManager = (SearchManager) mContext.getSystemService(Context.SEARCH_SERVICE);
    }

    /**
     * Launch search.
     *
     * @param initialQuery Text to display in the search text field
     * @param selectInitialQuery If {@code initialQuery} is a non-empty string, select it
     */
    public void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData) {
        // Returns silently when no global search activity is registered, so callers must not
        // assume the search opened.
        ComponentName globalSearchActivity = mSearchManager.getGlobalSearchActivity();
        if (globalSearchActivity == null) {
            Log.w(LOG_TAG, "No global search activity found.");
            return;
        }
        Intent intent = new Intent(SearchManager.INTENT_ACTION_GLOBAL_SEARCH);
        // NEW_TASK is needed because mContext may be a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(globalSearchActivity);
        // Making a copy of |appSearchData| since we do not want to modify what the user has passed
        // in, we make a copy of it and put it in the search intent.
        Bundle newAppSearchData = appSearchData == null ? new Bundle() : new Bundle(appSearchData);
        // Tags the search as coming from the launcher; this overwrites any "source" key the caller
        // supplied.
        newAppSearchData.putString("source", "launcher-search");
        intent.putExtra(SearchManager.APP_DATA, newAppSearchData);
        // Null or empty queries add no QUERY extra, so the select flag is ignored in that case.
        if (!TextUtils.isEmpty(initialQuery)) {
            intent.putExtra(SearchManager.QUERY, initialQuery);
            if (selectInitialQuery) {
                intent.putExtra(SearchManager.EXTRA_SELECT_QUERY, true);
            }
        }
        startActivitySafely(intent);
    }

    /**
     * Launch failures are logged and swallowed, never propagated.
     */
    private void startActivitySafely(Intent intent) {
        try {
            mContext.startActivity(intent);
        } catch (SecurityException | ActivityNotFoundException e) {
            Log.w(LOG_TAG, "Failed to start activity  - " + e.getMessage());
        }
    }

}

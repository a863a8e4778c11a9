package com.midevo.home.search.entry;

import java.util.Locale;

/**
 * Wraps Google Play search query as a suggestion entry.
 */
public class GooglePlayEntry extends SearchEntry {

    private String mSearchText;
    /**
     * This field is never read or written anywhere else in this class.
     */
    private boolean mIsVisible = true;

    /**
     * Construct a new Google Play entry with the provided label.
     *
     * @param label A title to use for presentation.
     */
    public GooglePlayEntry(String label) {
        super(Type.SEARCH_ON_GOOGLE_PLAY_BUTTON, label);
    }

    public String getSearchText() {
        return mSearchText;
    }

    /**
     * Changes the search text used by the entry.
     *
     * @param newText New search text, will be changed to lowercase.
     */
    public void setSearchText(String newText) {
        // The text is lowercased with the default locale, so the result can differ by device
        // locale. A null newText throws a NullPointerException.
        mSearchText = newText.toLowerCase(Locale.getDefault());
    }

    /**
     * Builds a relative Play query. The search text is inserted unescaped.
     */
    public static String formatQuery(String searchText) {
        return "search?q=" + searchText + "&c=apps";
    }

    public String getQuery() {
        return formatQuery(mSearchText);
    }
}

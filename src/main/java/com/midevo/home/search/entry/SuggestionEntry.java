/*
 * Describes an app suggestion from online search: title, genre, icon URL, package name and rating,
 * plus an icon bitmap set after loading. toJson writes these fields into a JSON object, with the
 * icon URL nested inside a links array. formatQuery builds a details query from a package name.
 */
package com.midevo.home.search.entry;

import android.graphics.Bitmap;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps search items coming from the online model.
 */
public class SuggestionEntry extends SearchEntry {

    private static final String TAG = SuggestionEntry.class.getName();
    private final String mPackageName;
    private final double mRating;
    private final String mIconUrl;
    private final String mGenre;
    private Bitmap mIcon;

    /**
     * Every other constructor delegates here, so the type handed to SearchEntry comes from the
     * caller. The public constructor always passes ONLINE_SEARCH_RESULT.
     */
    private SuggestionEntry(Type suggestionType, String label, String genre, String iconUrl,
            String packageName, double rating) {
        super(suggestionType, label);
        mGenre = genre;
        mIconUrl = iconUrl;
        mPackageName = packageName;
        mRating = rating;
    }

    public SuggestionEntry(String label, String genre, String iconUrl, String packageName,
            double rating) {
        this(Type.ONLINE_SEARCH_RESULT, label, genre, iconUrl, packageName, rating);
    }

    /**
     * Used by subclasses such as PromotedSuggestionEntry. Genre and package name become empty
     * strings and the rating becomes 0.
     */
    SuggestionEntry(Type type, String label, String iconUrl) {
        this(type, label, "", iconUrl, "", 0);
    }

    public String getGenre() {
        return mGenre;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    /**
     * Get a unique identifier for this application on Google Play.
     *
     * @return the package name of the application.
     */
    public String getPackageName() {
        return mPackageName;
    }

    public double getRating() {
        return mRating;
    }

    public void setIcon(Bitmap icon) {
        mIcon = icon;
    }

    public Bitmap getIcon() {
        return mIcon;
    }

    /**
     * The fields are put one at a time. If a put throws, the exception is logged and the partly
     * filled object is returned. For example, a NaN rating makes the rating put fail, so the
     * result holds only genre.
     */
    public JSONObject toJson() {
        JSONObject entry = new JSONObject();
        try {
            entry.put("genre", mGenre);
            entry.put("rating", mRating);
            entry.put("packageName", mPackageName);
            entry.put("title", getLabel());
            JSONArray links = new JSONArray();
            JSONObject iconUrl = new JSONObject();
            iconUrl.put("rel", "iconUrl");
            iconUrl.put("href", mIconUrl);
            links.put(iconUrl);
            entry.put("links", links);
        } catch (JSONException e) {
            Log.e(TAG, "Couldn't parse search entry", e);
        }
        return entry;
    }

    /**
     * For example, com.example.app gives details?id=com.example.app. The package name is inserted
     * without any encoding.
     */
    public static String formatQuery(String packageName) {
        return "details?id=" + packageName;
    }
}

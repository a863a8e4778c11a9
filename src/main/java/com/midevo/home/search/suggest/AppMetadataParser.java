/*
 * Turns a JSON response into SuggestionEntry objects. parse walks the "content" array, and
 * getSuggestionEntry converts each app object, taking its icon from the "links" array. A
 * JSONException at any point stops parsing: entries built before the error are kept, and the rest
 * are dropped.
 */
package com.midevo.home.search.suggest;

import com.midevo.home.search.entry.SuggestionEntry;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppMetadataParser {
    private static final String TAG = AppMetadataParser.class.getSimpleName();

    public static ArrayList<SuggestionEntry> parse(String data) {
        ArrayList<SuggestionEntry> searchEntries = new ArrayList<>();

        try {
            JSONObject json = new JSONObject(data);
            JSONArray apps = json.getJSONArray("content");
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                SuggestionEntry searchEntry = getSuggestionEntry(app);
                searchEntries.add(searchEntry);
            }
        } catch (JSONException e) {
        }
        return searchEntries;
    }

    /**
     * Throws if "links" or any of genre, rating, title or packageName is missing, and that aborts
     * the whole parse. iconUrl stays null when no link has rel "iconUrl"; when several do, the
     * last one wins.
     */
    private static SuggestionEntry getSuggestionEntry(JSONObject app) throws JSONException {
        JSONArray links = app.getJSONArray("links");
        String iconUrl = null;

        for (int i = 0; i < links.length(); i++) {
            JSONObject object = links.getJSONObject(i);
            String rel = object.getString("rel");

            switch (rel) {
                case "iconUrl":
                    iconUrl = object.getString("href");
                    break;
                default:
                    break;
            }
        }

        String genre = app.getString("genre");
        double rating = app.getDouble("rating");
        String title = app.getString("title");
        String packageName = app.getString("packageName");

        return new SuggestionEntry(title, genre, iconUrl, packageName, rating);
    }
}

/*
 * Stores the wanted and current grid names as strings in one shared preferences file; each set
 * call commits synchronously.
 */
package com.midevo.home;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Manages grid configuration related preferences internally.
 */
public class ConfigPreferenceManager {
    /**
     * Both defaults are null, so getCurrentGrid returns null when nothing has been stored.
     */
    private final static String DEFAULT_WANTED_GRID = null;
    private final static String DEFAULT_CURRENT_GRID = null;

    private final SharedPreferences mPrefs;

    public ConfigPreferenceManager(Context context) {
        mPrefs = context.getSharedPreferences("home_config_preference",
                Context.MODE_PRIVATE);
    }

    public void setWantedGrid(String gridName) {
        setString("wanted_grid_state", gridName);
    }

    public void setCurrentGrid(String gridName) {
        setString("current_grid_state", gridName);
    }

    public String getCurrentGrid() {
        return readString("current_grid_state", DEFAULT_CURRENT_GRID);
    }

    private void setString(String key, String value) {
        // commit writes synchronously; its success result is ignored.
        mPrefs.edit().putString(key, value).commit();
    }

    private String readString(String key, String def) {
        return mPrefs.getString(key, def);
    }
}

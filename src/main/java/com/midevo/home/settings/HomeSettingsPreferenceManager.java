/*
 * Static helpers that read and write the launcher's user settings in the default
 * SharedPreferences. Each boolean getter falls back to a resource default while its key is unset,
 * so an untouched setting follows the build's configuration. Most settings also have a companion
 * key ending in _source that records who last set the value; it reads as "Default" until something
 * writes it. hasAutomaticDesktopModeBeenUsed combines one such source with the mode value. Writers
 * use apply, so the in-memory store changes at once and the disk write happens later.
 */
package com.midevo.home.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.midevo.home.R;

/**
 * Provides methods for accessing specific preferences.
 */
public final class HomeSettingsPreferenceManager {

    /**
     * The default comes from R.bool.default_auto_pack_items and is read on every call rather than
     * stored.
     */
    public static boolean isAutoArrangeEnabled(Context applicationContext) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        return sharedPreferences.getBoolean("user_settings_auto_pack_desktop_items",
                applicationContext.getResources().getBoolean(R.bool.default_auto_pack_items));
    }

    /**
     * This is the mode that HomeSettingsFragment reads in onCreate and compares against in the
     * home-mode dialog.
     */
    public static boolean isAutomaticDesktopMode(Context applicationContext) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        return sharedPreferences.getBoolean("user_settings_desktop_automatic_mode",
                applicationContext.getResources().getBoolean(R.bool.default_use_desktop_all_apps));
    }

    public static boolean isKeyboardShownWhenEnteringSearchApps(Context applicationContext) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        return sharedPreferences.getBoolean("user_settings_show_keyboard_when_entering_search_apps",
                applicationContext.getResources().getBoolean(R.bool.default_is_keyboard_shown_in_search_apps));
    }

    public static String getCurrentPageTransition(Context applicationContext) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        // Returns a string, not the enum: the stored constant name, or FLAT's name when the key is
        // unset.
        return sharedPreferences.getString("user_settings_page_transition", UserSettings.PageTransition.FLAT.name());
    }

    public static boolean usePersonalizedRecommendations(Context applicationContext) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        return sharedPreferences.getBoolean("user_settings_personalize_recommendations",
                applicationContext.getResources().getBoolean(R.bool.default_personalize_recommendations));
    }

    public static boolean isOnlineSuggestionsOn(Context applicationContext) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        return sharedPreferences.getBoolean("home_settings_app_recommendations",
                applicationContext.getResources().getBoolean(R.bool.default_show_online_suggestions));
    }

    /**
     * True if the home mode has been set by any source other than the
     * default, or if automatic desktop mode is currently on.
     */
    public static boolean hasAutomaticDesktopModeBeenUsed(Context applicationContext) {
        // Example: a source still at Default with the mode off gives false. Either a source
        // written by an updater, such as HomeDialog, or the mode being on gives true.
        return !"Default".equals(getSourceForHomeMode(applicationContext)) || isAutomaticDesktopMode(applicationContext);
    }

    public static String getSourceAutoArrange(Context applicationContext) {
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getString("user_settings_auto_pack_desktop_items_source",
                "Default");
    }

    public static String getSourceForHomeMode(Context applicationContext) {
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getString("user_settings_desktop_automatic_mode_source",
                "Default");
    }

    public static String getSourceForPageTransition(Context applicationContext) {
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getString("user_settings_page_transition_source",
                "Default");
    }

    public static String getSourceForShowKeyboardInSearchApps(Context applicationContext) {
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getString("user_settings_show_keyboard_when_entering_search_apps_source",
                "Default");
    }

    public static String getSourceForPersonalizeRecommendations(Context applicationContext) {
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getString("user_settings_personalize_recommendations_source",
                "Default");
    }

    public static String getSourceForOnlineSearchOn(Context applicationContext) {
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getString("home_settings_app_recommendations_source",
                "Default");
    }

    /*
     * Update methods
     */

    public static void updateAutomaticDesktopSetting(boolean isAutomaticDesktopSetting, String source, Context applicationContext) {
        // The value and its source go into one editor so they are applied together;
        // HomeSettingsFragment passes HomeDialog as the source.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        sharedPreferences
                .edit()
                .putBoolean("user_settings_desktop_automatic_mode", isAutomaticDesktopSetting)
                .putString("user_settings_desktop_automatic_mode_source", source)
                .apply();
    }

    /**
     * This and the next three updaters write only the _source key and leave the setting's value
     * untouched; the personalize updater below writes both.
     */
    public static void updateSourceForAutoPack(String source, Context applicationContext) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        sharedPreferences.edit().putString("user_settings_auto_pack_desktop_items_source", source).apply();
    }

    public static void updateSourceForPageTransition(String source, Context applicationContext) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        sharedPreferences.edit().putString("user_settings_page_transition_source", source).apply();
    }

    public static void updateSourceForShowKeyboardInSearchApps(String source, Context applicationContext) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        sharedPreferences.edit().putString("user_settings_show_keyboard_when_entering_search_apps_source", source).apply();
    }

    public static void updateSourceForOnlineSuggestions(String source, Context applicationContext) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        sharedPreferences.edit().putString("home_settings_app_recommendations_source", source).apply();
    }

    public static void updateSourceForPersonalizeRecommendations(boolean optedIn, String source, Context applicationContext) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The opt-in value and its source are written together in a single apply.
        editor.putBoolean("user_settings_personalize_recommendations", optedIn);
        editor.putString("user_settings_personalize_recommendations_source", source);
        editor.apply();
    }
}

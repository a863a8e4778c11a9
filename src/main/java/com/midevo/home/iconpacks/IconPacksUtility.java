/*
 * Keeps the icon pack to load, stored in default SharedPreferences, consistent with both user
 * choices and the active theme. Three keys are shared. current_icon_pack is the pack to load.
 * user_settings_current_theme and current_theme_has_icon_pack record the last theme seen and
 * whether it then held an icon pack. A package counts as holding an icon pack when it defines an
 * xml resource named appfilter. getIconPackToLoad and updateIconPackFromThemeIfNeeded detect theme
 * or pack changes, and setIconPackPreferences writes the keys back.
 */
package com.midevo.home.iconpacks;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.midevo.home.runtimeskinning.ThemeUtils;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.util.FolderIconUtils;

public class IconPacksUtility {

    /**
     * Store icon pack information in preferences.
     * @param context
     * @param packageName The package name of the icon pack to store. Can be <code>null</code> if the
     *                    current icon pack should be removed.
     * @param iconPackIsFromTheme Indicates if the icon pack is a part of a theme.
     * @return <code>true</code> if the icon pack has changed, <code>false</code> otherwise.
     */
    public static boolean setIconPackPreferences(Context context, String packageName,
            boolean iconPackIsFromTheme) {
        // Starts as true because a user choice, and a theme that supplies a pack, always replace
        // current_icon_pack.
        boolean iconPackChanged = true;
        boolean themeChanged = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (iconPackIsFromTheme) {
            String previousTheme = prefs.getString("user_settings_current_theme", null);
            String previousPackageName = prefs.getString("current_icon_pack", null);
            boolean doesThemeContainIconPack = doesThemeContainIconPack(
                    context.getPackageManager(), packageName);
            // A theme switch is a null or different package compared with the stored theme. For
            // example, with a stored a.b, the values null and c.d count as a switch, but a.b does
            // not. Two nulls also do not count.
            if ((packageName == null && previousTheme != null)
                    || (packageName != null && !packageName.equals(previousTheme))) {
                editor.putString("user_settings_current_theme", packageName);
                editor.putBoolean("current_theme_has_icon_pack", doesThemeContainIconPack);
                themeChanged = true;
            } else {
                boolean didThemeContainIconPack = prefs.getBoolean(
                        "current_theme_has_icon_pack", false);
                if (doesThemeContainIconPack != didThemeContainIconPack) {
                    // This flag is also written on a theme switch, so both paths keep it current.
                    editor.putBoolean("current_theme_has_icon_pack",
                            doesThemeContainIconPack);
                    themeChanged = true;
                }
            }
            // A theme with a pack makes that pack current. Otherwise the current pack is cleared
            // only if it was the previous theme's own pack. A pack the user chose separately is
            // kept, and the result is false.
            if (doesThemeContainIconPack) {
                editor.putString("current_icon_pack", packageName);
            } else if (previousTheme != null && previousTheme.equals(previousPackageName)) {
                editor.putString("current_icon_pack", null);
            } else {
                iconPackChanged = false;
            }
        } else {
            editor.putString("current_icon_pack", packageName);
        }
        // Nothing is written when neither the pack nor the theme data changed; apply() commits
        // asynchronously.
        if (iconPackChanged || themeChanged) {
            editor.apply();
        }
        return iconPackChanged;
    }

    public static boolean doesThemeContainIconPack(final PackageManager packageManager,
            final String packageName) {
        boolean containsIconPack = false;
        // A null package, or a package that is not installed, counts as having no icon pack.
        if (packageName != null) {
            Resources resources;
            try {
                resources = packageManager.getResourcesForApplication(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                // No theme to use
                return containsIconPack;
            }
            // Looks up xml/appfilter inside that package itself; an id of 0 means no icon pack.
            int resid = resources.getIdentifier("appfilter", "xml",
                    packageName);
            containsIconPack = resid != 0;
        }
        return containsIconPack;
    }

    public static boolean hasIconPackChangedInCurrentTheme(Context context,
            String packageName) {
        // Returns true only when packageName is the stored theme and the presence of its appfilter
        // differs from the stored flag, for example after that theme gains or loses an icon pack.
        boolean changed = false;
        if (packageName != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String currentThemePackageName = prefs.getString(
                    "user_settings_current_theme", null);
            if (packageName.equals(currentThemePackageName)) {
                boolean didThemeContainIconPack = prefs.getBoolean(
                        "current_theme_has_icon_pack", false);
                if (didThemeContainIconPack != doesThemeContainIconPack(
                        context.getPackageManager(), packageName)) {
                    changed = true;
                }
            }
        }
        return changed;
    }

    public static String getIconPackToLoad(Context context, UserSettings userSettings) {
        boolean updateIconPackSettings;
        String currentThemePackageName = ThemeUtils.getCurrentThemePackageName(context);
        // On a theme change, or a change of icon pack within the theme, the stored
        // current_icon_pack is bypassed. The theme's own package is returned if it has a pack, and
        // null otherwise. No preferences are written here.
        if (userSettings.hasThemeChanged(currentThemePackageName)) {
            updateIconPackSettings = true;
            // If the theme has changed, update the folder icon data.
            FolderIconUtils folderIconUtils = FolderIconUtils.getInstance(context, userSettings);
            folderIconUtils.updateIconData(true);
        } else {
            updateIconPackSettings = hasIconPackChangedInCurrentTheme(
                    context, currentThemePackageName);
        }
        String iconPackToLoad = null;
        if (updateIconPackSettings) {
            if (doesThemeContainIconPack(context.getPackageManager(), currentThemePackageName)) {
                // If the new theme contains an icon pack, load that.
                iconPackToLoad = currentThemePackageName;
            }
        } else {
            // With no change detected, the stored pack is returned; this may be a user choice or
            // an earlier theme's pack.
            iconPackToLoad = PreferenceManager.getDefaultSharedPreferences(context).getString(
                    "current_icon_pack", null);
        }
        return iconPackToLoad;
    }

    public static void updateIconPackFromThemeIfNeeded(Context context, UserSettings userSettings) {
        String currentThemePackageName = ThemeUtils.getCurrentThemePackageName(context);

        // hasIconPackChangedInCurrentTheme is evaluated only when hasThemeChanged reports no theme
        // switch.
        boolean changed = userSettings.hasThemeChanged(currentThemePackageName) ||
                IconPacksUtility.hasIconPackChangedInCurrentTheme(context, currentThemePackageName);
        if (changed) {
            // Uses the theme path of setIconPackPreferences, which keeps a user-chosen pack when
            // the theme has none of its own.
            IconPacksUtility.setIconPackPreferences(context, currentThemePackageName, true);
        }
    }

}

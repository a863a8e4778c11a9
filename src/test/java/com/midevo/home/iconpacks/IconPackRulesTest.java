package com.midevo.home.iconpacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules icon packs rest on: reading a pack's appfilter, and packs that come with a theme. */
@RunWith(RobolectricTestRunner.class)
public class IconPackRulesTest {

    /**
     * Each test starts from a fresh application, so the packs and preferences set in one test
     * never carry into the next.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void appfilterItems() {
        String pack = "com.example.pack";
        // The pack ships only the drawables main, first and second, so "missing" resolves to
        // nothing, and the item without a ComponentInfo maps no component.
        IconPackApp.install(mApp, pack, "Pack", "<resources>"
                + "<item component=\"no component\" drawable=\"main\"/>"
                + "<item component=\"ComponentInfo{a.b/a.b.Main}\" drawable=\"missing\"/>"
                + "<item component=\"ComponentInfo{a.b/a.b.Main}\" drawable=\"main\"/>"
                + "<item component=\"ComponentInfo{c.d/c.d.Main}\" drawable=\"first\"/>"
                + "<item component=\"ComponentInfo{c.d/c.d.Main}\" drawable=\"second\"/>"
                + "</resources>", 0, "main", "first", "second");
        IconPackApp.install(mApp, "com.example.empty", "Empty", "<resources/>", 0);
        IconPackApp.install(mApp, "com.example.none", "None", null, 0);
        PackageManager pm = mApp.getPackageManager();

        // A mapping whose drawable is missing gives way to a later one; a found one stays.
        Map<ComponentName, String> expected = new HashMap<>();
        expected.put(new ComponentName("a.b", "a.b.Main"), pack + ":drawable/main");
        expected.put(new ComponentName("c.d", "c.d.Main"), pack + ":drawable/first");
        assertEquals(expected, IconPack.load(pm, pack, 96).getIconMap());
        // A pack whose appfilter lists no items and a pack with no appfilter at all both load as
        // null, not as an empty pack.
        assertNull(IconPack.load(pm, "com.example.empty", 96));
        assertNull(IconPack.load(pm, "com.example.none", 96));
    }

    @Test
    public void themeIconPacks() {
        String theme = "com.example.theme";
        String plainTheme = "com.example.plain";
        IconPackApp.install(mApp, theme, "Theme", "<resources/>", 0);
        IconPackApp.install(mApp, plainTheme, "Plain", null, 0);

        // The last argument marks the pack as a theme's. The result says whether the current pack
        // changed, as the asserts below show.
        assertTrue(IconPacksUtility.setIconPackPreferences(mApp, theme, true));
        assertEquals(theme, currentIconPack());
        // The user's own pack outlives a switch to a theme without one...
        IconPacksUtility.setIconPackPreferences(mApp, "com.example.pinkicons", false);
        // The plain theme has no appfilter, so it brings no pack of its own.
        assertFalse(IconPacksUtility.setIconPackPreferences(mApp, plainTheme, true));
        assertEquals("com.example.pinkicons", currentIconPack());
        // ...while the pack of the theme left goes with it.
        assertTrue(IconPacksUtility.setIconPackPreferences(mApp, theme, true));
        assertEquals(theme, currentIconPack());
        assertTrue(IconPacksUtility.setIconPackPreferences(mApp, plainTheme, true));
        assertNull(currentIconPack());
    }

    @Test
    public void usersPackIsNotDroppedOnTheStartAfterASwitchToAPlainTheme() {
        String theme = "com.example.theme";
        String plainTheme = "com.example.plain";
        IconPackApp.install(mApp, theme, "Theme", "<resources/>", 0);
        IconPackApp.install(mApp, plainTheme, "Plain", null, 0);
        IconPacksUtility.setIconPackPreferences(mApp, theme, true);
        // A start with the theme applied, checked as UserSettings does.
        if (IconPacksUtility.hasIconPackChangedInCurrentTheme(mApp, theme)) {
            IconPacksUtility.setIconPackPreferences(mApp, theme, true);
        }
        // The user's pick replaces the theme's pack, so applying the plain theme next must not
        // count as an icon pack change.
        IconPacksUtility.setIconPackPreferences(mApp, "com.example.pinkicons", false);
        IconPacksUtility.setIconPackPreferences(mApp, plainTheme, true);
        // Else the next start loads the plain theme's pack, none, instead of the user's.
        assertFalse(IconPacksUtility.hasIconPackChangedInCurrentTheme(mApp, plainTheme));
    }

    /**
     * Null means no icon pack is set.
     */
    private String currentIconPack() {
        return PreferenceManager.getDefaultSharedPreferences(mApp)
                .getString("current_icon_pack", null);
    }
}

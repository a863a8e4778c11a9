/*
 * Drives the icon pack flow end to end under Robolectric. A fake pack is installed whose appfilter
 * maps the camera launcher to a drawable, settings opens the pack list for a result, and the
 * picked pack is previewed and applied. The camera icon's pixel is sampled before and after, so
 * the test ties the pick to what the home screen draws. The same list, reached from the
 * customization menu, then brings the first icon back when its first entry is chosen.
 */
package com.midevo.home.iconpacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;

import com.midevo.home.HomeScreen;
import com.midevo.home.R;
import com.midevo.home.presenter.view.IconLabelView;
import com.midevo.home.settings.HomeSettingsActivity;
import com.midevo.home.settings.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * An icon pack picked in settings, previewed and applied, changes the home screen icons; the
 * customization menu's Themes tile opens the list again, where the pack is removed.
 */
@RunWith(RobolectricTestRunner.class)
public class IconPacksTest {

    /**
     * One appfilter entry maps the camera launcher component to a drawable named camera, the same
     * name passed last to install below, so the pack covers exactly one app.
     */
    private static final String CAMERA_FILTER = "<resources><item component=\"ComponentInfo"
            + "{com.android.camera2/com.android.camera.CameraLauncher}\" drawable=\"camera\"/>"
            + "</resources>";

    @Test
    public void applyIconPackAndRemoveIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName pack = IconPackApp.install(app, "com.example.pinkicons", "Pink icons",
                CAMERA_FILTER, 0xffff00ff, "camera");
        HomeScreen home = HomeScreen.start();
        // Sampled before any pack is applied, so the last check can show that removing the pack
        // brings back this exact pixel.
        int cameraColor = cameraColor(home);
        HomeSettingsActivity settings = Robolectric.buildActivity(HomeSettingsActivity.class,
                new Intent(app, HomeSettingsActivity.class)).setup().visible().get();
        Prefs.tap(Prefs.fragment(settings), "user_settings_set_icon_pack");
        // Settings starts the pack list for a result; this intent opens the list below and is used
        // again later to hand the list's result back to settings.
        ShadowActivity.IntentForResult started =
                shadowOf(settings).getNextStartedActivityForResult();

        IconPacksActivity packs = open(home, started.intent);
        PreferenceScreen list = Prefs.fragment(packs).getPreferenceScreen();
        // Entry 0 is the no-pack choice and the installed pack follows it; the pack's preference
        // is tapped by the key that flattenToShortString gives.
        assertEquals(app.getString(R.string.no_icon_pack), list.getPreference(0).getTitle());
        assertEquals("Pink icons", list.getPreference(1).getTitle());
        Prefs.tap(Prefs.fragment(packs), pack.flattenToShortString());
        home.run(500);
        // Back from the preview shows the list again; the pack is picked a second time.
        packs.onBackPressed();
        home.run(500);
        Prefs.tap(Prefs.fragment(packs), pack.flattenToShortString());
        home.run(500);
        // The same activity now hosts the preview fragment, whose first preference is the camera
        // app that the pack covers.
        PreferenceFragment preview = Prefs.fragment(packs);
        assertEquals("Camera", preview.getPreferenceScreen().getPreference(0).getTitle());

        ViewGroup previewView = (ViewGroup) preview.getView();
        // The last child of the preview's view is clicked to apply the pack; this finishes the
        // list activity, and the longer run lets the home screen redraw the camera icon in the
        // color passed to install.
        previewView.getChildAt(previewView.getChildCount() - 1).performClick();
        assertTrue(packs.isFinishing());
        home.run(1000);
        assertEquals(0xffff00ff, cameraColor(home));
        // The list's result code is passed back to settings by hand, and settings finishing shows
        // that it acted on that result.
        shadowOf(settings).receiveResult(started.intent, shadowOf(packs).getResultCode(), null);
        assertTrue(settings.isFinishing());

        // The customization menu's Themes tile opens the icon packs too.
        home.longPress(360, 500);
        // The long press before this opens the customization menu, and its Themes tile starts the
        // pack list on the home activity itself.
        home.tap(home.findById(R.id.cui_main_menu_themes));
        packs = open(home, shadowOf(home.activity).getNextStartedActivity());
        list = Prefs.fragment(packs).getPreferenceScreen();
        // The pack's summary now marks it as the pack in use.
        assertEquals(app.getString(R.string.has_icon_pack), list.getPreference(1).getSummary());
        // Picking entry 0, the no-pack choice, answers RESULT_OK, and after the home screen runs,
        // the camera icon is back to the pixel sampled at the start.
        Prefs.tap(Prefs.fragment(packs), list.getPreference(0));
        assertEquals(Activity.RESULT_OK, shadowOf(packs).getResultCode());
        home.run(1000);
        assertEquals(cameraColor, cameraColor(home));
    }

    /**
     * Builds and shows the list activity from the given intent, then lets the home screen run so
     * the caller reads settled preferences.
     */
    private static IconPacksActivity open(HomeScreen home, Intent intent) {
        IconPacksActivity packs =
                Robolectric.buildActivity(IconPacksActivity.class, intent).setup().visible().get();
        home.run(500);
        return packs;
    }

    /**
     * Reads one pixel inside the camera icon's bitmap; a pack that recolors the icon changes this
     * pixel, so comparing it tells which icon is shown.
     */
    private static int cameraColor(HomeScreen home) {
        IconLabelView camera = home.find("Camera");
        return camera.getImage().getBitmap().getPixel(24, 24);
    }
}

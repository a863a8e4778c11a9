/*
 * Installs Maps and Music, opens Notes from the app tray so that it counts as used, and then
 * switches the home mode from manual to automatic through the dialog behind the home style
 * preference. choose taps that preference, checks a radio button in the latest dialog and presses
 * the positive button. Accepting manual leaves settings open; accepting automatic finishes it and
 * stores the mode with "HomeDialog" as its source. After the rebuild the test checks the stage
 * type, Notes on the desktop, the unused apps folder's contents read from storage, and the checked
 * mode and changed preferences on freshly built settings screens.
 */
package com.midevo.home.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.widget.RadioButton;

import com.midevo.flix.components.Scene;
import com.midevo.home.DeviceApps;
import com.midevo.home.HomeApplication;
import com.midevo.home.HomeScreen;
import com.midevo.home.R;
import com.midevo.home.data.FolderItem;
import com.midevo.home.data.Item;
import com.midevo.home.desktop.DesktopView;
import com.midevo.home.stage.dynamic.DynamicStageView;
import com.midevo.home.storage.StorageManager;
import com.midevo.home.ui.pageview.PageItemView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The home mode dialog switches to "all apps on the desktop"; the home screen is rebuilt with
 * the used apps on the desktop and the unused ones in a folder, and the choice is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeModeTest {

    @Test
    public void switchToAutomaticDesktop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Maps and Music are installed but never opened below.
        DeviceApps.install(app, "com.example.maps", "com.example.maps.MapsActivity", "Maps", -1);
        DeviceApps.install(app, "com.example.music", "com.example.music.MusicActivity", "Music", -1);
        HomeScreen home = HomeScreen.start();
        // Tapping Notes in the app tray makes it the one used app; back then returns to the home
        // screen.
        home.tap(home.find("AppTrayButton"));
        home.tap(home.findById(R.id.apptray_view).findByName("Notes"));
        home.activity.onBackPressed();
        home.run(500);

        HomeSettingsActivity settings = Robolectric.buildActivity(HomeSettingsActivity.class,
                new Intent(app, HomeSettingsActivity.class)).setup().visible().get();
        // Accepting the mode already in use changes nothing.
        choose(home, settings, R.id.home_mode_manual);
        // Accepting the manual mode, which is already active, leaves settings running.
        assertFalse(settings.isFinishing());
        choose(home, settings, R.id.home_mode_automatic);
        // Choosing automatic finishes the settings screen and stores the new mode along with its
        // source.
        assertTrue(settings.isFinishing());
        assertTrue(HomeSettingsPreferenceManager.isAutomaticDesktopMode(app));
        assertEquals("HomeDialog", HomeSettingsPreferenceManager.getSourceForHomeMode(app));

        // The home screen is rebuilt in the automatic mode: Notes, used, on the desktop; Maps and
        // Music, never used, in the unused apps folder.
        home.run(1000);
        // The rebuilt scene is fetched again after the switch, not reused from before it.
        Scene scene = HomeScreen.waitForMainView(home.controller.get()).getScene();
        // In automatic mode the stage is a DynamicStageView.
        assertTrue(scene.findById(R.id.stage_id) instanceof DynamicStageView);
        DesktopView desktop = scene.findById(R.id.view_id_desktop_view);
        assertNotNull(desktop.findByName("Notes"));
        // The unused apps folder is found on the desktop by its localized title.
        PageItemView folder = desktop.findByName(app.getString(R.string.unused_apps_folder_title));
        List<String> unused = new ArrayList<>();
        // The folder's items are read back through the folder manager for that folder item, so the
        // check covers what was stored, not only what is on screen.
        for (Item item : StorageManager.getFolderManager(app, HomeApplication.getPackageHandler(app),
                ((HomeApplication) app).getWorker()).getFolderItems((FolderItem) folder.getItem())) {
            unused.add(item.getPackageName());
        }
        // Sorted because the folder's order is not part of the check.
        Collections.sort(unused);
        assertEquals(Arrays.asList("com.example.maps", "com.example.music"), unused);

        HomeModeSettingsActivity modeScreen =
                Robolectric.buildActivity(HomeModeSettingsActivity.class).setup().get();
        // A new mode screen shows automatic as checked, so the choice was kept.
        assertTrue(((RadioButton) modeScreen.findViewById(R.id.home_mode_automatic)).isChecked());
        PreferenceFragment screen = Prefs.fragment(Robolectric.buildActivity(
                HomeSettingsActivity.class).setup().get());
        // Automatic mode hides straight-to-desktop, shows auto-pack and changes the style summary,
        // the reverse of the manual screen.
        assertNull(screen.findPreference("user_settings_straight_to_desktop_mode"));
        assertNotNull(screen.findPreference("user_settings_auto_pack_desktop_items"));
        assertEquals(app.getString(R.string.settings_home_style_summary_automatic),
                screen.findPreference("user_settings_desktop_home_screen_style").getSummary());
    }

    /** Opens the home mode dialog from the settings screen, checks a mode and accepts. */
    private static void choose(HomeScreen home, HomeSettingsActivity settings, int mode) {
        Prefs.tap(Prefs.fragment(settings), "user_settings_desktop_home_screen_style");
        // Running the home screen lets the dialog appear, so getLatestDialog returns it.
        home.run(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(mode).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This run lets the change take effect before the caller checks it.
        home.run(100);
    }
}

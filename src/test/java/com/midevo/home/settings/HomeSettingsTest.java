/*
 * Opens the settings screen next to a running home screen and checks the preferences shown in
 * manual mode, then changes settings and watches the home screen. Turning on stage labels makes
 * the Phone label visible. Choosing the small icon size, with a 96-pixel camera icon registered,
 * resizes the Camera icon. The licence dialog opens from its preference and closes with its OK
 * button. Each change is followed by home.run so that the home screen can take it up.
 */
package com.midevo.home.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.midevo.home.HomeScreen;
import com.midevo.home.R;
import com.midevo.home.presenter.view.IconLabelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen; its changes show live on the running home screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeSettingsTest {

    @Test
    public void settingsScreenAppliesChangesLive() throws Exception {
        HomeScreen home = HomeScreen.start();
        HomeSettingsActivity settings = Robolectric.buildActivity(HomeSettingsActivity.class,
                new Intent(home.activity, HomeSettingsActivity.class)).setup().visible().get();
        PreferenceFragment screen = Prefs.fragment(settings);
        // Rotation and online suggestions are allowed; manual mode hides auto-pack.
        assertNotNull(screen.findPreference("user_settings_allow_auto_rotation"));
        // Manual mode leaves auto-pack out of the screen.
        assertNull(screen.findPreference("user_settings_auto_pack_desktop_items"));
        assertNotNull(screen.findPreference("home_settings_app_recommendations"));
        assertEquals(settings.getString(R.string.settings_home_style_summary_manual),
                screen.findPreference("user_settings_desktop_home_screen_style").getSummary());
        // The about entry's summary reads "1.0".
        assertEquals("1.0", screen.findPreference("user_settings_about_version").getSummary());

        IconLabelView phone = home.find("Phone");
        // Stage labels start hidden; one tap on the preference and a run of the home screen show
        // the Phone label.
        assertFalse(phone.findByName("Label view").isVisible());
        Prefs.tap(screen, "user_settings_show_stage_labels");
        home.run(500);
        assertTrue(phone.findByName("Label view").isVisible());

        // The camera's icon as an xhdpi phone has it: 96 px, shown at the icon size + 2 padding.
        Bitmap icon = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        // The 96-pixel bitmap is registered as the camera package's drawable for resource 1, so
        // its scaling down can be measured.
        shadowOf(settings.getPackageManager()).addDrawableResolution("com.android.camera2", 1,
                new BitmapDrawable(settings.getResources(), icon));
        Prefs.tap(screen, "user_settings_icon_size_mode");
        home.run(100);
        ListView sizes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 is the second size in the list, which the summary then shows as "Small".
        sizes.performItemClick(sizes.getChildAt(1), 1, 1);
        home.run(1000);
        assertEquals("Small", screen.findPreference("user_settings_icon_size_mode").getSummary());
        IconLabelView camera = home.find("Camera");
        // Expected width is the small icon size plus 2 pixels of padding; a 48-pixel small size,
        // for example, gives a 50-pixel bitmap.
        assertEquals(settings.getResources().getDimensionPixelSize(R.dimen.small_icon_size) + 2,
                camera.getImage().getBitmap().getWidth());

        Prefs.tap(screen, "user_settings_license_information");
        home.run(100);
        // The licence dialog is a DialogFragment found under the tag "license_dialog".
        DialogFragment licence = (DialogFragment) settings.getFragmentManager()
                .findFragmentByTag("license_dialog");
        TextView text = licence.getDialog().findViewById(R.id.dialog_open_source_license_text);
        assertTrue(text.getText().toString().contains("open source software"));
        // OK dismisses it, and after a run the fragment is gone from the manager.
        licence.getDialog().findViewById(R.id.dialog_open_source_license_button_ok).performClick();
        home.run(100);
        assertNull(settings.getFragmentManager().findFragmentByTag("license_dialog"));
    }
}

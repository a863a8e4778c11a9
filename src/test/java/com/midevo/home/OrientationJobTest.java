package com.midevo.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The requested orientation follows the auto rotation setting, a docked accessory and the
 * wireless display.
 */
@RunWith(RobolectricTestRunner.class)
public class OrientationJobTest {

    @Test
    public void orientationFollowsAutoRotationDockAndWirelessDisplay() throws Exception {
        HomeScreen home = HomeScreen.start();
        // a phone: its UI mode is the normal one
        shadowOf((UiModeManager) home.activity.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
        setAutoRotation(home, true);
        // Auto rotation on: the user's rotation setting decides.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, home.activity.getRequestedOrientation());
        setAutoRotation(home, false);
        // Auto rotation off: the orientation is fixed and the sensor is ignored.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, home.activity.getRequestedOrientation());

        // Docked: the sensor decides; the wireless display shown meanwhile changes nothing.
        accessory(home, 1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, home.activity.getRequestedOrientation());
        wirelessDisplay(home, 5);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, home.activity.getRequestedOrientation());
        // Undocked while the display is on: the user's rotation; the display off: the default.
        accessory(home, 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, home.activity.getRequestedOrientation());
        wirelessDisplay(home, 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, home.activity.getRequestedOrientation());
    }

    private static void setAutoRotation(HomeScreen home, boolean on) throws InterruptedException {
        PreferenceManager.getDefaultSharedPreferences(home.activity).edit()
                .putBoolean("user_settings_allow_auto_rotation", on).commit();
        // The real sleep lets threads outside the main looper react before frames run.
        Thread.sleep(200);
        home.run(300);
    }

    /** The accessory service's broadcast: the connection state of a docked accessory changed. */
    private static void accessory(HomeScreen home, int connected) {
        // The action and extra prefix is used as it stands.
        String liveware = "com.sonyericssonm.extras.liveware.";
        home.activity.sendBroadcast(new Intent(liveware + "ACCESSORY_CONFIGURATION_CHANGE")
                .putExtra(liveware + "extra.EXTRA_ACCESSORY_CONFIGURATION_TYPES", 1)
                .putExtra(liveware + "extra.EXTRA_ACCESSORY_CONNECTION_STATE", connected));
        home.run(100);
    }

    /** The TV-out service's broadcast: the wireless display state changed (5: shown). */
    private static void wirelessDisplay(HomeScreen home, int state) {
        String wifiDisplay = "com.midevo.tvout.wifidisplay.intent.";
        home.activity.sendBroadcast(new Intent(wifiDisplay + "action.WIFI_DISPLAY_STATE_CHANGED")
                .putExtra(wifiDisplay + "extra.WIFI_DISPLAY_STATE", state));
        home.run(100);
    }
}

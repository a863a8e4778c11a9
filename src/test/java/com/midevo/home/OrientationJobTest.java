package com.midevo.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** J39: the requested orientation follows the portrait-only resource and auto rotation. */
@RunWith(RobolectricTestRunner.class)
public class OrientationJobTest {

    @Test
    public void orientationFollowsPortraitOnlyAndAutoRotation() throws Exception {
        HomeScreen home = HomeScreen.start();
        // R.bool.portrait_only_mode_enabled_bool is true: portrait whatever the setting says.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, home.activity.getRequestedOrientation());
        setAutoRotation(home, true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, home.activity.getRequestedOrientation());

        // A device whose resource allows rotation.
        HomeFragment fragment =
                (HomeFragment) home.activity.getFragmentManager().findFragmentByTag("HomeFragment");
        ReflectionHelpers.setField(fragment, "mPortraitOnlyMode", false);
        shadowOf((UiModeManager) home.activity.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
        setAutoRotation(home, false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, home.activity.getRequestedOrientation());
        setAutoRotation(home, true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, home.activity.getRequestedOrientation());
    }

    private static void setAutoRotation(HomeScreen home, boolean on) throws InterruptedException {
        PreferenceManager.getDefaultSharedPreferences(home.activity).edit()
                .putBoolean("user_settings_allow_auto_rotation", on).commit();
        Thread.sleep(200);
        home.run(300);
    }
}

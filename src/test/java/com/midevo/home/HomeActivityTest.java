/*
 * Starts the home screen and checks that the default apps are placed on the desktop and on the
 * stage. It checks that the Home intent returns the desktop to its first page and that Back closes
 * the app tray.
 */
package com.midevo.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.midevo.home.desktop.DesktopView;
import com.midevo.home.stage.StageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home screen with the customization's desktop and stage; the Home and Back keys. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void homeScreenHomeKeyAndBack() throws Exception {
        HomeScreen home = HomeScreen.start();
        DesktopView desktop = home.findById(R.id.view_id_desktop_view);
        StageView stage = home.findById(R.id.stage_id);
        assertNotNull(desktop.findByName("Camera"));
        assertNotNull(desktop.findByName("Settings"));
        assertNotNull(stage.findByName("Phone"));
        assertNotNull(stage.findByName("Browser"));

        // A leftward swipe from x 600 to x 100 moves the desktop from page 0 to page 1.
        home.fling(600, 500, 100, 500);
        assertEquals(1, desktop.getCurrentPage());
        // Delivers the HOME intent to the running activity, as pressing Home does while Home is
        // already shown.
        home.controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        home.run(1000);
        assertEquals(0, desktop.getCurrentPage());

        // Opens the app tray so the Back key has something to close.
        home.tap(home.find("AppTrayButton"));
        assertTrue(home.findById(R.id.apptray_view).isVisible());
        home.activity.onBackPressed();
        // Lets the tray's closing finish before its visibility is read.
        home.run(1000);
        assertFalse(home.findById(R.id.apptray_view).isVisible());
    }
}

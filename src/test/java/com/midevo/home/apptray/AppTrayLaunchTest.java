/*
 * Opens the tray from the stage button and taps Notes. The started activity must be NotesActivity,
 * and after 500 ms Notes' stored start count must be 1. Notes' package is then removed while the
 * tray still shows the icon. A second tap must show the "application not exist" toast and leave
 * the count at 1.
 */
package com.midevo.home.apptray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.midevo.flix.components.Component;
import com.midevo.home.HomeScreen;
import com.midevo.home.R;
import com.midevo.home.statistics.StatisticsItem;
import com.midevo.home.storage.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The app tray opened from the stage; a tap launches the app and counts the start. */
@RunWith(RobolectricTestRunner.class)
public class AppTrayLaunchTest {

    @Test
    public void openTrayAndLaunchApp() throws Exception {
        HomeScreen home = HomeScreen.start();
        Application app = RuntimeEnvironment.getApplication();
        home.tap(home.find("AppTrayButton"));
        Component tray = home.findById(R.id.apptray_view);
        assertTrue(tray.isVisible());

        home.tap(tray.findByName("Notes"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.notes.NotesActivity", started.getComponent().getClassName());
        // The count is read only after 500 ms have run, so the app's threads have time to store
        // it.
        home.run(500);
        assertEquals(1, notesStartCount());

        // The app is gone from the device but still shown: the tap tells so.
        shadowOf(app.getPackageManager()).removePackage("com.example.notes");
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // that resolves to nothing, as a device does.
        shadowOf(app).checkActivities(true);
        home.tap(tray.findByName("Notes"));
        assertEquals(app.getString(R.string.afw_dialog_application_not_exist),
                ShadowToast.getTextOfLatestToast());
        home.run(500);
        assertEquals(1, notesStartCount());
    }

    /** Notes' start count as stored in the statistics table. */
    private static int notesStartCount() {
        // Returns 0 if no statistics row has Notes' activity name. If several rows match, the last
        // one wins.
        int count = 0;
        for (StatisticsItem item : StorageManager.getStorage(RuntimeEnvironment.getApplication())
                .getApplicationStatistics()) {
            if (item.getName().equals("com.example.notes.NotesActivity")) {
                count = item.getStartCount();
            }
        }
        return count;
    }
}

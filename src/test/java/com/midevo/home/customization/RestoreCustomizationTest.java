/*
 * Starts the app with preferences saying that all customizations are already done and that a
 * restore was asked for. It then checks that customize runs them again: one done broadcast, the
 * five default desktop items, and the restore flag cleared. RestoreAsked writes both preferences
 * in onCreate before super.onCreate, so the app sees them from its very first start.
 */
package com.midevo.home.customization;

import static com.midevo.home.customization.FirstBootCustomizationTest.allCustomizations;
import static com.midevo.home.customization.FirstBootCustomizationTest.customize;
import static com.midevo.home.customization.FirstBootCustomizationTest.doneBroadcasts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.midevo.home.DeviceApps;
import com.midevo.home.HomeApplication;
import com.midevo.home.storage.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The start after RESTORE_HOME_SCREEN runs every customization again, once. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RestoreCustomizationTest.RestoreAsked.class)
public class RestoreCustomizationTest {

    /** The process after a restore was asked: customized before, and the restore flag set. */
    public static class RestoreAsked extends HomeApplication {
        @Override
        public void onCreate() {
            // commit writes synchronously, so both values are stored before super.onCreate runs.
            getSharedPreferences("cust_shared_prefs", MODE_PRIVATE).edit()
                    .putInt("cust_completed", allCustomizations(getResources())).commit();
            getSharedPreferences("home_preferences", 0).edit()
                    .putBoolean("restore_customization", true).commit();
            super.onCreate();
        }
    }

    @Test
    public void restoreFlagRunsTheCustomizationsAgain() throws Exception {
        HomeApplication app = (HomeApplication) RuntimeEnvironment.getApplication();
        DeviceApps.installAll(app);
        customize(app);
        assertEquals(1, doneBroadcasts(app));
        // the four desktop apps and the home page tip
        assertEquals(5, StorageManager.getStorage(app).getPageViewItems("desktop").size());
        // With true as the default, a missing key would fail the check, so it passes only if the
        // flag was written back as false.
        assertFalse(app.getSharedPreferences("home_preferences", 0)
                .getBoolean("restore_customization", true));
    }
}

/*
 * Starts Home and launches an app twice: once before the analytics system setting is written and
 * once after it is set to 1. After each launch it counts the AppLaunched events in the Tag Manager
 * data layer, and only the later launch is pushed.
 */
package com.midevo.home.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.google.android.gms.tagmanager.TagManager;
import com.midevo.home.HomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/** A launch sends "AppLaunched" only while the analytics system setting is on. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobTest {

    @Test
    public void appLaunchedFollowsTheAnalyticsSetting() throws Exception {
        HomeScreen home = HomeScreen.start();
        Application app = RuntimeEnvironment.getApplication();
        home.tap(home.find("Phone"));
        home.run(500);
        // The Phone launch happens before ga_enabled is written, so it pushes no AppLaunched
        // event.
        assertTrue(launches(app).isEmpty());

        Settings.System.putInt(app.getContentResolver(), "ga_enabled", 1);
        home.run(500);
        home.tap(home.find("Camera"));
        home.run(500);
        List<Map<String, Object>> launches = launches(app);
        assertEquals(1, launches.size());
        assertEquals("ClassicMode_Desktop", launches.get(0).get("eventCategory"));
    }

    private static List<Map<String, Object>> launches(Application app) {
        List<Map<String, Object>> pushed = TagManager.getInstance(app).getDataLayer().getPushed();
        // An event without an eventAction gives null, and the constant-first equals treats that as
        // a mismatch and drops the event.
        pushed.removeIf(map -> !"AppLaunched".equals(map.get("eventAction")));
        return pushed;
    }
}

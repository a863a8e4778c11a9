/*
 * Resumes Home with analytics on and checks that no periodic reports are sent while the stored
 * next report time lies ahead. It then moves that time into the past and expects six reports. Each
 * count reads the Tag Manager data layer and keeps only events whose category starts with
 * PeriodicEvents_.
 */
package com.midevo.home.statistics.periodicevents;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.tagmanager.TagManager;
import com.midevo.home.HomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/** The six periodic reports are sent once the report time is due, and not before. */
@RunWith(RobolectricTestRunner.class)
public class PeriodicReportJobTest {

    @Test
    public void reportsAreSentWhenDue() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.System.putInt(app.getContentResolver(), "ga_enabled", 1);
        HomeScreen home = HomeScreen.start();
        home.run(3500);
        home.controller.pause().resume();
        home.run(3500);
        assertEquals(0, reports(app, home));

        // commit writes synchronously, so the due time, one millisecond in the past, is stored
        // before the next resume reads it.
        app.getSharedPreferences("GoogleAnalyticsPeriodicEvents", Context.MODE_PRIVATE).edit()
                .putLong("NEXT_REPORT_TIME", System.currentTimeMillis() - 1).commit();
        home.controller.pause().resume();
        home.run(3500);
        assertEquals(6, reports(app, home));
    }

    /** Waits for the reporters' background task, then counts the periodic events pushed. */
    private static int reports(Application app, HomeScreen home) throws InterruptedException {
        // Sleeps in real time for the background task, then runs Home briefly so any work it
        // posted back is processed.
        Thread.sleep(500);
        home.run(100);
        List<Map<String, Object>> pushed = TagManager.getInstance(app).getDataLayer().getPushed();
        // A missing category becomes the string null, which lacks the prefix, so that event is
        // dropped.
        pushed.removeIf(map -> !String.valueOf(map.get("eventCategory")).startsWith("PeriodicEvents_"));
        return pushed.size();
    }
}

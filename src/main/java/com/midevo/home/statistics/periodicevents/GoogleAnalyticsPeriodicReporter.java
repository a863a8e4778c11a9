/*
 * Schedules a delayed run of the report-time check on the main thread. The constructor builds one
 * checker from the system clock, a preferences store and the given reporters. Each
 * checkTimeAndReportDelayed call acts only while tracking is enabled, and it replaces any pending
 * run, so at most one check is queued.
 */
package com.midevo.home.statistics.periodicevents;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.midevo.home.statistics.TrackingUtil;
import com.midevo.home.statistics.periodicevents.reporters.GoogleAnalyticsReporter;
import com.midevo.home.time.SystemCurrentTimeClock;

import java.util.List;

public class GoogleAnalyticsPeriodicReporter {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final GoogleAnalyticsReportTimeChecker mGoogleAnalyticsReportTimeChecker;

    public GoogleAnalyticsPeriodicReporter(Context context,
                                           List<GoogleAnalyticsReporter> googleAnalyticsReporters) {
        mGoogleAnalyticsReportTimeChecker = new GoogleAnalyticsReportTimeChecker(
                context, new SystemCurrentTimeClock(), new GoogleAnalyticsPreferences(),
                googleAnalyticsReporters);
    }

    public void checkTimeAndReportDelayed(int delayMs) {
        if (TrackingUtil.isTrackingEnabled()) {
            // Removing the pending run first means that repeated calls restart the delay instead
            // of queuing several checks.
            mHandler.removeCallbacks(mGoogleAnalyticsReportTimeChecker);
            mHandler.postDelayed(mGoogleAnalyticsReportTimeChecker, delayMs);
        }
    }
}

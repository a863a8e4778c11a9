/*
 * Decides, when run, whether a periodic statistics report is due, and if so sends it off the main
 * thread. run first checks a system setting, then compares the stored next-report time with the
 * clock. A missing or far-off stored time is only rescheduled, while a passed one is rescheduled
 * and also triggers report. The interval is one day on eng or userdebug builds and seven days
 * otherwise.
 */
package com.midevo.home.statistics.periodicevents;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.midevo.gagtmhelper.GaGtmSystemSetting;
import com.midevo.home.statistics.periodicevents.reporters.GoogleAnalyticsReporter;
import com.midevo.home.time.Clock;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class GoogleAnalyticsReportTimeChecker implements Runnable {

    private static final String TAG = GoogleAnalyticsReportTimeChecker.class.getSimpleName();

    public static final long REPORT_INTERVAL_MS = TimeUnit.DAYS.toMillis(7);
    public static final long INTERNAL_REPORT_INTERVAL_MS = TimeUnit.DAYS.toMillis(1);

    private final Context mContext;
    private final Clock mCurrentTimeClock;
    private final GoogleAnalyticsPreferences mGoogleAnalyticsPreferences;
    private final List<GoogleAnalyticsReporter> mGoogleAnalyticsReporters;

    public GoogleAnalyticsReportTimeChecker(Context context, Clock currentTimeClock,
                                            GoogleAnalyticsPreferences googleAnalyticsPreferences,
                                            List<GoogleAnalyticsReporter> googleAnalyticsReporters) {
        mContext = context;
        mCurrentTimeClock = currentTimeClock;
        mGoogleAnalyticsPreferences = googleAnalyticsPreferences;
        mGoogleAnalyticsReporters = googleAnalyticsReporters;
    }

    @Override
    public void run() {
        if (GaGtmSystemSetting.isSomcGaEnabled(mContext)) {
            boolean isReadyToReport = checkAndUpdateNextReportTime();
            if (isReadyToReport) {
                report();
            }
        }
    }

    /**
     * Returns true only when a valid stored time has passed. Example on a release build: with a
     * stored time of 1,000 and now at 2,000, it returns true and stores 2,000 plus seven days. If
     * the preferences are not loaded yet, the caught exception skips everything, so it returns
     * false and stores nothing.
     */
    private boolean checkAndUpdateNextReportTime() {
        boolean readyForReport = false;
        try {
            // The value -1 marks that no time has been stored yet, so the first check schedules a
            // report instead of sending one.
            long reportTime = mGoogleAnalyticsPreferences.getNextReportTime(mContext, -1);
            long currentTime = mCurrentTimeClock.getTimeInMillis();
            if (reportTime == -1 || isReportTimeInvalid(reportTime, currentTime)) {
                setNextReportTime();
            } else {
                readyForReport = (currentTime > reportTime);
                // The next time counts from now, not from the old due time, so a late check pushes
                // the whole schedule later.
                if (readyForReport) {
                    setNextReportTime();
                }
            }
        } catch (GoogleAnalyticsPreferences.GoogleAnalyticsNotLoadedException e) {
            //nothing to do here
        }

        return readyForReport;
    }

    /**
     * Example: on a release build the limit is 14 days, so a stored time 20 days ahead is replaced
     * by now plus seven days instead of being waited for.
     */
    private boolean isReportTimeInvalid(long reportTime, long currentTime) {
        // A stored time more than two intervals away from now, in either direction, is invalid.
        return (Math.abs(reportTime - currentTime) > (2 * getReportTimeInterval()));
    }

    private long getReportTimeInterval() {
        return isEngOrUserdebugVariant() ? INTERNAL_REPORT_INTERVAL_MS : REPORT_INTERVAL_MS;
    }

    private void report() {
        // The list is copied into an array because the task takes its inputs as varargs, and
        // execute runs the task off the main thread.
        GoogleAnalyticsReporter[] googleAnalyticsReporters
                = new GoogleAnalyticsReporter[mGoogleAnalyticsReporters.size()];
        new ReportAsync().execute(mGoogleAnalyticsReporters.toArray(googleAnalyticsReporters));
    }

    private void setNextReportTime() throws GoogleAnalyticsPreferences.GoogleAnalyticsNotLoadedException {
        long nextReportTime = mCurrentTimeClock.getTimeInMillis() + getReportTimeInterval();
        mGoogleAnalyticsPreferences.setNextReportTime(mContext, nextReportTime);
    }

    private boolean isEngOrUserdebugVariant() {
        return "eng".equals(Build.TYPE) || "userdebug".equals(Build.TYPE);
    }

    private static class ReportAsync extends AsyncTask<GoogleAnalyticsReporter, Void, Void> {
        @Override
        protected Void doInBackground(GoogleAnalyticsReporter... googleAnalyticsReporters) {
            // A null array or null entries are skipped, so one missing reporter does not stop the
            // others.
            if (googleAnalyticsReporters != null) {
                for (GoogleAnalyticsReporter googleAnalyticsReporter : googleAnalyticsReporters) {
                    if (googleAnalyticsReporter != null) {
                        googleAnalyticsReporter.reportDataToGoogle();
                    }
                }
            }
            return null;
        }
    }
}

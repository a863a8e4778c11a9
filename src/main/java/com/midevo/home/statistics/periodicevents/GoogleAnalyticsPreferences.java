package com.midevo.home.statistics.periodicevents;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

/**
 * Stores the next periodic report time. The preferences are loaded in advance on a background
 * thread so that later reads and writes from the main thread don't have to wait for the disk.
 */
public class GoogleAnalyticsPreferences {

    /**
     * Volatile because it is written on a background thread and read on the main thread.
     */
    private static volatile boolean sPreferencesLoaded = false;
    /**
     * Not volatile and checked without a lock, so callers are expected to call preloadPreferences
     * from one thread only.
     */
    private static boolean sLoadingStarted = false;

    /**
     * Before using this class this method must be called.
     *
     * @param applicationContext the application context.
     */
    public static void preloadPreferences(Context applicationContext) {
        // Only the first call starts a load; later calls return at once, even while that load is
        // still running.
        if (!sLoadingStarted) {
            sLoadingStarted = true;

            AsyncTask<Void, Void, Void> loadingPreferenceTask =
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            SharedPreferences preferences =
                                    applicationContext.getSharedPreferences(
                                            "GoogleAnalyticsPeriodicEvents", Context.MODE_PRIVATE);
                            // to force preference file to be loaded
                            preferences.getAll();
                            sPreferencesLoaded = true;
                            return null;
                        }
                    };
            // Runs on the thread pool executor so the load does not wait behind other serial
            // AsyncTasks.
            loadingPreferenceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Throws until the background load has finished, so a read never blocks the main thread on
     * disk.
     */
    public long getNextReportTime(Context context, long defaultValue)
            throws GoogleAnalyticsNotLoadedException {
        if (!sPreferencesLoaded) {
            throw new GoogleAnalyticsNotLoadedException();
        }

        SharedPreferences preferences = context.getSharedPreferences(
                "GoogleAnalyticsPeriodicEvents", Context.MODE_PRIVATE);

        return preferences.getLong("NEXT_REPORT_TIME", defaultValue);
    }

    /**
     * Throws until the load has finished; apply() writes to disk asynchronously, so the new time
     * is visible in memory at once.
     */
    public void setNextReportTime(Context context, long nextReportTime)
            throws GoogleAnalyticsNotLoadedException {
        if (!sPreferencesLoaded) {
            throw new GoogleAnalyticsNotLoadedException();
        }

        SharedPreferences preferences = context.getSharedPreferences(
                "GoogleAnalyticsPeriodicEvents", Context.MODE_PRIVATE);

        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putLong("NEXT_REPORT_TIME", nextReportTime);
        preferencesEditor.apply();
    }

    public static class GoogleAnalyticsNotLoadedException extends Exception {

    }
}

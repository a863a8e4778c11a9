/*
 * Reports the current page transition as a periodic event with a value of 0. The label is taken
 * directly from the stored setting, and the action is the stored source of that setting.
 */
package com.midevo.home.statistics.periodicevents.reporters;

import android.content.Context;

import com.midevo.home.settings.HomeSettingsPreferenceManager;
import com.midevo.home.statistics.TrackingUtil;

public class PageTransitionGoogleAnalyticsReporter implements GoogleAnalyticsReporter {

    private final Context mContext;

    public PageTransitionGoogleAnalyticsReporter(Context context) {
        mContext = context;
    }

    @Override
    public void reportDataToGoogle() {
        String action = HomeSettingsPreferenceManager.getSourceForPageTransition(mContext);
        String label = HomeSettingsPreferenceManager.getCurrentPageTransition(mContext);
        TrackingUtil.sendEvent("PeriodicEvents_PageTransition", action,
                label, 0L);
    }
}

/*
 * Reports as a periodic event whether the keyboard opens when entering app search. The label is
 * "true" or "false" from Boolean.toString, and the action is the setting's stored source.
 */
package com.midevo.home.statistics.periodicevents.reporters;

import android.content.Context;

import com.midevo.home.settings.HomeSettingsPreferenceManager;
import com.midevo.home.statistics.TrackingUtil;

public class ShowKeyboardInSearchAppsGoogleAnalyticsReporter implements GoogleAnalyticsReporter {

    private final Context mContext;

    public ShowKeyboardInSearchAppsGoogleAnalyticsReporter(Context context) {
        mContext = context;
    }

    @Override
    public void reportDataToGoogle() {
        String action = HomeSettingsPreferenceManager.getSourceForShowKeyboardInSearchApps(mContext);
        String label = Boolean.toString(HomeSettingsPreferenceManager.isKeyboardShownWhenEnteringSearchApps(mContext));
        TrackingUtil.sendEvent("PeriodicEvents_ShowKeyboardInSearchApps", action, label, 0L);
    }
}

/*
 * Reports whether items are auto-arranged as a periodic event, but only while automatic desktop
 * mode is on. The action is the stored source of the auto-arrange setting.
 */
package com.midevo.home.statistics.periodicevents.reporters;

import android.content.Context;

import com.midevo.home.settings.HomeSettingsPreferenceManager;
import com.midevo.home.statistics.TrackingUtil;

public class AutoArrangeItemsGoogleAnalyticsReporter implements GoogleAnalyticsReporter {

    private final Context mContext;

    public AutoArrangeItemsGoogleAnalyticsReporter(Context context) {
        mContext = context;
    }

    @Override
    public void reportDataToGoogle() {
        if (HomeSettingsPreferenceManager.isAutomaticDesktopMode(mContext)) {
            String action = HomeSettingsPreferenceManager.getSourceAutoArrange(mContext);
            String label = getUserReadableString(HomeSettingsPreferenceManager.isAutoArrangeEnabled(mContext));
            TrackingUtil.sendEvent("PeriodicEvents_AutoArrangeItems",
                    action, label, 0L);
        }
    }

    /**
     * Turns the auto-arrange flag into the label: true gives "AutoArrangeItems" and false gives
     * "FreePlacementAndPush".
     */
    private String getUserReadableString(boolean isAutomaticDesktopMode) {
        return isAutomaticDesktopMode ? "AutoArrangeItems" : "FreePlacementAndPush";
    }
}

/*
 * Reports the home mode as a periodic event. The action is the stored source of the home-mode
 * setting.
 */
package com.midevo.home.statistics.periodicevents.reporters;

import android.content.Context;

import com.midevo.home.settings.HomeSettingsPreferenceManager;
import com.midevo.home.statistics.TrackingUtil;

public class HomeModeGoogleAnalyticsReporter implements GoogleAnalyticsReporter {

    private final Context mContext;

    public HomeModeGoogleAnalyticsReporter(Context context) {
        mContext = context;
    }

    @Override
    public void reportDataToGoogle() {
        String action = HomeSettingsPreferenceManager.getSourceForHomeMode(mContext);
        String label = getUserReadableString(HomeSettingsPreferenceManager.isAutomaticDesktopMode(mContext));
        TrackingUtil.sendEvent("PeriodicEvents_HomeMode", action, label,
                0L);
    }

    /**
     * The label comes from the automatic desktop mode flag: true gives "ModernMode" and false
     * gives "ClassicMode".
     */
    private String getUserReadableString(boolean isModernMode) {
        return isModernMode ? "ModernMode" : "ClassicMode";
    }
}

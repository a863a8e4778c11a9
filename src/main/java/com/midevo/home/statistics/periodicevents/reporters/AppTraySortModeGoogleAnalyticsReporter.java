/*
 * Reports the app tray sort order as a periodic event. The action is the stored source of the last
 * sort-order change, and the label is the enum constant name of the sort order.
 */
package com.midevo.home.statistics.periodicevents.reporters;

import android.content.Context;

import com.midevo.home.apptray.AppTrayPreferenceManager;
import com.midevo.home.statistics.TrackingUtil;

public class AppTraySortModeGoogleAnalyticsReporter implements GoogleAnalyticsReporter {

    private final Context mContext;

    public AppTraySortModeGoogleAnalyticsReporter(Context context) {
        mContext = context;
    }

    @Override
    public void reportDataToGoogle() {
        String action = AppTrayPreferenceManager.readSortOrderChangedBySync(mContext);
        String label = AppTrayPreferenceManager.readSortOrderSync(mContext).name();
        TrackingUtil.sendEvent("PeriodicEvents_AppTraySortMode", action,
                label, 0L);
    }

}

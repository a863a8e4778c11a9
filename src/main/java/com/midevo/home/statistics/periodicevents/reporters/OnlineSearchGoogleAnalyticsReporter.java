/*
 * Sends two periodic events on each report: whether online suggestions are on, and whether
 * personalized recommendations are used. Each event is labelled "true" or "false" by
 * Boolean.toString, and its action is that setting's stored source.
 */
package com.midevo.home.statistics.periodicevents.reporters;

import android.content.Context;

import com.midevo.home.settings.HomeSettingsPreferenceManager;
import com.midevo.home.statistics.TrackingUtil;

public class OnlineSearchGoogleAnalyticsReporter implements GoogleAnalyticsReporter {

    private final Context mContext;

    public OnlineSearchGoogleAnalyticsReporter(Context context) {
        mContext = context;
    }

    @Override
    public void reportDataToGoogle() {
        String action = HomeSettingsPreferenceManager.getSourceForOnlineSearchOn(mContext);
        TrackingUtil.sendEvent("PeriodicEvents_OnlineSuggestionsFeatureEnabled",
                action, Boolean.toString(HomeSettingsPreferenceManager.isOnlineSuggestionsOn(mContext)), 0L);

        // The personalization event is sent whatever the suggestions setting is, so both values
        // are reported even when suggestions are off.
        String actionForPersonalization = HomeSettingsPreferenceManager.getSourceForPersonalizeRecommendations(mContext);
        TrackingUtil.sendEvent("PeriodicEvents_OnlineSuggestionsPersonalizationEnabled",
                actionForPersonalization, Boolean.toString(HomeSettingsPreferenceManager.usePersonalizedRecommendations(mContext)), 0L);
    }
}

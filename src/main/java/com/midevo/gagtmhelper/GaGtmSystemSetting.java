package com.midevo.gagtmhelper;

import android.content.Context;
import android.provider.Settings;

/**
 * Reads the device-wide system setting that allows Google Analytics. The helper keeps the value it
 * last read, and GaGtmUtils sends nothing while it is off.
 */
public class GaGtmSystemSetting {

    /**
     * Settings.System key; 1 allows analytics, 0 or a missing value forbids it.
     */
    public static final String SETTING_GA_ENABLED = "ga_enabled";

    /**
     * False until the first read, so nothing is pushed before readAndSetSomcGa has run. Volatile
     * because the observer and the callers that push may run on different threads.
     */
    private static volatile boolean sGaEnabled = false;

    /**
     * Reads the system setting and makes it the helper's own on/off state.
     */
    public static void readAndSetSomcGa(Context context) {
        sGaEnabled = isSomcGaEnabled(context);
    }

    /**
     * @return true if the system setting currently allows analytics
     */
    public static boolean isSomcGaEnabled(Context context) {
        // Any nonzero value allows analytics; a missing value reads as 0.
        return Settings.System.getInt(context.getContentResolver(), SETTING_GA_ENABLED, 0) != 0;
    }

    /**
     * @return the value readAndSetSomcGa last read
     */
    static boolean isSetEnabled() {
        return sGaEnabled;
    }
}

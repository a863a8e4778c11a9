package com.midevo.gagtmhelper;

/**
 * Holds the switch that tells whether GA/GTM logging is enabled.
 */
public class GaGtmLog {
    /**
     * Volatile so a change is seen by every thread that calls isEnabled.
     */
    private static volatile boolean mEnabled = false;

    public static boolean isEnabled() {
        return mEnabled;
    }
}

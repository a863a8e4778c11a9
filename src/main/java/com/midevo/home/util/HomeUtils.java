package com.midevo.home.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

/**
 * General helpers.
 */
public class HomeUtils {

    /**
     * "HomeUtils" is under the 23 character limit, so it is not cut.
     */
    private static final String TAG = HomeDebug.makeLogTag(HomeUtils.class);

    private HomeUtils() {
    }

    /**
     * Returns true if array holds value (compared with equals). A null array holds nothing.
     */
    public static boolean arrayContains(String[] array, String value) {
        // A null value is found only if the array holds a null element.
        return array != null && Arrays.asList(array).contains(value);
    }

    /**
     * Returns true if intent starts an application activity: action MAIN, category LAUNCHER and an
     * explicit component. Any other intent is a shortcut intent.
     */
    public static boolean isActivityIntent(Intent intent) {
        // Other categories may be present too; only LAUNCHER is required.
        return intent != null && Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intent.getComponent() != null;
    }

    /**
     * Starts a service, typically from a BroadcastReceiver. If the platform refuses to start it
     * (IllegalStateException when the app may not start a background service, SecurityException
     * when it is not allowed to), the failure is logged instead of crashing the receiver.
     */
    public static void startServiceSafely(Context context, Intent intent) {
        try {
            // Any other exception still reaches the caller.
            context.startService(intent);
        } catch (IllegalStateException | SecurityException e) {
            // getComponent is null for an implicit intent, and the message then shows "null".
            Log.w(TAG, "Could not start service " + intent.getComponent(), e);
        }
    }
}

/*
 * Holds the process-wide widget manager instances in volatile static fields, so a value set on one
 * thread is visible to others. Swapping the app widget manager moves the package handler from the
 * old host to the new one.
 */
package com.midevo.home.ui.widget;

import com.midevo.home.model.PackageHandler;

public final class HomeWidgetManagerFactory {

    private static volatile HomeAdvWidgetManager sHomeAdvWidgetManager;
    private static volatile HomeAppWidgetManager sHomeAppWidgetManager;

    public static void setHomeAdvWidgetManagerInstance(HomeAdvWidgetManager homeAdvWidgetManager) {
        sHomeAdvWidgetManager = homeAdvWidgetManager;
    }

    public static void setHomeAppWidgetManagerInstance(HomeAppWidgetManager newHomeAppWidgetManager,
            PackageHandler packageHandler) {
        if (sHomeAppWidgetManager != null) {
            // Detaches the handler from the outgoing host first, so the old host no longer holds
            // it after the swap.
            sHomeAppWidgetManager.getHomeAppWidgetHost().setPackageHandler(null);
        }

        // Passing null clears the instance, and no host receives the handler.
        if (newHomeAppWidgetManager != null) {
            HomeAppWidgetHost newHomeAppWidgetHost = newHomeAppWidgetManager.getHomeAppWidgetHost();
            newHomeAppWidgetHost.setPackageHandler(packageHandler);
        }

        sHomeAppWidgetManager = newHomeAppWidgetManager;
    }

    public static HomeAdvWidgetManager getHomeAdvWidgetManagerInstance() {
        return sHomeAdvWidgetManager;
    }

    public static HomeAppWidgetManager getHomeAppWidgetManagerInstance() {
        return sHomeAppWidgetManager;
    }
}

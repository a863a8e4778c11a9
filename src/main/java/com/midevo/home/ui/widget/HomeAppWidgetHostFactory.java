package com.midevo.home.ui.widget;

import android.content.Context;

/**
 * Factory for HomeAppWidgetHost
 */
public class HomeAppWidgetHostFactory {
    /**
     * Once this field is non-null, both createInstance methods return this same instance instead
     * of creating a new host.
     */
    private static HomeAppWidgetHost sInjectedTestAppWidgetHost = null;

    /**
     * Create an AppWidgetHost with the default host id. Makes it
     * possible to mock the AppWidgetHost when testing.
     *
     * @param context the context
     * @return created AppWidgetHost for context.
     */
    public synchronized static HomeAppWidgetHost createInstance(Context context) {
        // Uses a fixed default host id, so repeated calls share the same host id.
        return createInstance(context, 171808569);
    }

    /**
     * Create an AppWidgetHost with an given id. Makes it possible to mock the
     * AppWidgetHost when testing.
     *
     * @param context the context
     * @param hostId the hostId to use for the created AppWidgetHost.
     * @return created AppWidgetHost for context.
     */
    public synchronized static HomeAppWidgetHost createInstance(Context context, int hostId) {
        // Without an injected instance, every call creates a new host.
        return sInjectedTestAppWidgetHost != null ? sInjectedTestAppWidgetHost :
                new HomeAppWidgetHost(context, hostId);
    }
}

package com.midevo.home.ui.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Process;
import android.os.UserHandle;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The host's part for app widgets: providers installed on the Robolectric device as a phone has
 * them, and the app widget service's binding and configure step for a launcher that holds
 * BIND_APPWIDGET (use the shadows with @Config(shadows = ...)).
 */
public final class WidgetDevice {

    private WidgetDevice() {
    }

    /** Installs a resizable home-screen widget of an app, with an optional configure activity. */
    public static void installProvider(Context context, ComponentName provider,
            String label, int minWidth, int minHeight, ComponentName configure) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = provider;
        info.configure = configure;
        info.minWidth = minWidth;
        info.minHeight = minHeight;
        // RESIZE_BOTH, so Home offers the resize frame on this widget.
        info.resizeMode = AppWidgetProviderInfo.RESIZE_BOTH;
        info.widgetCategory = AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN;
        info.providerInfo = new ActivityInfo();
        info.providerInfo.packageName = provider.getPackageName();
        info.providerInfo.name = provider.getClassName();
        info.providerInfo.nonLocalizedLabel = label;
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // Registered both in the plain list and for the current user's profile, so a query by
        // either finds it.
        widgets.addInstalledProvider(info);
        widgets.addInstalledProvidersForProfile(Process.myUserHandle(), info);
    }

    /** Binding without asking, as the service allows a launcher with BIND_APPWIDGET. */
    @Implements(AppWidgetManager.class)
    public static class ShadowBindingAppWidgetManager extends ShadowAppWidgetManager {
        @Implementation
        protected boolean bindAppWidgetIdIfAllowed(int appWidgetId, UserHandle user,
                ComponentName provider, Bundle options) {
            // Binds at once and reports success, so the host never has to ask the user.
            bindAppWidgetId(appWidgetId, provider, options);
            return true;
        }
    }

    /**
     * The service gives out widget ids in turn, takes them back, and starts a provider's
     * configure activity.
     */
    @Implements(AppWidgetHost.class)
    public static class ShadowServedAppWidgetHost extends ShadowAppWidgetHost {
        /**
         * Static, so a test reads it without a host instance. Ids go in their deletion order.
         */
        public static final List<Integer> DELETED_IDS = new ArrayList<Integer>();
        /**
         * Ids start at 1 and only grow, so no id is handed out twice.
         */
        private static int sNextId = 1;

        @Implementation
        protected int allocateAppWidgetId() {
            return sNextId++;
        }

        @Implementation
        protected void deleteAppWidgetId(int appWidgetId) {
            DELETED_IDS.add(appWidgetId);
        }

        @Implementation
        protected void startAppWidgetConfigureActivityForResult(Activity activity,
                int appWidgetId, int intentFlags, int requestCode, Bundle options) {
            // The id must already be bound: its bound provider supplies the configure component.
            ComponentName configure = AppWidgetManager.getInstance(getContext())
                    .getAppWidgetInfo(appWidgetId).configure;
            // The intent carries the widget id, so the result can be matched back to the widget.
            // Request code and options are passed through unchanged.
            activity.startActivityForResult(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                    .setComponent(configure)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId), requestCode,
                    options);
        }
    }
}

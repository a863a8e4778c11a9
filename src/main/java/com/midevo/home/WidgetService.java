/*
 * Adds an app widget to the desktop on request. The receiver forwards an install broadcast's
 * extras to this service, which reads the widget's package, class and user profile from them. The
 * service asks the widget manager to register the widget asynchronously, passing a main-thread
 * handler for the callbacks. On success it adds a widget item to the desktop presenter at the
 * widget's default span. When a request cannot go ahead, or when registration or placement ends
 * either way, the service calls stopSelf with that request's start id.
 */
package com.midevo.home;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.UserHandle;

import com.midevo.home.data.WidgetItem;
import com.midevo.home.desktop.DesktopPresenter;
import com.midevo.home.ui.widget.HomeAppWidgetManager;
import com.midevo.home.ui.widget.HomeWidgetManagerFactory;
import com.midevo.home.util.HomeUtils;

/**
 * The {@link WidgetService} registers app widgets, creates
 * {@link WidgetItem}s and adds them to the Desktop.
 */
public class WidgetService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // This handler is passed to the asynchronous registration below so that its callbacks are
        // delivered on the main thread.
        final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

        // A null intent can reach onStartCommand when the system restarts the service, and then
        // there is nothing to install.
        if (intent == null) {
            stopSelf(startId);
        } else {
            final String packageName = intent
                    .getStringExtra("com.midevo.home.extra.PACKAGE_NAME");
            final String className = intent
                    .getStringExtra("com.midevo.home.extra.CLASS_NAME");
            UserHandle tmpUser = intent
                    .getParcelableExtra("com.midevo.home.extra.USER_PROFILE");

            // Without a profile extra, the widget is installed for the user this process runs as.
            final UserHandle user;
            if (tmpUser != null) {
                user = tmpUser;
            } else {
                user = android.os.Process.myUserHandle();
            }

            // Both names are needed to identify the widget provider, so if either is missing the
            // request ends.
            if (packageName == null || className == null) {
                stopSelf(startId);
            } else {

                final HomeAppWidgetManager appWidgetManager =
                        HomeWidgetManagerFactory
                        .getHomeAppWidgetManagerInstance();
                final DesktopPresenter desktopPresenter = DesktopPresenter
                        .getInstance();

                // If either instance is null, the request is dropped without registering anything.
                if (appWidgetManager == null || desktopPresenter == null) {
                    stopSelf(startId);
                } else {
                    appWidgetManager
                            .registerAppWidgetAsync(
                                    packageName,
                                    className,
                                    user,
                                    new HomeAppWidgetManager.AppWidgetRegisteredCallback() {

                                        @Override
                                        public void onAppWidgetRegistered(
                                                ComponentName cmp,
                                                int appWidgetId) {
                                            // The item uses the id the manager has just allocated,
                                            // so that id must be released if the item never
                                            // reaches the desktop.
                                            final WidgetItem widgetItem = new WidgetItem(
                                                    appWidgetId, packageName,
                                                    className, user);
                                            try {
                                                // Element 0 is passed as the X span and element 1 as
                                                // the Y span, so {4, 2} requests a widget 4 by 2
                                                // cells.
                                                int[] spanXY = appWidgetManager
                                                        .getDefaultSpanXY(appWidgetId);
                                                if (!desktopPresenter
                                                        .addItemToDesktop(
                                                                widgetItem,
                                                                spanXY[0],
                                                                spanXY[1])) {
                                                    // A refused placement would otherwise leave a
                                                    // registered widget id with no item on the desktop.
                                                    appWidgetManager
                                                            .removeAppWidget(widgetItem
                                                                    .getAppWidgetId());
                                                }
                                            } catch (IllegalArgumentException e) {
                                                // The same cleanup applies when the span lookup or
                                                // the desktop rejects its arguments.
                                                appWidgetManager
                                                        .removeAppWidget(widgetItem
                                                                .getAppWidgetId());
                                            }
                                            // stopSelf with the start id stops the service only if
                                            // no newer request has started since, so overlapping
                                            // installs each finish before the service stops.
                                            stopSelf(startId);
                                        }

                                        @Override
                                        public void onAppWidgetRegistrationFailed(
                                                boolean wasNotAppWidgetCapable) {
                                            // Registration failed, so there is no widget id to
                                            // release and the request simply ends.
                                            stopSelf(startId);
                                        }
                                    }, mainThreadHandler);
                }
            }
        }
        // This returns right away while registration continues in the background; if the process
        // dies meanwhile, the request is not redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; requests arrive only as started intents.
        throw new UnsupportedOperationException();
    }

    /**
     * Receives Install widget events and sends them as intents to the
     * {@link WidgetService}. The service shuts itself down when done.
     */
    public static class InstallWidgetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            Intent widgetServiceIntent = new Intent(context,
                    WidgetService.class);
            // The action is only a label, since onStartCommand reads the extras and never checks
            // it.
            widgetServiceIntent.setAction("WidgetService.INSTALL_WIDGET");
            // Every extra of the broadcast is copied over, so the service reads the package, class
            // and user profile keys directly from it.
            widgetServiceIntent.putExtras(intent);
            HomeUtils.startServiceSafely(context, widgetServiceIntent);
        }
    }
}

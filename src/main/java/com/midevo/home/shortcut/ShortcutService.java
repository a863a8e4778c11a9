/*
 * Service that handles install-shortcut requests. InstallShortcutReceiver copies a broadcast's
 * extras into a service intent with the INSTALL_SHORTCUT action. Each start is recorded with
 * ServiceCommandTracker. On the main thread the service then waits for application customization,
 * after which onHandleIntent runs on the storage executor. onHandleIntent passes the intent to
 * ShortcutManager only when this app is the resolved home screen, then finishes the command, and
 * the tracker stops the service through onStopCommand.
 */
package com.midevo.home.shortcut;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.midevo.home.HomeApplication;
import com.midevo.home.storage.StorageManager;
import com.midevo.home.util.HomeUtils;
import com.midevo.home.util.ServiceCommandTracker;

public class ShortcutService extends Service implements ServiceCommandTracker.ServiceStopper {

    private HomeApplication mHomeApplication;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ServiceCommandTracker mCommandTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        mHomeApplication = (HomeApplication) getApplication();
        // Creating the tracker in onCreate guarantees it exists before the first onStartCommand
        // uses it.
        mCommandTracker = new ServiceCommandTracker(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mCommandTracker = null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // The start is recorded before the asynchronous work is queued; the finishCommand call in
        // onHandleIntent closes it.
        mCommandTracker.startCommand(startId);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mHomeApplication.customize(new HomeApplication.CustomizationListener() {
                    @Override
                    public void onCustomizationDone() {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                onHandleIntent(intent, startId);
                                return null;
                            }
                        }.executeOnExecutor(StorageManager.getStorageExecutor());
                    }
                });
            }
        });
        // If the process dies before stopSelf, the system restarts the service and delivers the
        // same intent again.
        return START_REDELIVER_INTENT;
    }

    protected void onHandleIntent(Intent intent, int startId) {
        if (isDefaultHomeScreen(this)) {
            ShortcutManager shortcutManager = StorageManager.getShortcutManager(getApplication());
            shortcutManager.onReceive(intent);
        }
        // The command is finished whether or not the intent was processed, so a non-default home
        // still lets the service stop.
        mCommandTracker.finishCommand(startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStopCommand(int startId) {
        // stopSelf(startId) stops the service only when startId is the latest start, so newer
        // pending commands keep it running.
        stopSelf(startId);
    }

    private static boolean isDefaultHomeScreen(Context context) {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo defaultLauncher = context.getPackageManager().resolveActivity(intent, 0);
        String pkgNameThisApp = context.getPackageName();

        // The package "android" is also accepted, because with no default home chosen the resolved
        // activity is the system chooser, which belongs to that package.
        return (defaultLauncher.activityInfo != null &&
                (pkgNameThisApp.equals(defaultLauncher.activityInfo.packageName) || "android"
                        .equals(defaultLauncher.activityInfo.packageName)));
    }

    public static class InstallShortcutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent serviceCall = new Intent(context, ShortcutService.class);
            serviceCall.setAction("ShortcutService.INSTALL_SHORTCUT");
            // All extras of the broadcast are copied, and the action is replaced with the one
            // ShortcutManager.onReceive checks for.
            serviceCall.putExtras(intent);
            HomeUtils.startServiceSafely(context, serviceCall);
        }
    }
}

/*
 * Forwards package added, changed and removed broadcasts to a started service, which does its work
 * on the package handler's executor and then stops. The receiver copies the package name and the
 * replacing flag into the service intent. The service then runs a background task that refreshes
 * the external storage preference entry for that package, unless the event is the removal half of
 * a package update. When that removal concerns a package that shares Home's user id, the task ends
 * Home's own process instead of only stopping the service.
 */
package com.midevo.home;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.midevo.home.model.PackageHandler;
import com.midevo.home.util.HomeUtils;

public class PackageChangedService extends Service {

    /**
     * Receives package changed broadcasts and sends them as intents to the {@link PackageChangedService}.
     * The service shuts itself down when done.
     */
    public static class PackageChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Package broadcasts carry the package name as the scheme-specific part of their data
            // URI, so package:com.example.app yields com.example.app.
            String packageName = intent.getData().getSchemeSpecificPart();
            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            // Only these three actions with a non-empty package name start the service; every
            // other broadcast is dropped here.
            if (packageName != null && packageName.length() != 0
                    && (Intent.ACTION_PACKAGE_CHANGED.equals(action)
                            || Intent.ACTION_PACKAGE_ADDED.equals(action)
                            || Intent.ACTION_PACKAGE_REMOVED.equals(action))) {
                Intent serviceIntent = new Intent(context, PackageChangedService.class);
                serviceIntent.setAction(action);
                serviceIntent.putExtra("com.midevo.home.intent.extra.PACKAGE_NAME", packageName);
                serviceIntent.putExtra("com.midevo.home.intent.extra.REPLACING", replacing);
                HomeUtils.startServiceSafely(context, serviceIntent);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String action = intent.getAction();
        final String packageName = intent.getStringExtra("com.midevo.home.intent.extra.PACKAGE_NAME");
        boolean replacing = intent.getBooleanExtra("com.midevo.home.intent.extra.REPLACING", false);
        // An update delivers REMOVED with EXTRA_REPLACING true and then ADDED, so this flag marks
        // that first event and the preference update is left to the event that follows it.
        final boolean isReplacingRemoveEvent = Intent.ACTION_PACKAGE_REMOVED.equals(action)
                && replacing;
        final Context context = getApplicationContext();
        final HomeApplication app = (HomeApplication) getApplication();
        final PackageHandler pkgHandler = app.getPackageHandler();

        AsyncTask<Void, Void, Void> packageApplyTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                if (!isReplacingRemoveEvent) {
                    // Keep the external storage preference list in sync with the changed package.
                    ExternalStoragePreferenceManager externalStoragePrefManager
                            = ExternalStoragePreferenceManager.getInstance(getApplicationContext());
                    externalStoragePrefManager.update(packageName);
                }
                if (isReplacingRemoveEvent && PackageHandler.isHomeSharedUserId(packageName, context)) {
                    // A package sharing Home's user id is being replaced, so restart Home's process.
                    PackageChangedService.this.stopSelf();
                    // The service is stopped first and the current process is killed next, so
                    // nothing after this line in the task runs.
                    android.os.Process.killProcess(android.os.Process.myPid());
                } else {
                    PackageChangedService.this.stopSelf();
                }
                return null;
            }
        };
        // The task runs on the package handler's executor and not on the default AsyncTask pool.
        packageApplyTask.executeOnExecutor(pkgHandler.getPackageExecutor());

        // If the process dies while this command is still started, the system restarts the service
        // and redelivers this intent.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service is reached only through started intents.
        throw new UnsupportedOperationException();
    }

}

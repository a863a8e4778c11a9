/*
 * On the boot completed broadcast the nested receiver starts this service, which refreshes all
 * external storage preferences in a background task on the package handler's executor and then
 * stops itself.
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

/**
 * Service that updates the external storage preferences after boot.
 */
public class BootCompletedService extends Service {
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final HomeApplication app = (HomeApplication) getApplication();
        final PackageHandler packageHandler = app.getPackageHandler();
        // onStartCommand runs on the main thread, so the preference update is moved to a
        // background task.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ExternalStoragePreferenceManager externalStoragePrefManager =
                        ExternalStoragePreferenceManager.getInstance(
                                BootCompletedService.this.getApplicationContext());
                externalStoragePrefManager.updateAll();
                // Finish service
                BootCompletedService.this.stopSelf();
                return null;
            }

        }.executeOnExecutor(packageHandler.getPackageExecutor());
        // The intent is redelivered if the process dies before the service stops.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; any bind attempt throws.
        throw new UnsupportedOperationException();
    }

    /**
     * Listener for boot completed intent.
     */
    public static class BootCompletedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts with any other action are ignored.
            if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                Intent serviceIntent = new Intent(context, BootCompletedService.class);
                HomeUtils.startServiceSafely(context, serviceIntent);
            }
        }
    }
}

/*
 * Receives badge broadcasts and re-sends their extras to this service as an explicit intent. The
 * service then passes each intent, on its worker thread, to the shared BadgeManager, which reads
 * the extras and adds or removes the badge.
 */
package com.midevo.home.badge;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import com.midevo.home.storage.StorageManager;

/**
 * A service that adds or removes a badge based on the contents of the intent.
 */
public class BadgeService extends IntentService {

    private static final String LOG_TAG = BadgeService.class.getSimpleName();

    public BadgeService() {
        this(BadgeService.class.getName());
    }

    public BadgeService(String name) {
        super(name);
        // With redelivery on, if the process dies before onHandleIntent returns, the system
        // restarts the service and delivers the pending intent again, so a badge update is not
        // lost.
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        BadgeManager badgeManager = StorageManager.getBadgeManager(getApplication());
        badgeManager.onReceive(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is only used through startService.
        throw new UnsupportedOperationException();
    }

    public static class BadgeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent serviceIntent = new Intent(context, BadgeService.class);
            // Copying the extras means the badge manager reads the same keys from the service
            // intent as from the broadcast.
            serviceIntent.putExtras(intent);
            // A SecurityException from startService is logged with the current user and the update
            // is dropped, so the receiver does not crash.
            try {
                context.startService(serviceIntent);
            } catch (SecurityException e) {
                Log.w(LOG_TAG, "Ignoring badge update for user="
                        + Process.myUserHandle() + " intent=" + intent, e);
            }
        }
    }
}

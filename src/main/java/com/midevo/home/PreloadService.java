/*
 * Runs Home's customization step in a started service when the preload broadcast arrives. The
 * service stops once the application reports that customization is finished.
 */
package com.midevo.home;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class PreloadService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HomeApplication app = (HomeApplication) getApplication();
        // The service stays started until this callback fires; if the process dies first, the
        // intent is redelivered.
        app.customize(new HomeApplication.CustomizationListener() {

            @Override
            public void onCustomizationDone() {
                stopSelf();
            }
        });
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static class PreloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the preload action starts the service; any other action is ignored.
            if ("com.midevo.home.action.PRELOAD".equals(intent.getAction())) {
                Intent serviceIntent = new Intent(context, PreloadService.class);
                context.startService(serviceIntent);
            }
        }
    }
}

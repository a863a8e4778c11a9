/*
 * Receives app widget ID restore broadcasts through the nested receiver, which forwards those for
 * one host ID to this service. The service waits on the main thread for the application's
 * customization to finish, then reads paired old and new widget ID arrays and asks every desktop
 * model to replace the old IDs with the new ones. A ServiceCommandTracker records each start ID as
 * pending until finishCommand is called for it. The tracker is given this service as its stopper,
 * and onStopCommand stops the service for one start ID.
 */
package com.midevo.home;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.MutableInt;

import com.midevo.home.desktop.DesktopModel;
import com.midevo.home.storage.OnWriteCompletedCallback;
import com.midevo.home.util.HomeUtils;
import com.midevo.home.util.ServiceCommandTracker;

import java.util.Arrays;
import java.util.List;

public class AppWidgetRestoredService extends Service implements ServiceCommandTracker.ServiceStopper {

    private static final String TAG = AppWidgetRestoredService.class.getSimpleName();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private HomeApplication mHomeApplication;
    private ServiceCommandTracker mCommandTracker;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mHomeApplication = (HomeApplication)getApplication();
        mCommandTracker = new ServiceCommandTracker(this);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // The start ID is registered before any asynchronous work, so the tracker counts it as
        // pending until finishCommand is called for it.
        mCommandTracker.startCommand(startId);

        // Wait for customization to be done before handling.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The intent is handled only in the customization-done callback, so the models are
                // not touched before customization has run.
                mHomeApplication.customize(new HomeApplication.CustomizationListener() {
                    @Override
                    public void onCustomizationDone() {
                        onHandleIntent(intent, startId);
                    }
                });
            }
        });

        // If the process is killed before the service stops for this start ID, the system
        // redelivers the same intent and the update runs again.
        return START_REDELIVER_INTENT;
    }

    private void onHandleIntent(Intent intent, int startId) {
        final int[] newIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        final int[] oldIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_OLD_IDS);
        // Old and new IDs are paired by index, so arrays of different lengths cannot be mapped;
        // the command is finished at once so it does not stay pending.
        if (oldIds.length == newIds.length) {
            updateDesktopModels(startId, oldIds, newIds);
        } else {
            Log.e(TAG, "Received id list lengths don't match : old=" + Arrays.toString(oldIds)
                    + ", new=" + Arrays.toString(newIds));
            mCommandTracker.finishCommand(startId);
        }
    }

    /**
     * Notify all the desktop models that there are appWidget IDs which have been replaced with
     * other ones. This way all desktop models knows about the new IDs and can update the associated
     * application data.
     */
    private void updateDesktopModels(final int startId, final int[] oldIds, final int[] newIds) {
        final List<DesktopModel> desktopModels = mHomeApplication.getDesktopModels();
        // The counter is shared by every model's write callback and counts down once per completed
        // write; with three models, finishCommand runs only after the third write completes.
        final MutableInt modelsToBeLoadedCount = new MutableInt(desktopModels.size());
        for (final DesktopModel desktopModel : desktopModels) {
            // The ID update is queued on each model through addOnLoadedRunnable rather than called
            // directly.
            desktopModel.addOnLoadedRunnable(new Runnable() {
                @Override
                public void run() {
                    // Inform the model about the app widget ID update.
                    desktopModel.updateAppWidgetIds(oldIds, newIds, new OnWriteCompletedCallback() {
                        @Override
                        public void onWriteCompleted() {
                            // When all the desktop models have been updated, finish the service
                            // command.
                            modelsToBeLoadedCount.value--;
                            if (modelsToBeLoadedCount.value == 0) {
                                mCommandTracker.finishCommand(startId);
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onStopCommand(int startId) {
        // stopSelf(startId) stops the service only if startId is the most recent start request, so
        // a newer pending command keeps it running.
        stopSelf(startId);
    }

    /**
     * A broadcast receiver which forwards app widget restore broadcasts for this host to the
     * service.
     */
    public static class AppWidgetRestoredReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing host ID extra reads as -1, which never matches the check below.
            int hostId = intent.getIntExtra(AppWidgetManager.EXTRA_HOST_ID, -1);
            if (hostId == 171808569) {
                Intent restoreIntent = new Intent(context, AppWidgetRestoredService.class);
                // All extras, including both ID arrays, are copied onto the service intent.
                restoreIntent.putExtras(intent);
                HomeUtils.startServiceSafely(context, restoreIntent);
            }
        }
    }

}

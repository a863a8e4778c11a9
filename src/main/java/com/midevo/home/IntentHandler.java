package com.midevo.home;

import android.content.Intent;
import android.os.Bundle;

/**
 * This interface defines operations needed to handle intents in a uniform
 * way.
 */
public interface IntentHandler {

    /**
     * Launches an activity without expecting a result.
     *
     * @param intent The Intent containing the activity to launch.
     */
    public void launchActivity(Intent intent);

    /**
     * Launches an activity in the same way as
     * {@link Activity#startActivityForResult(Intent,int,Bundle)} except it
     * handles the case when there is no suitable Activity to start.
     *
     * @param intent The Intent containing the Activity to start.
     * @param requestCode The request code to expect the result with.
     * @param setupFailedDialogTag The tag to use for the dialog fragment if
     * ActivityNotFoundException is occurred.
     */
    public void launchActivityForResult(Intent intent, int requestCode, String setupFailedDialogTag);

    /**
     * Launches an activity in the same way as
     * {@link Activity#startActivityForResult(Intent,int,Bundle)} except it
     * handles the case when there is no suitable Activity to start.
     *
     * @param intent The Intent containing the Activity to start.
     * @param requestCode The request code to expect the result with.
     * @param setupFailedDialogTag The tag to use for the dialog fragment if
     * ActivityNotFoundException is occurred.
     * @param options The bundle containing data about options for the
     * Activity launch.
     */
    public void launchActivityForResult(Intent intent, int requestCode, String setupFailedDialogTag, Bundle options);

    /**
     * Launches an AppWidget configuration activity for the given appWidgetId
     * and hostId.
     *
     * @param appWidgetId The id of the AppWidget to be configured.
     * @param appWidgetHostId The id of the AppWidgetHost.
     * @param requestCode The request code to expect the result with.
     * @param options The bundle containing data about options for the
     * Activity launch.
     * @param setupFailedDialogTag The tag to use for the dialog fragment if
     * ActivityNotFoundException is occurred.
     */
    public void launchAppWidgetConfigureActivityForResult(int appWidgetId, int appWidgetHostId, int requestCode,
            Bundle options, String setupFailedDialogTag);

    /**
     * Returns true if there is a pending Activity result waiting from this
     * handler.
     *
     * @return true if there is a pending Activity result waiting from this
     *         handler.
     */
    public boolean isRequestPending();

    /**
     * Returns a unique request code.
     *
     * @return a unique request code
     */
    public int generateUniqueRequestCode();

    /**
     * Adds listener for the activity result of the given request code.
     *
     * @param requestCode The request code to expect the result with.
     * @param listener The listener to listen to the result with.
     */
    public void addActivityResultListener(int requestCode, ActivityResultHandler.ActivityResultListener listener);
}

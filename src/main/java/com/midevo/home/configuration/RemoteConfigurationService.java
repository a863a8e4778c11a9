/*
 * Runs remote commands that read, replace or restore the home screen configuration, each tracked
 * by its start id until it finishes. The two receivers wrap the incoming broadcast into a start
 * request. onStartCommand registers the id, waits on the main thread for application
 * customization, then dispatches on the action. Set-configuration parses off the main thread and
 * hands each layer's config to its model, answering once every layer reports back or on the first
 * error. Shared per-command state is kept in mErrorSessions (ids already answered with failure)
 * and mPendingDesktopWrites (desktop writes still outstanding per id).
 */
package com.midevo.home.configuration;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.midevo.home.HomeApplication;
import com.midevo.home.configuration.parser.jsonParser.HomeConfigJsonParser;
import com.midevo.home.configuration.serializer.HomeConfigJsonSerializer;
import com.midevo.home.desktop.DesktopModel;
import com.midevo.home.desktop.VerizonDesktopConfig;
import com.midevo.home.desktop.VerizonDesktopJsonParser;
import com.midevo.home.desktop.VerizonDesktopJsonSerializer;
import com.midevo.home.model.Model;
import com.midevo.home.model.OnConfigCompletedCallback;
import com.midevo.home.storage.OnWriteCompletedCallback;
import com.midevo.home.storage.StorageManager;
import com.midevo.home.util.HomeUtils;
import com.midevo.home.util.ServiceCommandTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This service handles commands that fetch or modify the current home screen configuration.
 */
public class RemoteConfigurationService extends Service implements ServiceCommandTracker.ServiceStopper {
    /**
     * Used both as the log tag and as the name passed to ConfigExceptionHandler.
     */
    private static final String TAG = RemoteConfigurationService.class.getSimpleName();

    /**
     * A receiver for commands that fetches and sets the home screen configuration.
     */
    public static class RemoteConfigurationReceiver extends BroadcastReceiver {

        /**
         * Keeps the received broadcast intact as EXTRA_INTENT, so onHandleIntent later sees its
         * original action and extras.
         */
        @Override
        public void onReceive(Context context, final Intent intent) {
            final Intent serviceIntent = new Intent();
            serviceIntent.setClass(context, RemoteConfigurationService.class);
            serviceIntent.putExtra(Intent.EXTRA_INTENT, intent);
            HomeUtils.startServiceSafely(context, serviceIntent);
        }
    }

    /**
     * Forwards exactly like RemoteConfigurationReceiver, so both receivers feed the same dispatch
     * in onHandleIntent.
     */
    public static class ConfigurationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            final Intent serviceIntent = new Intent();
            serviceIntent.setClass(context, RemoteConfigurationService.class);
            serviceIntent.putExtra(Intent.EXTRA_INTENT, intent);
            HomeUtils.startServiceSafely(context, serviceIntent);
        }
    }

    /**
     * Both set in onCreate, before any onStartCommand can use them.
     */
    private HomeApplication mHomeApplication;
    private ServiceCommandTracker mCommandTracker;

    /**
     * Handler on the main looper; command dispatch is posted here so it starts on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Start ids that have already been answered with a failure; set-configuration steps check it
     * so later layers skip their work and no second response is sent.
     */
    private final Set<Integer> mErrorSessions = new HashSet<Integer>();
    /**
     * Per start id, how many desktop models still owe a Verizon write; every read and write
     * synchronizes on the map itself.
     */
    private final Map<Integer, Integer> mPendingDesktopWrites = new HashMap<Integer, Integer>();

    @Override
    public void onCreate() {
        super.onCreate();
        mHomeApplication = (HomeApplication) getApplication();
        mCommandTracker = new ServiceCommandTracker(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the tracker and forgets all recorded error sessions.
        mCommandTracker = null;
        mErrorSessions.clear();
    }

    @Override
    public int onStartCommand(final Intent serviceIntent, int flags, final int startId) {
        // Registers the id before any asynchronous work, so the command counts as outstanding
        // until a matching finishCommand.
        mCommandTracker.startCommand(startId);

        // Dispatch is deferred until the application reports customization done, so commands never
        // act on a layout still being customized.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mHomeApplication.customize(new HomeApplication.CustomizationListener() {
                    @Override
                    public void onCustomizationDone() {
                        // The receivers stored the original broadcast under EXTRA_INTENT; this
                        // unwraps it.
                        Intent intent = serviceIntent.getParcelableExtra(Intent.EXTRA_INTENT);
                        onHandleIntent(intent, startId);
                    }
                });
            }
        });

        // If the process dies before this id is stopped, the system redelivers the same intent and
        // the command runs again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    private void onHandleIntent(Intent intent, int startId) {
        // Actions not listed in this switch are ignored.
        switch (intent.getAction()) {
            case "com.midevo.home.SET_HOME_SCREEN": {
                // The new desktop layout arrives as a JSON string in the "configuration" extra.
                String jsonConfiguration = intent.getStringExtra("configuration");
                setVerizonHomeScreen(jsonConfiguration, startId);
                break;
            }
            case "com.midevo.home.GET_HOME_SCREEN": {
                // The serialized desktop is sent back through this PendingIntent.
                PendingIntent intentCallback = intent.getParcelableExtra(
                        "callback");
                getVerizonHomeScreen(intentCallback, startId);
                break;
            }
            case "com.midevo.home.RESTORE_HOME_SCREEN": {
                restoreVerizonHomeScreen(startId);
                break;
            }
            case "com.midevo.home.action.SET_CONFIGURATION": {
                String setConfigJsonString = intent.getStringExtra(
                        "configuration");
                // "retain" defaults to false and is handed to the parser through setRetainState.
                boolean retainState = intent.getBooleanExtra("retain", false);
                PendingIntent pendingIntent =
                        intent.getParcelableExtra("callback");
                setConfig(setConfigJsonString, pendingIntent, startId,retainState);
                break;
            }

            case "com.midevo.home.action.GET_CONFIGURATION": {
                // Optional; when present it is parsed into a Uri for the serializer.
                String iconResourceProvider = intent.getStringExtra("resourceProvider");
                PendingIntent pendingIntent =
                        intent.getParcelableExtra("callback");
                getConfig(startId, pendingIntent, iconResourceProvider);
                break;
            }
        }
    }

    /**
     * Adds the "success" extra and sends the response with result code 1; a cancelled
     * PendingIntent is only logged, and the session is closed either way so the command still
     * finishes.
     */
    private void sendResponse(
            final PendingIntent pendingIntent, final Intent responseIntent, final int startId,
            final boolean success) {
        try {
            addResponseResult(responseIntent, success);
            pendingIntent.send(getApplicationContext(), 1, responseIntent);
        } catch (PendingIntent.CanceledException e) {
            ConfigExceptionHandler.trackException(e, TAG, responseIntent);
        }
        // Runs even when sending failed, so a caller that has gone away cannot keep the command
        // open.
        closeSession(startId);
    }

    /**
     * Ends a command: clears its error marker, then reports the id finished to the tracker.
     */
    private void closeSession(final int startId) {
        mErrorSessions.remove(startId);
        mCommandTracker.finishCommand(startId);
    }

    // vzw

    private void setVerizonHomeScreen(String jsonConfiguration, int startId) {
        // Records how many models must finish before the command may end; with two models the
        // count starts at 2 and the second completion finishes the command.
        List<DesktopModel> desktopModels = mHomeApplication.getDesktopModels();
        synchronized (mPendingDesktopWrites) {
            mPendingDesktopWrites.put(startId, desktopModels.size());
        }

        // Each model parses the JSON separately because the parser is built with that model's own
        // column and row span.
        for (DesktopModel desktopModel : desktopModels) {
            setVerizonHomeScreenForModel(jsonConfiguration, startId, desktopModel);
        }
    }

    private void setVerizonHomeScreenForModel(String jsonConfiguration, final int startId, final DesktopModel desktopModel) {
        // Create and apply a new configuration
        try {
            VerizonDesktopJsonParser jsonParser = new VerizonDesktopJsonParser(
                    getApplicationContext(), desktopModel.getColumnSpan(), desktopModel.getRowSpan());
            final VerizonDesktopConfig desktopConfig = jsonParser.createConfigFromJson(
                    jsonConfiguration);
            // The write waits until the model has loaded; its completion callback counts this
            // model down.
            desktopModel.addOnLoadedRunnable(new Runnable() {

                @Override
                public void run() {
                    desktopModel.configureVerizonDesktop(desktopConfig, new OnWriteCompletedCallback() {

                        @Override
                        public void onWriteCompleted() {
                            finishDesktopWrite(startId);
                        }
                    });
                }
            });
        } catch (IllegalArgumentException | JSONException e) {
            Log.w(TAG, "com.midevo.home.SET_HOME_SCREEN" + " : " + e.getMessage());
            // A model whose JSON fails to parse still counts down, so one bad model does not keep
            // the command open.
            finishDesktopWrite(startId);
        }
    }

    /**
     * Counts down one desktop write; only the last one, where the stored count is 1 or absent,
     * removes the entry and finishes the command. Tracing a count of 3: the calls leave 2, then 1,
     * and the third finishes.
     */
    private void finishDesktopWrite(final int startId) {
        synchronized (mPendingDesktopWrites) {
            Integer remaining = mPendingDesktopWrites.get(startId);
            if (remaining != null && remaining > 1) {
                mPendingDesktopWrites.put(startId, remaining - 1);
                return;
            }
            mPendingDesktopWrites.remove(startId);
        }
        // Called outside the synchronized block once the entry is gone.
        mCommandTracker.finishCommand(startId);
    }

    // end vzw

    private OnConfigCompletedCallback createOnConfigCompletedCallback(final Config config,
            final HomeConfigJsonParser homeConfigJsonParser, final PendingIntent pendingIntent,
            final int startId, final Intent responseIntent) {
        // Builds the per-layer completion callback. On success it marks the config done and bumps
        // the parser's done count; the layer that brings the count up to the number of layer
        // configs sends the single response. With three layers, only the third success answers.
        return new OnConfigCompletedCallback() {
            @Override
            public void onConfigCompleted(boolean success) {
                if(success) {
                    config.setConfigDone(success);
                    homeConfigJsonParser.increaseNumberOfDoneConfigs();
                    if (homeConfigJsonParser.getNbrOfDoneConfigs() == homeConfigJsonParser.getLayerConfigs().size()) {
                        // The overall result is true only if every layer config is done and no
                        // error was recorded for this start id.
                        success = isConfigSuccessful(homeConfigJsonParser);
                        success &= !mErrorSessions.contains(startId);
                        sendResponse(pendingIntent, responseIntent, startId, success);
                    }
                } else {
                    // A failing layer reports through handleError, which answers the caller at
                    // most once per start id.
                    handleError(responseIntent, pendingIntent, startId , new ConfigException("onConfigCompleted failed for config " + config.toString()));
                }
            }
        };
    }

    /**
     * Parses the JSON on the storage executor, then, on the main thread in onPostExecute, gives
     * each layer's config to the model whose layer key matches.
     */
    private void setConfig(final String configuration, final PendingIntent pendingIntent,
            final int startId, final boolean retainState) {

        AsyncTask<Void, Void, HomeConfigJsonParser> setParsingTask = new AsyncTask<Void, Void, HomeConfigJsonParser>() {
            // A parse failure is stored here and the parser is still returned, so onPostExecute
            // decides between error and dispatch.
            private ConfigException mException;

            @Override
            protected HomeConfigJsonParser doInBackground(Void... params) {
                HomeConfigJsonParser homeConfigJsonParser = new HomeConfigJsonParser(mHomeApplication);
                try {
                    homeConfigJsonParser.createConfig(configuration);
                    // Only reached when createConfig did not throw.
                    homeConfigJsonParser.setRetainState(retainState);
                } catch (ConfigException exception) {
                    mException = exception;
                }
                return homeConfigJsonParser;
            }

            @Override
            protected void onPostExecute(final HomeConfigJsonParser homeConfigJsonParser) {
                // One response intent is shared by every layer of this command.
                final Intent responseIntent = new Intent();
                if (mException != null) {
                    handleError(responseIntent, pendingIntent, startId, mException);
                } else {
                    for (final Map.Entry<Layers, Config> entry : homeConfigJsonParser.getLayerConfigs().entrySet()) {
                        final Config config = entry.getValue();

                        // find matching model
                        final Model model = mHomeApplication.getModel(entry.getKey().getLayer());

                        if (model != null) {
                            // Configuration waits for the model to load and is skipped if the
                            // session has already failed meanwhile.
                            model.addOnLoadedRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    if (!mErrorSessions.contains(startId)) {
                                        try {
                                            model.configureModel(config, createOnConfigCompletedCallback(config, homeConfigJsonParser, pendingIntent, startId, responseIntent));
                                        } catch (ConfigException exception) {
                                            handleError(responseIntent, pendingIntent, startId, exception);
                                        }
                                    }
                                }
                            });
                        } else {
                            // A layer without a model fails the whole command; the loop keeps
                            // going, but later errors send nothing more.
                            handleError(responseIntent, pendingIntent, startId, new ConfigException("No model for layer " + entry.getKey()));
                        }
                    }
                    // With no layers no completion callback would ever fire, so success is
                    // answered right away.
                    if (homeConfigJsonParser.getLayerConfigs().isEmpty()) {
                        sendResponse(pendingIntent, responseIntent, startId, true);
                    }
                }
            }
        };
        setParsingTask.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    /**
     * Handle the fact that an Exception was thrown during configuration
     *
     * @param responseIntent The Intent that should be returned to the caller
     * @param pendingIntent The PendingIntent used for sending the Intent
     * @param startId The ID of the command
     */
    private void handleError(Intent responseIntent, PendingIntent pendingIntent, int startId , Exception exception) {
        // add returns true only the first time, so only the first error for an id sends a failure
        // response.
        if (mErrorSessions.add(startId)) {
            sendResponse(pendingIntent, responseIntent, startId, false);
            // sendResponse closed the session and removed the id, so it is added again; this keeps
            // pending layer runnables from configuring and later errors from responding.
            mErrorSessions.add(startId);
        }
        // Every error is logged, including those after the response was sent.
        ConfigExceptionHandler.trackException(exception, TAG);
    }

    /**
     * Go through all the configs in homeConfigJsonParser and check if all configurations was done.
     * @param homeConfigJsonParser the parser holding the layer configs
     * @return true if all configurations was done false otherwise
     */
    private boolean isConfigSuccessful(final HomeConfigJsonParser homeConfigJsonParser) {
        // Stops at the first config not marked done; an empty map yields true.
        boolean success = true;
        for (final Config config : homeConfigJsonParser.getLayerConfigs().values()) {
            final boolean isConfigDone = config.isConfigDone();
            success &= isConfigDone;
            if(!success) {
                success = false;
                break;
            }
        }
        return success;
    }

    /**
     * Takes a config snapshot from each model on the calling thread, then serializes them to JSON
     * on the storage executor and sends the result.
     */
    private void createConfig(final List<Model> models, final int startId,
            final PendingIntent pendingIntent, final Intent responseIntent,
            final Uri iconResourceProviderUri) {
        final ArrayList<Config> configs = new ArrayList<>();
        for (Model model : models) {
            configs.add(model.createConfig());
        }

        AsyncTask<Void, Void, String> getConfigTask = new AsyncTask<Void, Void, String>() {
            private boolean mSuccess;

            @Override
            protected String doInBackground(Void... params) {
                String homeConfig = null;
                try {
                    final HomeConfigJsonSerializer homeConfigJsonSerializer = new HomeConfigJsonSerializer(
                            getApplicationContext(), iconResourceProviderUri);
                    final JSONObject homeJsonConfig = homeConfigJsonSerializer.createHomeConfigJson(configs
                            .toArray(new Config[configs.size()]));
                    // A null JSON object gives a null "configuration" extra while success stays
                    // true.
                    homeConfig = homeJsonConfig != null ? homeJsonConfig.toString() : null;
                    mSuccess = true;
                } catch (ConfigException exception) {
                    // mSuccess stays false and homeConfig is still null here, so the caller
                    // receives a failure with no configuration.
                    ConfigExceptionHandler.trackException(exception, TAG, homeConfig);
                }
                return homeConfig;
            }

            @Override
            protected void onPostExecute(String homeConfig) {
                // Response carries the JSON and success flag; sendResponse then sends it and
                // closes the session.
                addIntentData(responseIntent, homeConfig, mSuccess);
                sendResponse(pendingIntent, responseIntent, startId, mSuccess);
            }
        };
        getConfigTask.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    private void getConfig(final int startId, final PendingIntent pendingIntent, final String iconResourceProvider) {
        final Intent responseIntent = new Intent();
        // No resource provider means a null Uri is passed to the serializer.
        final Uri iconResourceProviderUri = iconResourceProvider != null ? Uri
                .parse(iconResourceProvider) : null;
        final List<Model> models = mHomeApplication.getModels();
        // Serializing begins only after every model has loaded, so the snapshot reflects stored
        // data.
        Model.waitForModelsToBeLoaded(models, new Runnable() {

            @Override
            public void run() {
                createConfig(models, startId, pendingIntent, responseIntent,
                        iconResourceProviderUri);

            }
        });
    }

    // vzw

    private void getVerizonHomeScreen(final PendingIntent callbackIntent,
                                      final int startId) {
        // Only the primary desktop model is serialized, while SET_HOME_SCREEN writes to every
        // desktop model.
        DesktopModel desktopModel = mHomeApplication.getDesktopModel();
        desktopModel.addOnLoadedRunnable(new Runnable() {

            @Override
            public void run() {
                VerizonDesktopJsonSerializer jsonSerializer =
                        new VerizonDesktopJsonSerializer();
                final String jsonDesktop =
                        jsonSerializer.createJsonFromItems(desktopModel.getItems(), desktopModel.getLeftPageId(),
                                desktopModel.getPageCount(),
                                desktopModel.getColumnSpan(),
                                desktopModel.getRowSpan());
                sendGetCallbackIntent(callbackIntent, jsonDesktop);
                // Finishes the command directly, without closeSession, and this reply carries no
                // "success" extra.
                mCommandTracker.finishCommand(startId);
            }
        });
    }

    private void addIntentData(Intent responseIntent, String homeConfig,
            boolean success) {
        responseIntent.putExtra("configuration", homeConfig);
        addResponseResult(responseIntent, success);
    }

    private void addResponseResult(Intent responseIntent,
            boolean success) {
        responseIntent.putExtra("success", success);
    }

    /**
     * Sends the current desktop configuration as JSON.
     *
     * @param callbackIntent intent to send the JSON to
     * @param jsonDesktop JSON to be sent
     */
    private void sendGetCallbackIntent(final PendingIntent callbackIntent, final String jsonDesktop) {
        // A cancelled callback is only logged; the caller still finishes the command.
        try {
            final Intent dataIntent = new Intent();
            dataIntent.putExtra("configuration", jsonDesktop);
            callbackIntent.send(getApplicationContext(), 1, dataIntent);
        } catch (PendingIntent.CanceledException e) {
            Log.w(TAG, "com.midevo.home.GET_HOME_SCREEN"
                    + " : Failed to send callback intent: " + callbackIntent);
        }
    }

    private void restoreVerizonHomeScreen(int startId) {
        AsyncTask<Void, Void, Void> restoreTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // The synchronous commit puts the flag on disk before the process exits, so the
                // next preference load sees it set.
                mHomeApplication.getPreferences().setRestoreCustomizationSync(true);
                stopSelf();
                // Terminate the process once the restore flag is persisted
                System.exit(0);
                return null;
            }
        };
        restoreTask.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    /**
     * ServiceStopper hook: stopSelf(startId) stops the service only when startId is its most
     * recent start id.
     */
    @Override
    public void onStopCommand(int startId) {
        stopSelf(startId);
    }
}

package com.midevo.home.customization;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.midevo.home.ConfigPreferenceManager;
import com.midevo.home.HomeApplication;
import com.midevo.home.HomeConfigStateHandler;
import com.midevo.home.R;
import com.midevo.home.desktop.ManualDesktopCustomization;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.stage.StageFixedCustomization;
import com.midevo.home.util.ObserverList;

import java.util.ArrayList;
import java.util.List;

/**
 * This class handles the flow of customizations and is the main entry for all
 * customization actions. Customizations need to be initialized by calling
 * {@link #initialize()} and should be cleaned up by calling {@link #destroy()}.
 * To run customizations use
 * {@link #customize(Context, PackageHandler, CustomizationFactory)}
 * , the call is asynchronous and will eventually execute the customizations
 * created by the {@link CustomizationFactory}.
 */
public class CustomizationProcess {

    private static final String TAG = CustomizationProcess.class.getSimpleName();

    private HandlerThread mBackgroundThread;

    private Handler mBackgroundHandler;

    private final ObserverList<CustomizeListener> mCustomizationListeners = new ObserverList<CustomizeListener>();

    /**
     * -1 means the completed bitmask has not been read from preferences yet; afterwards it holds
     * the cached mask.
     */
    private int mCustomizationCompleted = -1;

    private final ArrayList<Customization> mCustomizations = new ArrayList<Customization>();

    /**
     * Sent to listeners with every completion notification.
     */
    private boolean mStageAddedDuringUpgrade = false;

    public interface CustomizeListener {
        /**
         * Called when customization is to be started. Called before execution
         * of defined customization in factory.
         */
        void onCustomizationStarted();

        /**
         * Called when customization is completed. Fired both when there is
         * failure and when it is successful.
         *
         * @param result Is true if customization went fine
         * @param didRunCustomization Customization was actually run. May happen on upgrade that no
         *                            customization has to run.
         * @param stageAddedDuringUpgrade Is true if stage was added to home system during upgrade.
         */
        void onCustomizationCompleted(boolean result, boolean didRunCustomization, boolean stageAddedDuringUpgrade);
    }

    /**
     * Starts a new background thread and makes it ready for running
     * customization.
     */
    public void initialize() {
        mBackgroundThread = new HandlerThread(TAG);
        mBackgroundThread.start();
        Looper looper = mBackgroundThread.getLooper();
        if (looper == null) {
            // getLooper returns null only if the thread died before its looper was ready.
            throw new IllegalStateException();
        }
        mBackgroundHandler = new Handler(looper);
    }

    /**
     * Cleans up all customizations.
     */
    public void destroy() {
        // Must be called after initialize, since the handler and thread are dereferenced here.
        synchronized (mCustomizations) {
            mCustomizations.clear();
        }
        mCustomizationListeners.unregisterAll();
        mBackgroundHandler.removeCallbacksAndMessages(null);
        mBackgroundHandler.getLooper().quitSafely();
        mBackgroundThread.quitSafely();
    }

    public void addCustomizationListener(CustomizeListener listener, Handler handler) {
        mCustomizationListeners.registerObserver(listener, handler);
    }

    /**
     * Starts customizations on a separate thread. Only customizations that
     * have not been completed previously are executed, unless the home
     * configuration has changed, in which case all are executed.
     * @param context Must be living as long as the {@link CustomizationProcess}.
     * @param packageHandler Handler being listened to in order to ensure that
     *            packages are loaded.
     * @param factory Creates the customizations to execute.
     */
    public void customize(Context context, PackageHandler packageHandler,
            CustomizationFactory factory) {
        // Clears the queue of the previous run; the new list is queued on the background thread.
        synchronized (mCustomizations) {
            mCustomizations.clear();
        }
        customize(context, packageHandler, factory.getCustomizations());
    }

    /**
     * Executes all customizations finalizing methods.
     */
    public void finalizeCustomization() {
        // Runs only the customizations queued in the last run, not every one the factory created.
        synchronized (mCustomizations) {
            for (Customization customization : mCustomizations) {
                customization.finalizeCustomization();
            }
        }
    }

    /**
     *
     * @param context
     * @return Bitmask with customizations that has previously been applied.
     */
    public static int readCustomization(Context context){
        // Reads straight from preferences, ignoring the cache held by an instance.
        SharedPreferences pref = context.getSharedPreferences("cust_shared_prefs", Context.MODE_PRIVATE);
        return pref.getInt("cust_completed", 0);
    }

    private void customize(Context context, PackageHandler packageHandler, List<Customization> custs) {
        mBackgroundHandler.post(new CheckCustomizationDone(context, packageHandler, custs));
    }

    private void notifyListenersComplete(final boolean success, final boolean didRun) {
        ObserverList.DispatchRunnable<CustomizeListener> runnable = new ObserverList.DispatchRunnable<CustomizeListener>() {
            @Override
            public void run(CustomizeListener observer) {
                observer.onCustomizationCompleted(success, didRun, mStageAddedDuringUpgrade);
            }
        };
        mCustomizationListeners.notifyObservers(runnable);
    }

    private void notifyListenersStarting() {
        ObserverList.DispatchRunnable<CustomizeListener> runnable = new ObserverList.DispatchRunnable<CustomizeListener>() {
            @Override
            public void run(CustomizeListener observer) {
                observer.onCustomizationStarted();
            }
        };
        mCustomizationListeners.notifyObservers(runnable);
    }

    private boolean isCustomizationCompleted(Context context, Customization cust){
        int custsCompleted = getCustomizationsCompleted(context);
        int custValue = cust.getCustomizationIdentifier();
        int result = custsCompleted & custValue;
        // Nonzero overlap means done; e.g. mask 0x5 and identifier 0x4 gives 0x4, so completed.
        // Identifiers with the sign bit would make the result negative and count as not done.
        return result > 0;
    }

    private int getCustomizationsCompleted(Context context){
        if(mCustomizationCompleted == -1){
            SharedPreferences pref = context.getSharedPreferences("cust_shared_prefs", Context.MODE_PRIVATE);
            mCustomizationCompleted =  pref.getInt("cust_completed", 0);
        }
        return mCustomizationCompleted;
    }

    private void setCustomizationBitmask(Context context, int bitmask, boolean on){
        SharedPreferences pref = context.getSharedPreferences("cust_shared_prefs",
                Context.MODE_PRIVATE);
        // Loads the stored mask first so that setting one bit keeps the others.
        if(mCustomizationCompleted == -1){
            mCustomizationCompleted = pref.getInt("cust_completed", 0);
        }
        if(on){
            mCustomizationCompleted |= bitmask;
        } else {
            // Clearing uses the complement; e.g. mask 0x7 with bitmask 0x2 gives 0x5.
            mCustomizationCompleted &= ~bitmask;
        }
        // commit writes synchronously and reports failure; the cached value is kept even if the
        // write fails.
        boolean success = pref.edit().putInt("cust_completed", mCustomizationCompleted).commit();
        if (!success) {
            Log.e(TAG, "Couldn't write preferences");
        }
    }

    private void setCustomizationComplete(Context context, boolean completed, Customization cust){
        int custValue = cust.getCustomizationIdentifier();
        setCustomizationBitmask(context, custValue, completed);
    }

    private void initStageAddedDuringUpgrade(Context context){
        SharedPreferences pref = context.getSharedPreferences("cust_shared_prefs",
                Context.MODE_PRIVATE);
        mStageAddedDuringUpgrade = pref.getBoolean("stage_added_during_upgrade", false);
    }

    private void setStageAddedDuringUpgrade(Context context, boolean added){
        SharedPreferences pref = context.getSharedPreferences("cust_shared_prefs",
                Context.MODE_PRIVATE);
        boolean success = pref.edit().putBoolean("stage_added_during_upgrade", added).commit();
        // The field is updated even when the write fails, so this run still reports the new value.
        mStageAddedDuringUpgrade = added;
        if (!success) {
            Log.e(TAG, "Could not write move desktop items to stage preference");
        }
    }

    /**
     * Runs when packages have been loaded. It will execute the queued
     * customizations and handle their lifecycle.
     */
    public class CustomizationRunner implements PackageHandler.OnPackagesLoadedListener {

        private final Context mContext;

        private final ArrayList<Customization> mCustomizations;

        private final int mCustomizationsCompletedMask;

        public CustomizationRunner(Context context, ArrayList<Customization> customizations) {
            mContext = context;
            mCustomizations = customizations;
            // The mask is captured when the runner is built, before any customization in this run
            // sets its bit, so preCustomization sees the previous state.
            mCustomizationsCompletedMask = getCustomizationsCompleted(context);
        }

        @Override
        public void onPackagesLoaded() {
            // Stays false if any step throws, so listeners then get a failure with didRun false.
            boolean success = false;
            try {
                for (Customization customization : mCustomizations) {
                    customization.preCustomization(mCustomizationsCompletedMask);
                }

                // Each customization clears, applies and stores in turn; a failed apply is only
                // logged and the customization is still marked complete.
                for (Customization customization : mCustomizations) {
                    // Clear anything stored previously before applying again.
                    customization.clearData();
                    boolean tmpSuccess = customization.applyCustomization();
                    if(!tmpSuccess){
                        Log.e(TAG, "Couldn't customize " + customization.getName());
                    }

                    customization.storeData();
                    setCustomizationComplete(mContext, true, customization);
                }

                for (Customization customization : mCustomizations) {
                    customization.postCustomization();
                }
                // all went fine, the changed home configuration is now applied
                if (HomeConfigStateHandler.getState() != HomeConfigStateHandler.ConfigState.UNCHANGED) {
                    updateHomeConfigurationState();
                }
                success = true;
            } catch (Throwable t) {
                Log.e(TAG, "Couldn't execute customization", t);
            } finally {
                notifyListenersComplete(success, success);
            }
        }

        private void updateHomeConfigurationState() {
            ResourceManager rm = HomeApplication.getResourceManager(mContext);

            final String grid = rm.getLoadedConfiguration();
            // Grid preferences are updated only when a configuration was loaded; the state is
            // reset either way.
            if (grid != null) {
                ConfigPreferenceManager configManager = new ConfigPreferenceManager(mContext);
                configManager.setWantedGrid(grid);
                configManager.setCurrentGrid(grid);
            }
            HomeConfigStateHandler.setState(HomeConfigStateHandler.ConfigState.UNCHANGED);
        }
    }

    /**
     * Checks which customizations have been completed and queues the rest.
     * If the home configuration has changed, or nothing has been customized
     * before, all customizations are queued.
     * <p>If {@link ManualDesktopCustomization} has been completed but
     * {@link StageFixedCustomization} has not, the stage is marked as added
     * during upgrade.</p>
     * <p>Queued customizations are executed by a {@link CustomizationRunner}
     * once packages are loaded.</p>
     */
    public class CheckCustomizationDone implements Runnable {

        private final ArrayList<Customization> mCheckCustomizations = new ArrayList<Customization>();

        private final Context mContext;

        private final PackageHandler mPackageHandler;

        public CheckCustomizationDone(Context context, PackageHandler packageHandler, List<Customization> custs) {
            mContext = context;
            mPackageHandler = packageHandler;
            mCheckCustomizations.addAll(custs);
        }

        @Override
        public void run() {
            synchronized (mCustomizations) {
                int custsExecuted = getCustomizationsCompleted(mContext);
                if(HomeConfigStateHandler.hasConfigChanged()){
                    // A changed configuration reruns every customization regardless of the completed
                    // bits.
                    mCustomizations.addAll(mCheckCustomizations);
                } else if(custsExecuted == 0){
                    mCustomizations.addAll(mCheckCustomizations);
                    setStageAddedDuringUpgrade(mContext, false);
                } else {
                    // restore whether stage was added during an earlier upgrade
                    initStageAddedDuringUpgrade(mContext);
                    // Stays null if the factory supplies no StageFixedCustomization.
                    Customization stageCustomization = null;
                    boolean desktopWithAppTrayCustomizationCompleted = false;
                    boolean stageFixedCustomizationCompleted = false;
                    for(Customization cust : mCheckCustomizations){
                        boolean isCustDone = isCustomizationCompleted(mContext, cust);
                        if (cust instanceof ManualDesktopCustomization) {
                            desktopWithAppTrayCustomizationCompleted = isCustDone;
                        } else if (cust instanceof StageFixedCustomization) {
                            stageFixedCustomizationCompleted = isCustDone;
                            stageCustomization = cust;
                        }
                        if (!isCustDone) {
                            mCustomizations.add(cust);
                        }
                    }
                    // desktop was customized before but stage was not, so stage is added by this upgrade;
                    // if desktop items are to be moved to stage, the stage customization is skipped
                    if (desktopWithAppTrayCustomizationCompleted && !stageFixedCustomizationCompleted) {
                        // When desktop items move to the stage, the stage customization is dropped and
                        // marked complete so it is not retried later.
                        boolean tryToMoveItemsFromDesktopToStage = mContext.getResources().getBoolean(R.bool.init_first_boot_move_desktop_items_to_stage);
                        if (tryToMoveItemsFromDesktopToStage && stageCustomization != null) {
                            mCustomizations.remove(stageCustomization);
                            setCustomizationComplete(mContext, true, stageCustomization);
                        }
                        setStageAddedDuringUpgrade(mContext, true);
                    }
                }

                // With nothing queued, listeners are told of success without a run and packages are
                // not loaded.
                if (mCustomizations.isEmpty()) {
                    // nothing customized, done here
                    notifyListenersComplete(true, false);
                } else {
                    CustomizationRunner runner = new CustomizationRunner(mContext,
                            new ArrayList<Customization>(mCustomizations));
                    notifyListenersStarting();
                    // The runner is registered on the background handler, so customizations run on the
                    // background thread.
                    mPackageHandler.load();
                    mPackageHandler.addOnPackagesLoadedListener(runner, mBackgroundHandler);
                }
            }
        }
    }
}

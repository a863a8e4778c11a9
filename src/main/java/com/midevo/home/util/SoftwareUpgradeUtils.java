/*
 * Applies a one-time stage update once the desktop and stage models are loaded, and tells a single
 * listener afterwards. registerForUpgrades queues a runnable on the Model's loaded callbacks. When
 * that runnable runs with both models loaded, it copies desktop items to the stage if a resource
 * flag allows it, writes a preference, notifies the listener of the lazily created singleton, and
 * sets a static flag so that later runs do nothing.
 */
package com.midevo.home.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.midevo.home.R;
import com.midevo.home.data.Item;
import com.midevo.home.desktop.DesktopModel;
import com.midevo.home.model.Model;
import com.midevo.home.stage.StageModel;

import java.util.ArrayList;

/**
 * Contains utility methods needed to handle upgrades/special software cases for a customer.
 */
public class SoftwareUpgradeUtils {

    public interface SoftwareUpgradeListener {
        public void onStageAdded();
    }

    private static boolean sIsStageUpdated = false;
    private static SoftwareUpgradeUtils sInstance;

    private SoftwareUpgradeListener mSoftwareUpgradeListener;

    private SoftwareUpgradeUtils() {
    }

    public static synchronized SoftwareUpgradeUtils getInstance() {
        if (sInstance == null) {
            sInstance = new SoftwareUpgradeUtils();
        }
        return sInstance;
    }

    public void setSoftwareUpgradeListener(SoftwareUpgradeListener listener) {
        mSoftwareUpgradeListener = listener;
    }

    /**
     * Clears only when the caller passes the listener currently held, so a stale caller cannot
     * drop a newer listener.
     */
    public void removeSoftwareUpgradeListener(SoftwareUpgradeListener listener) {
        if (mSoftwareUpgradeListener == listener) {
            mSoftwareUpgradeListener = null;
        }
    }

    private void notifyStageAdded() {
        if (mSoftwareUpgradeListener != null) {
            mSoftwareUpgradeListener.onStageAdded();
        }
    }

    private static void updateStageIfNeeded(Context context, DesktopModel desktopModel,
            StageModel stageModel) {
        // If either model is null or not yet loaded, nothing happens and sIsStageUpdated stays
        // false, so a later loaded callback can try again.
        if (!sIsStageUpdated && desktopModel != null && desktopModel.isLoaded() &&
                stageModel != null && stageModel.isLoaded()) {
            boolean shouldAddStageFromDesktop = context.getResources().getBoolean(
                    R.bool.config_enable_stage_add_data_from_desktop);
            ArrayList<Item> items = desktopModel.getItemsToPutOnStage();
            if (shouldAddStageFromDesktop && items != null) {
                stageModel.addItems(items);
                stageModel.syncItems();
            }
            SharedPreferences customPrefs = context.getSharedPreferences("cust_shared_prefs",
                    Context.MODE_PRIVATE);
            // Written as false every time this block runs, whether or not items were added.
            customPrefs.edit().putBoolean("stage_added_during_upgrade", false).apply();
            // Static synchronized getInstance locks this same class object, so sInstance cannot be
            // replaced while it is read. If getInstance was never called, no listener is notified.
            synchronized (SoftwareUpgradeUtils.class) {
                if (sInstance != null) {
                    sInstance.notifyStageAdded();
                }
            }
            // Set only after the copy, preference write and notification, so for the rest of the
            // process every later call is skipped.
            sIsStageUpdated = true;
        }
    }

    public static void registerForUpgrades(final Context context, Model model,
            final DesktopModel desktopModel, final StageModel stageModel) {
        model.addOnLoadedRunnable(new Runnable() {
            @Override
            public void run() {
                updateStageIfNeeded(context, desktopModel, stageModel);
            }
        });
    }
}

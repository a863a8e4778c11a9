/*
 * Keeps the SIM Toolkit set-up-menu title for each SIM slot in application preferences and serves
 * it to launcher items. Preferences are read lazily on first use under mStateLock, and every
 * preference access also locks mPrefManager. Storing a title also reports a package change for the
 * toolkit package, so package listeners can refresh the shown labels.
 */
package com.midevo.home.stk;

import android.content.Context;
import android.os.Process;

import com.midevo.home.ApplicationPreferenceManager;
import com.midevo.home.data.ActivityItem;
import com.midevo.home.model.PackageHandler;

/**
 * Provides information about SIM Toolkit Application state. Uses {@link PackageHandler} to notify
 * package changes.
 */
public class StkManager {
    /**
     * Index 0 is the launcher activity for slot 0 and index 1 the one for slot 1;
     * getSetUpMenuTitle(ActivityItem) relies on this order.
     */
    private static final String[] STK_ACTIVITIES = {"com.android.stk.StkLauncherActivity",
            "com.android.stk.StkLauncherActivity2"};
    private final PackageHandler mPackageHandler;
    private final ApplicationPreferenceManager mPrefManager;
    private final Object mStateLock = new Object();
    private State mState = State.UNINITIALIZED;

    public StkManager(Context context, PackageHandler packageHandler) {
        mPackageHandler = packageHandler;
        mPrefManager = new ApplicationPreferenceManager(context);
    }

    private static enum State {
        UNINITIALIZED, INITIALIZED
    }

    public void storeSetUpMenuTitle(String setUpMenuTitle, int simSlotId) {
        // Preferences are read before the write, so the title is set on loaded state rather than
        // on an unread manager.
        loadPreferences();
        synchronized (mPrefManager) {
            mPrefManager.setStkSetupMenuTitle(setUpMenuTitle, simSlotId);
            mPrefManager.store();
        }
        // Reports the toolkit package as changed for the current user, so listeners of the package
        // handler can pick up the new title.
        mPackageHandler.packageChanged("com.android.stk", Process.myUserHandle());
    }

    /**
     * Returns set up menu title for given {@code activityItem}.
     */
    public String getSetUpMenuTitle(ActivityItem activityItem) {
        // Only activities of the toolkit package have a title; any other package, or an unknown
        // class in it, gives null.
        if ("com.android.stk".equals(activityItem.getPackageName())) {
            int simSlotId = -1;
            if (STK_ACTIVITIES[0].equals(activityItem.getName())) {
                simSlotId = 0;
            } else if (STK_ACTIVITIES[1].equals(activityItem.getName())) {
                simSlotId = 1;
            }
            return simSlotId==-1 ? null : getSetUpMenuTitle(simSlotId);
        }
        return null;
    }

    /**
     * Return set up menu title for given simSlotId.
     */
    public String getSetUpMenuTitle(int simSlotId) {
        loadPreferences();
        String setupMenuTitle = null;
        // When the toolkit is disabled in preferences this returns null even if a title was
        // stored.
        if (isStkSetUpMenuEnabled()) {
            synchronized (mPrefManager) {
                setupMenuTitle = mPrefManager.getStkSetupMenuTitle(simSlotId);
            }
        }
        return setupMenuTitle;
    }

    private void loadPreferences() {
        synchronized (mStateLock) {
            // The state check and the read share mStateLock, so concurrent first calls read the
            // preferences only once.
            if (!isInitialized()) {
                synchronized (mPrefManager) {
                    mPrefManager.read();
                }
                mState = State.INITIALIZED;
            }
        }
    }

    private boolean isInitialized() {
        synchronized (mStateLock) {
            return mState == State.INITIALIZED;
        }
    }

    private boolean isStkSetUpMenuEnabled() {
        synchronized (mPrefManager) {
            return mPrefManager.isStkEnabled();
        }
    }
}

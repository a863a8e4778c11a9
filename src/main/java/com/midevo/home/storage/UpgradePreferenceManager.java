package com.midevo.home.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.midevo.home.R;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A simple class that reads and stores upgrade related preferences.
 */
public class UpgradePreferenceManager {

    private static UpgradePreferenceManager sInstance;

    private final Context mContext;
    private final AtomicBoolean mPreferenceCompressDesktopItems= new AtomicBoolean();
    private final AtomicBoolean mForceCompressDesktopItems= new AtomicBoolean(false);
    private final AtomicBoolean mChanged = new AtomicBoolean(false);

    private volatile boolean mPreferencesRead;

    /**
     * Gets the singleton instance. Note: {@link #read} is not called.
     */
    public static synchronized UpgradePreferenceManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UpgradePreferenceManager(context);
        }
        return sInstance;
    }

    private UpgradePreferenceManager(Context context) {
        mContext = context;
        mPreferencesRead = false;
    }

    /**
     * Reads the shared preferences from disk. Must be called before any other method that
     * accesses the preferences.
     */
    public synchronized void read() {
        if (!mPreferencesRead) {
            SharedPreferences p = mContext.getSharedPreferences("home_upgrade_preferences", Context.MODE_PRIVATE);
            // When no value has been stored yet, the resource default decides, so first runs
            // follow the build configuration.
            mPreferenceCompressDesktopItems.set(p.getBoolean("compress_desktop_items",
                    mContext.getResources().getBoolean(R.bool.compress_by_default)));
            mPreferencesRead = true;
        }
    }

    /**
     * Stores the shared preferences to disk if they have changed. The actual write is made
     * asynchronously.
     */
    public synchronized void store() {
        checkIfInitialized();
        // Clearing the flag in the same step as the test means two calls in a row write only once
        // until another change.
        if (mChanged.compareAndSet(true, false)) {
            SharedPreferences prefs =
                    mContext.getSharedPreferences("home_upgrade_preferences",
                            Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("compress_desktop_items", mPreferenceCompressDesktopItems.get());
            // apply() returns at once and writes in the background; a read straight from disk
            // right after may still see the old value.
            editor.apply();
        }
    }

    /**
     * Gets whether desktop items should be compressed. True if compression has been forced
     * using {@link #forceCompressDesktopItems} or if the stored preference is true.
     */
    public boolean shouldCompressDesktopItems() {
        checkIfInitialized();
        // The forced flag is never reset and is not stored, so it lasts only for this process.
        return mForceCompressDesktopItems.get() || mPreferenceCompressDesktopItems.get();
    }

    /**
     * Sets the flag on whether desktop items should be compressed.
     */
    public void setShouldCompressDesktopItems(boolean shouldCompress) {
        checkIfInitialized();
        // The flag is marked changed only when the value actually flips; setting the same value
        // twice leaves store() with nothing to write.
        if (mPreferenceCompressDesktopItems.compareAndSet(!shouldCompress, shouldCompress)) {
            mChanged.set(true);
        }
    }

    /**
     * Forces compression on the desktops for all subsequent calls. That is, after invoking this
     * method, every invocation of {@link #shouldCompressDesktopItems()} will return true
     * regardless of what was set using {@link #setShouldCompressDesktopItems(boolean)}.
     */
    public void forceCompressDesktopItems() {
        // This does not need read() first and touches neither the stored preference nor mChanged.
        mForceCompressDesktopItems.set(true);
    }

    private void checkIfInitialized() {
        if (!mPreferencesRead) {
            throw new IllegalStateException();
        }
     }
}

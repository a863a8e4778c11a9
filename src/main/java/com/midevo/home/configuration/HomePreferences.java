package com.midevo.home.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * Provides access to persistent preferences.
 */
public class HomePreferences {

    public interface OnPreferencesLoadedListener {
        void onPreferencesLoaded(final HomePreferences prefs);
    }

    /**
     * Neither field is volatile or synchronized. They rely on addOnLoadedListener being called on
     * the main thread, where onPostExecute also runs.
     */
    private boolean mLoadingDone;
    /**
     * Volatile because doInBackground writes it on a pool thread while getters read it from other
     * threads.
     */
    private volatile boolean mRestoreCustomization;
    private final ArrayList<OnPreferencesLoadedListener> mOnPreferencesLoadedListeners
            = new ArrayList<OnPreferencesLoadedListener>();
    private final SharedPreferences mPrefs;

    public HomePreferences(final Context context) {
        mPrefs = context.getSharedPreferences("home_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Each call starts a fresh read. Listeners are notified once and then dropped, so a second
     * load() finds an empty list.
     */
    public void load() {
        AsyncTask<Void, Void, Void> prefsLoadTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Defaults to false when the key has never been stored.
                mRestoreCustomization = mPrefs.getBoolean("restore_customization", false);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                mLoadingDone = true;
                for (OnPreferencesLoadedListener listener : mOnPreferencesLoadedListeners) {
                    listener.onPreferencesLoaded(HomePreferences.this);
                }
                mOnPreferencesLoadedListeners.clear();
            }
        };
        // Uses the thread pool so this read does not queue behind tasks on the serial AsyncTask
        // executor.
        prefsLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Registers a listener for loading. The listener is immediately invoked if the data is already
     * available.
     *
     * @param listener the listener to notify.
     */
    public void addOnLoadedListener(OnPreferencesLoadedListener listener) {
        if (mLoadingDone) {
            listener.onPreferencesLoaded(this);
        }
        else {
            mOnPreferencesLoadedListeners.add(listener);
        }
    }

    /**
     * Tells whether factory default customization should be restored when possible.
     *
     * @return true if customization should be restored
     */
    public boolean getRestoreCustomization() {
        return mRestoreCustomization;
    }

    /**
     * Sets whether factory default customization should be restored.
     *
     * @param restoreCustomization if true, restore factory default customization
     */
    public void setRestoreCustomizationSync(boolean restoreCustomization) {
        mRestoreCustomization = restoreCustomization;
        // commit() blocks until the value is written. A caller that exits the process right after
        // depends on this.
        mPrefs.edit().putBoolean("restore_customization", restoreCustomization).commit();
    }

    /**
     * Sets whether factory default customization should be restored.
     *
     * @param restoreCustomization if true, restore factory default customization
     */
    public void setRestoreCustomization(boolean restoreCustomization) {
        mRestoreCustomization = restoreCustomization;
        // apply() writes in the background. The in-memory value above is visible at once.
        mPrefs.edit().putBoolean("restore_customization", restoreCustomization).apply();
    }
}

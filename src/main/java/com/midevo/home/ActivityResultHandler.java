package com.midevo.home;

import android.content.Intent;
import android.util.SparseArray;

/**
 * Handles {@link HomeActivity}'s onActivityResult() calls.
 */
public class ActivityResultHandler {

    private final SparseArray<ActivityResultListener> mListeners =
            new SparseArray<ActivityResultListener>();

    /**
     * Request codes below this value stay registered after a result; codes from this value up are
     * one-shot.
     */
    private final int mDynamicStartRequestCode = 100;

    /**
     * ActivityResultListener can be used to listen for the results of called activities.
     */
    public interface ActivityResultListener {
        /**
         * Called with the result of a started activity.
         * @see Activity#onActivityResult(int, int, Intent)
         */
        public void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Adds an onActivityResult listener. Listeners for request codes below 100 stay active
     * (unless removed), so they will also get later results from onActivityResult(). Listeners
     * for request codes from 100 on are removed after their first result.
     * @param requestCode The request code to listen for.
     * @param searchListener The listener to inform about the result.
     */
    public void addListener(int requestCode, ActivityResultListener searchListener) {
        // Only one listener per request code; a second add replaces the first.
        mListeners.put(requestCode, searchListener);
    }

    /**
     * Removes all listeners.
     */
    public void removeAllListeners() {
        mListeners.clear();
    }
    void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with no registered listener are dropped.
        ActivityResultListener listener = mListeners.get(requestCode);
        if (listener != null) {
            listener.onActivityResult(requestCode, resultCode, data);
            // The listener runs before removal, so a one-shot listener that adds itself again for
            // the same code is removed anyway.
            if (requestCode >= mDynamicStartRequestCode) {
                mListeners.delete(requestCode);
            }
        }
    }
}

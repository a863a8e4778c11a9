package com.midevo.home;

import android.os.Bundle;
import android.util.SparseArray;

/**
 * Handles {@link HomeActivity}'s FragmentManager's dialog fragment actions.
 */
public class DialogActionResultHandler {
    private final SparseArray<DialogActionListener> mListeners =
            new SparseArray<DialogActionListener>();

    /**
     * DialogActionListener can be used to listen for the actions of dialogs.
     */
    public interface DialogActionListener {
        /**
         * Called when a dialog action has been performed.
         * @param actionId The id of the performed action.
         * @param data Additional data associated with the action.
         */
        public void onDialogActionPerformed(int actionId, Bundle data);
    }

    /**
     * Adds a dialog action listener.
     * @param actionId Unique actionId associated with the action
     * @param dialogActionListener The listener that will be informed about the dialog action.
     */
    public void addListener(int actionId, DialogActionListener dialogActionListener) {
        // One listener per action id; adding again replaces the previous one.
        mListeners.put(actionId, dialogActionListener);
    }

    /**
     * Removes a listener.
     * @param actionId Unique ActionId associated with the listener
     */
    public void removeListener(int actionId) {
        mListeners.remove(actionId);
    }

    /**
     * Removes all listeners.
     */
    public void removeAllListeners() {
        mListeners.clear();
    }
    /**
     * Listeners stay registered after handling, unlike the one-shot request codes in
     * ActivityResultHandler.
     */
    void handleDialogAction(int actionId, Bundle data) {
        // Actions with no listener, for example after removeAllListeners, are dropped silently.
        DialogActionListener listener = mListeners.get(actionId);
        if (listener != null) {
            listener.onDialogActionPerformed(actionId, data);
        }
    }
}

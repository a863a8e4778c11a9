package com.midevo.home;

/**
 * Interface representing functionality for handling dialogs.
 */

public interface DialogHandler {

    /**
     * Adds a dialog action listener for the action with the specified actionId.
     *
     * @param actionId the action id which is used to identify the action to listen on.
     * @param listener the listener
     */
    void addDialogActionListener(int actionId, DialogActionResultHandler.DialogActionListener listener);

    /**
     * Removes the listener for the dialog action with specified actionId.
     *
     * @param actionId the action id to listen on.
     */
    void removeDialogActionListener(int actionId);

}

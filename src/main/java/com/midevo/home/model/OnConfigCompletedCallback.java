package com.midevo.home.model;

/**
 * A callback to be called when configuration of a model is completed.
 */
public interface OnConfigCompletedCallback {
    /**
     * Callback for when the model has finished being configured.
     *
     * @param success True if the model was properly configured, false otherwise
     */
    public void onConfigCompleted(boolean success);
}

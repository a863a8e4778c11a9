/*
 * Callback with one no-argument method, signalled when a write finishes.
 */
package com.midevo.home.storage;

public interface OnWriteCompletedCallback {

    void onWriteCompleted();
}

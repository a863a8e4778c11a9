package com.midevo.home.transfer;

/**
 * DropEvent represents trigger events in DropTarget
 * @see {@link DropTarget}
 */
public class DropEvent {

    public final int targetAction;
    public final boolean targetPersistent;
    public final boolean isLocal;

    public DropEvent(boolean persistent, int action) {
        targetPersistent = persistent;
        targetAction = action;
        // Events created without a locality flag count as non-local.
        isLocal = false; // default value when #isLocal is not provided
    }

    public DropEvent(boolean persistent, int action, boolean isLocal) {
        targetPersistent = persistent;
        targetAction = action;
        this.isLocal = isLocal;
    }
}

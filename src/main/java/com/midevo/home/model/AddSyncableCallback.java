package com.midevo.home.model;

import com.midevo.home.data.Item;

/**
 * Wrapper callback to be used for all instances that needs to execute an add
 * during sync, e.g. {@link AddSyncableApps}.
 */
public interface AddSyncableCallback {
    /**
     * Adds a new item to a model.
     *
     * @param item Item to add to model.
     * @return True if added to model, false otherwise.
     */
    public boolean addItem(Item item);
}

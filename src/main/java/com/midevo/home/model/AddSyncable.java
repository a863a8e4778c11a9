package com.midevo.home.model;

import com.midevo.home.data.Item;

/**
 * Used to add an item during sync.
 */
public interface AddSyncable {
    /**
     * Returns true only if the item was actually added to the model.
     */
    public boolean addDuringSync(Item item);
}

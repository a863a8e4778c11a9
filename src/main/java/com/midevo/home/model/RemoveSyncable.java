package com.midevo.home.model;

import com.midevo.home.data.Item;

/**
 * Used to tell if an item should be removed during sync or not. If removed, the
 * syncable is also responsible for making sure the item is removed from the
 * model properly.
 */
public interface RemoveSyncable {
    /**
     * @param item Item to be removed from storage and model as of sync.
     * @return True if removed, false otherwise.
     */
    public boolean removeDuringSync(Item item);
}

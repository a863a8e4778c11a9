package com.midevo.home.model;

import com.midevo.home.data.Item;

/**
 * Interface for a class that should hold resources of an item.
 */
public interface ResourcePreloader {

    /**
     * Returns the resources held for item.
     *
     * @param item The item to get resources for.
     */
    public ResourceItem getResource(Item item);

    /**
     * Releases internal reference to resources for item.
     *
     * @param flush Flush flag passed on to the implementation.
     * @param item The item that is done with its loaded resources.
     */
    public void releaseResource(boolean flush, Item item);

}

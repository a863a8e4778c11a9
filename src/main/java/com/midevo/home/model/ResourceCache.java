/*
 * Declares a per-item store of cached resources. It supports adding, removing, lookup and
 * clearing, a visitor that receives each item with its cached resource, and an iterator over the
 * cached items.
 */
package com.midevo.home.model;

import com.midevo.home.data.Item;

import java.util.Iterator;

public interface ResourceCache {

    interface IteratorAction {
        void executeAction(Item item, ResourceCacheItem cachedResource);
    }

    boolean addResource(Item item, ResourceCacheItem resourceCacheItem);

    ResourceCacheItem removeResource(Item item);

    void clear();

    ResourceCacheItem getResource(Item item);

    boolean containsResource(Item item);

    void iterate(IteratorAction action);

    Iterator<Item> itemIterator();

}

/*
 * Keeps one cache entry per item in a concurrent map, so lookups, adds, removals and traversal may
 * run from several threads.
 */
package com.midevo.home.model;

import com.midevo.home.data.Item;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread safe implementation.
 */
public class ResourceCacheImpl implements ResourceCache {
    private final ConcurrentHashMap<Item, ResourceCacheItem> mResources;

    /**
     * @param initialCapacity the size to use for the {@link ConcurrentHashMap}.
     */
    ResourceCacheImpl(int initialCapacity) {
        mResources = new ConcurrentHashMap<Item, ResourceCacheItem>(initialCapacity);
    }

    @Override
    public boolean addResource(Item item, ResourceCacheItem resourceCacheItem) {
        // True only when an existing entry for the item was replaced; false means it was newly
        // added. Null keys or values throw.
        return mResources.put(item, resourceCacheItem) != null;
    }

    @Override
    public ResourceCacheItem removeResource(Item item) {
        return mResources.remove(item);
    }

    @Override
    public void clear() {
        mResources.clear();
    }

    @Override
    public ResourceCacheItem getResource(Item item) {
        return mResources.get(item);
    }

    @Override
    public boolean containsResource(Item item) {
        return mResources.containsKey(item);
    }

    @Override
    public void iterate(IteratorAction action) {
        Set<Map.Entry<Item, ResourceCacheItem>> entrySet = mResources.entrySet();
        // Weakly consistent iteration: concurrent changes never throw, but may or may not be seen
        // by this loop.
        for (Map.Entry<Item, ResourceCacheItem> entry : entrySet) {
            action.executeAction(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public Iterator<Item> itemIterator() {
        // Removing through this iterator deletes the entry from the cache.
        return mResources.keySet().iterator();
    }
}

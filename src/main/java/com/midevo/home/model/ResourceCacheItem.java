/*
 * Pairs a loaded resource with the id of the loader that produced it, so release can look that
 * loader up again.
 */
package com.midevo.home.model;

public class ResourceCacheItem {
    private ResourceItem mResource;

    private final int mLoaderId;

    public ResourceCacheItem(ResourceItem resource, int loaderId) {
        mResource = resource;
        mLoaderId = loaderId;
    }

    public synchronized ResourceItem getResource() {
        return mResource;
    }

    public int getLoaderId() {
        return mLoaderId;
    }
}

package com.midevo.home.model;

import com.midevo.home.data.Item;

public interface ResourceCache {

    /**
     * Callback applied to each cached item together with its cached resource.
     */
    interface IteratorAction {
        void executeAction(Item item, ResourceCacheItem cachedResource);
    }

}

package com.midevo.home.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.util.Log;

import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.FolderItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ShortcutItem;
import com.midevo.home.iconpacks.IconPack;
import com.midevo.home.iconpacks.IconPacksUtility;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.util.HomeDebug;
import com.midevo.home.util.HomeUtils;
import com.midevo.home.util.NamingThreadFactory;
import com.midevo.home.util.ObserverList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The ResourceHandler is responsible for loading, caching and distributing resources for Items.
 */
public class ResourceHandler implements OnPackageChangeListener,
        PackageHandler.OnPrepareForPackageChangeListener {
    private static final String TAG = HomeDebug.makeLogTag(ResourceHandler.class);

    /**
     * @see #loadResources(Collection, OnResourceBatchLoadedCallback, Handler)
     */
    public static interface OnResourceBatchLoadedCallback {
        void onResourceBatchLoaded();
    }

    /**
     * Notifies that a resource for an Item has been loaded.
     */
    public static interface OnResourceLoadedCallback {
        void onResourceLoaded(Item item, ResourceItem resource);
    }

    /**
     * Represents a request that is posted to its handler and acts as a callback when it is run.
     */
    public static class LoadRequest implements Runnable {
        private final OnResourceBatchLoadedCallback mCallback;
        private final Handler mHandler;

        public LoadRequest(OnResourceBatchLoadedCallback callback, Handler handler) {
            mCallback = callback;
            mHandler = handler;
        }
        @Override
        public void run() {
            mCallback.onResourceBatchLoaded();
        }
    }

    /**
     * Gives loaders access to the cache while they build resources, falling back to the default
     * resource when nothing can be fetched.
     */
    private class ResourceHandlerPreloader implements ResourcePreloader {

        @Override
        public ResourceItem getResource(Item item) {
            // It is ok not to sync here as fetchResource is thread safe.
            ResourceItem resource = fetchResource(item);
            if (resource == null) {
                // Fall back to the default resource.
                resource = getDefaultResource(item);
            }
            return resource;
        }

        @Override
        public void releaseResource(boolean delete, Item item) {
            // With delete set, the entry is dropped even when no loader is found or the loader
            // declines to release.
            ResourceCacheItem cacheItem = mResourceCache.getResource(item);
            if (cacheItem != null) {
                boolean isReleased;
                // Locking the cache item serializes this release against fetchResource reading the
                // same entry.
                synchronized (cacheItem) {
                    ResourceLoader loader = mLoaderFactory.getResourceLoader(cacheItem
                            .getLoaderId());
                    isReleased = delete || (loader != null && loader.releaseResource(delete, item,
                            cacheItem.getResource(), this));
                }
                if (isReleased) {
                    mResourceCache.removeResource(item);
                }
            }
        }
    }

    /**
     * Loads a snapshot of the items one by one on the executor thread. The list is copied because
     * callers pass subList views of the pending list.
     */
    private class ResourceItemsLoader implements Runnable {
        private final ArrayList<Item> mItems;

        public ResourceItemsLoader(List<Item> items) {
            mItems = new ArrayList<Item>(items);
        }

        @Override
        public void run() {
            // After an interrupt every remaining item is still removed from the pending map, so
            // batch callbacks still fire.
            for (final Item item : mItems) {
                // This runnable is interrupted if the executor is shutdown. This will abort and
                // remove the pending item.
                if (!Thread.currentThread().isInterrupted()) {
                    try {
                        // A failure stays with its own item; the rest of the batch keeps loading.
                        doLoad(item);
                    } catch (Throwable e) {
                        // Don't crash
                        // Don't retry
                        removePendingItem(item);
                        Log.w(TAG, "Couldn't load item " + item.getPackageName() + " - "
                                + e.toString());
                    }
                } else {
                    removePendingItem(item);
                }
            }
        }

    }

    /**
     * Map of LoadRequest with list of Item (to load). This hash map is used to keep track of items
     * to ensure they are only scheduled once and to maintain a map between load requests and items.
     */
    private final HashMap<LoadRequest, List<Item>> mPendingItems;

    private Context mContext;

    private final ThreadPoolExecutor mExecutor;

    private final ObserverList<OnResourceLoadedCallback> mResourceLoadedCallbacks;

    private final PackageHandler mPackageHandler;
    private final ResourceLoaderFactory mLoaderFactory;
    private final ResourcePreloader mPreloader;
    /**
     * Cache of resources per item.
     */
    private final ResourceCacheImpl mResourceCache;

    /**
     * Integer.MIN_VALUE means no loader is being released. While it holds a real id, results from
     * that loader are not cached.
     */
    private int mDirtyLoaderId;

    /**
     * Object used for lock to avoid adding item to the cache if it has been released after being
     * loaded in the executor.
     */
    private final Object mDirtyLock = new Object();

    /**
     * @param context the context to access application resources.
     * @param packageHandler the package handler to get package changes from, a listener will be
     *            registered with this handler.
     * @param loaderFactory the ResourceLoaderFactory instance for the resource handler to get
     *            loaders from.
     */
    public ResourceHandler(Context context, PackageHandler packageHandler,
            ResourceLoaderFactory loaderFactory) {
        mResourceLoadedCallbacks = new ObserverList<OnResourceLoadedCallback>();
        mDirtyLoaderId = Integer.MIN_VALUE;
        mPendingItems = new HashMap<LoadRequest, List<Item>>();
        // The capacity of 100 only sizes the map up front; it is not an upper limit.
        mResourceCache = new ResourceCacheImpl(100);
        mPreloader = new ResourceHandlerPreloader();
        mContext = context;
        mLoaderFactory = loaderFactory;

        // Single worker thread.
        mExecutor = new ThreadPoolExecutor(1, 1, 120000L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new NamingThreadFactory(getClass().getSimpleName()));

        // Get notified of package changes
        mPackageHandler = packageHandler;
        // Package change callbacks are delivered on the main thread.
        mPackageHandler.addOnPackageChangeListener(this,
                new Handler(Looper.getMainLooper()));
        mPackageHandler.addOnPrepareForPackageChangeListener(this);
    }

    /**
     * Flush the resources from the cache, they will be reloaded on next request.
     */
    public void clearCache() {
        mResourceCache.clear();
    }

    /**
     * Clears the resources of activity, folder and shortcut items from the cache.
     */
    public synchronized void clearIconCache() {
        // The iterator's remove() deletes from the live cache, so this drops entries without
        // calling the loaders' release.
        Iterator<Item> itemIterator = mResourceCache.itemIterator();
        while (itemIterator.hasNext()) {
            Item item = itemIterator.next();
            if (item instanceof ActivityItem || item instanceof FolderItem
                    || item instanceof ShortcutItem) {
                // Removing the item from pending requests lets an in-flight doLoad see it as
                // recalled, so it won't put the stale icon back into the cache.
                removePendingItem(item);
                itemIterator.remove();
            }
        }
    }

    /**
     * Shut down the resource handler.
     */
    public void onDestroy() {
        mPackageHandler.removeOnPackageChangeListener(this);
        mPackageHandler.removeOnPrepareForPackageChangeListener(this);
        // Handler callbacks are removed before the maps are cleared, so no batch callback arrives
        // after destruction.
        clearPendingItems();

        clearCache();

        mResourceLoadedCallbacks.unregisterAll();

        // Interrupts the worker; ResourceItemsLoader then skips the items left in its batch.
        mExecutor.shutdownNow();
        mContext = null;
    }

    /**
     * Return the {@link ResourceItem} object holding the resources for a particular {@link Item}.
     * If the ResourceItem isn't already loaded, an asynchronous request will be made which will
     * cause calls to {@link OnResourceLoadedCallback#onResourceLoaded(Item, ResourceItem)}.
     *
     * @param item the item to get the ResourceItem for.
     * @return a ResourceItem with resources for the given Item, or null if no ResourceItem applies
     */
    public ResourceItem getResource(Item item) {
        ResourceItem resource = null;

        // Protect from null
        if (item != null) {
            // First we look up the itemToResource map for the Item.
            ResourceCacheItem cacheItem = mResourceCache.getResource(item);
            if (cacheItem != null) {
                resource = cacheItem.getResource();
            }

            // Returns the default at once when nothing is cached, and queues one asynchronous load
            // unless the item is already pending.
            if (resource == null) {
                resource = getDefaultResource(item);
                // Ensure the item isn't already pending.
                if (!hasItemPendingResourceLoad(item)) {
                    loadResources(item);
                }
            }
        }
        return resource;
    }

    /**
     * Return the {@link ResourceItem} object holding the resources for a particular {@link Item}.
     * The resource will be loaded on the calling thread if it is not already in the cache (or only
     * the default resource is cached) and returned.
     *
     * @param item the item to get the ResourceItem for.
     * @return a ResourceItem with resources for the given Item, or null if no ResourceItem applies
     */
    public ResourceItem fetchResource(Item item) {
        ResourceItem resource = null;
        boolean fetch = false;
        // Protect from null
        if (item != null) {
            // First we look up the itemToResource map for the Item.
            ResourceCacheItem cacheItem = mResourceCache.getResource(item);
            if (cacheItem != null) {
                synchronized (cacheItem) {
                    resource = cacheItem.getResource();
                    // A cached default counts as a miss and is reloaded synchronously. Holding the
                    // item lock keeps a concurrent release from running in the middle of the
                    // check.
                    if (resource == null || resource.isDefault()) {
                        fetch = true;
                    }
                }
            } else {
                fetch = true;
            }
            if (fetch) {
                try {
                    // Loads on the calling thread, can be costly
                    resource = doLoad(item);
                } catch (Throwable e) {
                    // Only the storage id is logged. Null is returned, and
                    // ResourceHandlerPreloader then falls back to the default.
                    Log.w(TAG, "Couldn't fetch item:" + item.getStorageId());
                }
            }
        }
        return resource;
    }

    public Map<Item, ResourceItem> getResources() {
        return getResources(null);
    }

    /**
     * Returns the cached resources for the given items, or for all cached items if items is null.
     * If a cached resource is not available, the default resource is returned instead.
     *
     * @return a Map of the Items with resources in the cache.
     */
    public Map<Item, ResourceItem> getResources(final List<? extends Item> items) {
        final HashMap<Item, ResourceItem> resources = new HashMap<Item, ResourceItem>();
        mResourceCache.iterate(new ResourceCache.IteratorAction() {

            @Override
            public void executeAction(Item item, ResourceCacheItem cacheItem) {
                // Null keys are skipped. items.contains is linear, so a long filter list gives
                // quadratic cost.
                if (item != null && (items == null || items.contains(item))) {
                    ResourceItem resource = cacheItem.getResource();
                    if (resource == null) {
                        resource = getDefaultResource(item);
                    }
                    resources.put(item, resource);
                }
            }
        });
        return resources;
    }

    /**
     * Releases all resources for a package name. It is called as part of the prepare for package
     * change interface call.
     *
     * @param packageName the package to release resources for
     */
    public void releaseResources(final String packageName) {
        ArrayList<Item> itemsToRemove = new ArrayList<Item>();
        mResourceCache.iterate(new ResourceCache.IteratorAction() {
            @Override
            public void executeAction(Item item, ResourceCacheItem cacheItem) {
                // Entries are only collected during the walk and released afterwards, so the
                // loaders are not called while the cache is being iterated.
                if (packageName.equals(item.getPackageName())) {
                    itemsToRemove.add(item);
                }
            }
        });

        if (!itemsToRemove.isEmpty()) {
            // Pending loads are cancelled before release so an in-flight doLoad does not re-cache
            // the removed resources.
            stopLoadingIfNeeded(itemsToRemove);

            for (Item item : itemsToRemove) {
                releaseResource(item, true);
            }
        }
    }

    /**
     * Tell the ResourceHandler that a ResourceItem for an Item should be cleared.
     *
     * @param item the Item to clean
     */
    public void releaseResource(Item item) {
        releaseResource(item, false);
    }

    /**
     * Will release all resources for a particular loader.
     *
     * @param loaderId the id of the loader to release all resources for.
     */
    public void releaseAllResourcesForLoader(final int loaderId) {
        // Setting the dirty id first keeps doLoad and updateDynamicResource from re-adding entries
        // for this loader while they are being released. Reset to Integer.MIN_VALUE at the end.
        synchronized (mDirtyLock) {
            mDirtyLoaderId = loaderId;
        }
        ArrayList<Item> itemsToRemove = new ArrayList<Item>();
        mResourceCache.iterate(new ResourceCache.IteratorAction() {
            @Override
            public void executeAction(Item item, ResourceCacheItem cacheItem) {
                if (cacheItem.getLoaderId() == loaderId) {
                    itemsToRemove.add(item);
                }
            }
        });

        if (!itemsToRemove.isEmpty()) {
            stopLoadingIfNeeded(itemsToRemove);
            for (final Item item : itemsToRemove) {
                // Uses the non-delete release, so entries stay cached when the loader declines.
                releaseResource(item);
            }
        }
        synchronized (mDirtyLock) {
            mDirtyLoaderId = Integer.MIN_VALUE;
        }
    }

    /**
     * Add a callback that is notified whenever a resource has been loaded.
     *
     * @param callback the callback to send to {@link OnResourceLoadedCallback#onResourceLoaded}
     * @param handler the Handler that determines which thread the callback is executed on
     */
    public void addOnResourceLoadedCallback(OnResourceLoadedCallback callback, Handler handler) {
        mResourceLoadedCallbacks.registerObserver(callback, handler);
    }

    /**
     * Remove callback previously added with {@link #addOnResourceLoadedCallback} method.
     *
     * @param callback the callback to remove.
     */
    public void removeOnResourceLoadedCallback(OnResourceLoadedCallback callback) {
        mResourceLoadedCallbacks.unregisterObserver(callback);
    }

    /**
     * Analyst if a resource exists.
     *
     * @param item the item to check if it exists.
     * @return true if the item is contained in the cache, otherwise false.
     */
    public boolean hasResource(Item item) {
        return mResourceCache.containsResource(item);
    }

    /**
     * Load all the resources for one Item.
     *
     * @param item the item to load resources for.
     * @return the generated {@code LoadRequest}.
     */
    public LoadRequest loadResources(final Item item) {
        List<Item> items = new ArrayList<Item>(1);
        items.add(item);
        return startLoading(items);
    }

    /**
     * Load all the resources for a collection Items.
     *
     * @param items the items to load resources for.
     * @return the generated {@code LoadRequest}.
     */
    public LoadRequest loadResources(final Collection<Item> items) {
        return startLoading(items);
    }

    /**
     * Load all the resources for a collection Items. Only one {@link LoadRequest} item is
     * received via callback when all associated resources have been loaded.
     *
     * @param items the items to load resources for.
     * @param callback the callback to send to
     *            {@link OnResourceBatchLoadedCallback#onResourceBatchLoaded}.
     * @param handler the Handler that determines which thread the callback is executed on.
     * @return the {@code LoadRequest}.
     */
    public LoadRequest loadResources(final Collection<Item> items,
            OnResourceBatchLoadedCallback callback, Handler handler) {
        return startLoading(items, callback, handler);
    }

    /**
     * Release and update the resources for a collection Items. Only one {@link LoadRequest} item is
     * received via callback when all associated resources have been loaded.
     *
     * @param items the items to load resources for.
     * @param callback the callback to send to
     *            {@link OnResourceBatchLoadedCallback#onResourceBatchLoaded}.
     * @param handler the Handler that determines which thread the callback is executed on.
     * @return the {@code LoadRequest}.
     */
    public LoadRequest updateResources(final Collection<Item> items,
            OnResourceBatchLoadedCallback callback, Handler handler) {
        // Each entry is released with delete set before reloading. Cached items would otherwise be
        // skipped by addPendingItems.
        for (Item item : items) {
            releaseResource(item, true);
        }
        return startLoading(items, callback, handler);
    }

    /**
     * Update the resources for a single Item.
     *
     * @param item the item to load the resources for.
     * @return the {@code LoadRequest}.
     *
     */
    public LoadRequest updateResources(final Item item) {
        releaseResource(item, true);
        return loadResources(item);
    }

    /**
     * Updates the resource of an item, used by ResourceLoaders to update the status of a
     * ResourceItem.
     *
     * @param item the item to update the resource for
     */
    public void updateDynamicResource(Item item) {
        ResourceLoader loader = mLoaderFactory.getResourceLoader(item
                .getClass());

        ResourceCacheItem cacheItem = mResourceCache.getResource(item);
        ResourceItem currentResource = cacheItem != null ? cacheItem.getResource() : null;
        if (loader != null && currentResource != null) {
            ResourceItem updatedResourceItem = loader.updateResource(mContext, item,
                    currentResource);
            // The dirty check and cache write share one lock, so a concurrent
            // releaseAllResourcesForLoader cannot slip between them.
            synchronized (mDirtyLock) {
                int loaderId = loader.getLoaderId();
                // Only a replaced entry is reported. If the entry was released during
                // updateResource it is re-added, but listeners are not notified.
                if (updatedResourceItem != null && mDirtyLoaderId != loaderId) {
                    boolean isReplaced = updateResourceCache(item, updatedResourceItem, loaderId);
                    if (isReplaced) {
                        notifyResourceLoaded(item, updatedResourceItem);
                    }
                }
            }
        }
    }

    /**
     * Used to delete resources associated with this item, used by ResourceLoaders to optionally
     * delete resources.
     *
     * @param item the item to delete the associated resources
     */
    public void deleteResource(Item item) {
        ResourceCacheItem resourceCache = mResourceCache.getResource(item);
        if (resourceCache != null) {
            ResourceLoader loader = mLoaderFactory.getResourceLoader(resourceCache.getLoaderId());
            if (loader != null) {
                // The cache entry is dropped only when the loader reports the delete succeeded.
                if (loader.deleteResource(item, resourceCache.getResource(), mPreloader)) {
                    mResourceCache.removeResource(item);
                }
            }
        } else {
            // With nothing cached, the loader is still asked to delete any stored data, with a
            // null current resource.
            ResourceLoader loader = mLoaderFactory.getResourceLoader(item.getClass());
            if (loader != null) {
                loader.deleteResource(item, null, mPreloader);
            }
        }
    }

    /**
     * Tell the ResourceHandler that a ResourceItem for an Item should be cleared.
     *
     * @param item the Item to clean
     * @param delete true if the resource will be not be used.
     */
    private void releaseResource(Item item, boolean delete) {
        ResourceCacheItem resourceCache = mResourceCache.getResource(item);

        if (resourceCache != null) {
            // If we cannot find the loader no resource is requested to be released.
            ResourceLoader loader = mLoaderFactory.getResourceLoader(resourceCache
                    .getLoaderId());
            // Without a matching loader the entry stays cached even when delete is true, unlike
            // ResourceHandlerPreloader.releaseResource.
            if (loader != null && loader.releaseResource(delete, item,
                    resourceCache.getResource(), mPreloader)) {
                mResourceCache.removeResource(item);
            }
        }
    }

    private ResourceItem getDefaultResource(Item item) {
        ResourceLoader resourceLoader = mLoaderFactory.getResourceLoader(item
                .getClass());
        return resourceLoader != null ? resourceLoader.getDefaultResource(mContext, item) : null;
    }

    /**
     * @param items the items to load resources for.
     * @return the pending request.
     */
    private LoadRequest startLoading(Collection<Item> items) {
        return startLoading(items, null, null);
    }

    /**
     * @param items the items to load resources for.
     * @param callback are run when the {@link LoadRequest}, generated here, is loaded.
     * @param handler the Handler that determines which thread the callback is executed on.
     * @return the pending request
     */
    private LoadRequest startLoading(Collection<Item> items,
            OnResourceBatchLoadedCallback callback, Handler handler) {
        LoadRequest pendingRequest = new LoadRequest(callback, handler);
        List<Item> pendingItems = addPendingItems(items, pendingRequest);
        // Dividing by 1 and looping once puts all pending items into a single loader. For 5 items
        // steps is 5, one sublist covers [0,5), and the tail branch below is skipped.
        int steps = pendingItems.size() / 1;
        int current = 0;
        if (steps > 0) {
            for (int i = 0; i < 1; ++i) {
                List<Item> subItems = pendingItems.subList(current, current + steps);
                current += steps;
                startLoading(new ResourceItemsLoader(subItems));
            }
        }
        // Only runs if the split leaves a remainder; with the divisor of 1 current always equals
        // the size.
        if (current < pendingItems.size()) {
            List<Item> subItems = pendingItems.subList(current, pendingItems.size());
            startLoading(new ResourceItemsLoader(subItems));
        }
        return pendingRequest;
    }

    /**
     * Load resources asynchronously.
     *
     * @param loader the ResourceItemsLoader to be started.
     */
    private void startLoading(ResourceItemsLoader loader) {
        try {
            // Throws RejectedExecutionException after shutdownNow; the items are then removed from
            // pending so their batch callback can still fire.
            mExecutor.execute(loader);
        } catch (Exception e) {
            // If command won't be tried, remove item from pending
            removePendingItems(loader.mItems);
        }
    }

    /**
     * Remove pending items not loaded.
     *
     * @param items the items that we should remove from the pending list.
     */
    private void stopLoadingIfNeeded(List<Item> items) {
        removePendingItems(items);
    }

    /**
     * For each pending item, we check if it needs to be loaded, ie it is not already in the cache.
     * If not, we can consider it pending and need to load it.
     *
     * @param items The full list of items that we want to add.
     * @param request The request that wants the resources.
     */
    private synchronized List<Item> addPendingItems(
            Collection<Item> items,
            LoadRequest request) {
        ArrayList<Item> validPendingItems = new ArrayList<Item>();
        for (Item item : items) {
            // Cached items are never reloaded, including those holding only a default resource.
            if (!mResourceCache.containsResource(item)) {
                validPendingItems.add(item);
            }
        }
        if (!validPendingItems.isEmpty()) {
            // We already have this item in the pending list, since
            // source can be either migrator or resource request,
            // its source can't be ensured
            // removing already pending item, when add new Items.
            validPendingItems.removeAll(getPendingItems());
            if (!validPendingItems.isEmpty()) {
                // A request with items is tracked until removePendingItem empties its list.
                mPendingItems.put(request, new ArrayList<Item>(validPendingItems));
            } else if (request.mCallback != null && request.mHandler != null) {
                // No pending resource but still more to call back
                mPendingItems.put(request, new ArrayList<Item>(validPendingItems));
            }
        } else {
            // Everything was already cached, so the batch callback is posted at once.
            notifyResourceBatchLoaded(request);
        }
        return validPendingItems;
    }

    /**
     * Remove a collection of items from the pending hash map. Requests left without items are
     * notified and removed.
     *
     * @param items the items to remove from the pending HashMap.
     */
    private synchronized void removePendingItems(List<Item> items) {
        for (Item item : items) {
            removePendingItem(item);
        }
    }

    /**
     * Remove an item from all pending requests. Requests left without items are notified and
     * removed.
     *
     * @param item the Item to notify for.
     * @return true if the item was successfully removed.
     */
    private synchronized boolean removePendingItem(Item item) {
        HashSet<LoadRequest> requestsToRemove = new HashSet<LoadRequest>();
        // Remove this item from the callback list
        Set<Map.Entry<LoadRequest, List<Item>>> entrySet = mPendingItems.entrySet();
        boolean found = false;
        // An item may sit in several lists; it is removed from each one. Emptied requests are
        // collected first because the map cannot be changed during the walk.
        for (Map.Entry<LoadRequest, List<Item>> entry : entrySet) {
            List<Item> pending = entry.getValue();
            found |= pending.remove(item);
            if (pending.isEmpty()) {
                requestsToRemove.add(entry.getKey());
            }
        }
        for (LoadRequest request : requestsToRemove) {
            notifyResourceBatchLoaded(request);
            mPendingItems.remove(request);
        }
        return found;
    }

    /**
     * Remove all pending items from the pending hash map. Used on shutdown.
     */
    private synchronized void clearPendingItems() {
        Set<LoadRequest> keySet = mPendingItems.keySet();
        for (LoadRequest request : keySet) {
            if (request.mHandler != null) {
                request.mHandler.removeCallbacks(request);
            }
        }
        mPendingItems.clear();
    }

    /**
     * Get all pending items as a {@link Collection}.
     *
     * @return a collection of the pending items.
     */
    private synchronized List<Item> getPendingItems() {
        ArrayList<Item> items = new ArrayList<Item>();
        Collection<List<Item>> values = mPendingItems.values();
        for (List<Item> list : values) {
            items.addAll(list);
        }
        return items;
    }

    /**
     * Check whether the item has a pending request to load the resource.
     *
     * @param item The Item to check
     * @return true if the item is pending his resource
     */
    private synchronized boolean hasItemPendingResourceLoad(Item item) {
        Collection<List<Item>> values = mPendingItems.values();
        boolean result = false;
        for (List<Item> list : values) {
            result = list.contains(item);
            if (result) {
                break;
            }
        }
        return result;
    }

    /**
     * Get an Item's associated extension class via the {@link ResourceLoaderFactory}.
     *
     * @param source the Item to load the resource for
     * @return the {@link ResourceItem} set by the
     *         {@link ResourceLoader#getResource(Context, Item, ResourcePreloader)}
     *         .
     */
    private ResourceItem doLoad(Item source) {
        ResourceItem resourceItem = null;
        ResourceLoader loader = mLoaderFactory.getResourceLoader(
                source.getClass());
        if (loader != null) {
            resourceItem = loader.getResource(mContext, source, mPreloader);
            // A false result means the item was recalled (cleared, released or cancelled) during
            // the load. The result is then returned to the caller but not cached.
            boolean itemWasNotRecalled = removePendingItem(source);
            synchronized (mDirtyLock) {
                int loaderId = loader.getLoaderId();
                if (itemWasNotRecalled && resourceItem != null
                        && mDirtyLoaderId != loaderId) {
                    // Checked and written under mDirtyLock, so an entry cannot be cached between
                    // releaseAllResourcesForLoader setting and clearing the dirty id.
                    updateResourceCache(source, resourceItem, loaderId);
                    notifyResourceLoaded(source, resourceItem);
                }
            }
        } else {
            removePendingItem(source);
        }
        return resourceItem;
    }

    private void notifyResourceLoaded(final Item source, final ResourceItem resourceItem) {
        ObserverList.DispatchRunnable<OnResourceLoadedCallback> notifyIterator =
                new ObserverList.DispatchRunnable<OnResourceLoadedCallback>() {

                    @Override
                    public void run(OnResourceLoadedCallback listener) {
                        listener.onResourceLoaded(source, resourceItem);
                    }
                };
        mResourceLoadedCallbacks.notifyObservers(notifyIterator);
    }

    /**
     * Update the resource cache with the resource item.
     *
     * @param source the item to update in the cache.
     * @param resourceItem the ResourceItem to set for the source.
     * @param loaderId the id of the loader that created the resource item.
     * @return true if the item was replaced, otherwise it was added.
     */
    private boolean updateResourceCache(Item source, ResourceItem resourceItem, int loaderId) {
        ResourceCacheItem newCacheItem = new ResourceCacheItem(resourceItem, loaderId);
        return mResourceCache.addResource(source, newCacheItem);
    }

    private void notifyResourceBatchLoaded(LoadRequest pendingRequest) {
        // Requests without both a callback and a handler are never notified.
        if (pendingRequest.mCallback != null && pendingRequest.mHandler != null) {
            pendingRequest.mHandler.post(pendingRequest);
        }
    }

    @Override
    public void onPrepareForPackageChange(String packageName) {
        releaseResources(packageName);
    }

    @Override
    public void onPackageAdded(String packageName, UserHandle user) {
    }

    @Override
    public void onPackageChanged(String packageName, UserHandle user) {
    }

    @Override
    public void onPackageRemoved(String packageName, UserHandle user) {
    }

    @Override
    public void onPackagesAvailable(String[] packagesAvailable, UserHandle user) {
    }

    @Override
    public void onPackagesUnavailable(final String[] packagesUnavailable, final UserHandle user) {
        mResourceCache.iterate(new ResourceCache.IteratorAction() {
            @Override
            public void executeAction(Item item, ResourceCacheItem cacheItem) {
                if (Objects.equals(user, item.getUser())
                        && HomeUtils.arrayContains(packagesUnavailable, item.getPackageName())) {
                    ResourceLoader loader = mLoaderFactory.getResourceLoader(item.getClass());
                    if (loader != null) {
                        ResourceItem resourceItem = cacheItem.getResource();
                        // Called on a cached entry; the resource may be null and is passed on as
                        // is.
                        loader.resourceUnavailable(resourceItem);
                    }
                }
            }
        });
    }

    /**
     * Load icon pack for the icon resource type, if new icon pack is available. If an icon pack was
     * newly loaded, the icon cache is cleared.
     *
     * @param settings the user settings to read any theme icon pack id from.
     */
    public void loadIconPack(final UserSettings settings) {
        // Runs on the single loader thread, after loads already queued. It throws
        // RejectedExecutionException after onDestroy.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String packageToLoad = IconPacksUtility.getIconPackToLoad(mContext, settings);
                if (packageToLoad != null) {
                    int iconSize = settings.getIconSize(UserSettings.IconType.ICON_RESOURCE);
                    IconPack iconPack = IconPack.load(mContext.getPackageManager(), packageToLoad,
                            iconSize);
                    settings.setIconPack(iconPack);
                    // Only icon types are dropped; they reload with the new pack on the next
                    // request.
                    clearIconCache();
                }
                IconPacksUtility.updateIconPackFromThemeIfNeeded(mContext, settings);
            }
        });
    }
}

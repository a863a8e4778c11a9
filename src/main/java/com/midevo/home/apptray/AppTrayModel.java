/*
 * Keeps the app tray's items laid out on numbered pages of at most mMaxPageItemCount positions, in
 * step with installed packages, folders, badges and loaded resources. Loading reads preferences,
 * statistics and badges, then the stored items. When the package handler reports packages loaded,
 * items are synced, packed without gaps and marked loaded, and a resource batch is started.
 * Package add, change and remove events go through SyncHelper with the two syncable callbacks,
 * which append or remove items before locations are repacked and stored. Resource updates run one
 * batch at a time, using mPendingLoadRequest and mNeedsResourceUpdate.
 */
package com.midevo.home.apptray;

import android.content.Context;
import android.os.AsyncTask;
import android.os.UserHandle;

import com.midevo.home.badge.BadgeManager;
import com.midevo.home.configuration.Config;
import com.midevo.home.configuration.ConfigException;
import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.FolderItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemCreator;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.folder.FolderManager;
import com.midevo.home.model.AddSyncable;
import com.midevo.home.model.AddSyncableApps;
import com.midevo.home.model.AddSyncableCallback;
import com.midevo.home.model.AppComparators;
import com.midevo.home.model.Model;
import com.midevo.home.model.OnConfigCompletedCallback;
import com.midevo.home.model.OnPackageChangeListener;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.model.RemoveSyncable;
import com.midevo.home.model.ResourceHandler;
import com.midevo.home.model.ResourceItem;
import com.midevo.home.model.SyncHelper;
import com.midevo.home.model.UserPackage;
import com.midevo.home.statistics.StatisticsManager;
import com.midevo.home.storage.Storage;
import com.midevo.home.storage.StorageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppTrayModel extends Model {

    private final AppTrayPreferenceManager mPreferences;
    private final StatisticsManager mStatisticsManager;

    /**
     * Capacity of one page; it is 20 unless setMaxPageItemCount changes it. Packing, appending,
     * alphabetical layout and isWithinBounds all read it, and changing it does not move items that
     * are already placed.
     */
    private int mMaxPageItemCount = 20;
    /**
     * Non-null while a batch resource load or update is in flight; updateResources will not start
     * another batch until the batch callback clears it.
     */
    private ResourceHandler.LoadRequest mPendingLoadRequest;
    /**
     * Records an updateResources call that could not run yet, because the model was not loaded or
     * a batch was pending. It is consumed when packages load or when the running batch finishes.
     */
    private boolean mNeedsResourceUpdate = false;

    private final ResourceHandler.OnResourceBatchLoadedCallback mOnResourceBatchLoadedCallback =
            new ResourceHandler.OnResourceBatchLoadedCallback() {
        @Override
        public void onResourceBatchLoaded() {
            // The one-time alphabetical sort waits for a finished batch because the comparator
            // uses the loaded resources. The preference is cleared first, so the sort happens only
            // once.
            if (mPreferences.shouldOwnOrderBeSortedAlphabetically()) {
                mPreferences.setShouldOwnOrderBeSortedAlphabetically(false);
                sortAlphabeticallyAndUpdateModel();
            }
            // Per-item resource notifications start, or resume, only here; updateResources removes
            // them while a batch is running.
            mResourceHandler.addOnResourceLoadedCallback(mOnResourceLoadedCallback, mMainThreadHandler);
            notifyOnModelChanged();
            // Cleared before the deferred update runs, so that updateResources sees no pending
            // request and actually starts a new batch.
            mPendingLoadRequest = null;
            if (mNeedsResourceUpdate) {
                mNeedsResourceUpdate = false;
                updateResources();
            }
        }
    };

    /**
     * Lets SyncHelper remove items through this model's removeItem.
     */
    private final RemoveSyncable mRemoveSyncable = new RemoveSyncable() {
        @Override
        public boolean removeDuringSync(Item item) {
            return removeItem(item);
        }
    };

    private final AddSyncable mAddSyncable;

    public AppTrayModel(Context context, Storage storage, PackageHandler packageHandler,
            ResourceHandler resourceHandler, StatisticsManager statisticsManager,
            BadgeManager badgeManager, FolderManager folderManager, ItemCreator itemCreator) {

        super("apptray", storage, packageHandler, resourceHandler, badgeManager,
                folderManager, itemCreator);

        mStatisticsManager = statisticsManager;
        mPreferences = new AppTrayPreferenceManager(context);
        mOnPackagesLoadedListener = createOnPackagesLoadedListener();
        mOnPackageChangedListener = createOnPackageChangeListener();
        mOnResourceLoadedCallback = createResourceLoaderCallbacks();
        // Items added during a sync are always appended after the last used slot and are always
        // reported as added.
        mAddSyncable = new AddSyncableApps(mItems, mFolderManager, new AddSyncableCallback() {
            @Override
            public boolean addItem(Item item) {
                addItemLast(item);
                return true;
            }
        });
    }

    public void setMaxPageItemCount(int maxItemCount) {
        mMaxPageItemCount = maxItemCount;
    }

    public static int getMinimumNumberOfPages() {
        return 1;
    }

    protected void readPreferences() {
        mPreferences.read();
    }

    protected void storePreferences() {
        mPreferences.store();
    }

    /**
     * Writes preferences on the shared storage executor instead of the calling thread and returns
     * before the write is done.
     */
    public void storePreferencesAsync() {
        AsyncTask<Void, Void, Void> writePreferencesTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                storePreferences();
                return null;
            }
        };
        writePreferencesTask.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    protected void initPreconditions() {
        // Statistics are read synchronously. Badges are read only when a badge manager was
        // supplied.
        mStatisticsManager.readStatisticsDataFromStorageSync();
        if (mBadgeManager != null) {
            mBadgeManager.readFromStorage();
        }
    }

    AppTrayPreferenceManager getPreferences() {
        return mPreferences;
    }

    @Override
    public boolean addItem(Item item) {
        // Accepts the item only if it is non-null, not already present by equals, and isVacant
        // reports its location free among the current items. On rejection nothing is changed.
        boolean retVal = (item != null) &&
                !mItems.contains(item) &&
                isVacant(item.getLocation(), mItems);
        if (retVal) {
            mItems.add(item);
        }
        return retVal;
    }

    public void addItemLast(Item item) {
        // Add at the end and calculate location
        item.setLocation(getNewLocation());
        item.setPageViewName("apptray");
        mItems.add(item);
    }

    @Override
    public boolean contains(Item item) {
        // Any ActivityItem counts as contained whether or not it is in the list; other items must
        // be present in mItems.
        return (item != null &&
                (item instanceof ActivityItem
                        || mItems.contains(item)));
    }

    /**
     * Searches all activity items placed inside the whole app tray, both at the top level of the
     * app tray and in folders. If an activity found in a folder is already present in
     * oldActivityItems, that item will be used in the list that is returned from this method.
     *
     * @param oldActivityItems List of activity items.
     * @return All activities present in the app tray.
     */
    public List<Item> getActivityItems(List<Item> oldActivityItems) {
        List<Item> activityItems = new ArrayList<Item>();
        // The result stays empty until the model is loaded.
        if (isLoaded()) {
            for (Item item : mItems) {
                if (item instanceof ActivityItem) {
                    // Top-level activities are returned as the same instances the model holds.
                    activityItems.add(item);
                } else if (item instanceof FolderItem) {
                    List<Item> folderItems = mFolderManager.getFolderItems((FolderItem) item);
                    if (folderItems != null) {
                        for (Item folderItem : folderItems) {
                            if (folderItem instanceof ActivityItem) {
                                int indexOfItem = -1;
                                if (oldActivityItems != null) {
                                    // indexOf matches by equals, so an equal item from the
                                    // previous result is reused and keeps its identity across
                                    // calls.
                                    indexOfItem = oldActivityItems.indexOf(folderItem);
                                }
                                ActivityItem activityItem;
                                if (indexOfItem != -1) {
                                    activityItem = (ActivityItem) oldActivityItems.get(indexOfItem);
                                } else {
                                    // Otherwise a copy is made and tagged for the app tray,
                                    // leaving the folder's own item untouched.
                                    activityItem = new ActivityItem((ActivityItem) folderItem);
                                    activityItem.setPageViewName("apptray");
                                }
                                activityItems.add(activityItem);
                            }
                        }
                    }
                }
            }
        }
        return activityItems;
    }

    @Override
    protected PackageHandler.OnPackagesLoadedListener createOnPackagesLoadedListener() {
        return new PackageHandler.OnPackagesLoadedListener() {
            @Override
            public void onPackagesLoaded() {
                // In safe mode, statistics and badges are not synced; the item sync below still
                // runs.
                if (!mPackageHandler.isSafeMode()) {
                    mStatisticsManager.syncStatisticsData();
                    syncBadges();
                }

                // Filled by syncItems with the items removed during sync, so they can be deleted
                // from storage below.
                List<Item> synchronizedItems = new ArrayList<Item>();
                boolean wasUpdated = AppTrayModel.this.syncItems(synchronizedItems);
                // Resources are requested for the union of the top-level items and the package
                // handler's full activity set; the HashSet drops duplicates.
                Set<Item> activityItemsUsedInModel = new HashSet<Item>(mItems);
                activityItemsUsedInModel.addAll(mPackageHandler.getActivityItemSet());

                /* After the items have been synchronized, load resources for the items that
                   need it. */
                if (mNeedsResourceUpdate) {
                    // An updateResources call made before loading finished is honoured here as a
                    // full update instead of a plain load.
                    mNeedsResourceUpdate = false;
                    mPendingLoadRequest = mResourceHandler.updateResources(activityItemsUsedInModel,
                            mOnResourceBatchLoadedCallback, mMainThreadHandler);
                } else {
                    mPendingLoadRequest = mResourceHandler.loadResources(activityItemsUsedInModel,
                            mOnResourceBatchLoadedCallback, mMainThreadHandler);
                }

                // Bitwise OR instead of || so that gap removal always runs, even when the sync
                // already changed something.
                wasUpdated = wasUpdated | removeGapsAndEmptyPages(mItems);
                setModelLoaded();
                // The folder listener is registered only after the model has been marked loaded.
                mFolderManager.addFolderChangeListener(mFolderChangeListener, mMainThreadHandler);

                if (wasUpdated) {
                    // Storage is written only when the sync or the packing changed something.
                    writeModelToStorage(synchronizedItems);
                }
            }
        };
    }

    @Override
    protected OnPackageChangeListener createOnPackageChangeListener() {
        return new OnPackageChangeListener() {
            @Override
            public void onPackageAdded(String packageName, UserHandle userHandle) {
                Set<ActivityItem> addedActivityItems =
                        mPackageHandler.getActivityItemSet(packageName, userHandle);

                // Acts only when the package exposes at least one activity for this user.
                if (!addedActivityItems.isEmpty()) {
                    boolean isUpdated = SyncHelper.syncPackageAdded(mAddSyncable, mItems,
                            addedActivityItems);
                    // Resources for the new activities are loaded even when the sync left the
                    // model unchanged.
                    mResourceHandler.loadResources(new ArrayList<Item>(addedActivityItems));
                    if (isUpdated) {
                        updateModel();
                    }
                }
            }

            @Override
            public void onPackageChanged(String packageName, UserHandle userHandle) {
                updatePackageItems(packageName, userHandle);
                syncBadges();
            }

            @Override
            public void onPackageRemoved(String packageName, UserHandle userHandle) {
                List<Item> itemsRemovedFromModel = new ArrayList<Item>();
                // Removed items are collected so that updateModel can delete them from storage.
                boolean requiredUpdate =
                        SyncHelper.syncPackageRemoved(mRemoveSyncable, mItems,
                                packageName, userHandle, itemsRemovedFromModel);

                if (requiredUpdate) {
                    updateModel(itemsRemovedFromModel);
                }
                syncBadges();
            }

            @Override
            public void onPackagesUnavailable(String[] packageNames, UserHandle userHandle) {
                // Items are kept as they are; listeners are only told the model changed.
                notifyOnModelChanged();
            }

            @Override
            public void onPackagesAvailable(String[] packageNames, UserHandle userHandle) {
                // Each package is synced on its own, but listeners are notified only once, at the
                // end.
                for (String packageName : packageNames) {
                    updatePackageItems(packageName, userHandle);
                }
                notifyOnModelChanged();
            }

            // Shared by the change and availability events. Syncs the package's current activities
            // against the tray, taking unavailable packages into account, then loads their
            // resources whatever the outcome.
            private void updatePackageItems(String packageName, UserHandle userHandle) {
                Set<ActivityItem> activityItemsInPackage =
                        mPackageHandler.getActivityItemSet(packageName, userHandle);

                Set<UserPackage> unavailablePackages = mPackageHandler.getUnavailableApps();
                List<Item> synchronizedItems = new ArrayList<Item>();
                boolean wasUpdated = SyncHelper.syncPackageChanged(mRemoveSyncable, mAddSyncable,
                        mItems, activityItemsInPackage, unavailablePackages,
                        new HashSet<>(), new HashSet<>(),
                        packageName, userHandle, synchronizedItems);

                mResourceHandler.loadResources(new ArrayList<Item>(activityItemsInPackage));

                if (wasUpdated) {
                    updateModel(synchronizedItems);
                }
            }
        };
    }

    @Override
    protected ResourceHandler.OnResourceLoadedCallback createResourceLoaderCallbacks() {
        return new ResourceHandler.OnResourceLoadedCallback() {
            @Override
            public void onResourceLoaded(Item item, ResourceItem resourceItem) {
                notifyOnModelItemChanged(item);
            }
        };
    }

    /**
     * Called to update resources. This should be invoked when anything that affects resources has
     * been changed.
     */
    public void updateResources() {
        // After destroy, nothing is requested or deferred.
        if (mIsDestroyed) {
            return;
        }

        // Don't allow resources to be synced if the model isn't loaded or we have a pending request.
        if (isLoaded() && mPendingLoadRequest == null) {
            // Per-item notifications are paused during the batch; the batch callback adds them
            // again once all resources are in.
            mResourceHandler.removeOnResourceLoadedCallback(mOnResourceLoadedCallback);
            Set<Item> activityItemsUsedInModel = new HashSet<Item>(mItems);
            activityItemsUsedInModel.addAll(mPackageHandler.getActivityItemSet());
            mPendingLoadRequest = mResourceHandler.updateResources(activityItemsUsedInModel,
                    mOnResourceBatchLoadedCallback, mMainThreadHandler);
        } else {
            // Deferred: onPackagesLoaded runs it if the model is not yet loaded, or the batch
            // callback runs it when the pending request finishes.
            mNeedsResourceUpdate = true;
        }
    }

    private void syncBadges() {
        // Skipped when either dependency is absent.
        if (mBadgeManager != null && mPackageHandler != null) {
            mBadgeManager.sync(mPackageHandler);
        }
    }

    @Override
    public boolean acceptItem(Item item) {
        // Only activities and folders may be placed in the app tray.
        return (item != null &&
                (item instanceof ActivityItem ||
                        item instanceof FolderItem));
    }

    /**
     * Synchronize the model with the installed packages.
     *
     * @param synchronizedItems A collection where the removed items should be added.
     * @return True if the model was updated, else false. An updated model indicates that the state
     *         of the model was changed to keep it synchronized with packages.
     */
    @Override
    protected boolean syncItems(Collection<Item> synchronizedItems) {
        // New items are appended through mAddSyncable and removed ones go through mRemoveSyncable.
        return SyncHelper.sync(mRemoveSyncable, mAddSyncable, mItems,
                mPackageHandler, mFolderManager, synchronizedItems);
    }

    /**
     * Updates the model and removes items from persistant storage. This will update the order of
     * all items in the model before updating the model.
     * @param deletedItems A list of items that should be removed from persistant storage.
     */
    @Override
    public void updateModel(List<Item> deletedItems) {
        // Sorting and packing must come before the superclass update, so the locations that are
        // shown and stored are contiguous.
        updateItemLocations();
        super.updateModel(deletedItems);
    }

    /**
     * Update items and remove items permanently. This will cause the model listener to be notified
     * which will cause the UI to be updated.
     * @param itemsToUpdate Items that will replace all existing items in the model. The order of
     *        the items dictate the order in the app tray.
     * @param deletedItems List of items that should be removed from persistant storage.
     */
    public void updateModelAndItems(List<Item> itemsToUpdate, List<Item> deletedItems) {
        // The list is replaced wholesale. Locations on the given items are kept as they are and
        // are not repacked here.
        mItems.clear();
        mItems.addAll(itemsToUpdate);

        // Listeners are notified before the storage update is started.
        notifyOnModelChanged();
        updateModelToStorage(deletedItems);
    }

    /**
     * Sorts mItems by page and then by position, then packs them; returns whether packing moved
     * any item.
     */
    private boolean updateItemLocations() {
        // Sort the items by location.
        Comparator<Item> comparator = new Comparator<Item>() {
            @Override
            public int compare(Item lhs, Item rhs) {
                ItemLocation lhsLocation = lhs.getLocation();
                ItemLocation rhsLocation = rhs.getLocation();

                if (lhsLocation.page < rhsLocation.page ||
                        (lhsLocation.page == rhsLocation.page &&
                                lhsLocation.position < rhsLocation.position)) {
                    return -1;
                } else if (lhsLocation.page == rhsLocation.page &&
                        lhsLocation.position == rhsLocation.position) {
                    // Equal locations compare as 0. Collections.sort is stable, so such items keep
                    // their relative order.
                    return 0;
                } else {
                    // lhs is placed after rhs
                    return 1;
                }
            }
        };
        Collections.sort(mItems, comparator);

        // Make sure it is packed without any gaps at first.
        return removeGapsAndEmptyPages(mItems);
    }

    /**
     * Remove any gaps between icons in the item list and ensure that all pages only hold
     * mMaxPageItemCount number of items.
     * @return True if any changes were made to the item list, else false.
     */
    private boolean removeGapsAndEmptyPages(List<Item> items) {
        // Walks the list in order and starts a new page whenever the stored page number changes or
        // the current page is full. Example with 20 per page: locations (0,0), (0,3), (2,5) become
        // (0,0), (0,1), (1,0), and true is returned. A 21st item on stored page 0 moves to page 1,
        // position 0, and later pages shift up by one. Expects the list to be ordered by location.
        int position = 0;
        // Starts at -1 so that the first item always opens page 0.
        int page = -1;
        int previousPage = -1;
        boolean pageChanged = false;

        for (Item item : items) {
            ItemLocation location = item.getLocation();

            if (location.page != previousPage || position >= mMaxPageItemCount) {
                previousPage = location.page;
                page++;
                position = 0;
            }

            // Compared before the location is overwritten, so any moved item sets the flag.
            pageChanged |= (page != location.page || position != location.position);

            location.page = page;
            location.position = position;

            position++;
        }
        return pageChanged;
    }

    private int getLastPage() {
        // Highest page in use, or 0 when the list is empty.
        int lastPage = 0;
        for (Item item : mItems) {
            if (item.getLocation().page > lastPage) {
                lastPage = item.getLocation().page;
            }
        }
        return lastPage;
    }

    private int getPageItemCount(int page) {
        int count = 0;
        for (Item item : mItems) {
            if (item.getLocation().page == page) {
                count++;
            }
        }
        return count;
    }

    private ItemLocation getNewLocation() {
        // Get last page and item count of last page
        int page = getLastPage();
        int pageItemCount = getPageItemCount(page);

        if (pageItemCount >= mMaxPageItemCount) {
            pageItemCount = 0;
            page++;
        }

        return new ItemLocation(page, pageItemCount);
    }

    @Override
    protected List<Item> doLoadModel() {
        // Preferences, statistics and badges are read before the stored items are returned.
        readPreferences();
        initPreconditions();
        return mStorage.getPageViewItems(mPageViewName);
    }

    @Override
    protected void doStoreModel(List<Item> itemsToAdd, List<Item> itemsToDelete) {
        // Preferences are saved with every store, then item additions and deletions are synced for
        // this page view.
        storePreferences();
        mStorage.syncPageViewItems(mPageViewName, itemsToAdd, itemsToDelete);
    }

    @Override
    public void configureModel(Config config, OnConfigCompletedCallback callback)
            throws ConfigException {
    }

    @Override
    protected boolean isWithinBounds(ItemLocation location) {
        // Only the position is checked against the page capacity; any page number passes.
        return location.position < mMaxPageItemCount;
    }

    private void sortAlphabeticallyAndUpdateModel() {
        // Orders the items by their loaded resources, then lays them out in order across pages.
        // Index i goes to page i / mMaxPageItemCount and position i % mMaxPageItemCount, so with
        // 20 per page index 45 lands on page 2, position 5. Existing locations are overwritten.
        Map<Item, ResourceItem> resources = mResourceHandler.getResources();
        Collections.sort(mItems, AppComparators.getAlphabeticalComparator(resources));

        for (int i = 0; i < mItems.size(); i++) {
            ItemLocation itemLocation = mItems.get(i).getLocation();
            itemLocation.position = i % mMaxPageItemCount;
            itemLocation.page = i / mMaxPageItemCount;
        }
        updateModel();
    }
}

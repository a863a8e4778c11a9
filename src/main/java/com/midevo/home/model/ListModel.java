/*
 * Keeps a bounded list of items for one page view in step with installed packages. When packages
 * load, it removes items whose packages no longer qualify and starts resource loading. It then
 * marks the model loaded, listens for folder changes and notifies observers, and writes the
 * removals to storage only when something changed. Package removal and change events run the same
 * remove-only sync for one package. Loading and storing go through storage keyed by the page view
 * name.
 */
package com.midevo.home.model;

import android.os.UserHandle;

import com.midevo.home.badge.BadgeManager;
import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemCreator;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.folder.FolderManager;
import com.midevo.home.storage.Storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class ListModel extends Model {

    /**
     * A location counts as within bounds only for positions 0 through this value minus one.
     */
    protected final int mMaxNbrOfItems;

    /**
     * Used by every sync in this class. Items of the com.android.stk package are always kept; any
     * other item is removed through removeItem, and its result reports whether the removal
     * happened.
     */
    protected final RemoveSyncable mRemoveSyncable = new RemoveSyncable() {
        @Override
        public boolean removeDuringSync(Item item) {
            if ("com.android.stk".equals(item.getPackageName())) {
                return false;
            } else {
                return removeItem(item);
            }
        }
    };

    public ListModel(String pageViewName, Storage storage, PackageHandler packageHandler,
            ResourceHandler resourceHandler, BadgeManager badgeManager,
            FolderManager folderManager, ItemCreator itemCreator, int maxNbrOfItems) {
        super(pageViewName, storage, packageHandler, resourceHandler, badgeManager, folderManager,
                itemCreator);
        mMaxNbrOfItems = maxNbrOfItems;
        // The listener fields are inherited from Model. They are filled here by the overridable
        // factories below, after the superclass constructor has finished.
        mOnPackagesLoadedListener = createOnPackagesLoadedListener();
        mOnPackageChangedListener = createOnPackageChangeListener();
        mOnResourceLoadedCallback = createResourceLoaderCallbacks();
    }

    /**
     * Creates and returns a new {@link PackageHandler.OnPackagesLoadedListener}.
     *
     * @return A new {@link PackageHandler.OnPackagesLoadedListener}
     */
    @Override
    protected PackageHandler.OnPackagesLoadedListener createOnPackagesLoadedListener() {
        return new PackageHandler.OnPackagesLoadedListener() {
            @Override
            public void onPackagesLoaded() {
                List<Item> itemsRemovedFromModel = new ArrayList<Item>();
                // Items dropped by the sync are collected so that the storage write can delete
                // exactly those.
                boolean isChanged = syncItems(itemsRemovedFromModel);

                if (mResourceHandler != null) {
                    // Resource callbacks are delivered through the main thread handler. Loading
                    // receives a copy of mItems, so later changes to the list do not alter the
                    // batch handed over.
                    mResourceHandler.addOnResourceLoadedCallback(mOnResourceLoadedCallback,
                            mMainThreadHandler);
                    mResourceHandler.loadResources(new ArrayList<Item>(mItems));
                }
                // The model is marked loaded after the sync and the start of resource loading, but
                // before the folder listener is added and observers are told.
                setModelLoaded();

                // Add folder change listener
                mFolderManager.addFolderChangeListener(mFolderChangeListener, mMainThreadHandler);

                // Observers are notified on every load, but storage is written only when the sync
                // changed the list.
                notifyOnModelChanged();
                if (isChanged) {
                    writeModelToStorage(itemsRemovedFromModel);
                }
            }
        };
    }

    /**
     * Creates and returns a new {@link OnPackageChangeListener}.
     *
     * @return A new {@link OnPackageChangeListener}
     */
    @Override
    protected OnPackageChangeListener createOnPackageChangeListener() {
        return new PackageChangeListener();
    }

    /**
     * Creates and returns a new {@link ResourceHandler.OnResourceLoadedCallback}.
     *
     * @return A new {@link ResourceHandler.OnResourceLoadedCallback}
     */
    @Override
    protected ResourceHandler.OnResourceLoadedCallback createResourceLoaderCallbacks() {
        return new ResourceHandler.OnResourceLoadedCallback() {
            @Override
            public void onResourceLoaded(Item item, ResourceItem resource) {
                // Each loaded resource triggers a change notification for that single item, not
                // for the whole model.
                notifyOnModelItemChanged(item);
            }
        };
    }

    @Override
    protected boolean syncItems(Collection<Item> outRemovedItems) {
        // With no add syncable, this sync can only remove items; package sync never adds items to
        // this model.
        return SyncHelper.sync(mRemoveSyncable, null /* addSyncable */, mItems, mPackageHandler,
                mFolderManager, outRemovedItems);
    }

    @Override
    protected boolean isWithinBounds(ItemLocation location) {
        // For example, with a maximum of 4, positions 0 to 3 pass, while 4 and -1 fail.
        return location.position >= 0 && location.position < mMaxNbrOfItems;
    }

    public int getMaxNumberOfItems() {
        return mMaxNbrOfItems;
    }

    /**
     * Syncs and then passes the removed items to updateModel, even when nothing changed.
     */
    public void syncItems() {
        List<Item> itemsRemovedFromModel = new ArrayList<Item>();
        syncItems(itemsRemovedFromModel);
        updateModel(itemsRemovedFromModel);
    }

    @Override
    protected List<Item> doLoadModel() {
        return mStorage.getPageViewItems(mPageViewName);
    }

    @Override
    protected void doStoreModel(List<Item> itemsToAdd, List<Item> itemsToDelete) {
        mStorage.syncPageViewItems(mPageViewName, itemsToAdd, itemsToDelete);
    }

    /**
     * Called from {@link PackageChangeListener} when a package removal or
     * change has removed items from the model.
     * This method is for subclasses to override if necessary.
     */
    public void onPackageSyncItemsRemoved() {
    }

    protected class PackageChangeListener implements OnPackageChangeListener {
        @Override
        public void onPackageAdded(String packageName, UserHandle user) {
        }

        @Override
        public void onPackageRemoved(String packageName, UserHandle user) {
            List<Item> itemsRemovedFromModel = new ArrayList<Item>();
            // Only a change runs the subclass hook, notifies observers and writes storage; a
            // removal that touches no item does nothing here.
            boolean isChanged = SyncHelper.syncPackageRemoved(mRemoveSyncable, mItems, packageName,
                    user, itemsRemovedFromModel);
            if (isChanged) {
                onPackageSyncItemsRemoved();
                notifyOnModelChanged();
                writeModelToStorage(itemsRemovedFromModel);
            }
        }

        @Override
        public void onPackageChanged(String packageName, UserHandle user) {
            Set<ActivityItem> activityItems = mPackageHandler.getActivityItemSet(
                    packageName, user);
            Collection<UserPackage> unavailableApps = mPackageHandler.getUnavailableApps();

            List<Item> itemsRemovedFromModel = new ArrayList<Item>();
            // Two new empty sets fill the helper's further collection parameters, and no add
            // syncable is given, so this path can only remove items.
            boolean isChanged = SyncHelper.syncPackageChanged(mRemoveSyncable, /* addSyncable */ null,
                    mItems, activityItems, unavailableApps, new HashSet<>(),
                    new HashSet<>(), packageName, user, itemsRemovedFromModel);
            // Unlike removal, this path notifies observers even when nothing changed; the hook and
            // the storage write still wait for a change.
            notifyOnModelChanged();
            if (isChanged) {
                onPackageSyncItemsRemoved();
                writeModelToStorage(itemsRemovedFromModel);
            }
        }

        @Override
        public void onPackagesUnavailable(String[] packageNames, UserHandle user) {
            // Availability events change no items here; they only notify observers.
            notifyOnModelChanged();
        }

        @Override
        public void onPackagesAvailable(String[] packageNames, UserHandle user) {
            notifyOnModelChanged();
        }
    }
}

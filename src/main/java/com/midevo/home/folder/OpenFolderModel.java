/*
 * Holds the items of one open folder, reading and writing them through a FolderManager instead of
 * its own storage. load(FolderItem) records the folder, fills mItems from the manager and
 * registers resource and folder-change callbacks on the main-thread handler. unload removes both
 * callbacks. A change event for this folder replaces the item list and notifies listeners, and
 * each loaded resource triggers a per-item change. The base class's storage hooks do nothing here;
 * writes go to the FolderManager from removeItemWithId and updateModelAndItems.
 */
package com.midevo.home.folder;

import android.os.Handler;

import com.midevo.home.badge.BadgeManager;
import com.midevo.home.configuration.Config;
import com.midevo.home.configuration.ConfigException;
import com.midevo.home.data.FolderItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemCreator;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.model.Model;
import com.midevo.home.model.OnConfigCompletedCallback;
import com.midevo.home.model.OnPackageChangeListener;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.model.ResourceHandler;
import com.midevo.home.model.ResourceItem;
import com.midevo.home.storage.Storage;

import java.util.Collection;
import java.util.List;

public class OpenFolderModel extends Model {

    /**
     * Null until load(FolderItem) runs; load(), onFolderChanged and getFolderName all read it, so
     * that call must come first.
     */
    private FolderItem mClosedFolderItem;

    public OpenFolderModel(Storage storage, PackageHandler packageHandler,
            ResourceHandler resourceHandler, BadgeManager badgeManager,
            FolderManager folderManager, ItemCreator itemCreator) {
        super("open_folder", storage, packageHandler, resourceHandler,
                badgeManager, folderManager, itemCreator);
        // Created here but registered only by load(FolderItem), and removed again by unload.
        mOnResourceLoadedCallback = createResourceLoaderCallbacks();
    }

    public void load(FolderItem closedFolderItem) {

        // Must be set before load() runs, because load() asks the folder manager for this folder's
        // items.
        mClosedFolderItem = closedFolderItem;
        load();
        mResourceHandler.addOnResourceLoadedCallback(mOnResourceLoadedCallback, mMainThreadHandler);
        mFolderManager.addFolderChangeListener(mFolderChangeListener, mMainThreadHandler);
    }

    public void unload() {
        // The folder reference and the items are left as they are; only the loaded state and both
        // callbacks are dropped.
        setModelUnloaded();
        mResourceHandler.removeOnResourceLoadedCallback(mOnResourceLoadedCallback);
        mFolderManager.removeFolderChangeListener(mFolderChangeListener);
    }

    public void addFolderChangeListener(FolderManager.FolderChangeListener folderObserver, Handler handler) {
        mFolderManager.addFolderChangeListener(folderObserver, handler);
    }

    public void removeFolderChangeListener(FolderManager.FolderChangeListener folderObserver) {
        mFolderManager.removeFolderChangeListener(folderObserver);
    }

    public FolderItem getClosedFolderItem() {
        return mClosedFolderItem;
    }

    @Override
    protected PackageHandler.OnPackagesLoadedListener createOnPackagesLoadedListener() {
        return null;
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

    @Override
    protected OnPackageChangeListener createOnPackageChangeListener() {
        return null;
    }

    @Override
    protected void createFolderChangeListener() {
        mFolderChangeListener = new FolderManager.FolderChangeListener() {

            @Override
            public void onFolderAdded(String folderName) {
            }

            @Override
            public void onFolderNameChanged(long folderId, String newName) {
            }

            @Override
            public void onFolderChanged(long folderId) {
                // check if id corresponds to current folder we have opened
                if (folderId == mClosedFolderItem.getUniqueId()) {
                    // if it does update the model with the new set of items
                    List<Item> items = mFolderManager.getFolderItems(mClosedFolderItem);
                    mItems.clear();
                    mItems.addAll(items);
                    notifyOnModelChanged();
                }
            }

        };
    }

    @Override
    public void load() {

        List<Item> folderItems = mFolderManager.getFolderItems(mClosedFolderItem);

        // Items are cleared first, so an empty folder leaves the model empty and not marked as
        // loaded.
        mItems.clear();

        // the model is only marked as loaded when the folder has items
        if (!folderItems.isEmpty()) {
            // update the items with the loaded items
            mItems.addAll(folderItems);

            // mark the model as loaded
            setModelLoaded();
        }
    }

    /**
     * @return the name of the folder
     */
    String getFolderName() {
        return mClosedFolderItem.getName();
    }

    public void setFolderName(String newName) {
        mFolderManager.setFolderName(mClosedFolderItem, newName);
    }

    @Override
    public ResourceItem getResource(int index) {
        Item item = mItems.get(index);
        // A null entry in the list gives a null resource, with no handler lookup.
        ResourceItem ret = item != null ? mResourceHandler.getResource(item) : null;
        return ret;
    }

    @Override
    public ResourceItem getResource(Item item) {
        return mResourceHandler.getResource(item);
    }

    @Override
    public boolean hasResource(Item item) {
        return mResourceHandler.hasResource(item);
    }

    @Override
    public Item removeItemWithId(long itemId) {
        Item item = super.removeItemWithId(itemId);
        // The folder's storage is updated and listeners notified only when the base class actually
        // removed an item with that id.
        if (item != null) {
            mFolderManager.removeFolderItem(mClosedFolderItem, itemId);
            notifyOnModelChanged();
        }
        return item;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    protected boolean syncItems(Collection<Item> removedItemsSet) {
        // NO OP
        return false;
    }

    @Override
    protected List<Item> doLoadModel() {
        // NO OP
        return null;
    }

    @Override
    protected void doStoreModel(List<Item> itemsToPersist, List<Item> deletedItems) {
        // NO OP
    }

    @Override
    public void configureModel(Config config, OnConfigCompletedCallback onConfigCompletedCallback)
            throws ConfigException {
        // NO OP
    }

    @Override
    protected boolean isWithinBounds(ItemLocation itemLocation) {
        return true;
    }

    /**
     * Replaces the items in memory and writes them to the folder's storage, without notifying
     * model listeners.
     */
    public void updateModelAndItems(List<Item> items) {
        // clear the items
        mItems.clear();
        // update items we have
        mItems.addAll(items);
        // write the items to storage
        mFolderManager.writeModelToStorage(mClosedFolderItem.getUniqueId(),
                items,
                null);
    }
}

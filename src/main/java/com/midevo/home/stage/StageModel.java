/*
 * Holds the stage's items, which are placed by page and position, on top of ListModel. It adds
 * lookup by location, re-insertion with retries, conversion to and from StageConfig, and a fixed
 * set of accepted item types. Subclasses supply the movement range and the packing rules.
 * StageItemMover relies on getItemAtLocation and getMaximumMovementRange to decide whether a move
 * is allowed.
 */
package com.midevo.home.stage;

import android.util.Log;

import com.midevo.home.badge.BadgeManager;
import com.midevo.home.configuration.Config;
import com.midevo.home.configuration.ConfigException;
import com.midevo.home.configuration.ConfigExceptionHandler;
import com.midevo.home.configuration.StageConfig;
import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.FolderItem;
import com.midevo.home.data.InternalFunctionItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemCreator;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.data.ShortcutItem;
import com.midevo.home.folder.FolderManager;
import com.midevo.home.model.ListModel;
import com.midevo.home.model.OnConfigCompletedCallback;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.model.ResourceHandler;
import com.midevo.home.storage.Storage;

import java.util.ArrayList;
import java.util.List;

public abstract class StageModel extends ListModel {

    private static final String TAG = StageModel.class.getSimpleName();

    public StageModel(String pageViewName, Storage storage, PackageHandler packageHandler,
            ResourceHandler resourceHandler, BadgeManager badgeManager,
            FolderManager folderManager, ItemCreator itemCreator, int maxNbrOfItems) {
        super(pageViewName, storage, packageHandler, resourceHandler, badgeManager, folderManager,
                itemCreator, maxNbrOfItems);
    }

    /**
     * Passes -1 as the group threshold to the subclass's packing.
     */
    public void packItems() {
        packItems(-1);
    }

    public void notifyOrderChanged(){
        notifyOnModelOrderChanged();
    }

    /**
     * Tries addItem up to mMaxNbrOfItems times. After each failure the position moves up by one
     * and wraps modulo mMaxNbrOfItems, while the page stays unchanged. Example: with a capacity of
     * 5, a start at position 3 and slots 3 and 4 refused, the positions tried are 3, 4 and then 0.
     * Listeners are notified even when every attempt fails. In that case the item is left outside
     * the model and the failure is only logged. Unlike addItemToStage, this method does not write
     * to storage.
     */
    public void addItemInNextAvailablePosition(Item item) {
        boolean itemAdded = false;
        int attemptCounter = 0;
        while(attemptCounter < mMaxNbrOfItems && !itemAdded){
            itemAdded = addItem(item);
            if(!itemAdded){
                item.getLocation().position =
                        (item.getLocation().position + 1) % (mMaxNbrOfItems);
            }
            attemptCounter++;
        }

        notifyOnModelOrderChanged();

        if (!itemAdded) {
            Log.e(TAG, "Failed to add item back to stage. Item missing now!.");
        }
    }

    @Override
    public void configureModel(Config config, OnConfigCompletedCallback onConfigCompletedCallback)
            throws ConfigException {
        // Any config that is not a StageConfig is reported through ConfigExceptionHandler before
        // its items are used.
        if (!(config instanceof StageConfig)) {
            ConfigExceptionHandler.trackAndThrowException(new ConfigException("Wrong config type"),
                    TAG, config);
        }
        configureModel(config.getItems(), null, onConfigCompletedCallback);
    }

    @Override
    public Config createConfig() {
        // The snapshot records the capacity and the page view name together with the items from
        // getConfigItems.
        StageConfig config = new StageConfig(mMaxNbrOfItems, getPageViewName());
        List<Item> items = getConfigItems();
        config.addItems(items);
        return config;
    }

    public boolean addItemToStage(Item itemToAdd) {
        // Listeners are notified and storage is written only when the add succeeds. A refused item
        // causes neither.
        boolean added = addItem(itemToAdd);
        if (added) {
            notifyOnModelChanged();
            writeModelToStorage();
        }
        return added;
    }

    @Override
    public Item getItemAtLocation(ItemLocation itemLocation) {
        // This is a linear scan that returns the first item matching both page and position, or
        // null when there is none. Clearing item on each mismatch matters because otherwise a miss
        // would return the last element examined.
        int size = mItems.size();
        Item item = null;
        for (int i = 0; i < size; i++) {
            item = mItems.get(i);
            if (isLocationEqual(item.getLocation(), itemLocation)) {
                break;
            } else {
                // Prevent keeping reference to item
                item = null;
            }
        }
        return item;
    }

    @Override
    public boolean acceptItem(Item item) {
        // Only these four item types may be placed on the stage.
        return item instanceof ActivityItem || item instanceof ShortcutItem
                || item instanceof FolderItem || item instanceof InternalFunctionItem;
    }

    public abstract int getMaximumMovementRange();

    @Override
    public void setResourceHandler(ResourceHandler resourceHandler) {
        // The loaded-resource callback is detached from the old handler and attached to the new
        // one. Resources are reloaded from a copy of mItems only if the model is already loaded.
        // Passing null just detaches the callback.
        if (mResourceHandler != null) {
            mResourceHandler
                    .removeOnResourceLoadedCallback(mOnResourceLoadedCallback);
        }
        if (resourceHandler != null && isLoaded()) {
            resourceHandler.addOnResourceLoadedCallback(
                    mOnResourceLoadedCallback, mMainThreadHandler);
            resourceHandler.loadResources(new ArrayList<Item>(mItems));
        }
        mResourceHandler = resourceHandler;
    }

    public abstract void packItems(int groupThreshold);

    /**
     * Only page and position are compared. Any other field of the location is ignored.
     */
    private boolean isLocationEqual(ItemLocation itemLocation, ItemLocation itemLocationToCompare) {
        return (itemLocation.page == itemLocationToCompare.page)
                && (itemLocation.position == itemLocationToCompare.position);
    }

    public boolean isFull() {
        // Uses >= so that a list holding more than the capacity also counts as full.
        return mItems.size() >= mMaxNbrOfItems;
    }

    /**
     * Checks if stage is empty
     * 
     * @return true if number of items is 0 otherwise false
     */
    public boolean isEmpty() {
        return mItems.isEmpty();
    }
}

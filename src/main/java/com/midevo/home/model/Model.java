package com.midevo.home.model;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.MutableInt;

import com.midevo.home.badge.BadgeManager;
import com.midevo.home.configuration.Config;
import com.midevo.home.configuration.ConfigException;
import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.AdvWidgetItem;
import com.midevo.home.data.FolderItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemCreator;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.data.ShortcutItem;
import com.midevo.home.data.TipItem;
import com.midevo.home.data.WidgetItem;
import com.midevo.home.folder.FolderManager;
import com.midevo.home.shortcut.ShortcutUtils;
import com.midevo.home.storage.OnWriteCompletedCallback;
import com.midevo.home.storage.Storage;
import com.midevo.home.storage.StorageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abstract super class of all models.
 * <p>
 * A model represents something which might display one or more items on the screen. All items in
 * the model share the same page view name. Just because an item one some point was available in the
 * model, it might no longer be. So just to be safe it is most probably the best to use the
 * {@link #contains(Item)}
 * method before using the item at hand. Other than that this class contains all of the general
 * model logic needed.
 */
public abstract class Model {
    private static final String TAG = "Model";

    protected final List<Item> mItems;
    protected final List<ModelObserver> mModelObservers = new ArrayList<ModelObserver>();
    private final AtomicBoolean mIsLoaded = new AtomicBoolean(false);
    protected boolean mIsDestroyed = false;
    private ArrayList<Runnable> mOnLoadedRunnables;
    protected final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    protected PackageHandler mPackageHandler;
    protected final Storage mStorage;
    private BadgeManager.OnBadgeChangeListener mOnBadgeChangeListener;
    protected ResourceHandler.OnResourceLoadedCallback mOnResourceLoadedCallback;
    protected PackageHandler.OnPackagesLoadedListener mOnPackagesLoadedListener;
    protected OnPackageChangeListener mOnPackageChangedListener;
    protected FolderManager.FolderChangeListener mFolderChangeListener;

    protected ResourceHandler mResourceHandler;
    protected FolderManager mFolderManager;
    protected BadgeManager mBadgeManager;
    protected final ItemCreator mItemCreator;
    protected final String mPageViewName;
    protected final boolean mIsSafeMode;

    protected interface ModelStateConfigurable {
        void saveOldState();

        void updateState();

        void restoreSavedState();
    }

    public Model(String pageViewName, Storage storage, PackageHandler packageHandler,
            ResourceHandler resourceHandler, BadgeManager badgeManager,
            FolderManager folderManager, ItemCreator itemCreator) {
        mPackageHandler = packageHandler;
        mStorage = storage;
        mResourceHandler = resourceHandler;
        mFolderManager = folderManager;
        mItems = new ArrayList<Item>();
        mBadgeManager = badgeManager;
        mItemCreator = itemCreator;

        mPageViewName = pageViewName;

        mIsSafeMode = packageHandler.isSafeMode();
        createBadgeListener();

        createFolderChangeListener();
    }

    /**
     * Order matters here. Listeners are detached before the handlers are nulled, and pending
     * main-thread posts, including queued on-loaded runnables, are removed. Cached folders are
     * dropped while mFolderManager is still set. After this, the badge and folder managers are
     * null, so any method that uses them must not be called.
     */
    public void onDestroy() {
        if (mOnPackageChangedListener != null) {
            mPackageHandler.removeOnPackageChangeListener(mOnPackageChangedListener);
        }
        if (mOnPackagesLoadedListener != null) {
            mPackageHandler.removeOnPackagesLoadedListener(mOnPackagesLoadedListener);
        }
        mPackageHandler = null;

        if (mResourceHandler != null && mOnResourceLoadedCallback != null) {
            mResourceHandler.removeOnResourceLoadedCallback(mOnResourceLoadedCallback);
        }

        mMainThreadHandler.removeCallbacksAndMessages(null);
        mModelObservers.clear();
        removeCachedFolders(mItems);
        mItems.clear();
        mBadgeManager.removeOnBadgeChangeListener(mOnBadgeChangeListener);
        mBadgeManager = null;
        mFolderManager.removeFolderChangeListener(mFolderChangeListener);
        mFolderManager = null;
        mIsDestroyed = true;
    }

    private void removeCachedFolders(List<Item> items) {
        for (Item item : items) {
            if (item instanceof FolderItem) {
                mFolderManager.removeCachedFolder((FolderItem)item);
            }
        }
    }

    /**
     * Tells whether the model is currently loaded with items or not. This call is thread safe.
     *
     * @return Returns whether the model is loaded, otherwise false is returned.
     */
    public boolean isLoaded() {
        return mIsLoaded.get();
    }

    /**
     * The flag is set right away so isLoaded reports true from any thread. The queued runnables
     * are posted to the main thread, because callers that read the flag off the main thread could
     * otherwise run them concurrently.
     */
    protected void setModelLoaded() {
        mIsLoaded.set(true);
        mMainThreadHandler.post(new Runnable() {

			@Override
            public void run() {
                runOnLoadedRunnables();
            }
		});
    }

    /**
     * Each runnable runs at most once. After onDestroy they are never run. The list is dropped so
     * later additions run immediately through addOnLoadedRunnable.
     */
    private void runOnLoadedRunnables() {
        if (!mIsDestroyed && mOnLoadedRunnables != null) {
            for (Runnable onLoadedRunnable : mOnLoadedRunnables) {
                onLoadedRunnable.run();
            }
            mOnLoadedRunnables.clear();
            mOnLoadedRunnables = null;
        }
    }

    protected void setModelUnloaded() {
        mIsLoaded.set(false);
    }

    /**
     * Adds an item to the model if the location where it wants to be is vacant.
     *
     * @param item
     *            The item that is to be added.
     * @return Returns true if the item could be added successfully to the model. If there is
     *         already an item at the specified location, then false is returned.
     */
    public boolean addItem(Item item) {
        boolean added = false;
        // An item is rejected when its location is null or overlaps any existing item. An item
        // with no location can never be added.
        if (isVacant(item.getLocation(), mItems)) {
            mItems.add(item);
            added = true;
        }
        return added;
    }

    /**
     * Adds an item collection to the model. The function will only add the items in the collection
     * that are not conflicting with others in the model with respect to the current set of rules.
     *
     * @param items
     *            The items that are to be added.
     * @return A collection of items that could not be added to the model.
     */
    public List<Item> addItems(List<Item> items) {
        List<Item> notAdded = new ArrayList<Item>();
        for (Item item : items) {
            boolean added = addItem(item);
            if (!added) {
                notAdded.add(item);
            }
        }
        return notAdded;
    }

    /**
     * Adds the items in the collection to the model and updates the storage.
     * <p>
     * Any item that fits the page view and the model rules will be accepted and the rest will be
     * discarded.
     * 
     * @param onWriteCompletedCallback A callback to be notified when the write is complete.
     * 
     * @return Whether the addition of the items was successful.
     */
    protected <E extends Item> boolean addItemsAndUpdatePersistentStorage(Collection<E> items,
            OnWriteCompletedCallback onWriteCompletedCallback) {

        boolean itemsAdded = false;
        for (E item : items) {
            // Non-short-circuit or: every item is attempted, even after one has been added.
            itemsAdded |= addItem(item);
        }

        if (itemsAdded) {
            notifyOnModelChanged();
            writeModelToStorage(onWriteCompletedCallback);
        }
        return itemsAdded;
    }

    /**
     * This function will remove all equal items from the collection.
     *
     * @param item
     *            The item that is to be removed.
     */
    public boolean removeAllItems(Item item) {
        boolean itemRemoved = false;
        // Repeats until no equal item is left, so duplicates are removed as well.
        while (mItems.remove(item)) {
            itemRemoved = true;
        }
        return itemRemoved;
    }

    public boolean removeAllOccurrences(Item item, List<Item> removedItemsOut) {
        boolean itemsRemoved = false;
        Iterator<Item> modelIterator = mItems.iterator();
        while (modelIterator.hasNext()) {
            Item modelItem = modelIterator.next();
            if (modelItem.equals(item)) {
                modelIterator.remove();
                itemsRemoved = true;
                if (removedItemsOut != null) {
                    removedItemsOut.add(modelItem);
                }
            }
        }
        return itemsRemoved;
    }

    /**
     * Matches by unique id, not by equals. Only the first match is removed, and null is returned
     * when there is none.
     */
    public Item removeItemWithId(long id) {
        Item item = null;
        int size = mItems.size();
        for (int i = 0; i < size; ++i) {
            item = mItems.get(i);
            if (id == item.getUniqueId()) {
                return mItems.remove(i);
            }
        }
        return null;
    }

    /**
     * This function removes a single instance of the specified item.
     *
     * @param item
     *            The item that is to be removed.
     * @return Returns true if the item was removed successfully. If the item to remove could not be
     *         found in the model, then false is returned.
     */
    public boolean removeItem(Item item) {
        return removeItemWithId(item.getUniqueId()) != null;
    }

    public boolean removeAll(List<Item> itemsToRemove) {
        boolean itemsRemoved = false;
        for (Item itemToRemove : itemsToRemove) {
            itemsRemoved |= removeItemWithId(itemToRemove.getUniqueId()) != null;
        }
        return itemsRemoved;
    }

    /**
     * Removes a single item and updates storage. If the item is removed from the model we will also
     * notify observers of the change.
     *
     * @param itemToRemove
     *            The item that is to be removed.
     */
    public void removeItemAndUpdate(Item itemToRemove) {
        // Storage is written before observers are notified. Nothing happens when the item was not
        // present.
        boolean removed = removeAllItems(itemToRemove);
        if (removed) {
            List<Item> itemsToRemove = new ArrayList<Item>();
            itemsToRemove.add(itemToRemove);
            writeModelToStorage(itemsToRemove);
            notifyOnModelChanged();
        }
    }

    public void deleteItem(Item item) {
        removeItemWithId(item.getUniqueId());
        deleteItemResource(item);
    }

    /**
     * This function tells whether an item can be found within the model or not.
     *
     * @param item
     *            The item that is under query.
     * @return Returns true if the queried item is present, otherwise false is returned.
     */
    public boolean contains(Item item) {
        return mItems.contains(item);
    }

    /**
     * This function checks whether the item exists in the item list or within a folder.
     * 
     * @param item The item to check for.
     * @return True if the item exists, otherwise false.
     */
    public boolean itemExistsInItemListOrInFolder(Item item) {
        boolean itemFound = false;
        final int size = mItems.size();
        // Stops at the first match. Only folders directly in the model are searched, one level
        // deep.
        for (int i = 0; !itemFound && i < size; ++i) {
            Item modelItem = mItems.get(i);
            if (modelItem.equals(item)) {
                itemFound = true;
            } else if (modelItem instanceof FolderItem) {
                itemFound = mFolderManager.folderContainsItem((FolderItem)modelItem, item);
            }
        }
        return itemFound;
    }

    /**
     * This function will get the specified item from the collection of items.
     *
     * @param index
     *            The location index to where the item is stored.
     * @return The requested item from the item collection is returned.
     */
    public Item getItem(int index) {
        return mItems.get(index);
    }

    /**
     * This function will return the items that presently make up the model.
     *
     * @return An {@code unmodifiableList} of items will be returned.
     */
    public List<Item> getItems() {
        return Collections.unmodifiableList(mItems);
    }

    public List<Item> getItemsOnPage(int page) {
        List<Item> itemsOnPage = new ArrayList<Item>();
        for (Item item : mItems) {
            ItemLocation itemLocation = item.getLocation();
            if (itemLocation.page == page) {
                itemsOnPage.add(item);
            }
        }
        return itemsOnPage;
    }

    /**
     * Get the item that has the given unique id.
     * 
     * @param itemId The unique id of the item requested.
     * @return The item with the id, or null if it was not found.
     */
    public Item getItemWithId(long itemId) {
        Item item = null;
        int size = mItems.size();
        for (int i = 0; i < size; ++i) {
            item = mItems.get(i);
            if (itemId == item.getUniqueId()) {
                return item;
            }
        }
        return null;
    }

    public boolean isPageEmpty(int page) {
        return getItemsOnPage(page).isEmpty();
    }

    public Item getItemAtLocation(ItemLocation itemLocation) {
        Item itemAtLocation = null;
        Item item = null;
        if (itemLocation != null) {
            int size = mItems.size();
            // Returns the first item whose location equals the given one exactly; overlapping
            // locations do not count. A null location yields null.
            for (int i = 0; itemAtLocation == null && i < size; ++i) {
                item = mItems.get(i);
                if (itemLocation.equals(item.getLocation())) {
                    itemAtLocation = item;
                }
            }
        }
        return itemAtLocation;
    }

    /**
     * This function will get the resource corresponding to the requested item.
     *
     * @param index
     *            The index in the model of the item whose resource is of interest.
     * @return The requested resource is returned. If no resource exists for the item then
     *         {@code null} is returned.
     */
    public ResourceItem getResource(int index) {
        // Returns null until the model is loaded or while no resource handler is set. The index
        // must still be in range, or the list throws.
        if (isLoaded() && mResourceHandler != null) {
            Item item = mItems.get(index);
            if (item != null) {
                return mResourceHandler.getResource(item);
            }
        }
        return null;
    }

    /**
     * This function will get the resource corresponding to the requested item.
     *
     * @param item
     *            The item whose resource is of interest.
     * @return The requested resource is returned. If no resource exists for the item then
     *         {@code null} is returned.
     */
    public ResourceItem getResource(Item item) {
        return isLoaded() && mResourceHandler != null ? mResourceHandler.getResource(item) : null;
    }

    /**
     * This function will determine if an item has a resource or not.
     *
     * @param item
     *            The item to query.
     * @return Returns true if a resource exists for the item, otherwise false is returned.
     */
    public boolean hasResource(Item item) {
        return isLoaded() && mResourceHandler != null && mResourceHandler.hasResource(item);
    }

    /**
     * This function will bind a model observer that will be notified of changes to the model.
     *
     * @param observer
     *            The observer that is supposed to get notifications.
     */
    public void addModelObserver(ModelObserver observer) {
        mModelObservers.add(observer);
    }

    /**
     * This function will unbind an already bound model observer that will stop being notified of
     * changes to the model.
     *
     * @param observer
     *            The observer that previously bound and should no longer be part of the
     *            notification experience.
     */
    public void removeModelObserver(ModelObserver observer) {
        mModelObservers.remove(observer);
    }

    /**
     * Calls onModelChanged on all model observers.
     */
    protected void notifyOnModelChanged() {
        for (ModelObserver observer : mModelObservers) {
            observer.onModelChanged();
        }
    }

    /**
     * Calls onModelItemChanged on all model observers.
     * 
     * @param item The item that is changed.
     */
    protected void notifyOnModelItemChanged(Item item) {
        // Observers are told only about items still in the model.
        if (contains(item)) {
            for (ModelObserver observer : mModelObservers) {
                observer.onModelItemChanged(item);
            }
        }
    }

    protected void notifyOnModelOrderChanged() {
        for (ModelObserver observer : mModelObservers) {
            observer.onModelOrderChanged();
        }
    }

    /**
     * Starts to load the model on a background thread. After the model has been loaded, the items
     * are added to the model and the package listeners are registered.
     */
    public void load() {
        // Items are read on the storage executor. They are added to the model and listeners are
        // registered on the main thread in onPostExecute, so package events can never arrive
        // before the items they refer to exist.
        AsyncTask<Void, Void, List<Item>> readModelAsyncTask = new AsyncTask<Void, Void, List<Item>>() {

			@Override
            protected List<Item> doInBackground(Void... params) {
				return doLoadModel();
			}

			@Override
            protected void onPostExecute(List<Item> result) {
                // After onDestroy the package handler is null, so nothing may be added or
                // subscribed here.
                if (!mIsDestroyed) {
                    // don't subscribe to anything after a destroy was made
				    if (result == null) {
					    result = new ArrayList<Item>();
				    }
                    
				    // Loaded items that overlap an earlier loaded item, or that a subclass rule
				    // rejects, are dropped from storage and have their resources freed, so they do
				    // not conflict again on the next load.
				    List<Item> notAddedItems = addItems(result);
				    if (notAddedItems.size() > 0) {
				        clearItemsFromModel(notAddedItems);
				    }

                    // Start listening for events after we have stored the items in the model
                    if (mOnPackagesLoadedListener != null) {
                        mPackageHandler.addOnPackagesLoadedListener(mOnPackagesLoadedListener,
                                mMainThreadHandler);
                    }
                    if (mOnPackageChangedListener != null) {
                        mPackageHandler.addOnPackageChangeListener(mOnPackageChangedListener,
                                mMainThreadHandler);
                    }
                }
			}
		};
		readModelAsyncTask.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    /**
     * Removes the given items from memory at once, then from storage in the background. Each
     * storage delete is wrapped on its own so that one failing item does not stop the rest from
     * being cleaned. Resources are freed afterwards on the main thread, but only while the model
     * still exists.
     */
    private void clearItemsFromModel(List<Item> itemsToClear) {
        removeAll(itemsToClear);

        AsyncTask<Void, Void, Void> removeTask = new AsyncTask<Void, Void, Void>() {

			@Override
            protected Void doInBackground(Void... params) {
			    for (Item item : itemsToClear) {
			        try {
		                mStorage.deletePageViewItem(item);
                    } catch (Throwable t) {
                        Log.e(TAG, "Problem cleaning item: " + item);
                    }
			    }
			    return null;
			}

            @Override
            protected void onPostExecute(Void param) {
                if (!mIsDestroyed) {
                    for (Item item : itemsToClear) {
                        deleteItemResource(item);
                    }
                }
            }
		};
		removeTask.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    /**
     * Clears the model from items (removes items from storage) and from the item creator.
     */
    public void clear() {
        // A copy is passed so that the background task does not iterate over mItems while it is
        // being changed.
        List<Item> itemsListCopy = new ArrayList<Item>(mItems);
        clearItemsFromModel(itemsListCopy);
    }

    /**
     * Update the model in the database. The deleted items are removed first and the items in
     * the model are inserted afterwards.
     * 
     * @param deletedItems List of items that is to be deleted.
     */
    public void updateModelToStorage(List<Item> deletedItems) {
        // Nothing is persisted in safe mode.
        if (!mIsSafeMode) {
            // Save copies of the lists since they could be modified by the time we run the task
            final List<Item> itemsInModel = new ArrayList<Item>(mItems);
            final List<Item> deleteItems = new ArrayList<Item>(deletedItems);

            AsyncTask<Void, Void, Void> updateTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    for (Item item : deleteItems) {
                        mStorage.deletePageViewItem(item);
                    }
                    mStorage.insertPageViewItems(mPageViewName, itemsInModel);

                    return null;
                }
            };
            updateTask.executeOnExecutor(StorageManager.getStorageExecutor());
        }
    }

    public void writeModelToStorage() {
        writeModelToStorage(Collections.<Item> emptyList(), null);
    }

    public void writeModelToStorage(List<Item> itemsRemovedFromModel) {
        writeModelToStorage(itemsRemovedFromModel, null);
    }

    public void writeModelToStorage(OnWriteCompletedCallback callback) {
        writeModelToStorage(Collections.<Item> emptyList(), callback);
    }

    /**
     * This method will ensure that the information model corresponding to the calling model is
     * written to storage.
     *
     * @param itemsRemovedFromModel
     *            The items that has already been removed from the model.
     */
    public void writeModelToStorage(List<Item> itemsRemovedFromModel,
            final OnWriteCompletedCallback callback) {
        // Save copies of the lists since they could be modified by the time we run the task
        final List<Item> itemsInModel = new ArrayList<Item>(mItems);

        AsyncTask<Void, Void, Void> writeToStorageTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                final List<Item> itemsToRemoveFromStorage = getItemsToRemoveFromStorage(
                        itemsRemovedFromModel, mIsSafeMode);

                if (!mIsSafeMode || itemsToRemoveFromStorage.size() > 0) {
                    doStoreModel(itemsInModel, itemsToRemoveFromStorage);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void voids) {
                if (callback != null) {
                    callback.onWriteCompleted();
                }
            }

            /**
             * Get a subset of items to remove from the storage.
             *
             * In safe mode only widget, advanced widget and tip items are removed from storage.
             *
             * @param itemsRemovedFromModel List of items that is removed from the model.
             * @param safeMode true if we are in safe mode, false otherwise.
             * @return list of items that should be removed from storage.
             */
            private List<Item> getItemsToRemoveFromStorage(List<Item> itemsRemovedFromModel, boolean safeMode) {
                List<Item> list;
                if (safeMode) {
                    list = new ArrayList<Item>();
                        for (Item item : itemsRemovedFromModel) {
                            if (item instanceof WidgetItem || item instanceof AdvWidgetItem || item instanceof TipItem) {
                                list.add(item);
                            }
                        }
                }
                else {
                    list = itemsRemovedFromModel;
                }
                return list;
            }
        };
        writeToStorageTask.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    /**
     * Update the information about an item in the Homescreen storage.
     *
     * @param item The item to update.
     */
    protected void updateStorage(final Item item) {
        AsyncTask<Void, Void, Void> writeToStorageTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                mStorage.updateItem(item);
                return null;
            }
        };
        writeToStorageTask.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    /**
     * This function will create the badge listener that is supposed to be called whenever there is a badge to update.
     */
    private void createBadgeListener() {
        mOnBadgeChangeListener = new BadgeManager.OnBadgeChangeListener() {

            @Override
            public void onBadgeChanged(Item item) {
                // A badge change can concern both a model item and shortcuts that launch the same
                // activity, so both are updated.
                if (contains(item)) {
                    updateDynamicResource(item);
                    notifyOnModelItemChanged(item);
                }
                updateShortcutBadges(item);
            }
        };
        mBadgeManager.addOnBadgeChangeListener(mOnBadgeChangeListener, mMainThreadHandler);
    }

    /**
     * Updates the shortcuts in the model whose launcher activity equals the updated item.
     *
     * @param updatedItem The item whose badge has changed.
     */
    private void updateShortcutBadges(Item updatedItem) {
        for (Item modelItem : mItems) {
            if (modelItem instanceof ShortcutItem) {
                ShortcutItem shortcutItem = (ShortcutItem)modelItem;
                // A shortcut counts as matching when the activity derived from it equals the
                // changed item.
                ActivityItem activityItem = ShortcutUtils.createLauncherActivityFromShortcut(shortcutItem);
                if (activityItem != null && activityItem.equals(updatedItem)) {
                    updateDynamicResource(shortcutItem);
                    notifyOnModelItemChanged(shortcutItem);
                }
            }
        }
    }

    private void updateDynamicResource(Item item) {
        if (mResourceHandler != null) {
            mResourceHandler.updateDynamicResource(item);
        }
    }

    protected void removeEmptyFolder(FolderItem folderItem) {
        List<Item> itemsToRemove = new ArrayList<Item>();
        itemsToRemove.add(folderItem);
        deleteItem(folderItem);
        updateModel(itemsToRemove);
    }

    /**
     * Removes the only item of the folder and adds it to the model instead of the folder and
     * updates the model
     *
     * @param folderItem The folder to remove the only item from.
     */
    protected void removeFolderIfItContainsOnlyOneItem(FolderItem folderItem) {
        // Turns a one-item folder into its item. A fresh item is created from the folder's only
        // item and placed at the folder's location on this page view. Nothing changes if creation
        // returns null.
        List<Item> items = mFolderManager.getFolderItems(folderItem);
        if (items.size() == 1) {
            Item oldItem = items.get(0);
            Item item = mItemCreator.createItem(oldItem);
            if (item != null) {
                item.setLocation(ItemLocation.copy(folderItem.getLocation()));
                item.setPageViewName(mPageViewName);
                List<Item> itemsToRemove = new ArrayList<Item>();
                itemsToRemove.add(folderItem);
                // The folder is deleted before the new item is added, so its location is free
                // again and addItem does not reject the replacement for overlapping it.
                mFolderManager.removeFolderItem(folderItem, oldItem.getUniqueId());

                deleteItem(folderItem);

                addItem(item);
                updateModel(itemsToRemove);
            }
        }
    }

    /**
     * Updates the model by notifying all observers that the model has changed and updates the
     * storage accordingly
     *
     * @param itemsRemovedFromModel
     *            The items that have been removed from the model.
     */
    public void updateModel(List<Item> itemsRemovedFromModel) {
        notifyOnModelChanged();
        writeModelToStorage(itemsRemovedFromModel);
    }

    /**
     * Updates the model by notifying all observers that the model has changed and updates the
     * storage accordingly
     */
    public void updateModel() {
        updateModel(Collections.<Item> emptyList());
    }

    /**
     * The FolderChangeListener listen for changes on folder that is on the current page views.
     */
    protected void createFolderChangeListener() {
        mFolderChangeListener = new FolderManager.FolderChangeListener() {

            @Override
            public void onFolderChanged(long folderId) {
                // Only the first item with this id is handled. It is cast to FolderItem without a
                // type check, so folder ids must not collide with other item ids.
                for (Item folderItem : mItems) {
                    if (folderItem.getUniqueId() == folderId) {
                        int nbrOfItemsInFolder = mFolderManager.getNumberOfItemsInFolder((FolderItem)folderItem);
                        if (isBelowMinimumNumberOfItemsInFolder(nbrOfItemsInFolder)) {
                            // A count of 0 falls through to the empty check. Folders with two or
                            // more items only get their resources refreshed.
                            if (nbrOfItemsInFolder == 1) {
                                removeFolderIfItContainsOnlyOneItem((FolderItem)folderItem);
                            } else if (mFolderManager.isFolderEmpty((FolderItem)folderItem)) {
                                removeEmptyFolder((FolderItem)folderItem);
                            }
                        } else if (mResourceHandler != null) {
                            mResourceHandler.updateResources(folderItem);
                        }
                        break;
                    }
                }
            }

            @Override
            public void onFolderAdded(String pageViewName) {
                if (mPageViewName.equals(pageViewName)) {
                    notifyOnModelChanged();
                }
            }

            @Override
            public void onFolderNameChanged(long folderId, String name) {
                for (Item item : mItems) {
                    if (item.getUniqueId() == folderId) {
                        FolderItem folderItem = (FolderItem)item;
                        folderItem.setName(name);

                        notifyOnModelItemChanged(item);
                        // Observers always see the new name, but it is persisted only outside safe
                        // mode.
                        if (!mIsSafeMode) {
                            updateStorage(item);
                        }
                        break;
                    }
                }
            }
        };
    }

    /**
     * @return The number of items in the folder as cached locally.
     */
    public int getNumberOfItemsInFolder(FolderItem folder) {
        return mFolderManager != null ? mFolderManager.getNumberOfItemsInFolder(folder) : 0;
    }

    /**
     * This function will tell whether there are fewer than two items in the folder or not.
     *
     * @param nbrOfItemsInFolder The number of items. A folder should have a least two items in it.
     * @return true if there are fewer than two items in the folder, otherwise false.
     */
    public static boolean isBelowMinimumNumberOfItemsInFolder(int nbrOfItemsInFolder) {
        return nbrOfItemsInFolder < 2;
    }


    /**
     * This function checks whether the input location is vacant on the given page or not.
     * 
     * @param location
     *            The location that is to be queried.
     * @param items
     *            The collection of items that defines what is a vacant location or not.
     * @return Returns true if the input location is vacant on the given page, otherwise false.
     */
    public static boolean isVacant(ItemLocation location, List<Item> items) {
        boolean vacant = true;
        // Null location or null list counts as occupied. An empty list is always vacant. Items
        // without a location never block.
        if (location == null || items == null) {
            vacant = false;
        } else if (items.size() != 0) {
            for (Item item : items) {
                ItemLocation occupiedLocation = item.getLocation();
                if (occupiedLocation != null && location.overlaps(occupiedLocation)) {
                    vacant = false;
                    break;
                }
            }
        }
        return vacant;
    }

    /**
     * This function will query the model if there is enough space to add an item at a specific
     * location or not.
     *
     * @param location
     *            The location that is to be examined w.r.t the current model.
     * @return Returns true if there is free area to add the item, otherwise false.
     */
    public boolean isVacant(ItemLocation location) {
        return isVacant(location, mItems);
    }

    /**
     * Use this function to get the number of items handled by the model.
     *
     * @return The return value depend on the model state. If the model itself is loaded then the
     *         number of items it contains is returned, otherwise 0.
     */
    public int getCount() {
        return isLoaded() ? mItems.size() : 0;
    }

    /**
     * Use this function to ask the model if a particular item is applicable.
     *
     * @param item
     *            An item that is to be classified to derive if it is acceptable or not.
     * @return Returns true if the item object is deemed to be acceptable according to the given
     *         definition.
     */
    public boolean acceptItem(Item item) {
        return item != null;
    }

    /**
     * Checks if the two items can be contained inside another item. A {@link FolderItem} is
     * expected to be the only item capable of containing items. And will only accept applications
     * and shortcuts.
     *
     * @param pointedItem
     *            The item that is pointed out, e.g. the item over which another item is hovering.
     * @param item
     *            The item that is point, e.g. the item that is being dragged over the item that is
     *            pointed out.
     * @return True if the two items can be contained inside one more generic item.
     */
    public boolean canCreateContainer(Item pointedItem, Item item) {
        return pointedItem != null && item != null
                && (pointedItem instanceof ActivityItem || pointedItem instanceof ShortcutItem)
                && (item instanceof ActivityItem || item instanceof ShortcutItem);
    }

    /**
     * This function is used to classify the item with respect to the current container object.
     * <p>
     * If you wanted to check whether a shortcut is welcome to be a part of a {@code FolderItem}
     * then
     * the first argument would be the {@code FolderItem} object, while the second one would be the
     * {@code ShortcutItem} object that you are querying for, i.e. {@code acceptItem(folderItem,
     * shortcutItem)}.
     *
     * @param containerItem
     *            The item that is intending to act as a container for other items, e.g.
     *            {@code FolderItem}.
     * @param item
     *            The item whose affiliation is to be determined.
     * @return Returns true if the item object is deemed to be acceptable according to the given
     *         definition.
     */
    public boolean acceptItem(Item containerItem, Item item) {
        return containerItem != null && item != null && containerItem instanceof FolderItem
                && (item instanceof ActivityItem || item instanceof ShortcutItem);
    }

    /**
     * Add a runnable to be run on load. If the model is already loaded it will run immediately, if
     * not it will be run in the onLoaded method after the model has been loaded.
     *
     * @param onLoadedRunnable Runnable to be run on loaded.
     */
    public void addOnLoadedRunnable(Runnable onLoadedRunnable) {
        // When called before the load finishes, this must happen on the main thread: the list is
        // not synchronized and is drained there.
        if (mIsLoaded.get()) {
            onLoadedRunnable.run();
        } else {
            if (mOnLoadedRunnables == null) {
                mOnLoadedRunnables = new ArrayList<Runnable>();
            }
            mOnLoadedRunnables.add(onLoadedRunnable);
        }
    }

    /**
     * Deletes the item's resources by using the provided resourceHandler. If resourceHandler is
     * null the item will be destroyed by its creator
     *
     * @param item The item to delete.
     */
    protected void deleteItemResource(Item item) {
        if (mResourceHandler != null) {
            mResourceHandler.deleteResource(item);
        } else {
            mItemCreator.destroyItem(item);
        }
    }

    /**
     * Replaces the whole item list with newItems as one step. It succeeds only if every new item
     * is vacant against the items added before it. On the first conflict the old list is put back
     * unchanged and false is returned, so the model is never left half replaced.
     */
    protected boolean updateModelItems(List<Item> newItems,
            OnWriteCompletedCallback onWriteCompletedCallback) {
        boolean successful;
        ArrayList<Item> itemsToRemove = new ArrayList<Item>(mItems);
        // The list must be emptied before the adds so that new items are checked for overlap only
        // against each other, not against the items they replace.
        mItems.clear();
        boolean addsSuccessful = true;
        for (Item item : newItems) {
            if (!addItem(item)) {
                addsSuccessful = false;
                break;
            }
        }
        // Old items missing from the new set have their resources deleted. Old items kept in the
        // new set keep their resource only if they are activities; the rest are released. Folders
        // are synced before items, then observers are notified, and only then is storage written,
        // with the old items as the removal set.
        if (addsSuccessful) {
            for (Item oldItem : itemsToRemove) {
                if (!newItems.contains(oldItem)) {
                    deleteItemResource(oldItem);
                } else if (!isActivityResource(oldItem)) {
                    // Only activity resources are kept; all other resources are released
                    releaseItemResource(oldItem);
                }
            }
            syncFolders();
            syncItems(itemsToRemove);
            notifyOnModelChanged();
            writeModelToStorage(itemsToRemove, onWriteCompletedCallback);
            successful = true;
        } else {
            // This is a rollback. The partly added new items are removed first, so only the old
            // items are put back.
            mItems.clear();
            mItems.addAll(itemsToRemove);
            successful = false;
        }
        return successful;
    }

    private static boolean isActivityResource(Item item) {
        return item instanceof ActivityItem;
    }

    private void releaseItemResource(Item item) {
        if (mResourceHandler != null) {
            mResourceHandler.releaseResource(item);
        }
    }

    protected void configureModel(final List<Item> newItems,
            final ModelStateConfigurable modelStateConfigurable,
            final OnConfigCompletedCallback onConfigCompletedCallback) {
        if (newItems == null || onConfigCompletedCallback == null) {
            throw new IllegalArgumentException();
        }
        // Items are created off the main thread. The state changes and the model swap happen in
        // onPostExecute, on the main thread, where the item list is otherwise read and written.
        new AsyncTask<Void, Void, List<Item>>() {

            @Override
            protected List<Item> doInBackground(Void... params) {
                return mItemCreator.createItemsSync(newItems);
            }

            @Override
            protected void onPostExecute(List<Item> newItems) {
                // The old state is saved before it is updated so restoreSavedState can undo it if
                // the swap fails. On success the completion callback fires only after the storage
                // write finishes; on failure it fires with false at once, and every newly created
                // item's resource is freed.
                if (modelStateConfigurable != null) {
                    modelStateConfigurable.saveOldState();
                    modelStateConfigurable.updateState();
                }
                boolean updateSuccessful = updateModelItems(newItems,
                        new OnWriteCompletedCallback() {
                            @Override
                            public void onWriteCompleted() {
                                onConfigCompletedCallback.onConfigCompleted(true);
                            }
                        });
                if (!updateSuccessful) {
                    if (modelStateConfigurable != null) {
                        modelStateConfigurable.restoreSavedState();
                    }
                    for (Item newItem : newItems) {
                        deleteItemResource(newItem);
                    }
                    onConfigCompletedCallback.onConfigCompleted(false);
                }
            }
        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    protected abstract boolean isWithinBounds(ItemLocation location);

    protected abstract boolean syncItems(Collection<Item> items);

    public abstract void configureModel(Config config, OnConfigCompletedCallback callback)
            throws ConfigException;

    protected abstract List<Item> doLoadModel();

    protected abstract void doStoreModel(List<Item> itemsInModel, List<Item> itemsToRemoveFromStorage);

    protected abstract ResourceHandler.OnResourceLoadedCallback createResourceLoaderCallbacks();

    protected abstract PackageHandler.OnPackagesLoadedListener createOnPackagesLoadedListener();

    protected abstract OnPackageChangeListener createOnPackageChangeListener();

    protected void syncFolders() {
        for (Item item : mItems) {
            if (item instanceof FolderItem) {
                mFolderManager.syncFolder((FolderItem)item);
            }
        }
    }

    public Config createConfig() {
        throw new UnsupportedOperationException();
    }

    public List<Item> getConfigItems() {
        ArrayList<Item> items = new ArrayList<Item>(mItems);
        // Folders are replaced with copies that carry their folder contents, so the model's own
        // folder items are left untouched.
        for (int i = 0, size = items.size(); i < size; ++i) {
            Item item = items.get(i);
            if (item instanceof FolderItem) {
                FolderItem modelFolderItem = (FolderItem)item;
                FolderItem configFolderItem = new FolderItem(modelFolderItem);
                List<Item> folderItems = mFolderManager.getFolderItems(modelFolderItem);
                configFolderItem.addTemporaryItems(folderItems);
                items.set(i, configFolderItem);
            }
        }
        return items;
    }

    public List<Item> getFolderItems(FolderItem folderItem) {
        return mFolderManager.getFolderItems(folderItem);
    }

    public String getPageViewName() {
        return mPageViewName;
    }

    public void setResourceHandler(ResourceHandler resourceHandler) {
        mResourceHandler = resourceHandler;
    }

    /**
     * Runs the callback once every listed model has reported loaded. The counter starts at the
     * number of models and is decremented once per model, for example 3, 2, 1, 0, and the callback
     * runs when it reaches zero. With an empty list no runnable is registered, so the callback
     * never runs. The counter is not atomic, so this relies on every decrement happening on one
     * thread: immediately for models already loaded, or from the main-thread post in
     * setModelLoaded.
     */
    public static void waitForModelsToBeLoaded(List<Model> models,
            final Runnable onModelsLoadedCallback) {
        final MutableInt nbrOfModelsToWaitFor = new MutableInt(models.size());
        for (Model model : models) {
            model.addOnLoadedRunnable(new Runnable() {
                @Override
                public void run() {
                    nbrOfModelsToWaitFor.value--;
                    if (nbrOfModelsToWaitFor.value == 0) {
                        onModelsLoadedCallback.run();
                    }
                }
            });
        }
    }
}

package com.midevo.home.folder;

import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;

import com.midevo.flix.util.Worker;
import com.midevo.home.badge.BadgeManager;
import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.FolderItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.data.ShortcutItem;
import com.midevo.home.model.OnPackageChangeListener;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.model.RemoveSyncable;
import com.midevo.home.model.SyncHelper;
import com.midevo.home.shortcut.ShortcutUtils;
import com.midevo.home.storage.Storage;
import com.midevo.home.util.MathUtil;
import com.midevo.home.util.ObserverList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Manages the content of the folders. Retrieves and saves items from/to memory and handles changes to the folder
 * content.
 * <p>
 * The item list of each folder is used as a lock, achieved by using synchronize blocks, so that only one thread at a
 * time operates on the content of a folder.
 */

public class FolderManager {
    /**
     * Interface definition of a observer for folders
     */
    public interface FolderChangeListener {
        /**
         * Notifies the observer that the folder at specified location has been changed
         * @param folderId the id of the changed folder
         */
        public void onFolderChanged(long folderId);

        /**
         * Notifies the observer that a new folder have been added
         * @param pageViewName the name of the added folder
         */
        public void onFolderAdded(String pageViewName);

        /**
         * Notifies the observer that the folder at specified location has changed name
         * @param folderId the id of the folder
         * @param name the new name of the folder
         */
        void onFolderNameChanged(long folderId, String name);
    }

    // The observer list that will receive notifications about folder add/change/rename events.
    private final ObserverList<FolderChangeListener> mFolderChangeListeners =
            new ObserverList<FolderChangeListener>();
    /**
     * Maps folder unique id to its cached item list. Each list object doubles as the lock for that
     * folder's content, so a folder's list must stay the same object while it is cached, or
     * threads holding the old list lock a different monitor.
     */
    private final ConcurrentMap<Long, List<Item>> mFolderList = new ConcurrentHashMap<Long, List<Item>>();
    private final PackageHandler mPackageHandler;
    private final Storage mStorage;
    private final Worker mWorker;
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private BadgeManager mBadgeManager;
    private final int mMaxNumberOfMiniatures;
    private BadgeManager.OnBadgeChangeListener mOnBadgeChangeListener;
    private final OnPackageChangeListener mOnPackageChangeListener;

    /**
     * Constructs a new folder manager, given storage and package handler.
     * <p>
     * Will register listeners that monitor package changes in order to add/remove items in folders.
     *
     * @param storage a storage object used for handling persistent state.
     * @param packageHandler a package handler used for loading items at start up and changing the model when packages
     *            are installed, uninstalled and updated.
     */
    public FolderManager(Storage storage, PackageHandler packageHandler, Worker worker, BadgeManager badgeManager,
            int maxNumberOfMiniatures) {
        mStorage = storage;
        mPackageHandler = packageHandler;
        mWorker = worker;
        mBadgeManager = badgeManager;
        mMaxNumberOfMiniatures = maxNumberOfMiniatures;
        mOnPackageChangeListener = new OnPackageChangeListener() {

            @Override
            public void onPackageAdded(String packageName, UserHandle user) {
                // Nothing to do
            }

            @Override
            public void onPackageChanged(String packageName, UserHandle user) {
                // ConcurrentHashMap iteration is weakly consistent, so folders added or removed
                // during this loop may or may not be visited, and no
                // ConcurrentModificationException is thrown.
                for (Map.Entry<Long, List<Item>> entry: mFolderList.entrySet()) {
                    long folderId = entry.getKey();
                    List<Item> items = entry.getValue();
                    syncFolderItemsPackageChanged(folderId, items, packageName, user);
                }
            }

            @Override
            public void onPackageRemoved(String packageName, UserHandle user) {
                for (Map.Entry<Long, List<Item>> entry: mFolderList.entrySet()) {
                    long folderId = entry.getKey();
                    List<Item> items = entry.getValue();
                    syncFolderItemsPackageRemoved(folderId, items, packageName, user);
                }
            }

            @Override
            public void onPackagesUnavailable(String[] packageNames, UserHandle user) {
                for (String packageName : packageNames) {
                    handleAvailabilityChange(packageName, user);
                }
            }

            @Override
            public void onPackagesAvailable(String[] packageNames, UserHandle user) {
                for (String packageName : packageNames) {
                    handleAvailabilityChange(packageName, user);
                }
            }

            private void handleAvailabilityChange(String packageName, UserHandle user) {
                /*
                 * No model updates though the icons of Items containing a package with the package name needs to be
                 * updated. Notify that the folder was changed so it can be updated
                 */
                for (Map.Entry<Long, List<Item>> entry: mFolderList.entrySet()) {
                    long folderId = entry.getKey();
                    List<Item> items = entry.getValue();
                    // Locks the folder's list because containsPackage iterates it, and addItem or
                    // a sync on another thread could change it at the same time.
                    synchronized (items) {
                        if (containsPackage(packageName, items)) {
                            notifyFolderChanged(folderId);
                        }
                    }
                }
            }
        };
        // Callbacks are posted to the main thread handler, so package and availability changes are
        // handled on the main thread, not on the thread that reported them.
        mPackageHandler.addOnPackageChangeListener(mOnPackageChangeListener, mMainThreadHandler);
        createBadgeListener();
    }

    /**
     * Returns a list of cached miniatures of the items belonging to a folder
     *
     * @param folder the folder Item to get miniatures for
     * @return a list of Items, may be empty
     */
    public List<Item> getFolderItemMiniatures(FolderItem folder) {
        List<Item> items = getFolderItems(folder);
        // subList is a view of the fresh copy from getFolderItems, so it never touches the cached
        // list. With 7 items and a limit of 4 it returns items 0 to 3. With 2 items it returns
        // both.
        return items.subList(0, Math.min(items.size(), mMaxNumberOfMiniatures));
    }

    /**
     * @param folder the folder Item to check
     * @param item the item to search for
     * @return true if the folder contains the given item, false otherwise
     */
    public boolean folderContainsItem(FolderItem folder, Item item) {
        boolean folderContainsItem = false;
        List<Item> items = getFolderItems(folder);
        // Relies on Item.equals, so a different object that compares equal counts as present.
        for (Item itemInFolder : items) {
            if (itemInFolder.equals(item)) {
                folderContainsItem = true;
                break;
            }
        }

        return folderContainsItem;
    }

    /**
     * Returns a list items belonging to a folder
     * <p>
     * This call is not blocking (in practice it will access memory only) and it returns a copy of the list cached by
     * this class, so changes to the returned list will not affect the rest of this class.
     *
     * @param folder the folder Item to get items for
     * @return a list of Items, may be empty
     */
    public List<Item> getFolderItems(FolderItem folder) {
        List<Item> items = getFolderContent(folder);
        // The copy is made while holding the folder lock, so it never sees a half-applied change.
        synchronized (items) {
            return new ArrayList<Item>(items);
        }
    }

    /**
     * Returns if the given folder is empty or not
     *
     * @param folder the folder Item to check
     * @return true if the folder is empty or false otherwise
     */
    public boolean isFolderEmpty(FolderItem folder) {
        List<Item> folderList = getFolderContent(folder);
        synchronized (folderList) {
            return (folderList.size() == 0);
        }
    }

    /**
     * Returns number of items in the given folder
     *
     * @param folder the folder Item to check
     * @return number of items in the given folder
     */
    public int getNumberOfItemsInFolder(FolderItem folder) {
        List<Item> folderList = getFolderContent(folder);
        synchronized (folderList) {
            return folderList.size();
        }
    }

    /**
     * Inserts the folder and notifies listeners about the folder insertion.
     *
     * @param folderItem the folder item to save
     * @param folderItems the list of items contained in the created folder
     * @param writeToStorage write-back to persistent memory if true
     */
    public void insertFolder(FolderItem folderItem, List<Item> folderItems, boolean writeToStorage) {

        String pageViewName = folderItem.getPageViewName();
        // This list holds only the folder item itself, used to insert the folder into its page
        // view. The folder's content is written separately below.
        List<Item> folderList = new ArrayList<Item>();
        folderList.add(folderItem);
        if (writeToStorage) {
            // Save to database.
            mStorage.insertPageViewItems(pageViewName, folderList);
            // In safe mode nothing is written, and the folder exists only in the cache until it is
            // removed or the process ends.
            mStorage.insertFolderItems(folderItem, folderItems);
        }

        // The caller's list object becomes the cached list and its lock. Later changes made
        // through this manager change that list, and changes the caller makes to it bypass the
        // lock. put replaces any list already cached for this id.
        mFolderList.put(folderItem.getUniqueId(), folderItems);

        // Listeners are told about the folder's page view name, not its id.
        notifyFolderAdded(pageViewName);
    }

    /**
     * Inserts the folder, writing it to storage when not in safe mode, and notifies listeners about the folder
     * insertion.
     *
     * @param folderItem the folder item to save
     * @param folderItems the list of items contained in the created folder
     */
    public void insertFolder(FolderItem folderItem, List<Item> folderItems) {

        boolean writeToStorage = !mPackageHandler.isSafeMode();
        insertFolder(folderItem, folderItems, writeToStorage);
    }

    /**
     * Removes the folder only from cache and will not remove the folder from page view or from storage (database).
     *
     * @param folderItem the folder to remove from cache
     */
    public void removeCachedFolder(FolderItem folderItem) {
        // Drops the cached list. The next read of this folder loads it again from storage through
        // getFolderContent.
        mFolderList.remove(folderItem.getUniqueId());
    }

    /**
     * Adds an item at the end of the folder. If in non-safe mode this is written to storage as well and folder listeners
     * will be notified
     *
     * @param folderItem the folder in which the item should be added.
     * @param itemToBeAdded the item to add, must not be null.
     */
    public void addItem(FolderItem folderItem, Item itemToBeAdded) {
        List<Item> items = getFolderContent(folderItem);
        synchronized (items) {
            List<Item> itemsToBeAdded = new ArrayList<Item>(1);
            // The item is moved into the "folder" page view at row 0, with position equal to the
            // current count. For example, adding to a folder of 3 items puts it at position 3.
            itemToBeAdded.setPageViewName("folder");
            itemToBeAdded.setLocation(new ItemLocation(0, items.size()));
            itemsToBeAdded.add(itemToBeAdded);
            if (!mPackageHandler.isSafeMode()) {
                // Storage is written before the item goes into the cached list, so a failing
                // insert leaves memory unchanged.
                mStorage.insertFolderItems(folderItem, itemsToBeAdded);
            }
            items.add(itemToBeAdded);
            // Stores the same list object again. This also restores it if removeCachedFolder
            // dropped it in the meantime.
            mFolderList.put(folderItem.getUniqueId(), items);
        }
        // Listeners are notified after the lock is released, so they can read the folder without
        // waiting on it.
        notifyFolderChanged(folderItem.getUniqueId());
    }

    /**
     * Sets the name of a folder. Folder listeners will be notified
     *
     * @param folderItem the folder item to set name for
     * @param name the new name
     */
    public void setFolderName(FolderItem folderItem, String name) {
        folderItem.setName(name);
        notifyFolderNameChanged(folderItem.getUniqueId(), name);
    }

    /**
     * Removes a folder item from the given folder. Also writes this back to storage
     *
     * @param folderItem the folder to remove item from
     * @param id the id of the item to remove
     */
    public void removeFolderItem(FolderItem folderItem, long id) {
        long folderId = folderItem.getUniqueId();
        // Only folders that are already cached are searched. An unloaded folder is not read from
        // storage here, so the call does nothing.
        List<Item> items = mFolderList.get(folderId);
        if (items != null) {
            synchronized (items) {
                int size = items.size();
                for (int i = 0; i < size; i++) {
                    Item anItem = items.get(i);
                    // Only the first item with a matching id is removed.
                    if (anItem.getUniqueId() == id) {
                        List<Item> itemsRemoved = new ArrayList<Item>();
                        itemsRemoved.add(anItem);
                        items.remove(i);
                        // Called while still holding the lock. Positions are renumbered to close
                        // the gap before the rows are written.
                        writeModelToStorage(folderId, items, itemsRemoved);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Adds a folder change listener. The folder change listener will be notified of changes, such as adding, changing
     * and renaming.
     *
     * @param folderChangeListener the listener to register.
     * @param handler the handler to use for dispatching notifications to the listener.
     * @see #removeFolderChangeListener(FolderChangeListener)
     */
    public void addFolderChangeListener(FolderChangeListener folderChangeListener, Handler handler) {
        mFolderChangeListeners.registerObserver(folderChangeListener, handler);
    }

    /**
     * Removes a folder change listener.
     *
     * @param folderChangeListener the listener to unregister.
     * @see #addFolderChangeListener(FolderChangeListener, Handler)
     */
    public void removeFolderChangeListener(FolderChangeListener folderChangeListener) {
        mFolderChangeListeners.unregisterObserver(folderChangeListener);
    }

    /**
     * Clears the storage for temporary folders
     */
    public void clearTempFolder() {
        mStorage.clear("temp_folder");
    }

    /**
     * Gets the cached badge count of the given folder
     *
     * @param id the id of the folder item to check
     * @return the cached badge count of the given folder
     */
    public String getBadge(long id) {
        String badgeMessage = null;
        // If the running total goes past this maximum, the maximum text is returned instead of a
        // number.
        final int maxBadgeCount = BadgeManager.getMaximumBadgeCount();
        final String maxBadgeCountText = BadgeManager.getMaximumBadgeText();
        int newBadgeCount = 0;

        List<Item> items = mFolderList.get(id);
        if (items != null) {
            synchronized (items) {
                for (Item item : items) {
                    String itemBadgeMessage = null;

                    // Create an ActivityItem of the shortcut since this is needed for the
                    // BadgeManager.
                    if (item instanceof ShortcutItem) {
                        ActivityItem activityItem =
                                ShortcutUtils.createLauncherActivityFromShortcut((ShortcutItem) item);
                        if (activityItem != null) {
                            itemBadgeMessage = mBadgeManager.getBadgeMessage(activityItem);
                        }
                    } else {
                        // Item is non shortcut
                        itemBadgeMessage = mBadgeManager.getBadgeMessage(item);
                    }

                    if (itemBadgeMessage != null) {
                        // Parse the badge count and accumulate it
                        try {
                            // A message that is not an integer is skipped, and the sum continues.
                            // For example, "3", "x" and "4" give 7.
                            newBadgeCount += Integer.parseInt(itemBadgeMessage);
                        } catch (NumberFormatException e) {
                            continue;
                        }
                        // If we already reached max, then show max
                        // badge message and return
                        if (newBadgeCount > maxBadgeCount) {
                            // Returns early, still inside the lock. The remaining items are not
                            // checked.
                            return maxBadgeCountText;
                        }
                    }
                }
            }
            // Keeps negative badge values from producing a negative total. A total of 0 or less
            // leaves the badge null, so no badge is shown.
            newBadgeCount = MathUtil.clamp(newBadgeCount, 0, BadgeManager.getMaximumBadgeCount());
            if (newBadgeCount > 0) {
                badgeMessage = Integer.toString(newBadgeCount);
            }
        }
        return badgeMessage;
    }

    /**
     * Creates a badge listener to know when badges change
     */
    private void createBadgeListener() {
        mOnBadgeChangeListener = new BadgeManager.OnBadgeChangeListener() {

            @Override
            public void onBadgeChanged(Item badgeItem) {

                // Runs on the main thread and checks every cached folder. Only folders that hold
                // the badged item, either directly or through a shortcut's activity, are notified.
                for (Map.Entry<Long, List<Item>> folderEntry: mFolderList.entrySet()) {

                    List<Item> folderItems = folderEntry.getValue();
                    long folderId = folderEntry.getKey();

                    if (folderItems != null) {
                        synchronized (folderItems) {
                            if (folderContainsBadgeItem(folderItems, badgeItem)) {
                                // Badge changes are delivered to listeners as an ordinary
                                // onFolderChanged.
                                notifyFolderBadgeChanged(folderId);
                            }
                        }
                    }
                }
            }
        };
        mBadgeManager.addOnBadgeChangeListener(mOnBadgeChangeListener, mMainThreadHandler);
    }

    /**
     * Generic function to see if a given list of folder items contains the given item. If the item list contains a
     * shortcut, this function will check the launcher activity item of the shortcut for equality.
     *
     * @param folderItems a list of folder items to check against
     * @param item the item to search for
     * @return true if one of the folder items equals the given item, false otherwise
     */
    private boolean folderContainsBadgeItem(List<Item> folderItems, Item item) {
        for (Item folderItem : folderItems) {
            if (folderItem.equals(item)) {
                return true;
            }
            // Only shortcuts get the second check against their launcher activity. Other items
            // match only by equals.
            if (!(folderItem instanceof ShortcutItem)) {
                continue;
            }
            ActivityItem activityItem =
                    ShortcutUtils.createLauncherActivityFromShortcut((ShortcutItem) folderItem);
            if (activityItem != null && activityItem.equals(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return the folder content. Access storage if the folder is not already loaded.
     *
     * @param folder the folder to check
     * @return the folder content
     */
    private synchronized List<Item> getFolderContent(FolderItem folder) {
        // Try to read from memory
        long folderId = folder.getUniqueId();
        List<Item> items = mFolderList.get(folderId);
        if (items == null) {
            // Not in memory, read from storage, populate hash map and include the installed apps into the list
            List<Item> got = getFolderItemsFromStorage(folder);
            // putIfAbsent keeps whichever list was cached first, so every caller locks the same
            // list object. If another list is already present, the freshly loaded one is dropped.
            items = mFolderList.putIfAbsent(folderId, got);
            items = (items != null) ? items : got;
        }
        return items;
    }

    /**
     * Accesses database to get the items belonging to the given folder
     *
     * @param folderToRetrieve the folder to return items for
     * @return a list of items
     */
    private List<Item> getFolderItemsFromStorage(FolderItem folderToRetrieve) {
        List<Item> items = mStorage.getFolderItems(folderToRetrieve);
        // The folder is synced against installed packages before it is cached. This may rewrite
        // storage and notifies listeners if anything changed.
        syncFolderItems(folderToRetrieve, items);
        return items;
    }

    /**
     * Generic function to signal to the folder listener that a new folder is added.
     *
     * @param pageViewName the pageView name of the page to notify about.
     */
    private void notifyFolderAdded(final String pageViewName) {
        ObserverList.DispatchRunnable<FolderChangeListener> observerList =
                new ObserverList.DispatchRunnable<FolderChangeListener>() {
                    @Override
                    public void run(FolderChangeListener listener) {
                        listener.onFolderAdded(pageViewName);
                    }
                };
        mFolderChangeListeners.notifyObservers(observerList);
    }

    /**
     * Generic function to signal to the folder listener that a folder has changed.
     *
     * @param folderId the id to notify about
     */
    private void notifyFolderChanged(final long folderId) {
        ObserverList.DispatchRunnable<FolderChangeListener> observerList =
                new ObserverList.DispatchRunnable<FolderChangeListener>() {
                    @Override
                    public void run(FolderChangeListener listener) {
                        listener.onFolderChanged(folderId);
                    }
                };
        mFolderChangeListeners.notifyObservers(observerList);
    }

    /**
     * Generic function to signal to the folder listener that the badge for a folder has changed.
     *
     * @param folderId the id to notify about
     */
    private void notifyFolderBadgeChanged(final long folderId) {
        // Uses the same onFolderChanged callback as notifyFolderChanged, since the listener
        // interface has no separate badge callback.
        ObserverList.DispatchRunnable<FolderChangeListener> observerList =
                new ObserverList.DispatchRunnable<FolderChangeListener>() {
                    @Override
                    public void run(FolderChangeListener listener) {
                        listener.onFolderChanged(folderId);
                    }
                };
        mFolderChangeListeners.notifyObservers(observerList);
    }

    /**
     * Generic function to signal to the folder listener that a folder has changed name.
     *
     * @param folderId the id to notify about
     * @param name the new name
     */
    private void notifyFolderNameChanged(final long folderId, final String name) {
        ObserverList.DispatchRunnable<FolderChangeListener> observerList =
                new ObserverList.DispatchRunnable<FolderChangeListener>() {
                    @Override
                    public void run(FolderChangeListener listener) {
                        listener.onFolderNameChanged(folderId, name);
                    }
                };
        mFolderChangeListeners.notifyObservers(observerList);
    }

    /**
     * Sync the folder content. Writes back to storage if needed and notifies listeners if any change made
     *
     * @param folderItem the folder to sync
     * @return true if something has changed
     */
    public boolean syncFolder(FolderItem folderItem) {
        // Ensure the folder in memory
        List<Item> items = getFolderContent(folderItem);
        boolean folderChanged;
        synchronized (items) {
            folderChanged = syncFolderItems(folderItem, items);
        }

        if (folderChanged) {
            notifyFolderChanged(folderItem.getUniqueId());
        }

        return folderChanged;
    }

    /**
     * Synchronize folder items against the application model in {@link PackageHandler} and writes back to storage if
     * package model updated
     *
     * @param folder the folder which is synchronized, items from other folders might become inconsistent if the same
     *            collection of items are synchronized against many folders
     * @param items the items to synchronize
     * @return true if the items or the folder have been modified (any changes from the transaction is reflected in the
     *         input arguments), false otherwise
     */
    protected boolean syncFolderItems(final FolderItem folder, final List<Item> items) {

        ArrayList<Item> itemsRemoved = new ArrayList<Item>();
        boolean modelChanged = SyncHelper.sync(new RemoveSyncable() {

            @Override
            public boolean removeDuringSync(Item itemToBeRemoved) {
                // Items from the "com.android.stk" package are kept when the sync would remove
                // them, except in a folder whose page view is "apptray".
                if ("com.android.stk".equals(itemToBeRemoved.getPackageName())
                        && !"apptray".equals(folder.getPageViewName())) {
                    return false;
                }
                // Removal happens directly on the caller's list. Callers that pass a cached list
                // must hold that list's lock.
                return items.remove(itemToBeRemoved);
            }

        }, null, items, mPackageHandler, null, itemsRemoved);

        if (modelChanged) {
            writeModelToStorage(folder.getUniqueId(), items, itemsRemoved);
        }

        return modelChanged;
    }

    /**
     * Synchronize for folder: called when a package changes
     *
     * @param folderId the id of the folder to be synchronized
     * @param items the items to be synchronized
     * @param packageName the package that has been changed
     * @param user the user of the package
     */
    private void syncFolderItemsPackageChanged(final long folderId, final List<Item> items, String packageName,
            UserHandle user) {
        boolean modelChanged = false;
        RemoveSyncable removeSyncable = new RemoveSyncable() {

            @Override
            public boolean removeDuringSync(Item itemToBeRemoved) {
                // Here "com.android.stk" items are kept in every folder, with no exception for
                // "apptray".
                if ("com.android.stk".equals(itemToBeRemoved.getPackageName())) {
                    return false;
                }
                return items.remove(itemToBeRemoved);
            }
        };

        List<Item> itemsRemoved = new ArrayList<Item>();
        synchronized (items) {
            // The two empty sets are new on every call, so nothing collected in them is kept after
            // the call.
            modelChanged |= SyncHelper.syncPackageChanged(removeSyncable, null, items,
                    mPackageHandler.getActivityItemSet(packageName, user), mPackageHandler.getUnavailableApps(),
                    new HashSet<>(), new HashSet<>(), packageName, user, itemsRemoved);
            if (modelChanged) {
                writeModelToStorage(folderId, items, itemsRemoved);
            } else {
                // No model updates though the icons of Items containing a package with the package name needs to be
                // updated. Notify that the folder was changed so it can be updated
                if (containsPackage(packageName, items)) {
                    notifyFolderChanged(folderId);
                }
            }
        }
    }

    /**
     * Generic function to check if an Item collection contains a given package name.
     *
     * @param packageName the name of the package to check for
     * @param items a collection of Items to check
     * @return true if any one of the Items contains the package name, false otherwise
     */
    private boolean containsPackage(final String packageName, List<Item> items) {
        boolean result = false;
        for (Item item : items) {
            // packageName must not be null. Items with a null package name simply do not match.
            if (packageName.equals(item.getPackageName())) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Synchronize for folder: called when a package is removed
     *
     * @param folderId the id of the folder to be synchronized
     * @param items the items to be synchronized
     * @param packageName the package that has been removed
     * @param user the user of the package
     */
    private void syncFolderItemsPackageRemoved(final long folderId, final List<Item> items, String packageName,
            UserHandle user) {
        boolean modelChanged = false;
        RemoveSyncable removeSyncable = new RemoveSyncable() {

            @Override
            public boolean removeDuringSync(Item itemToBeRemoved) {
                if ("com.android.stk".equals(itemToBeRemoved.getPackageName())) {
                    return false;
                }
                return items.remove(itemToBeRemoved);
            }
        };

        List<Item> itemsRemoved = new ArrayList<Item>();
        synchronized (items) {
            modelChanged |= SyncHelper.syncPackageRemoved(removeSyncable, items, packageName, user, itemsRemoved);
            if (modelChanged) {
                writeModelToStorage(folderId, items, itemsRemoved);
            }
        }
    }

    /**
     * Writes back the removed/modified list to persistent storage and notifies any listeners about the change.
     *
     * @param folderId the id of the folder
     * @param itemsToUpdate the list of items to write /update in database
     * @param itemsToRemove the list of items to remove from database, may be null
     */
    protected void writeModelToStorage(final long folderId, final List<Item> itemsToUpdate,
            final List<Item> itemsToRemove) {
        // Make copies of containers so that other threads can use the folders and models
        final List<Item> itemsUpdateCopy = new ArrayList<Item>(itemsToUpdate);
        // A null remove list means no rows are deleted, and positions are left as they are.
        final List<Item> itemsRemoveCopy = itemsToRemove != null ? new ArrayList<Item>(itemsToRemove) : null;

        if (itemsRemoveCopy != null) {
            // Before we update the database, we need to update positions to match the
            // sorting of the updated item list.
            int position = 0;
            for (Item item : itemsUpdateCopy) {
                ItemLocation itemLocation = item.getLocation();
                itemLocation.position = position++;
            }
        }

        // Write to our in memory copy
        mFolderList.replace(folderId, itemsToUpdate);
        notifyFolderChanged(folderId);

        if (mPackageHandler.isSafeMode()) {
            return;
        }

        // Post to db worker thread
        mWorker.post(new Worker.Task() {
            @Override
            public void onExecute() {
                // Update storage
                if (itemsRemoveCopy != null) {
                    for (Item i : itemsRemoveCopy) {
                        mStorage.deleteFolderItem(i);
                    }
                }
                mStorage.updateFolderItems(itemsUpdateCopy);
            }
        });
    }
}

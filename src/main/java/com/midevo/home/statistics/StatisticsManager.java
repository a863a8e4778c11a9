/*
 * Keeps launch counts per package, activity or class name and user in a concurrent in-memory map
 * that is loaded once from Storage and mirrored back to it through AsyncTasks on the shared
 * storage executor. An increment changes the map at once and writes in the background; a failed
 * insert drops the entry again, while a successful one notifies observers from onPostExecute on
 * the main thread. The package listener registered in the constructor removes counts when a
 * package is removed or loses activities. readStatisticsDataFromStorageSync must run first, since
 * syncStatisticsData does nothing until the data is loaded.
 */
package com.midevo.home.statistics;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;

import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ShortcutItem;
import com.midevo.home.model.OnPackageChangeListener;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.storage.Storage;
import com.midevo.home.storage.StorageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * StatisticsManager writes and reads most used statistics data from any launched
 * application. Data is written to storage asynchronously.
 */
public class StatisticsManager {

    /**
     * Concurrent because it is read and changed both on the main thread and inside doInBackground
     * on the storage executor; each key holds the same package, name and user as its item.
     */
    private final ConcurrentMap<StatisticsKey, StatisticsItem> mStatisticsItems = new ConcurrentHashMap<>();
    /**
     * Observers are notified in order of registration after each successful write.
     */
    private final List<StatisticsObserver> mStatisticsObservers = new ArrayList<>();

    /**
     * Set after the first load; it stops further reads and enables syncStatisticsData.
     */
    private final AtomicBoolean mIsLoaded = new AtomicBoolean(false);

    private final Storage mStorage;
    private final PackageHandler mPackageHandler;
    private OnPackageChangeListener mPackageChangeListener;

    public StatisticsManager(Storage storage, PackageHandler packageHandler) {
        Handler home = new Handler(Looper.getMainLooper());
        mStorage = storage;
        mPackageHandler = packageHandler;
        mPackageChangeListener = new OnPackageChangeListener() {

            @Override
            public void onPackageRemoved(final String packageName, final UserHandle user) {
                removeStatisticsData(packageName, user);
            }

            @Override
            public void onPackageChanged(final String packageName, final UserHandle user) {
                // Names of the activities the package still has; an empty set removes nothing, so
                // the counts of a package with no activities are kept.
                Set<ActivityItem> activityItemSet = mPackageHandler.getActivityItemSet(packageName, user);
                if (!activityItemSet.isEmpty()){
                    Set<String> activityNames = new HashSet<>();
                    for (ActivityItem item : activityItemSet) {
                        activityNames.add(item.getName());
                    }
                    removeStatisticsData(packageName, user, activityNames);
                }
            }

            @Override
            public void onPackageAdded(final String packageName, final UserHandle user) {
            }

            @Override
            public void onPackagesUnavailable(final String[] apps, final UserHandle user) {
            }

            @Override
            public void onPackagesAvailable(final String[] apps, final UserHandle user) {
            }
        };
        mPackageHandler.addOnPackageChangeListener(mPackageChangeListener, home);
    }

    public Map<StatisticsKey, StatisticsItem> getStatisticsItems() {
        // Shallow copy: the caller may change the map freely, but the StatisticsItem objects are
        // the same instances held here.
        return new HashMap<>(mStatisticsItems);
    }

    public int getStartCount(ActivityItem item) {
        return getStartCount(item.getPackageName(), item.getName(), item.getUser(), mStatisticsItems);
    }

    public int getStartCount(String packageName, String name, UserHandle user) {
        return getStartCount(packageName, name, user, mStatisticsItems);
    }

    /**
     * Being static, it also works on a snapshot map from getStatisticsItems; a missing entry,
     * including one not yet loaded, counts as 0.
     */
    public static int getStartCount(String packageName, String name, UserHandle user,
            Map<StatisticsKey, StatisticsItem> statisticsItems) {
        int startCount = 0;
        StatisticsKey key = new StatisticsKey(packageName, name, user);
        StatisticsItem statisticsItem = statisticsItems.get(key);
        if (statisticsItem != null) {
            startCount = statisticsItem.getStartCount();
        }
        return startCount;
    }

    public void incrementStartCount(String packageName, String name, UserHandle user) {
        StatisticsKey key = new StatisticsKey(packageName, name, user);
        StatisticsItem item = mStatisticsItems.get(key);
        // A first launch creates an item at 0, which the increment below turns into 1 before it is
        // written.
        if (item == null) {
            item = new StatisticsItem(key.mPackageName, key.mName, key.mUser);
            mStatisticsItems.put(key, item);
        }

        // Update start count and write it to storage
        item.setStartCount(item.getStartCount() + 1);
        // The map already holds the new count; storage catches up later, and a failed write
        // removes the entry.
        writeItemToStorage(key, item);
    }

    /**
     * Only activities and launcher shortcuts with a package and class name are counted; a shortcut
     * keys on its class name, so it shares a count with an activity of that name in the same
     * package and user. Other item types are ignored.
     */
    public void incrementStartCount(Item item) {
        if (item instanceof ActivityItem) {
            String packageName = item.getPackageName();
            String name = ((ActivityItem)item).getName();
            UserHandle user = item.getUser();
            incrementStartCount(packageName, name, user);
        } else if (item instanceof ShortcutItem) {
            ShortcutItem shortcutItem = (ShortcutItem)item;
            String packageName = shortcutItem.getPackageName();
            if (packageName != null && shortcutItem.isLauncherShortcut()) {
                String className = shortcutItem.getClassName();
                UserHandle user = item.getUser();
                if (className != null) {
                    incrementStartCount(packageName, className, user);
                }
            }
        }
    }

    public void addStatisticsObserver(StatisticsObserver statisticsObserver) {
        mStatisticsObservers.add(statisticsObserver);
    }

    public void removeStatisticsObserver(StatisticsObserver statisticsObserver) {
        mStatisticsObservers.remove(statisticsObserver);
    }

    /**
     * Reads statistics data from the storage (e.g. database). This method blocks the
     * caller until all data is read from storage. The caller should not be UI-thread
     * because DB operation blocks possibly for long time depending on the size of the DB.
     */
    public void readStatisticsDataFromStorageSync() {
        // Only the first call reads storage; loaded items overwrite any entry with an equal key
        // already in the map, such as one created by an increment before the load.
        if (!mIsLoaded.get()) {
            List<StatisticsItem> statisticsItems = mStorage.getApplicationStatistics();
            // Add items to map
            for (StatisticsItem statisticsItem : statisticsItems) {
                StatisticsKey statisticsKey = new StatisticsKey(statisticsItem.getPackageName(), statisticsItem
                        .getName(), statisticsItem.getUser());
                mStatisticsItems.put(statisticsKey, statisticsItem);
            }
            mIsLoaded.set(true);
        }
    }

    /**
     * Synchronizes the statistics data. Removes items which are not installed
     * anymore from the list of activities in the packages.
     *
     * @see PackageHandler
     */
    public void syncStatisticsData() {
        // Does nothing until readStatisticsDataFromStorageSync has loaded the data.
        if (mIsLoaded.get()) {
            List<StatisticsKey> toBeRemoved = new ArrayList<>();

            for (StatisticsKey statisticsKey : mStatisticsItems.keySet()) {
                StatisticsItem statisticsItem = mStatisticsItems.get(statisticsKey);
                String packageName = statisticsItem.getPackageName();
                String name = statisticsItem.getName();
                UserHandle user = statisticsItem.getUser();

                // An entry is removed when its activity is not installed, unless a non-null user's
                // package is reported unavailable; entries with a null user are removed whenever
                // the activity is missing.
                if (!mPackageHandler.isActivityInstalled(packageName, name, user)
                        && (user == null || !mPackageHandler.isPackageUnavailable(packageName, user))) {
                    toBeRemoved.add(statisticsKey);
                }
            }
            // Removal from the map happens here at once; the storage row is deleted later on the
            // storage executor.
            for (StatisticsKey statisticsKey : toBeRemoved) {
                StatisticsItem removeItem = mStatisticsItems.remove(statisticsKey);
                removeStatisticsData(removeItem);
            }
        }
    }

    /**
     * Removes all statistics data for given item.
     *
     * @param statisticsItem Removed item.
     */
    public void removeStatisticsData(final StatisticsItem statisticsItem) {
        AsyncTask<Void, Void, Void> storeTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // The storage delete receives a copy made on the background thread, not the item
                // that was removed.
                StatisticsItem item = new StatisticsItem(statisticsItem);
                mStorage.deleteStatisticsItem(item);
                return null;
            }
        };
        storeTask.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    /**
     * Removes all statistics data for given package.
     *
     * @param packageName Name of the uninstalled package.
     * @param user  User whose package is removed.
     */
    public void removeStatisticsData(final String packageName, final UserHandle user) {
        // Storage rows go first in the background; map keys for the package and user are removed
        // afterwards in onPostExecute. user must be non-null, since it is compared with
        // user.equals.
        AsyncTask<Void, Void, Void> storeTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                mStorage.deleteStatistics(packageName, user);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                List<StatisticsKey> toBeRemoved = new ArrayList<>();
                for (StatisticsKey key : mStatisticsItems.keySet()) {
                    if (key != null) {
                        if (key.mPackageName.equals(packageName) && user.equals(key.mUser)) {
                            toBeRemoved.add(key);
                        }
                    }
                }
                for (StatisticsKey key : toBeRemoved) {
                    mStatisticsItems.remove(key);
                }
            }
        };
        storeTask.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    /**
     * Removes statistics data of the given package for activities that are
     * no longer among the given activity names.
     *
     * @param packageName Name of the package.
     * @param user User whose package is changed.
     * @param activityNames Names of the activities installed in the package.
     */
    public void removeStatisticsData(final String packageName, final UserHandle user,
            final Set<String> activityNames) {
        // Reads the map on the storage thread, deletes rows whose activity name is not in
        // activityNames and returns their keys so onPostExecute can drop them from the map. For
        // example, with entries A and B for the package and activityNames {A}, only B is removed.
        AsyncTask<Void, Void, List<StatisticsKey>> storeTask = new AsyncTask<Void, Void, List<StatisticsKey>>() {

            @Override
            protected List<StatisticsKey> doInBackground(Void... params) {
                List<StatisticsKey> toBeCompared = new ArrayList<>();
                List<StatisticsKey> toBeRemoved = new ArrayList<>();
                for (StatisticsKey key : mStatisticsItems.keySet()) {
                    if (key != null) {
                        if (packageName.equals(key.mPackageName) && key.mUser != null && key.mUser.equals(user)) {
                            toBeCompared.add(key);
                        }
                    }
                }
                for (StatisticsKey key : toBeCompared) {
                    if (!activityNames.contains(key.mName)) {
                        toBeRemoved.add(key);
                    }
                }
                // Keys whose item has already left the map are skipped for storage but still
                // returned.
                for (StatisticsKey key : toBeRemoved) {
                    StatisticsItem item = mStatisticsItems.get(key);
                    if (item != null) {
                        mStorage.deleteStatisticsItem(item);
                    }
                }
                return toBeRemoved;
            }

            @Override
            protected void onPostExecute(List<StatisticsKey> result) {
                for (StatisticsKey key : result) {
                    mStatisticsItems.remove(key);
                }
            }
        };
        storeTask.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    /**
     * Runs from writeItemToStorage's onPostExecute, in registration order.
     */
    private void notifyStatisticsItemChanged(StatisticsItem statisticsItem) {
        for (StatisticsObserver statisticsObserver : mStatisticsObservers) {
            statisticsObserver.onStatisticsItemChanged(statisticsItem);
        }
    }

    private void writeItemToStorage(final StatisticsKey key, final StatisticsItem item) {
        // A null or -1 result is taken as a failed insert.
        AsyncTask<StatisticsItem, Void, Long> storeTask = new AsyncTask<StatisticsItem, Void, Long>() {

            @Override
            protected Long doInBackground(StatisticsItem... params) {
                StatisticsItem statisticsItemItem = params[0];
                return mStorage.insertStatisticsItem(statisticsItemItem);
            }

            @Override
            protected void onPostExecute(Long result) {
                if (result == null || result == -1) {
                    // The two-argument remove only drops the entry if the key still maps to this
                    // same item, so an item put in its place meanwhile is kept; on failure the
                    // whole count for the key is dropped, not just the one increment.
                    mStatisticsItems.remove(key, item);
                } else {
                    notifyStatisticsItemChanged(item);
                }
            }
        };
        storeTask.executeOnExecutor(StorageManager.getStorageExecutor(), item);
    }

    /**
     * Map key matched on package name, name and user, each of which may be null; StatisticsItem
     * has no equality of its own, so lookups go through this key.
     */
    public static class StatisticsKey {
        private final String mPackageName;
        private final String mName;
        private final UserHandle mUser;

        public StatisticsKey(String packageName, String name, UserHandle user) {
            mPackageName = packageName;
            mName = name;
            mUser = user;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            StatisticsKey that = (StatisticsKey)o;

            return (mName != null ? mName.equals(that.mName) : that.mName == null)
                    && (mPackageName != null ? mPackageName.equals(that.mPackageName) : that.mPackageName == null)
                    && (mUser != null ? mUser.equals(that.mUser) : that.mUser == null);
        }

        @Override
        public int hashCode() {
            // Combines the same three fields as equals with the usual factor 31, so equal keys
            // always hash alike.
            int result = mPackageName != null ? mPackageName.hashCode() : 0;
            result = 31 * result + (mName != null ? mName.hashCode() : 0);
            result = 31 * result + (mUser != null ? mUser.hashCode() : 0);
            return result;
        }
    }

    /**
     * Observers needs to implement this interface in order to be notified that a
     * statistics item has been changed.
     */
    public interface StatisticsObserver {
        /**
         * Called on the main thread after a count has been stored successfully, with the item that
         * holds the new count.
         */
        void onStatisticsItemChanged(StatisticsItem statisticsItem);
    }
}

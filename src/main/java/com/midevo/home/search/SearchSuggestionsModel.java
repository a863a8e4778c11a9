/*
 * Persistent list model of recently launched and newly installed activity and shortcut items,
 * ordered by their location positions. addItemFirst gives an item a position one below
 * mLowestPosition, so it sorts ahead of the rest. getAvailableItems sorts by position, renumbers
 * from 0 and returns up to a limit that depends on whether online suggestions are on, skipping
 * items whose package is unavailable. The packages-loaded sync and package-added events put new
 * activities first, trim the list to mMaxNbrOfItems by dropping the highest positions, and record
 * a sync time in shared preferences. Only apps installed since the previous sync are added.
 * Configuring the model throws.
 */
package com.midevo.home.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.UserHandle;

import com.midevo.home.R;
import com.midevo.home.badge.BadgeManager;
import com.midevo.home.configuration.Config;
import com.midevo.home.configuration.ConfigException;
import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemCreator;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.data.ShortcutItem;
import com.midevo.home.folder.FolderManager;
import com.midevo.home.model.AddSyncable;
import com.midevo.home.model.AppComparators;
import com.midevo.home.model.ListModel;
import com.midevo.home.model.OnConfigCompletedCallback;
import com.midevo.home.model.OnPackageChangeListener;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.model.SyncHelper;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.storage.Storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SearchSuggestionsModel extends ListModel {
    private static final String PREFERENCES_FILE_NAME = "search_suggestions_preferences";
    private static final String KEY_LAST_SYNC_TIME = "last_sync_time";
    private final Context mContext;
    private final int mMaxSuggestedItemsOffline;
    private final int mMaxSuggestedItemsOnline;
    /**
     * Limit on returned results, switched by setOnlineSuggestionsEnabled; it is separate from
     * mMaxNbrOfItems, which caps the stored list.
     */
    private int mMaxNbrOfItemsInResult;
    /**
     * Starts at MAX_VALUE, so until positions are recomputed the first item added first gets
     * MAX_VALUE - 1; after updateItemPositions resets it to 0, new items get -1, -2 and so on.
     */
    private int mLowestPosition = Integer.MAX_VALUE;
    /**
     * Zero means no sync has been recorded, and in that case SuggestionsAddSyncable accepts
     * nothing.
     */
    private long mLastSyncTime = 0;

    private final Comparator<Item> mPositionComparator = new Comparator<Item>() {
        @Override
        public int compare(Item firstItem, Item secondItem) {
            // Integer.compare stays correct for very negative or near-MAX_VALUE positions, where
            // subtracting could overflow.
            return Integer.compare(firstItem.getLocation().position, secondItem.getLocation().position);
        }
    };

    public SearchSuggestionsModel(Context context, Storage storage, PackageHandler packageHandler, BadgeManager badgeManager,
            FolderManager folderManager, ItemCreator itemCreator, UserSettings userSettings) {
        super("search_suggestions", storage, packageHandler, null, badgeManager, folderManager, itemCreator,
                context.getResources().getInteger(R.integer.search_suggestions_max_items));
        mContext = context;
        Resources res = context.getResources();
        mMaxSuggestedItemsOffline = res.getInteger(R.integer.search_suggestions_max_items_offline);
        mMaxSuggestedItemsOnline = res.getInteger(R.integer.search_suggestions_max_items_online);
        mMaxNbrOfItemsInResult = getMaxNbrOfItemsInResult(userSettings.isOnlineSuggestionsEnabled());
    }

    private int getMaxNbrOfItemsInResult(boolean isOnlineOn) {
        return isOnlineOn ? mMaxSuggestedItemsOnline : mMaxSuggestedItemsOffline;
    }

    @Override
    public void configureModel(Config config, OnConfigCompletedCallback callback) throws ConfigException {
        throw new UnsupportedOperationException("This is not a configurable model.");
    }

    /**
     * Add an {@link ActivityItem} or a {@link ShortcutItem} to the model.
     * If the item already exists in the model, only its position is updated.
     */
    @Override
    public boolean addItem(Item newItem) {
        boolean ret = false;
        // The && binds tighter than ||, so this rejects items that are neither activities nor
        // shortcuts, and rejects any item once the list is full, even one already present.
        if (!(newItem instanceof ActivityItem) && !(newItem instanceof ShortcutItem) || mItems.size() >= mMaxNbrOfItems) {
            return ret;
        }
        int index = mItems.indexOf(newItem);
        if (index >= 0) {
            // An existing entry keeps its own instance; only the position is taken from the new
            // item.
            mItems.get(index).getLocation().position = newItem.getLocation().position;
        } else {
            newItem.setPageViewName(getPageViewName());
            mItems.add(newItem);
        }
        ret = true;
        return ret;
    }

    /**
     * Add an {@link ActivityItem} or a {@link ShortcutItem} first in the model.
     * The item gets a position lower than the positions of all other items.
     */
    public void addItemFirst(Item newItem) {
        Item item = null;
        int index = mItems.indexOf(newItem);
        if (index >= 0) {
            item = mItems.get(index);
        } else {
            if (newItem instanceof ActivityItem) {
                // A new instance is built from the given item instead of storing the caller's
                // object.
                item = new ActivityItem((ActivityItem) newItem);
            } else if (newItem instanceof ShortcutItem) {
                item = new ShortcutItem((ShortcutItem) newItem);
            }
            if (item != null) {
                item.setPageViewName(getPageViewName());
                mItems.add(item);
            }
        }
        if (item != null) {
            // Add first
            ItemLocation location = item.getLocation();
            if (location == null) {
                // Example: after a renumbering has left the lowest position at 0, successive calls
                // give -1, then -2, so the most recent item sorts first.
                location = new ItemLocation(0, --mLowestPosition);
                item.setLocation(location);
            } else {
                location.position = --mLowestPosition;
            }
        }
    }

    /**
     * Add a recently launched item at first position.
     */
    public void notifyAppLaunched(Item launchedItem) {
        addItemFirst(launchedItem);
        // Trimming sorts by position and cuts from the end, so the item just put first always
        // survives.
        trimToMaxSize();
        writeModelToStorage();
    }

    @Override
    public Item removeItemWithId(long itemId) {
        Item oldItem = super.removeItemWithId(itemId);
        // updateLowestPosition only ever lowers the value, so after the lowest item is removed it
        // keeps the old bound, which stays below every remaining position.
        if (oldItem != null && oldItem.getLocation().position <= mLowestPosition) {
            updateLowestPosition();
        }
        return oldItem;
    }

    private void updateLowestPosition() {
        for (Item item : mItems) {
            int position = item.getLocation().position;
            if (position < mLowestPosition) {
                mLowestPosition = position;
            }
        }
    }

    public List<Item> getAvailableItems() {
        List<Item> items;
        if (mItems.size() > 0) {
            // Sorts and renumbers the whole stored list, unavailable items included, and resets
            // mLowestPosition to 0; for example, positions -2, -1 and 3 become 0, 1 and 2.
            updateItemPositions();
            items = new ArrayList<>(mMaxNbrOfItemsInResult);
            for (Item item : mItems) {
                if (isItemAvailable(item)) {
                    items.add(item);
                    if (items.size() >= mMaxNbrOfItemsInResult) {
                        break;
                    }
                }
            }
        } else {
            items = Collections.emptyList();
        }
        return items;
    }

    public void removeNonSearchableShortcutItems() {
        int nbrOfItems = mItems.size();
        Iterator<Item> userItemIterator = mItems.iterator();
        while (userItemIterator.hasNext()) {
            Item item = userItemIterator.next();
            // Shortcuts that SearchAdapterHelper no longer contains are dropped, and storage is
            // written only if the count changed.
            if (item instanceof ShortcutItem && !SearchAdapterHelper.containsItem(item)) {
                userItemIterator.remove();
            }
        }
        if (nbrOfItems != mItems.size()) {
            writeModelToStorage();
        }
    }

    private void updateItemPositions() {
        Collections.sort(mItems, mPositionComparator);
        int position = 0;
        for (Item item : mItems) {
            ItemLocation location = item.getLocation();
            location.position = position++;
        }
        mLowestPosition = 0;
    }

    /**
     * Trims the list of items so that the model fits the max size.
     *
     * @return True if any items were removed from the list due to the size limitation, otherwise false.
     */
    private boolean trimToMaxSize() {
        boolean modelChanged = false;
        // Example: with a maximum of 3 and positions -2, -1, 0 and 1, the sort puts 1 last and
        // only that item is removed.
        if (mItems.size() > mMaxNbrOfItems) {
            Collections.sort(mItems, mPositionComparator);
            trimItemList();
            modelChanged = true;
        }
        return modelChanged;
    }

    private void trimItemList() {
        while (mItems.size() > mMaxNbrOfItems) {
            mItems.remove(mItems.size() - 1);
        }
    }

    private boolean isItemAvailable(Item item) {
        return !mPackageHandler.isPackageUnavailable(item.getPackageName(), item.getUser());
    }

    @Override
    protected List<Item> doLoadModel() {
        readLastSyncTime();
        return super.doLoadModel();
    }

    private void readLastSyncTime() {
        SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        mLastSyncTime = preferences.getLong(KEY_LAST_SYNC_TIME, 0);
    }

    void updateLastPackageSyncTime(long syncTime) {
        mLastSyncTime = syncTime;
        SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(KEY_LAST_SYNC_TIME, mLastSyncTime);
        // apply stores the value without waiting for the write to disk.
        editor.apply();
    }

    private boolean addActivityItems(String packageName, UserHandle user) {
        boolean modelChanged = false;
        Set<ActivityItem> activityItems = mPackageHandler.getActivityItemSet(packageName, user);
        for (ActivityItem activityItem : activityItems) {
            // Each activity is placed first in turn, so the last one iterated ends up at the
            // front.
            addItemFirst(activityItem);
            // Counts as a change for every activity in the set, even one that was already in the
            // list.
            modelChanged = true;
        }
        return modelChanged;
    }

    private class PackageChangeListener extends ListModel.PackageChangeListener {

        @Override
        public void onPackageAdded(final String packageName, final UserHandle user) {
            super.onPackageAdded(packageName, user);
            long syncTime = System.currentTimeMillis();
            boolean modelChanged = addActivityItems(packageName, user);
            modelChanged |= trimToMaxSize();
            if (modelChanged) {
                updateModel();
                // The sync time is only recorded when something changed.
                updateLastPackageSyncTime(syncTime);
            }
        }
    }

    private class SuggestionsAddSyncable implements AddSyncable {

        /**
         * Holds per-sync state; prepareSync must run before addDuringSync so that the time and
         * install map are set and earlier items are cleared.
         */
        private final ArrayList<ActivityItem> mNewItems = new ArrayList<>();
        private long mCurrentTime;
        private Map<ActivityItem, Long> mInstallTimes;

        public void prepareSync(long currentTime, Map<ActivityItem, Long> installTimes) {
            mCurrentTime = currentTime;
            mInstallTimes = installTimes;
            mNewItems.clear();
        }

        @Override
        public boolean addDuringSync(Item item) {
            boolean itemAdded = false;
            // Collected items are not placed here; onPackagesLoaded later puts them first with
            // addItemFirst, after SyncHelper has finished.
            if (item instanceof ActivityItem && wasInstalledSinceLastSync(item)) {
                mNewItems.add((ActivityItem) item);
                itemAdded = true;
            }
            return itemAdded;
        }

        public List<ActivityItem> getNewItems() {
            if (mNewItems.size() > 1) {
                // Sort the new items by install time.
                Collections.sort(mNewItems, AppComparators.getInstallTimeComparator(mInstallTimes, null));
            }
            return mNewItems;
        }

        private boolean wasInstalledSinceLastSync(Item item) {
            boolean wasInstalled = false;
            // Only add items if there is already a last sync time stored and if the time is not in the future.
            // Also ensure that the item is an activity item where we can get the install time.
            if (mLastSyncTime > 0 && mLastSyncTime <= mCurrentTime && item instanceof ActivityItem) {
                Long installTime = mInstallTimes.get(item);
                if (installTime == null || installTime >= mLastSyncTime) {
                    wasInstalled = true;
                }
            }
            return wasInstalled;
        }

    }

    @Override
    protected OnPackageChangeListener createOnPackageChangeListener() {
        return new PackageChangeListener();
    }

    @Override
    protected PackageHandler.OnPackagesLoadedListener createOnPackagesLoadedListener() {
        return new PackageHandler.OnPackagesLoadedListener() {
            @Override
            public void onPackagesLoaded() {
                long currentTime = System.currentTimeMillis();
                ArrayList<Item> itemsRemovedFromModel = new ArrayList<>();
                // The lowest position is recomputed from the loaded items before anything is
                // placed first.
                updateLowestPosition();
                SuggestionsAddSyncable addSyncable = new SuggestionsAddSyncable();
                addSyncable.prepareSync(currentTime, mPackageHandler.getInstallTimes());
                boolean modelChanged = SyncHelper.sync(mRemoveSyncable, addSyncable, mItems, mPackageHandler, mFolderManager,
                        itemsRemovedFromModel);
                List<ActivityItem> newItems = addSyncable.getNewItems();
                // Walking backwards means the first item of the install-time order is added last,
                // takes the lowest position and so comes first.
                for (int i = newItems.size() - 1; i >= 0; i--) {
                    addItemFirst(newItems.get(i));
                }
                modelChanged |= trimToMaxSize();
                // Unlike onPackageAdded, the sync time is stored here whether or not the model
                // changed.
                updateLastPackageSyncTime(currentTime);
                setModelLoaded();
                // Observers are notified even when nothing changed, since loading itself is news
                // to them.
                notifyOnModelChanged();
                if (modelChanged) {
                    // Storage is written only on change, and the removed items are passed along
                    // with it.
                    writeModelToStorage(itemsRemovedFromModel);
                }
            }
        };
    }

    public void setOnlineSuggestionsEnabled(boolean enable) {
        int maxNbrOfItems = getMaxNbrOfItemsInResult(enable);
        // Observers are only notified when the limit really changes, so setting the same value
        // again triggers no rebuild.
        if (mMaxNbrOfItemsInResult != maxNbrOfItems) {
            mMaxNbrOfItemsInResult = maxNbrOfItems;
            notifyOnModelChanged();
        }
    }

}

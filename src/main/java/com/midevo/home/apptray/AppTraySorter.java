/*
 * Chooses the item list that the app tray adapter shows for the current sort mode, and hands it
 * over only when it differs from what is already shown. OWN_ORDER uses the model's items as they
 * are. The other modes take activity items from the model and sort them with a comparator from
 * AppComparators; WORK then drops every item that is not a work activity. As a ModelObserver it
 * re-sorts on model callbacks, and in MOST_USED it also re-sorts on statistics changes, which are
 * posted to the main thread. The sort mode lives in the preference manager shared with the
 * own-order model, and onDestroy detaches from statistics and drops pending posts.
 */
package com.midevo.home.apptray;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.midevo.home.apptray.AppTrayPreferenceManager.SortMode;
import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.Item;
import com.midevo.home.model.AppComparators;
import com.midevo.home.model.ModelObserver;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.model.ResourceHandler;
import com.midevo.home.statistics.StatisticsItem;
import com.midevo.home.statistics.StatisticsManager;
import com.midevo.home.storage.StorageManager;
import com.midevo.home.ui.pageview.PageLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppTraySorter implements ModelObserver {

    /**
     * Re-sorts triggered by statistics are posted here, so they run on the main looper.
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    private final AppTrayModel mOwnOrderModel;

    private final AppTrayAdapter mAdapter;

    private final ResourceHandler mResourceHandler;
    private final PackageHandler mPackageHandler;
    private final StatisticsManager mStatisticsManager;
    private final StatisticsManager.StatisticsObserver mStatisticsObserver;
    private final AppTrayPreferenceManager mPreferences;

    public AppTraySorter(Context context, AppTrayModel ownOrderModel, AppTrayAdapter adapter,
            ResourceHandler resourceHandler, PackageHandler packageHandler) {
        mOwnOrderModel = ownOrderModel;
        mAdapter = adapter;
        mResourceHandler = resourceHandler;
        mPackageHandler = packageHandler;
        // The same preference object the model stores, so setSortMode changes are saved by
        // storePreferencesAsync.
        mPreferences = mOwnOrderModel.getPreferences();
        mStatisticsManager = StorageManager.getStatistics(context, packageHandler);
        mStatisticsObserver = createStatisticsManagerCallbacks();
        mStatisticsManager.addStatisticsObserver(mStatisticsObserver);
    }

    public void onDestroy() {
        // Clears the adapter list, stops statistics callbacks, and removes every pending runnable,
        // since a null token matches all of them.
        mAdapter.setModelItems(null, false);
        mStatisticsManager.removeStatisticsObserver(mStatisticsObserver);
        mMainThreadHandler.removeCallbacksAndMessages(null);
    }

    private StatisticsManager.StatisticsObserver createStatisticsManagerCallbacks() {
        StatisticsManager.StatisticsObserver statisticsObserver = new StatisticsManager.StatisticsObserver() {
            @Override
            public void onStatisticsItemChanged(StatisticsItem statisticsItem) {
                // The mode is checked when the callback arrives, and the posted runnable sorts by
                // whatever mode is set when it runs.
                if (getSortMode() == SortMode.MOST_USED) {
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            boolean change = sort(getSortMode());
                            if (change) {
                                mAdapter.onModelChanged();
                            }
                        }
                    });
                }
            }
        };
        return statisticsObserver;
    }

    /**
     * Does nothing when the mode is unchanged. Otherwise it saves the mode asynchronously,
     * re-sorts, and notifies the adapter only if the shown list changed.
     */
    public void setSortMode(SortMode sortMode) {
        final SortMode oldSortMode = getSortMode();
        if (sortMode != oldSortMode) {
            mPreferences.setSortMode(sortMode);
            mOwnOrderModel.storePreferencesAsync();
            boolean change = sort(getSortMode());
            if (change) {
                mAdapter.onModelChanged();
            }
        }
    }

    public SortMode getSortMode() {
        return mPreferences.getSortMode();
    }

    /**
     * Returns true only when the new list differs from the adapter's current one, and in that case
     * the new list has already been handed to the adapter.
     */
    private boolean sort(SortMode sortMode) {
        List<Item> newItems;
        boolean changed = false;
        boolean ignoreLocation = false;

        final List<Item> oldItems = mAdapter.getModelItems();
        switch (sortMode) {
            case ALPHABETICAL:
            case MOST_USED:
            case RECENTLY_INSTALLED:
            case WORK:
                // The model builds this list of activity items from the currently shown list, and
                // it is sorted in place below.
                newItems = mOwnOrderModel.getActivityItems(oldItems);
                final Comparator<Item> comparator = getComparatorForSortMode(sortMode);
                Collections.sort(newItems, comparator);
                // The filter's return value is not needed, because compareLists below detects any
                // removal.
                filterItemsIfNeeded(newItems, sortMode);
                // In sorted modes only the sequence matters, so locations are neither compared nor
                // kept when the list reaches the adapter.
                ignoreLocation = true;
                break;

            case OWN_ORDER:
            default:
                newItems = mOwnOrderModel.getItems();
                break;
        }
        if (!compareLists(newItems, oldItems, ignoreLocation)) {
            changed = true;
        }

        // Hand the new list to the adapter only if it differs from the current one
        if (changed) {
            mAdapter.setModelItems(newItems, ignoreLocation);
        }
        return changed;
    }

    private Comparator<Item> getComparatorForSortMode(SortMode sortOrder) {
        // Stays null for OWN_ORDER, which sort() never requests. WORK falls to the default, so
        // work items are ordered alphabetically.
        Comparator<Item> comparator = null;
        switch (sortOrder) {
            case MOST_USED:
                comparator = AppComparators.getMostUsedComparator(
                        mStatisticsManager.getStatisticsItems(),
                        mResourceHandler.getResources());
                break;

            case RECENTLY_INSTALLED:
                comparator = AppComparators.getInstallTimeComparator(
                        mPackageHandler.getInstallTimes(),
                        mResourceHandler.getResources());
                break;

            case OWN_ORDER:
                break;

            case ALPHABETICAL:
            default:
                comparator = AppComparators.getAlphabeticalComparator(mResourceHandler.getResources());
                break;
        }
        return comparator;
    }

    /**
     * Collects items first and removes them after the loop, so the list is never changed while
     * iterating. Removal keeps the sorted order of the remaining items.
     */
    private boolean filterItemsIfNeeded(List<Item> itemsToFilter, SortMode sortMode) {
        ArrayList<Item> itemsToRemove = null;
        boolean changed = false;
        switch (sortMode) {
            case WORK:
                itemsToRemove = new ArrayList<Item>();
                for (Item itemToFilter : itemsToFilter) {
                    // Any item that is not an ActivityItem is dropped in WORK mode.
                    if (itemToFilter instanceof ActivityItem) {
                        if (!mPackageHandler.isWorkActivityItem((ActivityItem)itemToFilter)) {
                            itemsToRemove.add(itemToFilter);
                        }
                    } else {
                        itemsToRemove.add(itemToFilter);
                    }
                }
                break;
            default:
                break;
        }

        if (itemsToRemove != null) {
            // Indicate that the list has changed if an item has been removed
            itemsToFilter.removeAll(itemsToRemove);
            changed = !itemsToRemove.isEmpty();
        }
        return changed;
    }

    /**
     * Returns true only for equal sizes with equal items at every position, and also equal
     * locations unless ignoreLocation is set. Example: [A, B] against [B, A] gives false at the
     * first position, while different sizes give false at once.
     */
    private static boolean compareLists(List<Item> itemList1, List<Item> itemList2,
            boolean ignoreLocation) {
        final int size1 = itemList1.size();
        final int size2 = itemList2.size();
        boolean result = false;
        if (size1 == size2) {
            // For each item in the list
            for (int i = 0; i < size1; i++) {
                final Item item1 = itemList1.get(i);
                final Item item2 = itemList2.get(i);
                // Return false if the items, or their locations when not ignored, differ
                if (!item1.equals(item2)) {
                    return result;
                } else if (!ignoreLocation && !item1.getLocation().equals(item2.getLocation())) {
                    return result;
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Returns Integer.MAX_VALUE when the adapter does not hold the item.
     */
    public int getPageFromItem(Item item) {
        int pageIndex = Integer.MAX_VALUE;
        int index = mAdapter.getIndex(item.getUniqueId());
        if (index != -1) {
            // The PageLocation is released with recycle() once its page has been read.
            PageLocation pageLocation = PageLocation.obtain();
            mAdapter.getLocation(index, pageLocation);
            pageIndex = pageLocation.page;
            pageLocation.recycle();
        }
        return pageIndex;
    }

    @Override
    public void onModelChanged() {
        // We update the model list, which is then used by the adapter
        sort(getSortMode());
        mAdapter.onModelChanged();
    }

    @Override
    public void onModelItemChanged(Item item) {
        // If the order of the items changed, the whole model list is updated for the adapter,
        // otherwise only the changed item is updated.
        switch (getSortMode()) {
            case ALPHABETICAL:
            case MOST_USED:
            case RECENTLY_INSTALLED:
            case WORK:
                boolean change = sort(getSortMode());
                if (change) {
                    mAdapter.onModelChanged();
                } else {
                    mAdapter.onModelItemChanged(item);
                }
                break;

            case OWN_ORDER:
            default:
                mAdapter.onModelItemChanged(item);
                break;
        }
    }

    @Override
    public void onModelOrderChanged() {
        // Re-sort the items and notify the adapter if the displayed list changed
        boolean change = sort(getSortMode());
        if (change) {
            mAdapter.onModelOrderChanged();
        }
    }
}

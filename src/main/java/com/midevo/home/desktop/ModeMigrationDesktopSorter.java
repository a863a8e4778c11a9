/*
 * Rebuilds the desktop after a mode change by placing the apps that are not already on the kept
 * pages or the stage. sort splits the remaining activities by start count: those started more
 * often than the threshold go onto the desktop one cell each, and the rest go into one folder of
 * unused apps. When a resource handler exists, resources are loaded first and the work continues
 * through a main-thread callback. sortAndAddActivities then raises early install times, sorts both
 * lists, deletes pages past the limit and places desktop items, appending pages when full.
 * createUnusedFolder places the folder asynchronously through the item creator.
 */
package com.midevo.home.desktop;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.midevo.home.R;
import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.FolderItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemCreator;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.folder.FolderManager;
import com.midevo.home.model.AppComparators;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.model.ResourceHandler;
import com.midevo.home.model.ResourceItem;
import com.midevo.home.statistics.StatisticsManager;
import com.midevo.home.storage.StorageManager;
import com.midevo.home.util.HomeDebug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModeMigrationDesktopSorter {

    private static final String TAG = HomeDebug.makeLogTag(ModeMigrationDesktopSorter.class);

    private final Context mContext;
    private final PackageHandler mPackageHandler;
    private final ResourceHandler mResourceHandler;
    private final StatisticsManager mStatisticsManager;
    private final FolderManager mFolderManager;
    private final ItemCreator mItemCreator;
    private final AutomaticDesktopModel.CallbackForStageItems mCallbackForStageItems;
    private final Handler mMainThreadHandler;
    private final Resources mResources;
    private final int mUpperPageLimit;

    public ModeMigrationDesktopSorter(Context context, PackageHandler packageHandler,
                     ResourceHandler resourceHandler, FolderManager folderManager,
                     ItemCreator itemCreator,
                     AutomaticDesktopModel.CallbackForStageItems callbackForStageItems) {
        mContext = context;
        mPackageHandler = packageHandler;
        mResourceHandler = resourceHandler;
        mFolderManager = folderManager;
        mItemCreator = itemCreator;
        mCallbackForStageItems = callbackForStageItems;
        mMainThreadHandler = new Handler(Looper.getMainLooper());
        mStatisticsManager = StorageManager.getStatistics(mContext, mPackageHandler);
        mResources = context.getResources();
        mUpperPageLimit = mResources.getInteger(R.integer.default_nbr_desktop_pages);
    }

    public void sort(final DesktopModel model, int useFrequencyThreshold) {
        final List<ActivityItem> desktopItems = new ArrayList<>();
        final List<ActivityItem> folderItems = new ArrayList<>();
        // Activities already on pages up to the left page id plus the limit, or on the stage, are
        // skipped; with a left page id of 0 and a limit of 3 that covers every item whose page is
        // 3 or lower.
        final List<ActivityItem> excludeItems = getExcludeItemsUpUntilPage(model,
                model.getLeftPageId() + mUpperPageLimit);

        Set<ActivityItem> activityItems = mPackageHandler.getActivityItemSet();
        for (ActivityItem activity : activityItems) {
            // Membership is a linear search of a list and relies on ActivityItem equality.
            if (excludeItems.contains(activity)) {
                continue;
            }

            final int startCount = mStatisticsManager.getStartCount(activity);
            // The comparison is strict: with a threshold of 3, an app started exactly 3 times goes
            // to the folder and one started 4 times goes to the desktop.
            if (startCount > useFrequencyThreshold) {
                desktopItems.add(new ActivityItem(activity));
            } else {
                folderItems.add(new ActivityItem(activity));
            }
        }

        // A folder should have at least two activities
        if (folderItems.size() == 1) {
            // With no leftover items at all, no folder is created; see the emptiness check before
            // createUnusedFolder.
            desktopItems.add(folderItems.remove(0));
        }

        // With a resource handler, sorting waits until resources for every activity in the
        // handler's set, excluded ones included, are loaded, and then runs in the callback on the
        // main-thread handler. Without one it runs at once on the calling thread and the
        // comparators get null resources.
        if (mResourceHandler != null) {
            // Load the resources of the activities before sorting them.
            mResourceHandler.loadResources(new ArrayList<>(activityItems),
                    new ResourceHandler.OnResourceBatchLoadedCallback() {
                @Override
                public void onResourceBatchLoaded() {
                    sortAndAddActivities(model, desktopItems, folderItems);
                }
            }, mMainThreadHandler);
        } else {
            sortAndAddActivities(model, desktopItems, folderItems);
        }
    }

    private void sortAndAddActivities(DesktopModel model, List<ActivityItem> desktopItems,
                                                                    List<ActivityItem> folderItems) {
        Map<ActivityItem, Long> activityInstallTimes = mPackageHandler.getInstallTimes();
        Map<Item, ResourceItem> resources = null;
        if (mResourceHandler != null) {
            resources = mResourceHandler.getResources();
        }

        // If the launcher's own install time cannot be read this is 0, so the adjustment raises no
        // install time that is zero or above.
        long installTimeOfAllAppsWithUnknownInstallTime = getHomeInstallTime();

        // Both lists are adjusted before sorting because the comparators read the same map.
        adjustActivityInstallTimes(desktopItems, activityInstallTimes,
                                   installTimeOfAllAppsWithUnknownInstallTime);
        adjustActivityInstallTimes(folderItems, activityInstallTimes,
                                   installTimeOfAllAppsWithUnknownInstallTime);

        // The folder list is ordered by the install-time comparator, and the desktop list by a
        // comparator that also receives the usage statistics; placement below follows these
        // orders.
        Collections.sort(folderItems, AppComparators.getInstallTimeComparator(activityInstallTimes,
                                                                        resources, true));
        Collections.sort(desktopItems, AppComparators.getMostUsedOrInstallTimeComparator(
                                mStatisticsManager.getStatisticsItems(), activityInstallTimes,
                                resources));

        // Delete the pages after the upper page limit.
        model.deletePagesAfter(model.getLeftPageId() + mUpperPageLimit);

        // Add the desktop items to the model, allocate new pages as we go on.
        for (ActivityItem activityItem : desktopItems) {
            activityItem.setPageViewName(model.getPageViewName());
            // Each app takes one 1x1 cell. When the add is refused, one page is appended and the
            // add is retried once. An appendPage result of Integer.MAX_VALUE stops the loop and
            // leaves the remaining desktop items unplaced.
            boolean storeAcknowledged = model.addItemAtFirstVacantLocation(activityItem, 1, 1,
                    model.getRightPageId());
            if (!storeAcknowledged) {
                if (model.appendPage() == Integer.MAX_VALUE) {
                    Log.e(TAG, "Could not add desktop item, maximum number of pages reached");
                    break;
                } else {
                    model.addItemAtFirstVacantLocation(activityItem, 1, 1, model.getRightPageId());
                }
            }
        }

        // Create folder for unused apps.
        if (!folderItems.isEmpty()) {
            // The folder is still built even when the desktop loop stopped at the page limit.
            createUnusedFolder(model, folderItems);
        }
    }

    private void createUnusedFolder(final DesktopModel model, List<ActivityItem> folderItems) {
        // The folder receives every leftover item in the install-time order set above.
        ArrayList<Item> folderContents = new ArrayList<Item>(folderItems);
        mItemCreator.createFolder(folderContents, new ItemCreator.ResultListener() {
            @Override
            public void onResult(Item item) {
                FolderItem folderItem = (FolderItem) item;
                folderItem.setName(mResources.getString(R.string.unused_apps_folder_title));
                folderItem.setPageViewName(model.getPageViewName());
                boolean storeAcknowledged =
                        model.addItemAtLastVacantLocation(folderItem, 1, 1, model.getRightPageId());
                if (!storeAcknowledged) {
                    if (model.appendPage() == Integer.MAX_VALUE) {
                        Log.e(TAG, "Could not add desktop folder, maximum number of pages reached");
                    } else {
                        ItemLocation location =
                                new ItemLocation(model.getRightPageId(), 0, 0, 1, 1);
                        folderItem.setLocation(location);
                        model.addItemToDesktop(folderItem);
                    }
                }
            }

            @Override
            public void onFailure(int errorMessageResId) {
                if (errorMessageResId != 0) {
                    Log.e(TAG, mContext.getString(errorMessageResId));
                }
                // The model is refreshed whether or not an error message was given; a zero
                // resource id means no message and is not looked up.
                model.updateModel();
            }
        }, mMainThreadHandler);
    }

    private List<ActivityItem> getExcludeItemsUpUntilPage(DesktopModel model, int lastPage) {
        // Activities on pages up to lastPage and on the stage are excluded.
        List<ActivityItem> excludeItems = getAllActivitiesUpUntilPage(model, lastPage);
        excludeItems.addAll(getAllActivitiesOnStage());
        return excludeItems;
    }

    private List<ActivityItem> getAllActivitiesUpUntilPage(DesktopModel model, int lastPage) {
        List<ActivityItem> activityItems = new ArrayList<>();
        for (Item item : model.getItems()) {
            ItemLocation location = item.getLocation();
            // Items without a location are skipped; folders count through the activities they
            // contain.
            if (location != null && location.page <= lastPage) {
                addActivitiesToList(item, activityItems);
            }
        }
        return activityItems;
    }

    private List<ActivityItem> getAllActivitiesOnStage() {
        List<ActivityItem> activityItems = new ArrayList<>();
        for (Item item : mCallbackForStageItems.getItems()) {
            addActivitiesToList(item, activityItems);
        }
        return activityItems;
    }

    private void addActivitiesToList(Item item, List<ActivityItem> outActivityItems) {
        if (item instanceof ActivityItem) {
            outActivityItems.add((ActivityItem) item);
        } else if (item instanceof FolderItem) {
            FolderItem folderItem = (FolderItem) item;
            // Only activities directly inside the folder are collected; other contained item types
            // are ignored.
            List<Item> containedItems = mFolderManager.getFolderItems(folderItem);
            for (Item containedItem : containedItems) {
                if (containedItem instanceof ActivityItem) {
                    outActivityItems.add((ActivityItem) containedItem);
                }
            }
        }
    }

    private void adjustActivityInstallTimes(List<ActivityItem> activities,
                                    Map<ActivityItem, Long> installTimes, long installTimeOfHome) {
        for (ActivityItem activity : activities) {
            Long installTime = installTimes.get(activity);
            // An app recorded at time 100 with the launcher installed at 500 is stored as 500, so
            // apps that predate the launcher tie on install time; activities with no recorded time
            // stay absent from the map.
            if (installTime != null && (installTime < installTimeOfHome)) {
                installTimes.put(activity, installTimeOfHome);
            }
        }
    }

    private long getHomeInstallTime() {
        long homeInstallTime = 0L;
        try {
            PackageManager packageManager = mContext.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
            homeInstallTime = packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            // The failure is only logged, and the caller gets 0.
            Log.e(TAG, "Could not get Home app activity info");
        }
        return homeInstallTime;
    }
}

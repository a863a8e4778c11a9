/*
 * Keeps the desktop's item list, page range and grid layout in step with installed packages,
 * storage, pinned shortcuts and rebound widget ids. Loading runs in two stages: doLoadModel reads
 * preferences and the stored items, and once the package handler reports its packages loaded,
 * DesktopOnPackagesLoadedListener widens the page range, compresses items after a grid change,
 * drops stale and duplicate items, asks for replacements, starts resource loading and only then
 * marks the model loaded. Pages form a contiguous run of ids that starts at the left page id
 * stored in the preferences. Layout helpers use GroupItemMover to reserve cells and push overflow
 * items on to later pages. Changes are announced with notifyOnModelChanged and persisted with
 * writeModelToStorage, while preference writes run on the storage executor.
 */
package com.midevo.home.desktop;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherActivityInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.UserHandle;
import android.widget.Toast;

import com.midevo.flix.util.Utils;
import com.midevo.grid.Grid;
import com.midevo.grid.GridRect;
import com.midevo.home.DialogFactory;
import com.midevo.home.HomeApplication;
import com.midevo.home.R;
import com.midevo.home.UpgradeChangeGridSizeDialogFragment;
import com.midevo.home.badge.BadgeManager;
import com.midevo.home.configuration.Config;
import com.midevo.home.configuration.ConfigException;
import com.midevo.home.configuration.ConfigExceptionHandler;
import com.midevo.home.configuration.DesktopConfig;
import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.AdvWidgetItem;
import com.midevo.home.data.FolderItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemCreator;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.data.ShortcutItem;
import com.midevo.home.data.TipItem;
import com.midevo.home.data.WidgetItem;
import com.midevo.home.desktop.search.SearchUtil;
import com.midevo.home.folder.FolderManager;
import com.midevo.home.itemorganizer.GroupItemMover;
import com.midevo.home.model.AddSyncable;
import com.midevo.home.model.Model;
import com.midevo.home.model.OnConfigCompletedCallback;
import com.midevo.home.model.OnPackageChangeListener;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.model.RemoveSyncable;
import com.midevo.home.model.ResourceHandler;
import com.midevo.home.model.ResourceItem;
import com.midevo.home.model.SyncHelper;
import com.midevo.home.model.UserComponentName;
import com.midevo.home.model.UserPackage;
import com.midevo.home.presenter.resource.AppWidgetResource;
import com.midevo.home.replacements.ReplacementManager;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.shortcut.ShortcutManager;
import com.midevo.home.storage.OnWriteCompletedCallback;
import com.midevo.home.storage.Storage;
import com.midevo.home.storage.StorageManager;
import com.midevo.home.storage.UpgradePreferenceManager;
import com.midevo.home.tip.TipManager;
import com.midevo.home.ui.widget.AppWidget;
import com.midevo.home.ui.widget.HomeAdvWidgetManager;
import com.midevo.home.ui.widget.HomeAppWidgetHostView;
import com.midevo.home.ui.widget.HomeAppWidgetManager;
import com.midevo.home.ui.widget.HomeWidgetManagerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Base desktop model; subclasses decide how the model is prepared and activated, which page view
 * the stage uses, and how apps from a newly installed package are added.
 */
public abstract class DesktopModel extends Model {

    private static final String TAG = DesktopModel.class.getSimpleName();
    protected final Context mContext;
    private final ResourceManager mResourceManager;
    /**
     * Constructor flag; when true, compressItemsIfNeeded shows no grid-size dialog, and it is one
     * of the two conditions for moving home-page items to the stage.
     */
    private final boolean mStageAddedDuringUpgrade;
    protected final UpgradePreferenceManager mUpgradePreferences;
    /**
     * True only when the upgrade added a stage and the resource flag enable_move_desktop_icons is
     * also set; compressItemsIfNeeded checks it before moving the configured row of the home page
     * to the stage.
     */
    private final boolean mMoveDesktopItemsToStage;
    /**
     * Grid width and height, read once from resources. isWithinBounds uses them to check
     * locations, and every GroupItemMover this class creates is sized with them.
     */
    private final int mColSpan;
    private final int mRowSpan;
    private final ShortcutManager.OnShortcutEventListener mOnShortcutEventListener;
    private final ShortcutManager mShortcutManager;
    private final TipManager mTipManager;
    private final DesktopPreferenceManager mPreferences;
    private final UserSettings mUserSettings;
    /**
     * Notified by updateAppWidgetIds, before storage is written, whenever at least one widget was
     * swapped to a new id.
     */
    private final ArrayList<UpdateAppWidgetIdsListener> mUpdateWidgetIdsListeners;
    /**
     * Non-null while a batch load or update started by this model is in flight; updateResources
     * sets mNeedsResourceUpdate instead of starting a second request while it is set.
     */
    private ResourceHandler.LoadRequest mPendingLoadRequest;
    private boolean mNeedsResourceUpdate = false;
    /**
     * Created lazily on the first addOnResourceBatchLoadedListener call, so it stays null when
     * nobody has registered.
     */
    private ArrayList<ResourceHandler.OnResourceBatchLoadedCallback> mOnResourceBatchLoadedListeners;
    /**
     * Set by subclasses; removeStageItemsFromDesktop removes every occurrence of these items from
     * the desktop and then clears the field, so the removal happens only once.
     */
    protected List<Item> mUpgradeStageItems;
    /**
     * Filled by handleItemsToPutOnStage during compression and handed over once through
     * getItemsToPutOnStage, which also clears it.
     */
    private ArrayList<Item> mItemsToPutOnStage;
    /**
     * Clears the pending request first so that the deferred updateResources call below can start a
     * new request instead of deferring again. The batch listeners are told only after that, so
     * they can already see the follow-up request in place.
     */
    private final ResourceHandler.OnResourceBatchLoadedCallback mOnResourceBatchLoadedCallback = new ResourceHandler.OnResourceBatchLoadedCallback() {
        public void onResourceBatchLoaded() {
            mPendingLoadRequest = null;
            if (mNeedsResourceUpdate) {
                mNeedsResourceUpdate = false;
                updateResources();
            }
            if (mOnResourceBatchLoadedListeners != null) {
                for (ResourceHandler.OnResourceBatchLoadedCallback listener : mOnResourceBatchLoadedListeners) {
                    listener.onResourceBatchLoaded();
                }
            }
        }

    };
    /**
     * Removal policy used by every sync in this class. Items whose package name equals the literal
     * are never removed and are reported as not removed; all other items go through removeItem,
     * whose result is returned so the sync can record the item as removed.
     */
    private final RemoveSyncable mRemoveSyncable = new RemoveSyncable() {
        @Override
        public boolean removeDuringSync(Item item) {
            boolean itemRemoved;
            if ("com.android.stk".equals(item.getPackageName())) {
                itemRemoved = false;
            } else {
                itemRemoved = removeItem(item);
            }
            return itemRemoved;
        }
    };

    /**
     * The listeners and callbacks are built before the shortcut listener is registered, because
     * registration can start delivering events through mMainThreadHandler at once.
     */
    public DesktopModel(Context context, Storage storage, PackageHandler packageHandler,
            ResourceHandler resourceHandler, BadgeManager badgeManager,
            FolderManager folderManager, ShortcutManager shortcutManager,
            TipManager tipManager, ResourceManager resourceManager,
            ItemCreator itemCreator, boolean stageAddedDuringUpgrade,
            String pageViewName, DesktopPreferenceManager preferences,
            UserSettings userSettings) {
        super(pageViewName, storage, packageHandler, resourceHandler, badgeManager,
                folderManager, itemCreator);
        mStageAddedDuringUpgrade = stageAddedDuringUpgrade;
        // Both conditions must hold: for example, a stage added during the upgrade with the
        // resource flag false leaves items where they are.
        mMoveDesktopItemsToStage = mStageAddedDuringUpgrade &&
                context.getResources().getBoolean(R.bool.enable_move_desktop_icons);
        mPreferences = preferences;
        mUpgradePreferences = UpgradePreferenceManager.getInstance(context);
        mContext = context;
        mResourceManager = resourceManager;
        mShortcutManager = shortcutManager;
        mTipManager = tipManager;
        mOnPackagesLoadedListener = createOnPackagesLoadedListener();
        mOnPackageChangedListener = createOnPackageChangeListener();
        mOnResourceLoadedCallback = createResourceLoaderCallbacks();
        mOnShortcutEventListener = createOnShortcutEventListener();
        // Registered here and removed in onDestroy; the other listeners built above are only
        // stored, and this class attaches the resource callback itself once packages are loaded.
        mShortcutManager.addOnShortcutEventListener(mOnShortcutEventListener,  mMainThreadHandler);
        mRowSpan = resourceManager.getInteger(R.integer.desktop_grid_rows);
        mColSpan = resourceManager.getInteger(R.integer.desktop_grid_columns);
        mUserSettings = userSettings;
        mUpdateWidgetIdsListeners = new ArrayList<UpdateAppWidgetIdsListener>();
    }

    /**
     * Undoes the shortcut listener registration from the constructor so shortcut events no longer
     * reach a destroyed model.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mShortcutManager.removeOnShortcutEventListener(mOnShortcutEventListener);
    }

    public int getMaxNumberOfPages() {
        return mPreferences.getMaxNumberOfPages();
    }

    public static int getMinimumNumberOfPages() {
        return 1;
    }

    /**
     * Returns null until the model has been loaded, so isSpaceAvailable, getPageIndex and the
     * add-at-location methods all check for null before using the result.
     */
    public int[] getPages() {
        int[] pages = null;
        if (isLoaded()) {
            pages = getPages(mPreferences);
        }
        return pages;
    }

    public int getLeftPageId() {
        return mPreferences.getLeftPageId();
    }

    public int getRightPageId() {
        return mPreferences.getRightPageId();
    }

    public int getColumnSpan() {
        return mColSpan;
    }

    public int getRowSpan() {
        return mRowSpan;
    }

    /**
     * Builds consecutive page ids from the left page id. For example, left id -1 with 3 pages
     * gives [-1, 0, 1]. A stored page count of zero or less still yields one page, so the array is
     * never empty.
     */
    public static int[] getPages(DesktopPreferenceManager preferences) {
        int leftmost = preferences.getLeftPageId();
        int count = Math.max(1, preferences.getNumberOfPages());
        int[] result = new int[count];
        result[0] = leftmost;
        for (int i = 1; i < count; i++) {
            result[i] = result[i - 1] + 1;
        }
        return result;
    }

    /**
     * The preference write happens on the storage executor, so a caller that reads the preferences
     * back from disk at once may still see the old home page.
     */
    public void setHomePageId(int id) {
        mPreferences.setHomePageId(id);
        storePreferencesAsync();
    }

    public int getHomePageId() {
        return mPreferences.getHomePageId();
    }

    public int getPageCount() {
        return mPreferences.getNumberOfPages();
    }

    public DesktopPreferences getPreferences() {
        return mPreferences;
    }

    /**
     * Counts outside 1..max are ignored without notice. Otherwise the left page becomes 0 and home
     * the middle page: 5 pages gives home 2, 4 pages also gives home 2. Items on pages outside the
     * new range are not moved here.
     */
    public void setPageCount(int nbrOfPages) {
        if (nbrOfPages > 0 && nbrOfPages <= mPreferences.getMaxNumberOfPages()) {
            mPreferences.setNumberOfPages(nbrOfPages);
            mPreferences.setLeftPageId(0);
            mPreferences.setHomePageId(nbrOfPages / 2);
            notifyOnModelChanged();
            storePreferencesAsync();
        }
    }

    /**
     * Integer.MAX_VALUE is the sentinel for "no page added" (already at the maximum), and
     * moveItemToNextPage and setFirstAvailableLocation test for it. The new id is read back as the
     * right page after the count grows.
     */
    public int appendPage() {
        int appendedPageId = Integer.MAX_VALUE;
        if (canAddNewPage()) {
            int newNumberOfPages =  mPreferences.getNumberOfPages() + 1;
            mPreferences.setNumberOfPages(newNumberOfPages);
            appendedPageId = mPreferences.getRightPageId();
            notifyOnModelChanged();
            storePreferencesAsync();
        }
        return appendedPageId;
    }

    /**
     * Extends the range to the left so the ids of existing pages and the items on them stay
     * unchanged. For example, left 0 with 3 pages becomes left -1 with 4 pages, and -1 is
     * returned.
     */
    public int prependPage() {
        int prependedPageId = Integer.MAX_VALUE;
        if (canAddNewPage()) {
            int newNumberOfPages =  mPreferences.getNumberOfPages() + 1;
            int newLeftPageId =  mPreferences.getLeftPageId() - 1;
            mPreferences.setLeftPageId(newLeftPageId);
            mPreferences.setNumberOfPages(newNumberOfPages);
            prependedPageId = newLeftPageId;
            notifyOnModelChanged();
            storePreferencesAsync();
        }
        return prependedPageId;
    }

    public boolean canAddNewPage() {
        return mPreferences.getNumberOfPages() < mPreferences.getMaxNumberOfPages();
    }

    protected void readPreferences() {
        mPreferences.read();
        mUpgradePreferences.read();
    }

    protected void storePreferences() {
        mPreferences.store();
        mUpgradePreferences.store();
    }

    /**
     * The preference write runs on the executor from StorageManager.getStorageExecutor, so it runs
     * off the calling thread.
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

    /**
     * Widens the stored page range so it covers every item's page; it never narrows it. Example:
     * preferences span pages 0..2 (3 pages) and items sit on -1 and 4. The left id becomes -1 and
     * the count 4, then the count grows by 4 - 2 to 6. Home is reset to the midpoint only if it
     * now lies outside the range. With no items, the min and max stay at their sentinels and
     * nothing changes.
     */
    private boolean syncPreferences() {
        int prefMinPage = mPreferences.getLeftPageId();
        int prefMaxPage = mPreferences.getRightPageId();
        int modelMinPage = Integer.MAX_VALUE;
        int modelMaxPage = Integer.MIN_VALUE;
        boolean change = false;

        for (Item item : mItems) {
            int page = item.getLocation().page;
            if (page < modelMinPage) {
                modelMinPage = page;
            }
            if (page > modelMaxPage) {
                modelMaxPage = page;
            }
        }
        if (modelMinPage < prefMinPage) {
            mPreferences.setLeftPageId(modelMinPage);
            // The count grows by as many pages as the left edge moved, so the right edge stays
            // where it was.
            mPreferences.setNumberOfPages(mPreferences.getNumberOfPages() + prefMinPage -
                    modelMinPage);
            // The local bounds are updated so the later range and home checks use the widened
            // range without reading the preferences again.
            prefMinPage = modelMinPage;
            change = true;
        }
        if (prefMaxPage < modelMaxPage) {
            mPreferences.setNumberOfPages(mPreferences.getNumberOfPages() + modelMaxPage -
                    prefMaxPage);
            prefMaxPage = modelMaxPage;
            change = true;
        }
        int homePage = mPreferences.getHomePageId();
        if (homePage < prefMinPage || homePage > prefMaxPage) {
            // For example, a range of -1..4 with home 7 puts home at (-1 + 4) / 2 = 1.
            mPreferences.setHomePageId((prefMinPage + prefMaxPage) / 2);
            change = true;
        }
        return change;
    }

    @Override
    protected ResourceHandler.OnResourceLoadedCallback createResourceLoaderCallbacks() {
        return new ResourceHandler.OnResourceLoadedCallback() {
            @Override
            public void onResourceLoaded(Item item, ResourceItem resource) {
                notifyOnModelItemChanged(item);
            }
        };
    }

    @Override
    protected PackageHandler.OnPackagesLoadedListener createOnPackagesLoadedListener() {
        return new DesktopOnPackagesLoadedListener();
    }

    /**
     * Warms up old widgets
     *
     * Reloads the resources of widgets whose host view was last updated in another
     * orientation than the current one.
     */
    public void warmUpWidgets() {
        // Compared below with the orientation each host view recorded at its last update.
        int currentOrientation = mContext.getResources().getConfiguration().orientation;
        if (mResourceHandler != null) {
            for (Item item : mItems) {
                if (item instanceof WidgetItem || item instanceof AdvWidgetItem) {
                    ResourceItem resource = mResourceHandler.getResource(item);
                    if (resource instanceof AppWidgetResource) {
                        AppWidget appWidget = ((AppWidgetResource) resource).getWidget();
                        if (appWidget != null) {
                            HomeAppWidgetHostView hostView =
                                    (HomeAppWidgetHostView) appWidget.getAppWidgetHostView();
                            // A host view that reports ORIENTATION_UNDEFINED is skipped, so only
                            // widgets last laid out in the other orientation are reloaded.
                            if (hostView != null && hostView.getUpdateOrientation() !=
                                    android.content.res.Configuration.ORIENTATION_UNDEFINED &&
                                    hostView.getUpdateOrientation() != currentOrientation) {
                                mResourceHandler.updateResources(item);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Closes the gaps left by removed items, but only when both the user setting and the desktop
     * preferences allow auto packing. Each page is packed at most once, around the first removed
     * item found on it, and the page's items are fetched again only when the page differs from the
     * previous item's. The result tells whether any page moved its items.
     */
    private boolean packItems(List<Item> removedItems) {
        boolean itemsHaveBeenPacked;
        if (mUserSettings.isAutoPackItemsEnabled() && mPreferences.allowAutoPackingOfItems()) {
            itemsHaveBeenPacked = false;
            ArrayList<Integer> packedPages = new ArrayList<Integer>();
            int previousPage = Integer.MAX_VALUE;
            List<Item> itemsOnPage = null;
            for (Item item : removedItems) {
                int page = item.getLocation().page;
                if (page != previousPage || itemsOnPage == null) {
                    itemsOnPage = getItemsOnPage(page);
                    previousPage = page;
                }
                if (!packedPages.contains(page)) {
                    itemsHaveBeenPacked |= packItemsOnPage(itemsOnPage, item);
                    packedPages.add(page);
                }
            }
        } else {
            itemsHaveBeenPacked = false;
        }
        return itemsHaveBeenPacked;
    }

    /**
     * Places an item on a later page and returns every item whose location changed. The item takes
     * the first free cell on the following pages (a page is appended if needed), and that page is
     * then packed; if packing pushes out one item, that item continues to the next page, and so
     * on. When no room can be found, the item falls back to the first vacant location from its own
     * page.
     */
    public List<Item> moveItemToNextPage(Item spillOverItemToBeMoved) {
        GroupItemMover itemMover = new GroupItemMover(mColSpan, mRowSpan);
        int page = spillOverItemToBeMoved.getLocation().page;
        int pageIndex;
        List<Item> newLocations = new ArrayList<Item>();
        Item spillOverItem = spillOverItemToBeMoved;
        pageIndex = getPageIndex(page);
        // The item's page lies outside the current range (or the model is not loaded), so no
        // following page is defined and only a plain vacancy search is done.
        if (pageIndex < 0) {
            setFirstVacantLocationFor(spillOverItem, newLocations);
        } else {
            pageIndex++;
            List<Item> items = setFirstAvailableLocation(itemMover, pageIndex,
                    spillOverItem.getLocation());
            if (items != null) {
                newLocations.add(spillOverItem);
                // pageindex is new so we need to fetch it again
                pageIndex = getPageIndex(spillOverItem.getLocation().page);
                // Packs the target page around the reserved cell; anything that no longer fits is
                // kept by the mover and fetched with removeSpillOverItem.
                itemMover.packItems(items, true);
                spillOverItem = itemMover.removeSpillOverItem(); // get any item discarded in
                                                                 // previous iteration
                while (spillOverItem != null) {
                    pageIndex++;
                    int[] pages = getPages();
                    // The chain has run past the last page; if the page limit is reached,
                    // appendPage returns the sentinel and the spilled item is placed by a vacancy
                    // search instead.
                    if (pageIndex >= pages.length) {
                        if (appendPage() == Integer.MAX_VALUE) {
                            setFirstVacantLocationFor(spillOverItem, newLocations);
                            return newLocations;
                        }
                        // update pages since we added a page:
                        pageIndex = getPages().length - 1;
                    }
                    items = setFirstAvailableLocation(itemMover, pageIndex,
                            spillOverItem.getLocation());
                    // Neither the remaining pages nor an appended page had a free cell, so the
                    // item is placed by a plain vacancy search and the chain stops.
                    if (items == null) {
                        setFirstVacantLocationFor(spillOverItem, newLocations);
                        return newLocations;
                    }
                    newLocations.add(spillOverItem);
                    // spillOverItem is now placed, pack the items on its page.
                    itemMover.packItems(items, true);
                    spillOverItem = itemMover.removeSpillOverItem();
                }
            } else {
                setFirstVacantLocationFor(spillOverItem, newLocations);
            }
        }
        return newLocations;
    }

    /**
     * Searches from the item's own page with its current spans. On success the location is
     * overwritten in place and the item is recorded; on failure the item is neither moved nor
     * recorded.
     */
    private boolean setFirstVacantLocationFor(Item item, List<Item> newLocations) {
        boolean placed = false;
        ItemLocation location = getFirstVacantLocation(
                item.getLocation().grid.colSpan, item.getLocation().grid.rowSpan,
                item.getLocation().page);
        if (location != null) {
            item.getLocation().set(location);
            newLocations.add(item);
            placed = true;
        }
        return placed;
    }

    /**
     * The mover is reset to this page's items first, so reservations left from an earlier page are
     * discarded. Cells are then tried in row-major order, (0,0), (0,1) and so on, and the first
     * 1x1 cell the mover accepts is returned; null means the page is full.
     */
    private GridRect reserveFirstAvailableLocationOnPage(
            GroupItemMover itemMover, List<Item> items) {
        itemMover.resetWidgetAndIconLocations(items, null);
        GridRect itemGrid = new GridRect();
        itemGrid.col = 0;
        itemGrid.row = 0;
        itemGrid.colSpan = 1;
        itemGrid.rowSpan = 1;
        for (int row = 0; row < mRowSpan; row++) {
            for (int col = 0; col < mColSpan; col++) {
                itemGrid.col = col;
                itemGrid.row = row;
                // Reserve cell for new item
                if (itemMover.reserveLocation(itemGrid, false)) {
                    return itemGrid;
                }
            }
        }
        return null;
    }

    /**
     * Writes the page and cell directly into the passed location, which is why the caller looks up
     * the page index again. Pages from startPageIndex are tried in order; if all are full, one
     * page is appended and tried. Returns the items of the chosen page, or null when no cell was
     * reserved.
     */
    private List<Item> setFirstAvailableLocation(GroupItemMover itemMover, int startPageIndex,
            ItemLocation spillOverItem) {
        List<Item> items = null;
        int[] pages = getPages();
        GridRect reservedGrid = null;
        for (int i = startPageIndex; i < pages.length; i++) {
            items = getItemsOnPage(pages[i]);
            reservedGrid = reserveFirstAvailableLocationOnPage(itemMover, items);
            if (reservedGrid != null) {
                spillOverItem.page = pages[i]; // the item may be moved to the next page
                spillOverItem.grid.set(reservedGrid);
                break;
            }
        }
        // Appending fails when the page limit is reached; reservedGrid then stays null and the
        // method returns null.
        if (reservedGrid == null && appendPage() != Integer.MAX_VALUE) {
            int page = getRightPageId();
            items = getItemsOnPage(page);
            reservedGrid = reserveFirstAvailableLocationOnPage(itemMover, items);
            if (reservedGrid != null) {
                spillOverItem.page = page; // the item may be moved to the next page
                spillOverItem.grid.set(reservedGrid);
            }
        }
        if (reservedGrid == null) {
            items = null;
        }
        return items;
    }

    /**
     * Linear search in the current page ids; returns -1 when the id is not in range or the model
     * is not loaded and getPages returns null.
     */
    private int getPageIndex(int page) {
        int[] pages = getPages();
        int pageIndex = 0;
        while (pages != null && pageIndex < pages.length) {
            if (pages[pageIndex] == page) {
                return pageIndex;
            }
            pageIndex++;
        }
        return -1;
    }

    /**
     * The removed item's rectangle is passed to the reset as the freed area; restore returning
     * non-null is taken as the items having been moved.
     */
    public boolean packItemsOnPage(List<Item> items, Item itemToRemove) {
        boolean moved = false;
        GridRect itemGrid = itemToRemove.getLocation().grid;
        GroupItemMover itemMover = new GroupItemMover(mColSpan, mRowSpan);
        itemMover.resetWidgetAndIconLocations(items, itemGrid);
        if (itemMover.restore(items, null) != null) {
            moved = true;
        }
        return moved;
    }

    /**
     * Reserves the requested rectangle on the item's page, packs the other items around it and
     * returns the vacant rectangle closest to the request. Returns null when the item or its
     * location is null.
     */
    public GridRect reserveLocationAndPackItems(Item itemToAdd) {
        GridRect rect = null;
        if (itemToAdd != null && itemToAdd.getLocation() != null) {
            GridRect itemGrid = itemToAdd.getLocation().grid;
            int page = itemToAdd.getLocation().page;
            GroupItemMover itemMover = new GroupItemMover(mColSpan, mRowSpan);
            List<Item> items = getItemsOnPage(page);
            itemMover.resetWidgetAndIconLocations(items, null);
            itemMover.reserveLocation(itemGrid, false);
            itemMover.packItems(items, false);
            rect = itemMover.getClosestVacantLocation(itemGrid);
        }
        return rect;
    }

    /**
     * Returns true for every item; the method is not final, so subclasses can override it.
     */
    public boolean isItemRemovable(Item item) {
        return true;
    }

    /**
     * Returns null here; subclasses can override it to give the syncs in this class an add policy.
     */
    protected AddSyncable getAddSyncable() {
        return null;
    }

    public void addUpdateWidgetIdsListener(UpdateAppWidgetIdsListener updateWidgetListener) {
        mUpdateWidgetIdsListeners.add(updateWidgetListener);
    }

    public void removeUpdateWidgetIdsListener(UpdateAppWidgetIdsListener updateWidgetListener) {
        mUpdateWidgetIdsListeners.remove(updateWidgetListener);
    }

    /**
     * Sorts a copy so the model's own item order is left untouched. The request is kept so
     * updateResources defers while the load runs.
     */
    private void loadAllResources() {
        ArrayList<Item> items = new ArrayList<Item>(mItems);
        sortItemsBasedOnDistanceToHomePage(items);
        mPendingLoadRequest = mResourceHandler.loadResources(items,
                mOnResourceBatchLoadedCallback, mMainThreadHandler);
    }

    /**
     * Pages nearest home load first. With home 2, items on pages 2, 3 and 0 get distances 0, 1 and
     * 2 and load in that order. Collections.sort is stable, so items at equal distance keep their
     * model order.
     */
    private void sortItemsBasedOnDistanceToHomePage(ArrayList<Item> items) {
        final int currentHomePage = getHomePageId();
        Collections.sort(items, new Comparator<Item>() {
            @Override
            public int compare(Item item1, Item item2) {
                int distanceToHomePageItem1 = Math.abs(item1.getLocation().page - currentHomePage);
                int distanceToHomePageItem2 = Math.abs(item2.getLocation().page - currentHomePage);
                return Integer.compare(distanceToHomePageItem1, distanceToHomePageItem2);
            }
        });
    }

    /**
     * Runs once: the list is cleared after its items are removed, so later calls return false.
     */
    private boolean removeStageItemsFromDesktop(List<Item> removedItemsOut) {
        boolean modelChanged = false;
        if (mUpgradeStageItems != null) {
            for (Item item : mUpgradeStageItems) {
                modelChanged |= removeAllOccurrences(item, removedItemsOut);
            }
            mUpgradeStageItems = null;
        }
        return modelChanged;
    }

    /**
     * Only items that DesktopReplacementManager accepts as replaceable are handed to the
     * replacement search, and nothing is searched once the model is destroyed.
     */
    private void replaceItemsIfNeededAsync(List<Item> itemsRemovedFromModel) {
        List<Item> replaceableItems = new ArrayList<Item>();
        if (!itemsRemovedFromModel.isEmpty() && !mIsDestroyed) {
            for (Item itemRemoved : itemsRemovedFromModel) {
                if (DesktopReplacementManager.isItemReplaceable(itemRemoved)) {
                    replaceableItems.add(itemRemoved);
                }
            }
        }
        if (!replaceableItems.isEmpty()) {
            final DesktopReplacementManager replacementManager = createReplacementManager(
                    mContext, mPackageHandler);
            if (replacementManager != null) {
                replacementManager.findReplacingItemsAsync(replaceableItems,
                        R.xml.default_desktop_replacements, new ReplacementManager.ReplacementListener() {
                            @Override
                            public void onReplacingItemsFound(List<Item> replacingItems) {
                                // The result may arrive after the model was destroyed; the
                                // replacements are then only unregistered and not added.
                                if (mIsDestroyed) {
                                    replacementManager.unregisterItems(replacingItems);
                                } else {
                                    // Replacements that addItems rejects are unregistered and
                                    // dropped, so only the added ones get their resources loaded
                                    // and are written to storage.
                                    List<Item> notAddedItems = addItems(replacingItems);
                                    if (!notAddedItems.isEmpty()) {
                                        replacingItems.removeAll(notAddedItems);
                                        replacementManager.unregisterItems(notAddedItems);
                                    }
                                    if (!replacingItems.isEmpty()) {
                                        if (mResourceHandler != null) {
                                            mResourceHandler.loadResources(new ArrayList<Item>(replacingItems));
                                        }
                                        notifyOnModelChanged();
                                        writeModelToStorage();
                                    }
                                }
                            }
                        });
                // Requested right after the asynchronous search starts, so the manager shuts down
                // once that search is done.
                replacementManager.shutdownWhenFinished();
            }
        }
    }

    /**
     * Returns null unless both widget managers from HomeWidgetManagerFactory are available; the
     * caller then does no replacement at all.
     */
    private DesktopReplacementManager createReplacementManager(
            Context context, PackageHandler packageHandler) {
        DesktopReplacementManager replacementManager = null;
        HomeAppWidgetManager appWidgetManager = HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
        HomeAdvWidgetManager advWidgetManager = HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance();
        if (appWidgetManager != null && advWidgetManager != null) {
            DesktopReplacementsXmlParser parser = new DesktopReplacementsXmlParser(context);
            replacementManager = new DesktopReplacementManager(context,
                    packageHandler, parser, appWidgetManager, advWidgetManager, this);
        }
        return replacementManager;
    }

    @Override
    protected OnPackageChangeListener createOnPackageChangeListener() {
        return new DesktopOnPackageChangeListener();
    }

    private ShortcutManager.OnShortcutEventListener createOnShortcutEventListener() {
        return new DesktopOnShortcutEventListener();
    }

    /**
     * Moves the per-item callback from the old handler to the new one. A full load starts here
     * only if the model is already loaded; before that, onPackagesLoaded attaches the handler and
     * starts loading.
     */
    @Override
    public void setResourceHandler(ResourceHandler resourceHandler) {
        if (mResourceHandler != null) {
            mResourceHandler.removeOnResourceLoadedCallback(mOnResourceLoadedCallback);
        }
        mResourceHandler = resourceHandler;
        if (mResourceHandler != null && isLoaded()) {
            mResourceHandler.addOnResourceLoadedCallback(mOnResourceLoadedCallback, mMainThreadHandler);
            loadAllResources();
        }
    }

    /**
     * Reloads resources for every item except ActivityItem ones. While a request is pending, only
     * the flag is set, and the batch callback runs this method once more when the request
     * finishes, so any number of calls in between lead to one follow-up update.
     */
    public void updateResources() {
        if (isLoaded() && !mIsDestroyed) {
            if (mResourceHandler != null) {
                if (mPendingLoadRequest == null) {
                    List<Item> items = new ArrayList<Item>();
                    for (Item itemInModel : mItems) {
                        if (!(itemInModel instanceof ActivityItem)) {
                            items.add(itemInModel);
                        }
                    }
                    if (!items.isEmpty()) {
                        mPendingLoadRequest = mResourceHandler.updateResources(items,
                                mOnResourceBatchLoadedCallback, mMainThreadHandler);
                    }
                } else {
                    mNeedsResourceUpdate = true;
                }
            }
        }
    }

    public void addOnResourceBatchLoadedListener(ResourceHandler.OnResourceBatchLoadedCallback listener) {
        if (mOnResourceBatchLoadedListeners == null) {
            mOnResourceBatchLoadedListeners = new ArrayList<ResourceHandler.OnResourceBatchLoadedCallback>();
        }
        mOnResourceBatchLoadedListeners.add(listener);
    }

    public void removeOnResourceBatchLoadedListener(ResourceHandler.OnResourceBatchLoadedCallback listener) {
        if (mOnResourceBatchLoadedListeners != null) {
            mOnResourceBatchLoadedListeners.remove(listener);
        }
    }

    /**
     * Adds a shortcut straight into storage, without a live model, and returns whether it is now
     * on the desktop. The automatic desktop is recognised by the literal page view name. There, an
     * existing activity for the shortcut counts as success with no toast. Elsewhere, a duplicate
     * is rejected with a toast unless isDuplicateAllowed. An accepted shortcut goes to the first
     * free 1x1 cell searched from the home page; no free cell gives false and a no-space toast.
     */
    public static boolean writeShortcutToStorage(final ShortcutItem itemToAdd,
            boolean isDuplicateAllowed, Storage storage, final Context context, Grid grid,
            Handler handler, String desktopPageViewName) {
        final boolean automaticDesktopEnabled = "desktop_automatic".equals(
                desktopPageViewName);
        List<Item> itemsInStorage = storage.getPageViewItems(desktopPageViewName);
        Item itemDuplicate = findShortcutDuplicate(itemToAdd, itemsInStorage);
        boolean foundActivityDuplicate = itemDuplicate instanceof ActivityItem;
        // On the automatic desktop, a shortcut also counts as a duplicate when its component is
        // one of the package's launcher activities, even if no activity item is stored yet.
        if (automaticDesktopEnabled && !foundActivityDuplicate &&
                itemToAdd.isActivityShortcut()) {
            PackageHandler packageHandler = HomeApplication.getPackageHandler(context);
            List<LauncherActivityInfo> activityInfos = packageHandler.getLauncherActivityInfo(
                    itemToAdd.getPackageName(), itemToAdd.getUser());
            foundActivityDuplicate = containsActivityDuplicate(itemToAdd, activityInfos);
        }
        boolean shortcutAdded = false;
        boolean suppressDuplicateWarning = false;
        boolean okToAddShortcut;
        if (automaticDesktopEnabled && foundActivityDuplicate) {
            okToAddShortcut = false;
            // Suppress the duplicate warning since no item is being added:
            suppressDuplicateWarning = true;
            // Report success since the activity is already on the desktop:
            shortcutAdded = true;
        } else {
            okToAddShortcut = isDuplicateAllowed || itemDuplicate == null;
        }
        if (okToAddShortcut) {
            final DesktopPreferenceManager preferences;
            if (automaticDesktopEnabled) {
                // A fresh preference manager of the matching kind is read from disk here, because
                // no model instance is available.
                preferences = new AutomaticDesktopPreferenceManager(context);
            } else {
                preferences = new ManualDesktopPreferenceManager(context);
            }
            preferences.read();
            int homePageId = preferences.getHomePageId();
            int[] pageArray = getPages(preferences);
            ItemLocation location = SearchUtil.getFirstVacantLocation(1, 1, itemsInStorage,
                    homePageId, pageArray, grid);
            String itemlabel = null;
            if (location != null) {
                itemToAdd.setLocation(location);
                itemToAdd.setPageViewName(desktopPageViewName);
                itemlabel = itemToAdd.getLabel();
                List<Item> items = new ArrayList<Item>(1);
                items.add(itemToAdd);
                storage.insertPageViewItems(desktopPageViewName, items);
                shortcutAdded = true;
            }
            displayShortCutAddedMessage(shortcutAdded, handler, context, itemlabel);
        } else if (!suppressDuplicateWarning) {
            // Toasts are posted through the given handler, because this method can run on a thread
            // that cannot show them itself.
            handler.post(new Runnable() {
                public void run() {
                    String text = context.getString(R.string.error_duplicate_shortcut,
                            itemToAdd.getLabel());
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
        return shortcutAdded;
    }

    /**
     * Posts a success toast with the label, or the no-space toast; writeShortcutToStorage calls it
     * only when it tried to place the shortcut.
     */
    private static void displayShortCutAddedMessage(boolean shortcutAdded, Handler handler,
            final Context context, final String itemLabel) {
        if (shortcutAdded) {
            handler.post(new Runnable() {
                public void run() {
                    String text = context.getString(R.string.item_add_success, itemLabel);
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            handler.post(new Runnable() {
                public void run() {
                    Toast.makeText(context, R.string.error_no_space_for_shortcut,
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Returns the first stored item that matches. A shortcut matches when hasSameIntent is true.
     * An activity matches only when the shortcut intent has no extras and action, component and
     * categories are all equal. A null shortcut or intent yields no match.
     */
    private static Item findShortcutDuplicate(ShortcutItem shortcutItem, List<Item> modelItems) {
        if (shortcutItem != null && shortcutItem.getIntent() != null) {
            for (Item item : modelItems) {
                if (item instanceof ShortcutItem &&
                        ((ShortcutItem) item).hasSameIntent(shortcutItem)) {
                    return item;
                } else if (item instanceof ActivityItem) {
                    Intent intent = item.getIntent();
                    Intent shortcutIntent = shortcutItem.getIntent();
                    if (intent != null && shortcutIntent.getExtras() == null &&
                            Utils.equals(intent.getAction(), shortcutIntent.getAction()) &&
                            Utils.equals(intent.getComponent(), shortcutIntent.getComponent()) &&
                            Utils.equals(intent.getCategories(), shortcutIntent.getCategories())) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /**
     * True when any launcher activity of the package has the shortcut intent's component;
     * activities without a component name are skipped.
     */
    private static boolean containsActivityDuplicate(ShortcutItem shortcutItem,
            List<LauncherActivityInfo> activityInfos) {
        boolean duplicate = false;
        Intent shortcutIntent = shortcutItem.getIntent();
        for (LauncherActivityInfo activityInfo : activityInfos) {
            ComponentName componentName = activityInfo.getComponentName();
            if (componentName != null &&
                    componentName.equals(shortcutIntent.getComponent())) {
                duplicate = true;
                break;
            }
        }
        return duplicate;
    }

    /**
     * The search starts at the first page and covers all pages; false is returned before the model
     * is loaded, because the page array is then null.
     */
    public boolean isSpaceAvailable(Grid grid, int colSpan, int rowSpan) {
        int[] pageArray = getPages();
        ItemLocation location = null;
        if (pageArray != null) {
            location = SearchUtil.getFirstVacantLocation(colSpan, rowSpan, mItems,
                    pageArray[0], pageArray, grid);
        }
        return location != null;
    }

    /**
     * The location is written into the item before addItemToDesktop checks bounds, so a rejected
     * item keeps the location it was given.
     */
    public boolean addItemAtFirstVacantLocation(Item itemToAdd, int itemColSpan, int itemRowSpan,
            int startPageId) {
        int[] pageArray = getPages();
        boolean itemAdded = false;
        if (pageArray != null) {
            ItemLocation location = getFirstVacantLocation(itemColSpan, itemRowSpan, startPageId);
            if (location != null) {
                itemToAdd.setLocation(location);
                itemAdded = addItemToDesktop(itemToAdd);
            }
        }
        return itemAdded;
    }

    /**
     * A fresh search grid is built from resources on every call; the search starts at startPageId
     * and runs over all current pages.
     */
    private ItemLocation getFirstVacantLocation(int itemColSpan,
            int itemRowSpan, int startPageId) {
        Grid searchGrid = DesktopPresenter.createDesktopGrid(mResourceManager);
        return SearchUtil.getFirstVacantLocation(itemColSpan, itemRowSpan, mItems,
                startPageId, getPages(mPreferences), searchGrid);
    }

    public boolean addItemAtLastVacantLocation(Item itemToAdd, int itemColSpan, int itemRowSpan,
            int startPageId) {
        int[] pageArray = getPages();
        boolean itemAdded = false;
        if (pageArray != null) {
            ItemLocation location = getLastVacantLocation(itemColSpan, itemRowSpan, startPageId);
            if (location != null) {
                itemToAdd.setLocation(location);
                itemAdded = addItemToDesktop(itemToAdd);
            }
        }
        return itemAdded;
    }

    /**
     * Unlike the first-vacant search, this looks only at startPageId and no other page.
     */
    private ItemLocation getLastVacantLocation(int itemColSpan, int itemRowSpan, int startPageId) {
        Grid searchGrid = DesktopPresenter.createDesktopGrid(mResourceManager);
        return SearchUtil.getLastVacantLocationOnPage(itemColSpan, itemRowSpan, mItems, startPageId,
                searchGrid);
    }

    /**
     * The id arrays are read pairwise by index, so newIds needs at least as many entries as
     * oldIds. Syncing runs only when packages are loaded. When nothing changed, the callback is
     * called directly so the caller still gets its completion without a write.
     */
    public void updateAppWidgetIds(int[] oldIds, int[] newIds,
            final OnWriteCompletedCallback callback) {
        boolean modelChanged = false;
        ArrayList<WidgetItem> widgetItems = new ArrayList<WidgetItem>();
        for (Item item : mItems) {
            if (item instanceof WidgetItem) {
                widgetItems.add((WidgetItem) item);
            }
        }
        List<Item> removedItems = mapOldWidgetsToNewWidgets(oldIds, newIds, widgetItems);

        if (!removedItems.isEmpty()) {
            notifyWidgetUpdateStarted();
            modelChanged = true;
        }

        if (mPackageHandler.isLoaded()) {
            modelChanged |= syncItems(removedItems);
        }

        if (modelChanged) {
            notifyOnModelChanged();
            writeModelToStorage(removedItems, callback);
        } else if (callback != null) {
            callback.onWriteCompleted();
        }
    }

    /**
     * Swaps an old widget for a new item only when the new id is bound to the same provider
     * package and class. The new item copies the old location and page view name. Removing the old
     * item from the working list keeps a repeated old id from matching it twice.
     */
    private List<Item> mapOldWidgetsToNewWidgets(int[] oldIds, int[] newIds,
            ArrayList<WidgetItem> widgetItems) {
        List<Item> removedItems = new ArrayList<Item>();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
        for (int i = 0; i < oldIds.length; i++) {
            int oldId = oldIds[i];
            int newId = newIds[i];
            WidgetItem oldWidget = findWidgetById(widgetItems, oldId);
            if (oldWidget != null) {
                AppWidgetProviderInfo newWidgetInfo = appWidgetManager.getAppWidgetInfo(newId);
                if (widgetProvidersAreEqual(oldWidget, newWidgetInfo)) {
                    WidgetItem newWidget = recreateWidgetWithNewId(oldWidget, newId);
                    widgetItems.remove(oldWidget);
                    removeItem(oldWidget);
                    removedItems.add(oldWidget);
                    addItem(newWidget);
                }
            }
        }
        return removedItems;
    }

    private WidgetItem recreateWidgetWithNewId(WidgetItem oldWidget, int newId) {
        WidgetItem newWidget = new WidgetItem(newId, oldWidget.getPackageName(),
                oldWidget.getClassName(), oldWidget.getUser());
        newWidget.setLocation(ItemLocation.copy(oldWidget.getLocation()));
        newWidget.setPageViewName(oldWidget.getPageViewName());
        return newWidget;
    }

    private WidgetItem findWidgetById(List<WidgetItem> widgetItems, int id) {
        for (WidgetItem item : widgetItems) {
            if (item.getAppWidgetId() == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * A null provider info (the new id is not bound) counts as not equal, so that widget keeps its
     * old id.
     */
    private boolean widgetProvidersAreEqual(WidgetItem widgetItem, AppWidgetProviderInfo newInfo) {
        return newInfo != null &&
                widgetItem.getPackageName().equals(newInfo.provider.getPackageName()) &&
                widgetItem.getClassName().equals(newInfo.provider.getClassName());
    }

    private void notifyWidgetUpdateStarted() {
        for (UpdateAppWidgetIdsListener updateWidgetIdsListener: mUpdateWidgetIdsListeners) {
            updateWidgetIdsListener.onUpdateWidgetIdsStarted();
        }
    }

    /**
     * Items outside the grid or page range are rejected, and nothing is notified or written for
     * them.
     */
    public boolean addItemToDesktop(Item itemToAdd) {
        boolean added = false;
        if (isWithinBounds(itemToAdd.getLocation())) {
            added = addItem(itemToAdd);
        }
        if (added) {
            notifyOnModelChanged();
            writeModelToStorage();
        }
        return added;
    }

    /**
     * Deletes every item on the page. When the page is an interior one, later pages shift down by
     * one: with pages 0..4 and home 2, deleting page 1 moves items from pages 2..4 to 1..3 and
     * home to 1. Deleting the leftmost page only moves the left id up, and home moves right if it
     * was that page.
     */
    public void deletePage(int deletedPage) {
        List<Item> itemsToRemove = new ArrayList<Item>();
        for (Iterator<Item> iter = mItems.iterator();
                iter.hasNext();) {
            Item item = iter.next();
            int itemPage = item.getLocation().page;
            if (itemPage == deletedPage) {
                itemsToRemove.add(item);
            }
        }
        for (Item itemToRemove : itemsToRemove) {
            deleteItem(itemToRemove);
        }
        // At either edge no items need shifting: the left case moves the left id, and the right
        // case is covered by the smaller count.
        if (deletedPage != getLeftPageId() && deletedPage != getRightPageId()) {
            // Keep the same page order:
            for (Iterator<Item> iter = mItems.iterator();
                    iter.hasNext();) {
                Item item = iter.next();
                int itemPage = item.getLocation().page;
                if (itemPage > deletedPage) {
                    item.getLocation().page = itemPage - 1;
                }
            }
        }
        // Set the new preferences:
        int leftmostPage = getLeftPageId();
        int currentHomePage = getHomePageId();
        if (deletedPage == leftmostPage) {
            mPreferences.setLeftPageId(leftmostPage + 1);
            // Adjust home page:
            if (deletedPage == currentHomePage) {
                setHomePageId(currentHomePage + 1);
            }
        } else if (currentHomePage >= deletedPage) {
            setHomePageId(currentHomePage - 1);
        }
        // The count shrinks after the left id moved, so deleting the leftmost of pages 0..4 leaves
        // pages 1..4.
        mPreferences.setNumberOfPages(mPreferences.getNumberOfPages() - 1);
        notifyOnModelChanged();

        writeModelToStorage(itemsToRemove);
    }

    /**
     * Works from the right edge down, so each call removes the current last page and the ids of
     * the pages still to be deleted do not shift. With right page 5 and start 2, pages 5, 4 and 3
     * are deleted.
     */
    public void deletePagesAfter(int startPageId) {
        for (int page = getRightPageId();
                page > startPageId;
                page--) {
            deletePage(page);
        }
    }

    /**
     * Both spans must be at least 1 and the item must end inside the grid: with 5 rows, an item at
     * row 4 with rowSpan 2 ends at 6 > 5 and is out of bounds. The page must also lie within the
     * preference range.
     */
    @Override
    protected boolean isWithinBounds(ItemLocation location) {
        return location.grid.row >= 0 && location.grid.col >= 0 &&
                location.grid.rowSpan >= 1 && location.grid.colSpan >= 1 &&
                location.grid.row + location.grid.rowSpan <= mRowSpan &&
                location.grid.col + location.grid.colSpan <= mColSpan &&
                location.page >= mPreferences.getLeftPageId() &&
                location.page <= mPreferences.getRightPageId();
    }

    /**
     * Uses this class's remove policy and the subclass's add policy; removed items are collected
     * in outRemovedItems.
     */
    @Override
    protected boolean syncItems(Collection<Item> outRemovedItems) {
        return SyncHelper.sync(mRemoveSyncable, getAddSyncable(), mItems, mPackageHandler,
                mFolderManager, outRemovedItems);
    }

    /**
     * Keeps the first widget for each app widget id, in model order, and removes later ones
     * through the same remove policy as a sync. The loop walks a copy, because each removal
     * changes mItems.
     */
    private boolean removeDuplicateWidgets(Collection<Item> itemsRemovedFromModel) {
        ArrayList<WidgetItem> copyOfWidgets = new ArrayList<WidgetItem>();
        for (Item modelItem : mItems) {
            if (modelItem instanceof WidgetItem) {
                copyOfWidgets.add((WidgetItem) modelItem);
            }
        }
        boolean changed = false;
        List<Integer> checkedIds = new ArrayList<Integer>();
        for (WidgetItem widgetToCheck : copyOfWidgets) {
            int widgetId = widgetToCheck.getAppWidgetId();
            if (checkedIds.contains(widgetId)) {
                boolean removed = mRemoveSyncable.removeDuringSync(widgetToCheck);
                if (removed) {
                    itemsRemovedFromModel.add(widgetToCheck);
                    changed = true;
                }
            } else {
                checkedIds.add(widgetId);
            }
        }
        return changed;
    }

    /**
     * Preferences are read before anything else, because the compression preparation and the later
     * page-range logic depend on them.
     */
    @Override
    protected List<Item> doLoadModel() {
        readPreferences();
        if (mStorage.isNewDatabase()) {
            // Ensure that we don't compress items on new and empty devices:
            mUpgradePreferences.setShouldCompressDesktopItems(false);
            mUpgradePreferences.store();
        } else {
            prepareToCompressItemsIfNeeded();
        }
        return mStorage.getPageViewItems(mPageViewName);
    }

    /**
     * Empty by default; subclasses override it to set up compression before the package-loaded
     * step runs it.
     */
    protected void prepareToCompressItemsIfNeeded() {
    }

    /**
     * One-shot compression after a grid-size change. It clears its flag, estimates the old grid
     * size, then per page may move home-row items to the stage, then scales and compresses the
     * rest. Items still out of bounds are placed in four passes of widening scope and otherwise
     * removed. Returns true whenever out-of-bounds items were handled.
     */
    private boolean compressItemsIfNeeded(List<Item> removedItems) {
        boolean modelChanged = false;
        if (mUpgradePreferences.shouldCompressDesktopItems()) {
            // Cleared before the work starts; if nothing ends up out of bounds, the store in the
            // else branch below persists the cleared flag.
            mUpgradePreferences.setShouldCompressDesktopItems(false);
            ArrayList<Item> outOfBoundsItems = new ArrayList<Item>();
            DesktopGridSizeChangeHelper desktopGridSizeChangeHelper =
                    new DesktopGridSizeChangeHelper(this, mItems);
            // Make sure we know the "old" size of the desktop, needed before we compress items:
            desktopGridSizeChangeHelper.estimatePreviousGridSize();
            int[] pageArray = getPages(mPreferences);
            for (int page: pageArray) {
                List<Item> itemsOnPage = getItemsOnPage(page);
                if (!itemsOnPage.isEmpty()) {
                    if (mMoveDesktopItemsToStage && page == getHomePageId()) {
                        // Move icons, shortcuts and folders in the configured row of the home
                        // page to the stage:
                        modelChanged |= handleItemsToPutOnStage(itemsOnPage.iterator(),
                                removedItems);
                    }
                    List<DesktopGridSizeChangeHelper.ResizableItem> resizableItems =
                            new ArrayList<DesktopGridSizeChangeHelper.ResizableItem>();
                    modelChanged |= desktopGridSizeChangeHelper
                            .calculateNeededSpaceAndScaleFixedSizeWidgets(itemsOnPage,
                                    outOfBoundsItems, resizableItems);
                    modelChanged |= desktopGridSizeChangeHelper.compressAndResizeItems(
                            itemsOnPage, outOfBoundsItems, resizableItems);
                }
            }
            // Remove items that are outside the screen and store them so they can be put in empty
            // cells below:
            for (Iterator<Item> iterator = mItems.iterator(); iterator.hasNext();) {
                Item currentItem = iterator.next();
                if (!isWithinBounds(currentItem.getLocation())) {
                    outOfBoundsItems.add(currentItem);
                    iterator.remove();
                }
            }
            // The dialog is shown only when something changed or did not fit and the stage was not
            // added by the upgrade.
            if ((modelChanged || !outOfBoundsItems.isEmpty()) && !mStageAddedDuringUpgrade) {
                DialogFactory.showDialog(DialogFactory.Action.UPGRADE_CHANGE_GRID_SIZE.getTag(),
                        UpgradeChangeGridSizeDialogFragment.newInstance());
            }

            if (!outOfBoundsItems.isEmpty()) {
                Grid searchGrid = DesktopPresenter.createDesktopGrid(mResourceManager);
                // First on the item's own page only
                int[] pages = new int[1];
                for (Iterator<Item> iterator = outOfBoundsItems.iterator(); iterator.hasNext();) {
                    Item currentItem = iterator.next();
                    ItemLocation oldLocation = currentItem.getLocation();
                    pages[0] = oldLocation.page;
                    ItemLocation newLocation = SearchUtil.getFirstVacantLocation(oldLocation.grid.colSpan,
                            oldLocation.grid.rowSpan, mItems, pages[0], pages, searchGrid);
                    if (newLocation != null) {
                        currentItem.setLocation(newLocation);
                        mItems.add(currentItem);
                        iterator.remove();
                    }
                }

                // Second on all pages, starting from the page of the item before resizing
                pages = getPages(mPreferences);
                for (Iterator<Item> iterator = outOfBoundsItems.iterator(); iterator.hasNext();) {
                    Item currentItem = iterator.next();
                    ItemLocation oldLocation = currentItem.getLocation();
                    ItemLocation newLocation = SearchUtil.getFirstVacantLocation(oldLocation.grid.colSpan,
                             oldLocation.grid.rowSpan, mItems, oldLocation.page, pages, searchGrid);
                    if (newLocation != null) {
                        currentItem.setLocation(newLocation);
                        mItems.add(currentItem);
                        iterator.remove();
                    }
                }
                // Third on all pages, starting from the first page
                pages = getPages(mPreferences);
                for (Iterator<Item> iterator = outOfBoundsItems.iterator(); iterator.hasNext();) {
                    Item currentItem = iterator.next();
                    ItemLocation oldLocation = currentItem.getLocation();
                    ItemLocation newLocation = SearchUtil.getFirstVacantLocation(oldLocation.grid.colSpan,
                            oldLocation.grid.rowSpan, mItems, pages[0], pages, searchGrid);
                    if (newLocation != null) {
                        currentItem.setLocation(newLocation);
                        mItems.add(currentItem);
                        iterator.remove();
                    }
                }
                // Fourth append new pages until empty:
                int[] appendedPage = new int[1];
                while (!outOfBoundsItems.isEmpty()) {
                    int newNumberOfPages = mPreferences.getNumberOfPages() + 1;
                    if (newNumberOfPages > mPreferences.getMaxNumberOfPages()) {
                        break;
                    }
                    mPreferences.setNumberOfPages(newNumberOfPages);
                    int appendedPageId = mPreferences.getRightPageId();
                    for (Iterator<Item> iterator = outOfBoundsItems.iterator(); iterator
                            .hasNext();) {
                        Item currentItem = iterator.next();
                        ItemLocation oldLocation = currentItem.getLocation();
                        appendedPage[0] = appendedPageId;
                        ItemLocation newLocation = SearchUtil.getFirstVacantLocation(
                                oldLocation.grid.colSpan, oldLocation.grid.rowSpan, mItems,
                                appendedPage[0], appendedPage, searchGrid);
                        if (newLocation != null) {
                            currentItem.setLocation(newLocation);
                            mItems.add(currentItem);
                            iterator.remove();
                        } else {
                            if (isPageEmpty(appendedPageId)) {
                                // Failed to find space for item on an empty page, entry is
                                // probably too large:
                                removedItems.add(currentItem);
                                iterator.remove();
                            }
                        }
                    }
                }
                // Whatever is still left could not be placed before the page limit, and goes into
                // removedItems.
                if (!outOfBoundsItems.isEmpty()) {
                    // Last and final resort, remove items that don't fit anywhere any new
                    // pages cannot be added:
                    for (Iterator<Item> iterator = outOfBoundsItems.iterator(); iterator.hasNext();) {
                        removedItems.add(iterator.next());
                        iterator.remove();
                    }
                }
                // Set even when every item was placed, because the stored locations and page count
                // have changed.
                modelChanged = true;
            } else {
                // Nothing was moved, so only the cleared compression flag needs writing.
                mUpgradePreferences.store();
            }
        }
        return modelChanged;
    }

    /**
     * Moves activities, shortcuts and folders (folders only when a folder manager exists) from the
     * configured row of the page to the stage. Each stage copy goes to page 0 at the item's
     * column, and the original leaves the model. Returns whether any item was moved.
     */
    private boolean handleItemsToPutOnStage(Iterator<Item> itemsOnPageIterator,
            List<Item> removedItems) {
        boolean modelChanged = false;
        int rowIndexToMoveToStage = mContext.getResources().getInteger(
                R.integer.enable_move_desktop_icons_row);
        while (itemsOnPageIterator.hasNext()) {
            Item item = itemsOnPageIterator.next();
            if ((item instanceof ActivityItem || item instanceof ShortcutItem ||
                        (item instanceof FolderItem && mFolderManager != null)) &&
                    item.getLocation().grid.row == rowIndexToMoveToStage) {
                if (item instanceof FolderItem) {
                    FolderItem folderItem = (FolderItem) item;
                    // The folder's contents are attached before the copy is made, so the stage
                    // copy carries them.
                    folderItem.addTemporaryItems(mFolderManager.getFolderItems(folderItem));
                }
                Item stageItem = mItemCreator.createItem(item);
                ItemLocation stageItemLocation =
                        new ItemLocation(0, item.getLocation().grid.col);
                stageItem.setLocation(stageItemLocation);
                stageItem.setPageViewName(getStagePageViewName());

                if (mItemsToPutOnStage == null) {
                    mItemsToPutOnStage = new ArrayList<Item>();
                }
                mItemsToPutOnStage.add(stageItem);

                // Remove item from desktop manually by adding it to the removed items list and
                // removing it from the itemsOnPage collection by removing it from the iterator and
                // _not_ using deleteItem:
                removedItems.add(item);
                itemsOnPageIterator.remove();
                removeItemWithId(item.getUniqueId());

                modelChanged = true;
            }
        }

        return modelChanged;
    }

    /**
     * Hands the collected stage items over once; a second call returns null until compression
     * collects more.
     */
    public final ArrayList<Item> getItemsToPutOnStage() {
        ArrayList<Item> itemsToPutOnStage = mItemsToPutOnStage;
        mItemsToPutOnStage = null;
        return itemsToPutOnStage;
    }

    @Override
    protected void doStoreModel(List<Item> itemsToAdd, List<Item> itemsToDelete) {
        // Preferences are stored before the items on the same thread, so the stored page range is
        // written no later than the items placed on those pages.
        storePreferences();
        mStorage.syncPageViewItems(mPageViewName, itemsToAdd, itemsToDelete);
    }

    @Override
    public void configureModel(Config config, final OnConfigCompletedCallback onConfigCompletedCallback)
            throws ConfigException {
        if (!(config instanceof DesktopConfig)) {
            // Rejects a config of another type before the cast below could fail.
            ConfigExceptionHandler.trackAndThrowException(
                    new ConfigException("Wrong config type"), TAG, config);
        }
        final DesktopConfig desktopConfig = (DesktopConfig) config;

        // The base configureModel gets this state object so it can save, replace and restore the
        // page preferences along with the items.
        configureModel(desktopConfig.getItems(), new ModelStateConfigurable() {
            private int mOldNumberOfPages;
            private int mOldLeftPageId;
            private int mOldHomePageId;

            @Override
            public void updateState() {
                // The left page is reset to 0, so the configured default page is taken as an id
                // counted from 0.
                mPreferences.setNumberOfPages(desktopConfig.getNumberOfPages());
                mPreferences.setLeftPageId(0);
                mPreferences.setHomePageId(desktopConfig.getDefaultPage());
            }

            @Override
            public void saveOldState() {
                mOldNumberOfPages = mPreferences.getNumberOfPages();
                mOldLeftPageId = mPreferences.getLeftPageId();
                mOldHomePageId = mPreferences.getHomePageId();
            }

            @Override
            public void restoreSavedState() {
                mPreferences.setNumberOfPages(mOldNumberOfPages);
                mPreferences.setLeftPageId(mOldLeftPageId);
                mPreferences.setHomePageId(mOldHomePageId);
            }
        }, onConfigCompletedCallback);
    }

    @Override
    public Config createConfig() {
        // Captures the current page setup and grid size along with the items, in the same form
        // that configureModel accepts.
        DesktopConfig config = new DesktopConfig(getPageCount(), getHomePageId(),
                mColSpan, mRowSpan, getLeftPageId(), getPageViewName());
        List<Item> items = getConfigItems();
        config.addItems(items);
        return config;
    }

    public void configureVerizonDesktop(VerizonDesktopConfig desktopConfig,
            final OnWriteCompletedCallback onWriteCompletedCallback) {
        // The model is cleared first; a page count outside 1..max is ignored by setPageCount and
        // the old count stays.
        clear();
        setPageCount(desktopConfig.getNumberOfPages());
        final List<Item> items = desktopConfig.getItems();
        // the parser names every item "desktop"; each desktop model stores them under its own name
        for (Item item : items) {
            item.setPageViewName(mPageViewName);
        }
        // Items are created on the storage executor and added on completion; if nothing was added,
        // the callback is called here so the caller still gets its completion.
        AsyncTask<Void, Void, List<Item>> createItemsTask =
                new AsyncTask<Void, Void, List<Item>>() {
                    @Override
                    protected List<Item> doInBackground(Void... params) {
                        List<Item> newItems = mItemCreator.createItemsSync(items);
                        return newItems;
                    }
                    @Override
                    protected void onPostExecute(List<Item> newItems) {
                        boolean itemsAdded = addItemsAndUpdatePersistentStorage(newItems,
                                onWriteCompletedCallback);
                        if (!itemsAdded) {
                            onWriteCompletedCallback.onWriteCompleted();
                        }
                    }
                };
        createItemsTask.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    /**
     * Returns the first AdvWidgetItem with an equal id, or null when there is none.
     */
    public AdvWidgetItem findAdvWidgetItemWithUuid(UUID uuid) {
        AdvWidgetItem itemToReturn = null;
        for (Item modelItem : mItems) {
            if (modelItem instanceof AdvWidgetItem) {
                AdvWidgetItem advWidgetItem = (AdvWidgetItem) modelItem;
                if (advWidgetItem.getId().equals(uuid)) {
                    itemToReturn = advWidgetItem;
                    break;
                }
            }
        }
        return itemToReturn;
    }

    /**
     * A null item does nothing, and the callback is not called either.
     */
    public void deleteItem(Item item, OnWriteCompletedCallback onWriteCompletedCallback) {
        if (item != null) {
            List<Item> itemsRemovedFromModel = new ArrayList<Item>();
            deleteItem(item);
            notifyOnModelChanged();

            itemsRemovedFromModel.add(item);
            writeModelToStorage(itemsRemovedFromModel, onWriteCompletedCallback);
        }
    }

    /**
     * Storage is written and the callback passed on even when the list is empty.
     */
    public void deleteItems(List<Item> itemsToDelete, OnWriteCompletedCallback onWriteCompletedCallback) {
        for (Item item : itemsToDelete) {
            deleteItem(item);
        }
        notifyOnModelChanged();

        writeModelToStorage(itemsToDelete, onWriteCompletedCallback);
    }

    public abstract void prepareToActivateModel(boolean forceReload);
    public abstract void activateModel();
    public abstract String getStagePageViewName();
    protected abstract void addAllNewlyInstalledApps(String packageName, UserHandle user);

    /**
     * Implemented by objects that want to know when widget ids start being remapped.
     */
    public interface UpdateAppWidgetIdsListener {
        void onUpdateWidgetIdsStarted();
    }

    /**
     * Runs the loading steps in a fixed order. The page range is widened before compression so
     * every stored page is in range, and again afterwards because compression and removals can
     * change pages. Only items removed by the sync and duplicate-widget steps go to the
     * replacement search; stage and compression removals are kept apart and are never replaced.
     */
    private class DesktopOnPackagesLoadedListener implements PackageHandler.OnPackagesLoadedListener {

        @Override
        public void onPackagesLoaded() {
            ArrayList<Item> itemsRemovedFromModel = new ArrayList<Item>();
            final ArrayList<Item> notReplacableItemsRemovedFromModel = new ArrayList<Item>();
            boolean modelChanged = syncPreferences();
            if (mUpgradePreferences.shouldCompressDesktopItems()) {
                // Runs only in the run that will also compress, so the stage items leave the
                // desktop before compression lays the pages out again.
                modelChanged |= removeStageItemsFromDesktop(notReplacableItemsRemovedFromModel);
            }
            modelChanged |= compressItemsIfNeeded(notReplacableItemsRemovedFromModel);
            modelChanged |= syncItems(itemsRemovedFromModel);
            modelChanged |= removeDuplicateWidgets(itemsRemovedFromModel);
            modelChanged |= syncPreferences();
            if (!itemsRemovedFromModel.isEmpty()) {
                // Called before the stage and compression removals are added to the same list
                // below, so those items are never offered for replacement.
                replaceItemsIfNeededAsync(itemsRemovedFromModel);
            }
            if (!notReplacableItemsRemovedFromModel.isEmpty()) {
                // These items are not to be replaced, so they are removed for good:
                RemoveSyncable notReplacableRemoveSyncable = new RemoveSyncable() {
                    @Override
                    public boolean removeDuringSync(Item item) {
                        return notReplacableItemsRemovedFromModel.remove(item);
                    }
                };
                // Sync over the kept-apart list with a remove policy that only takes items out of
                // that list; items the sync drops leave it, and itemsRemovedFromModel is the
                // output collection. The rest are added afterwards as well and destroyed on a new
                // thread.
                SyncHelper.sync(notReplacableRemoveSyncable, null,
                        notReplacableItemsRemovedFromModel, mPackageHandler, mFolderManager,
                        itemsRemovedFromModel);
                itemsRemovedFromModel.addAll(notReplacableItemsRemovedFromModel);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (Item item : notReplacableItemsRemovedFromModel) {
                            mItemCreator.destroyItem(item);
                        }
                    }
                }).start();
            }
            // Start loading the resources now that the model has been synced.
            if (mResourceHandler != null) {
                mResourceHandler.addOnResourceLoadedCallback(mOnResourceLoadedCallback,
                        mMainThreadHandler);
                // Resources start loading only after syncing, so no loads are wasted on items that
                // were just removed.
                loadAllResources();
            }
            // Register preloaded tip items
            for (Item item : mItems) {
                if (item instanceof TipItem) {
                    TipItem tipItem = (TipItem) item;
                    mTipManager.registerTipItem(tipItem.getTipId(), tipItem);
                }
            }
            // Marked loaded before listeners are notified, so getPages no longer returns null when
            // they react.
            setModelLoaded();
            mFolderManager.addFolderChangeListener(mFolderChangeListener, mMainThreadHandler);
            notifyOnModelChanged();
            // Storage is written only when some step changed the model, but listeners are notified
            // either way.
            if (modelChanged) {
                writeModelToStorage(itemsRemovedFromModel);
            }
        }

    }

    /**
     * Reacts to package events. An installed package is left to the subclass. A changed or removed
     * package is synced and the gaps it leaves are packed. Availability changes are synced without
     * packing.
     */
    private class DesktopOnPackageChangeListener implements OnPackageChangeListener {
        @Override
        public void onPackageAdded(String packageName, UserHandle user) {
            addAllNewlyInstalledApps(packageName, user);
        }

        @Override
        public void onPackageChanged(String packageName, UserHandle user) {
            List<Item> itemsRemovedFromModel = new ArrayList<Item>();
            // Removed items are packed over before the write, so the stored layout has no gaps
            // where they were.
            boolean modelChanged = syncPackageChange(packageName, itemsRemovedFromModel, user);
            if (modelChanged) {
                packItems(itemsRemovedFromModel);
                writeModelToStorage(itemsRemovedFromModel);
            }
            // Notified even when nothing changed, so views refresh for a package that was only
            // updated.
            notifyOnModelChanged();
        }

        @Override
        public void onPackageRemoved(String packageName, UserHandle user) {
            List<Item> itemsRemovedFromModel = new ArrayList<Item>();
            boolean modelChanged = SyncHelper.syncPackageRemoved(mRemoveSyncable, mItems,
                    packageName, user, itemsRemovedFromModel);
            if (modelChanged) {
                packItems(itemsRemovedFromModel);
                // Unlike the change case, the write and notice go through updateModel.
                updateModel(itemsRemovedFromModel);
            }
        }

        @Override
        public void onPackagesUnavailable(String[] packageNames, UserHandle user) {
            handleAvailabilityChange(packageNames, user);
        }

        @Override
        public void onPackagesAvailable(String[] packageNames, UserHandle user) {
            handleAvailabilityChange(packageNames, user);
        }

        /**
         * Syncs each package on its own and collects everything removed, so a single write covers
         * all packages.
         */
        private void handleAvailabilityChange(String[] packageNames, UserHandle user) {
            List<Item> allItemsRemovedFromModel = new ArrayList<Item>();
            boolean modelChanged = false;
            for (String packageName : packageNames) {
                List<Item> itemsRemovedFromModel = new ArrayList<Item>();
                modelChanged |= syncPackageChange(packageName, itemsRemovedFromModel, user);
                allItemsRemovedFromModel.addAll(itemsRemovedFromModel);
            }
            notifyOnModelChanged();
            if (modelChanged) {
                writeModelToStorage(allItemsRemovedFromModel);
            }
        }

        /**
         * Hands SyncHelper the package's current activities and the installed widget sets, so
         * items of the package can be removed or kept as needed.
         */
        private boolean syncPackageChange(String packageName, List<Item> outItemsRemovedFromModel, UserHandle user) {
            Set<ActivityItem> activityItemsInPackage = mPackageHandler
                    .getActivityItemSet(packageName, user);
            Collection<UserPackage> unavailablePackages = mPackageHandler.getUnavailableApps();
            Set<UserComponentName> installedWidgets = mPackageHandler.getWidgets();
            Set<ComponentName> installedAdvWidgets = mPackageHandler.getAdvancedWidgets();
            boolean modelChanged = SyncHelper.syncPackageChanged(mRemoveSyncable,
                    getAddSyncable(), mItems, activityItemsInPackage, unavailablePackages,
                    installedWidgets, installedAdvWidgets, packageName, user,
                    outItemsRemovedFromModel);
            return modelChanged;
        }

    }

    /**
     * A new pinned shortcut is added to the model and announced, but this listener writes nothing
     * to storage.
     */
    private class DesktopOnShortcutEventListener implements
            ShortcutManager.OnShortcutEventListener {
        @Override
        public void onShortcutAdded(ShortcutItem item) {
            boolean added = addItem(item);
            if (added) {
                notifyOnModelChanged();
            }
        }
    }

}

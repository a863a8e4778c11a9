/*
 * Desktop model for the automatic mode, where newly installed apps are placed by the model itself.
 * New activity items arrive through addAllNewlyInstalledApps, which syncs them through an
 * AddSyncableApps instance. Its callback puts each item in the first free single cell of the
 * rightmost page and appends a page when none is free. This happens only once automatic mode has
 * been used, and only for items that are not on the stage, either directly or inside a stage
 * folder. Activation takes two steps: prepareToActivateModel sets a flag while the mode is still
 * unused, and the next activateModel queues a ModeMigrationDesktopSorter through
 * addOnLoadedRunnable.
 */
package com.midevo.home.desktop;

import android.content.Context;
import android.os.UserHandle;

import com.midevo.grid.GridRect;
import com.midevo.home.badge.BadgeManager;
import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.AdvWidgetItem;
import com.midevo.home.data.FolderItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemCreator;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.data.ShortcutItem;
import com.midevo.home.data.WidgetItem;
import com.midevo.home.folder.FolderManager;
import com.midevo.home.itemorganizer.GroupItemMover;
import com.midevo.home.model.AddSyncable;
import com.midevo.home.model.AddSyncableApps;
import com.midevo.home.model.AddSyncableCallback;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.model.ResourceHandler;
import com.midevo.home.model.SyncHelper;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.settings.HomeSettingsPreferenceManager;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.shortcut.ShortcutManager;
import com.midevo.home.storage.Storage;
import com.midevo.home.tip.TipManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The model used by the automatic desktop.
 */
public class AutomaticDesktopModel extends DesktopModel {

    private static final String TAG = AutomaticDesktopModel.class.getSimpleName();

    /**
     * Supplies the stage's current items; it is consulted on every add, so each check uses the
     * stage contents at that moment.
     */
    private final CallbackForStageItems mCallbackForStageItems;

    private final AddSyncable mAddSyncable;

    /**
     * When this flag is true the model will be sorted at the next call to
     * {@link #activateModel()}.
     */
    private boolean mDoInitialItemLayoutAtNextModelActivate;

    public AutomaticDesktopModel(Context context, Storage storage,
            PackageHandler packageHandler, ResourceHandler resourceHandler,
            BadgeManager badgeManager, final FolderManager folderManager,
            ShortcutManager shortcutManager, TipManager tipManager,
            ResourceManager resourceManager, ItemCreator itemCreator, UserSettings userSettings,
            CallbackForStageItems callbackForStages) {
        super(context, storage, packageHandler, resourceHandler, badgeManager, folderManager,
                shortcutManager, tipManager, resourceManager, itemCreator,
                false, "desktop_automatic",
                new AutomaticDesktopPreferenceManager(context), userSettings);
        mCallbackForStageItems = callbackForStages;
        // The callback returns true only when addItemOnLastPage succeeded.
        mAddSyncable = new AddSyncableApps(mItems, mFolderManager, new AddSyncableCallback() {
            @Override
            public boolean addItem(Item item) {
                boolean added = false;
                // Until automatic mode has been used, the callback adds nothing and returns false.
                if (HomeSettingsPreferenceManager
                        .hasAutomaticDesktopModeBeenUsed(AutomaticDesktopModel.this.mContext)) {
                    boolean isInStage = false;
                    List<Item> stageItems = mCallbackForStageItems.getItems();
                    for (Item stageItem : stageItems) {
                        // An item counts as on the stage if it equals a stage item or sits inside
                        // a stage folder; the loop stops at the first match.
                        if (((stageItem instanceof FolderItem) && folderManager
                                .folderContainsItem((FolderItem) stageItem, item))
                                || stageItem.equals(item)) {
                            isInStage = true;
                            break;
                        }
                    }
                    if (!isInStage) {
                        // Items not in the stage are added to the end of the desktop.
                        added = addItemOnLastPage(item);
                    }
                }
                return added;
            }
        });
        mDoInitialItemLayoutAtNextModelActivate = false;
    }

    /**
     * Only widgets, advanced widgets and shortcuts report true; any other item type, and null,
     * return false.
     */
    @Override
    public boolean isItemRemovable(Item item) {
        return item != null
                && (item instanceof AdvWidgetItem || item instanceof WidgetItem || item instanceof ShortcutItem);
    }

    @Override
    protected AddSyncable getAddSyncable() {
        return mAddSyncable;
    }

    @Override
    protected void addAllNewlyInstalledApps(String packageName, UserHandle user) {
        Set<ActivityItem> activitySet = mPackageHandler.getActivityItemSet(packageName, user);
        // Resources are loaded for the whole activity set only when the sync reports a change and
        // a resource handler exists; the set is copied into a list for loadResources.
        if (SyncHelper.syncPackageAdded(mAddSyncable, mItems, activitySet)
                && mResourceHandler != null) {
            mResourceHandler.loadResources(new ArrayList(activitySet));
        }
    }

    @Override
    public void prepareToActivateModel(boolean isActive) {
        // The flag is set only when the model is being activated while automatic mode is still
        // unused. It is never cleared here; only activateModel consumes it.
        if (isActive && !HomeSettingsPreferenceManager
                .hasAutomaticDesktopModeBeenUsed(mContext)) {
            mDoInitialItemLayoutAtNextModelActivate = true;
        }
    }

    @Override
    public void activateModel() {
        if (mDoInitialItemLayoutAtNextModelActivate) {
            // The flag is cleared before queuing, so repeated activate calls run the migration
            // sort at most once per prepare.
            mDoInitialItemLayoutAtNextModelActivate = false;
            addOnLoadedRunnable(new Runnable() {
                @Override
                public void run() {
                    ModeMigrationDesktopSorter sorter = new ModeMigrationDesktopSorter(mContext,
                            mPackageHandler, mResourceHandler, mFolderManager, mItemCreator,
                            mCallbackForStageItems);
                    sorter.sort(AutomaticDesktopModel.this, 0);
                }
            });
        }
    }

    @Override
    public String getStagePageViewName() {
        return "stage_dynamic";
    }

    /**
     * @param item The item to add.
     * @return true if the item could be added, otherwise false.
     */
    private boolean addItemOnLastPage(Item item) {
        // Example: with pages 0 to 2 and page 2 full, no vacant cell is found, so a page is
        // appended and the item goes to column 0, row 0 of the new rightmost page.
        final int lastPage = getRightPageId();
        ItemLocation location = getFirstVacantLocationOnPage(
                lastPage,
                1,
                1);
        if (location == null) {
            location = new ItemLocation(lastPage + 1, 0, 0,
                    1,
                    1);
            appendPage();
            // The page id is re-read after appendPage, so the location uses the id the model now
            // reports as rightmost instead of the lastPage + 1 value.
            location.page = getRightPageId();
        }
        item.setLocation(location);
        // The item is tagged with this model's page view name before it is added to the desktop.
        item.setPageViewName(getPageViewName());
        return addItemToDesktop(item);
    }

    /**
     * Returns the first position, scanning row by row and left to right within each row, where a
     * colSpan by rowSpan rectangle is free on the given page, or null when there is none.
     */
    private ItemLocation getFirstVacantLocationOnPage(int page, int colSpan, int rowSpan) {
        // Builds an occupancy map of the page grid from the items already on it.
        GroupItemMover itemMap = new GroupItemMover(getColumnSpan(), getRowSpan());

        // Add all items in page to itemMap
        List<Item> pageItems = getItemsOnPage(page);
        for (Item item : pageItems) {
            itemMap.addToMap(item.getLocation().grid);
        }

        GridRect itemGrid = new GridRect();
        itemGrid.colSpan = colSpan;
        itemGrid.rowSpan = rowSpan;
        ItemLocation location = null;
        // check if the item could fit somewhere on page.
        for (int row = 0; location == null && row < getRowSpan(); ++row) {
            for (int col = 0; location == null && col < getColumnSpan(); ++col) {
                itemGrid.col = col;
                itemGrid.row = row;
                if (itemMap.isFree(itemGrid)) {
                    location = new ItemLocation(page, col, row, colSpan, rowSpan);
                }
            }
        }
        return location;
    }

    /**
     * Gives the model read access to the stage's items without holding the stage model itself.
     */
    public interface CallbackForStageItems {
        /**
         * @return All items in the stage model.
         */
        List<Item> getItems();
    }

}

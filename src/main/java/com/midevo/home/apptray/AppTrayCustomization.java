/*
 * Collects the app tray's customization: the base class parses the default and custom XML
 * resources, this class accepts only the groups in SUPPORTED_TAGS, and each added item is placed
 * into a PagedList sized by the grid's columns and rows from resources. The "app-tray" group may
 * set the sort order. store flattens the collected pages into items carrying their page and slot,
 * writes them to storage under "apptray" and saves the sort order; clearData wipes both the stored
 * items and the preferences.
 */
package com.midevo.home.apptray;

import android.content.Context;

import com.midevo.home.R;
import com.midevo.home.apptray.AppTrayPreferenceManager.SortMode;
import com.midevo.home.customization.PageViewCustomization;
import com.midevo.home.data.FolderItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.folder.FolderManager;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.storage.Storage;
import com.midevo.home.util.HomeUtils;
import com.midevo.home.util.PagedList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class AppTrayCustomization extends PageViewCustomization {
    private static final String[] SUPPORTED_TAGS = {
            "activities", "app-tray", "folders", "remove-folders"
    };

    /**
     * Grid size read from resources; their product is the number of slots on one page.
     */
    private final int mColSpan, mRowSpan;
    private final Storage mStorage;
    /**
     * Holds the items collected during parsing, page by page, until getItems flattens them.
     */
    private final PagedList<Item> mCache;

    /**
     * Stays own order unless the "app-tray" group supplies a sorting-order key.
     */
    private AppTrayPreferenceManager.SortMode mSortMode = SortMode.OWN_ORDER;

    public AppTrayCustomization(Context context, PackageHandler packageHandler,
            FolderManager folderManager, Storage storage, ResourceManager resourceManager) {
        super(context, packageHandler, folderManager);
        mColSpan = resourceManager.getInteger(R.integer.apptray_grid_columns);
        mRowSpan = resourceManager.getInteger(R.integer.apptray_grid_rows);
        mStorage = storage;
        mCache = new PagedList<Item>(mColSpan * mRowSpan);
    }

    @Override
    public void clearData() {
        mStorage.clear(getPageViewName());
        AppTrayPreferenceManager.clearPreferences(mContext);
    }

    @Override
    public int getCustomizationIdentifier() {
        return mContext.getResources().getInteger(R.integer.apptray_customization_id);
    }

    @Override
    protected boolean supportsGroup(String groupType) {
        return HomeUtils.arrayContains(SUPPORTED_TAGS, groupType);
    }

    @Override
    protected boolean handleKey(String groupType, HashMap<String, String> keys) {
        // The "app-tray" group counts as handled even without a sorting-order key; every other
        // group reports false.
        boolean value;
        if ("app-tray".equals(groupType)) {
            String order = keys.get("sorting-order");
            if (order != null) {
                mSortMode = convertSortMode(order);
            }
            value = true;
        } else {
            value = false;
        }
        return value;
    }

    @Override
    protected void removeOverlappingItems(Item item) {
        // no overlapping items that need to be removed here
    }

    @Override
    protected boolean isWithinBounds(ItemLocation location) {
        // Valid slots are 0 through columns times rows minus one; -1 means no slot given and is
        // accepted so the item can be placed automatically. The page is not checked here.
        return (location.position >= 0 && location.position < mColSpan * mRowSpan)
                || location.position == -1;
    }

    @Override
    protected boolean onAddItem(Item item) {
        ItemLocation location = item.getLocation();

        // With no location or slot -1 the item is placed automatically; since addNewItemsLast
        // returns true, it is appended after the last item.
        if (location == null || item.getLocation().position == -1) {
            // No given position, so place the item automatically
            if (addNewItemsLast()) {
                mCache.addLast(item);
            } else {
                mCache.addInFirstAvailableLocation(item);
            }
        } else {
            // A given page and slot are inserted with expandInsert. Either way the add is reported
            // as successful.
            mCache.expandInsert(location.page, location.position, item);
        }
        return true;
    }

    @Override
    protected boolean onRemoveItem(Item item) {
        boolean itemWasRemoved = false;
        // Keeps removing until none is left, so duplicate entries all go; returns true if at least
        // one was removed.
        while (mCache.remove(item)) {
            itemWasRemoved = true;
        }
        return itemWasRemoved;
    }

    @Override
    protected String getPageViewName() {
        return "apptray";
    }

    @Override
    protected XmlPullParser getDefaultResource() {
        return getXmlResource(R.xml.apptray_default);
    }

    @Override
    protected XmlPullParser getCustomSettingsResource() {
        return getXmlResource(R.xml.apptray_custom);
    }

    @Override
    protected boolean addActivity(int page, int position, int gridX, int gridY, String id,
            String label, String url) {
        // Any earlier entry with the same label and url is removed first, so the activity is held
        // only once.
        removeActivityItem(label, url);
        return super.addActivity(page, position, gridX, gridY, id, label, url);
    }

    @Override
    protected boolean addFolder(int page, int position, int gridX, int gridY, String id,
            String label, String icon) {
        // A folder with the same label, id and page view is built only to match and remove an
        // earlier entry before the base adds the folder.
        FolderItem folder = new FolderItem(label, id);
        folder.setPageViewName(getPageViewName());
        removeItem(folder);
        return super.addFolder(page, position, gridX, gridY, id, label, icon);
    }

    @Override
    protected List<Item> getItems() {
        ArrayList<Item> items = new ArrayList<Item>();
        int max = mCache.getMaxPageSize();
        for (int i = 0; i < mCache.getNumberOfPages(); ++i) {
            List<Item> pageList = mCache.getPage(i);
            if (pageList != null) {
                // Reads at most one page's capacity from each page and skips empty slots, but
                // positions remain slot indices: an item after an empty slot 1 gets position 2.
                for (int j = 0; j < max && j < pageList.size(); ++j) {
                    Item item = mCache.get(i, j);
                    if (item != null) {
                        ItemLocation loc = item.getLocation();
                        loc.page = i;
                        loc.position = j;
                        // App tray items have no place of their own in a grid, so the grid column
                        // and row are reset to zero.
                        loc.grid.col = 0;
                        loc.grid.row = 0;
                        items.add(item);
                    }
                }
            }
        }
        return items;
    }

    @Override
    protected void store() {
        // Items are written under "apptray" before the sort order collected from the XML is saved.
        mStorage.insertPageViewItems(getPageViewName(), getItems());
        storeSortOrder(mSortMode);
    }

    private void storeSortOrder(AppTrayPreferenceManager.SortMode newSortMode) {
        AppTrayPreferenceManager.storeCustomizationSortOrderSync(mContext, newSortMode);
    }

    /**
     * Maps the XML sorting values to sort modes; any other value falls back to own order.
     */
    private AppTrayPreferenceManager.SortMode convertSortMode(String sorting) {
        AppTrayPreferenceManager.SortMode mode;
        if ("free".equals(sorting)) {
            mode = SortMode.OWN_ORDER;
        } else if ("alpha".equals(sorting)) {
            mode = SortMode.ALPHABETICAL;
        } else if ("most-used".equals(sorting)) {
            mode = SortMode.MOST_USED;
        } else if ("recent-inst".equals(sorting)) {
            mode = SortMode.RECENTLY_INSTALLED;
        } else if ("work".equals(sorting)) {
            mode = SortMode.WORK;
        } else {
            // Fall back to own order for unknown values
            mode = SortMode.OWN_ORDER;
        }

        return mode;
    }

    /**
     * @return True if new items should be added last, false if they
     *         should be added into index holes before adding them last.
     */
    private boolean addNewItemsLast() {
        return true;
    }
}

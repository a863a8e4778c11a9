package com.midevo.home.stage;

import android.content.Context;

import com.midevo.home.customization.PageViewCustomization;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.folder.FolderManager;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.storage.Storage;
import com.midevo.home.util.HomeUtils;
import com.midevo.home.util.LimitedSlotList;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds support for the following customization tags:
 * <ul>
 * <li>{@code <activities>}</li>
 * <li>{@code <remove-activities>}</li>
 * <li>{@code <shortcuts>}</li>
 * <li>{@code <remove-shortcuts>}</li>
 * <li>{@code <internal-functions>}</li>
 * <li>{@code <folders>}</li>
 * <li>{@code <remove-folders>}</li>
 * </ul>
 */
public abstract class StageCustomization extends PageViewCustomization {

    private static final String[] SUPPORTED_TAGS = {
            "activities", "remove-activities", "shortcuts", "remove-shortcuts", "internal-functions", "folders",
            "remove-folders"
    };

    private final int mSize;
    private final Storage mStorage;
    protected final LimitedSlotList<Item> mSlotList;

    /**
     * Create a new stage component customization instance.
     * @param context the context.
     * @param packageHandler the package handler.
     * @param folderManager the folder manager.
     * @param storage the storage.
     * @param size the number of slots in stage.
     */
    public StageCustomization(Context context, PackageHandler packageHandler, FolderManager folderManager, Storage storage,
            int size) {
        super(context, packageHandler, folderManager);
        mSize = size;
        mStorage = storage;
        // The slot list holds exactly mSize slots. Empty slots read as null in getItems.
        mSlotList = new LimitedSlotList<Item>(mSize);
    }

    @Override
    public void clearData() {
        mStorage.clear(getPageViewName());
    }

    @Override
    protected void store() {
        mStorage.insertPageViewItems(getPageViewName(), getItems());
    }

    @Override
    protected boolean supportsGroup(String groupType) {
        return HomeUtils.arrayContains(SUPPORTED_TAGS, groupType);
    }

    @Override
    protected void removeOverlappingItems(Item item) {
        int pos = item.getLocation().position;
        // Position -1 means the item has no fixed slot, so there is nothing to clear.
        if (pos != -1) {
            mSlotList.remove(pos);
        }
    }

    @Override
    protected boolean isWithinBounds(ItemLocation location) {
        // -1 is accepted as an unplaced item. Otherwise the position must fall within 0 to mSize -
        // 1.
        return ((location.position >= 0 && location.position < mSize) || location.position == -1);
    }

    @Override
    protected boolean onRemoveItem(Item item) {
        return mSlotList.remove(item);
    }

    @Override
    protected List<Item> getItems() {
        final ArrayList<Item> collection = new ArrayList<Item>();
        for (int i = 0; i < mSlotList.size(); i++) {
            final Item item = mSlotList.get(i);
            if (item != null) {
                // Locations are rewritten to page 0 and the slot index, so stored positions always
                // match the slot list.
                item.setLocation(new ItemLocation(0, i));
                collection.add(item);
            }
        }
        return collection;
    }
}

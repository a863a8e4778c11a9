package com.midevo.home.model;

import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.FolderItem;
import com.midevo.home.data.Item;
import com.midevo.home.folder.FolderManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds activity items found during sync, skipping any that already sit inside one of the model's
 * folders.
 */
public class AddSyncableApps implements AddSyncable {
    private final FolderManager mFolderManager;
    private final List<Item> mItems;
    private final AddSyncableCallback mAddSyncableCallback;

    public AddSyncableApps(List<Item> items, FolderManager folderManager,
            AddSyncableCallback addSyncableCallback) {
        mItems = items;
        mFolderManager = folderManager;
        mAddSyncableCallback = addSyncableCallback;
    }

    @Override
    public boolean addDuringSync(Item item) {
        // Items of any type other than ActivityItem are never added here and always yield false.
        if (item instanceof ActivityItem) {
            // Due to syncing not being complete, there may already exist an
            // exact equivalent of this item in the page view. Copy this item
            // so that we don't use the existing item.
            ActivityItem activityItemToAdd = new ActivityItem((ActivityItem)item);
            // The folder check runs on the copy; it must match by equivalence rather than identity
            // for the skip to work.
            boolean existAlready = existsInFolder(activityItemToAdd);
            if (!existAlready) {
                // Don't add items that are already in a folder
                return mAddSyncableCallback.addItem(activityItemToAdd);
            }
        }

        return false;
    }

    /**
     * Rebuilt on every call, so folders added to the list between calls are seen without caching.
     */
    private List<FolderItem> getFolders() {
        List<FolderItem> folderItems = new ArrayList<FolderItem>();
        for (Item item : mItems) {
            if (item instanceof FolderItem) {
                folderItems.add((FolderItem)item);
            }
        }

        return folderItems;
    }

    /**
     * Only top-level folders in the item list are searched; returns false when there are none.
     */
    private boolean existsInFolder(Item source) {
        List<FolderItem> folders = getFolders();
        for (FolderItem folder : folders) {
            if (mFolderManager.folderContainsItem(folder, source)) {
                return true;
            }
        }

        return false;
    }
}

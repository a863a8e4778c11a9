/*
 * Builds display resources for folder items. A real resource combines the folder name, the bitmaps
 * of the folder's miniature items (obtained through the preloader) and a badge from the folder
 * manager. The placeholder uses one shared default icon instead. That icon is built in the
 * constructor and rebuilt by a settings listener whenever the icon size changes; the listener
 * stays registered until onDestroy removes it. Releasing a folder resource releases each miniature
 * item's resource through the preloader, and deleting one also drops the folder from the folder
 * manager's cache.
 */
package com.midevo.home.presenter.resource;

import android.content.Context;
import android.graphics.Bitmap;

import com.midevo.home.HomeApplication;
import com.midevo.home.R;
import com.midevo.home.bitmap.IconUtilities;
import com.midevo.home.data.FolderItem;
import com.midevo.home.data.Item;
import com.midevo.home.folder.FolderManager;
import com.midevo.home.model.ResourceItem;
import com.midevo.home.model.ResourceLoader;
import com.midevo.home.model.ResourcePreloader;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.settings.UserSettings.IconType;
import com.midevo.home.settings.UserSettings.UserSettingsListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Resource loader for folders.
 */
public class FolderResourceLoader implements ResourceLoader {
    private final Context mContext;
    private final FolderManager mFolderManager;
    private final UserSettings mUserSettings;
    private final UserSettingsListener mUserSettingsListener;
    /**
     * Shared placeholder icon for every folder. It is reassigned, not modified, when the icon size
     * changes.
     */
    private Bitmap mFolderDefaultIcon;

    public FolderResourceLoader(Context context, FolderManager folderManager,
            UserSettings userSettings) {
        mContext = context;
        mFolderManager = folderManager;
        mUserSettings = userSettings;
        // Must run after mContext and mUserSettings are assigned, because loadDefaultIcon reads
        // both.
        loadDefaultIcon();
        mUserSettingsListener = new UserSettingsListener.Adapter() {
            @Override
            public void onIconSizeChanged() {
                loadDefaultIcon();
            }
        };
        userSettings.addUserSettingsListener(mUserSettingsListener);
    }

    private void loadDefaultIcon() {
        ResourceManager rm = HomeApplication.getResourceManager(mContext);
        // Two more than the regular resource icon size, used for both width and height; a setting
        // of 48 gives a 50 by 50 default icon.
        int iconSize = mUserSettings.getIconSize(IconType.ICON_RESOURCE) + 2;
        Bitmap backgroundBitmap = rm.getBitmap(R.drawable.screenshot_folder);
        mFolderDefaultIcon = IconUtilities.createIconBitmap(backgroundBitmap,
                mContext, iconSize, iconSize, 0, true);
    }

    @Override
    public void onDestroy() {
        mUserSettings.removeUserSettingsListener(mUserSettingsListener);
    }

    @Override
    public ResourceItem getResource(Context context, Item item,
            ResourcePreloader preLoader) {
        // Only folder items are expected here; any other Item type fails this cast with a
        // ClassCastException.
        FolderItem folder = (FolderItem) item;
        List<Bitmap> miniatures = null;
        List<Item> miniatureItems = mFolderManager.getFolderItemMiniatures(folder);
        List<ResourceItem> miniatureResources;
        // For a null or empty miniature list, miniatures stays null rather than empty, and
        // FolderResource receives null.
        if (miniatureItems != null && miniatureItems.size() > 0) {
            miniatureResources = new ArrayList<ResourceItem>();
            for (Item miniatureItem : miniatureItems) {
                ResourceItem miniatureResource = preLoader.getResource(miniatureItem);
                // Items the preloader has no resource for are skipped, so there can be fewer
                // miniature bitmaps than miniature items.
                if (miniatureResource != null) {
                    miniatureResources.add(miniatureResource);
                }
            }
            miniatures = getBitmaps(miniatureResources);
        }
        String badgeMessage = mFolderManager.getBadge(item.getUniqueId());
        // The full miniatureItems list is passed along, including items that produced no bitmap;
        // releaseResource later walks exactly this list.
        return new FolderResource(context, ((FolderItem) item).getName(), miniatures,
                miniatureItems, badgeMessage, mUserSettings);
    }

    @Override
    public ResourceItem updateResource(Context context, Item item, ResourceItem oldResource) {
        if (oldResource instanceof FolderResource) {
            FolderResource folderResource = (FolderResource) oldResource;
            // Resources reporting themselves as default get no badge refresh; real ones have their
            // badge replaced in place, and the same object is returned.
            if (!oldResource.isDefault()) {
                String badgeMessage = mFolderManager.getBadge(item.getUniqueId());
                folderResource.setBadge(badgeMessage);
            }
        }
        return oldResource;
    }

    @Override
    public ResourceItem getDefaultResource(Context context, Item item) {
        return new FolderResource(context, ((FolderItem) item).getName(), mFolderDefaultIcon,
                mUserSettings);
    }

    @Override
    public int getLoaderId() {
        return R.id.folder_resource_loader_id;
    }

    @Override
    public boolean releaseResource(boolean fromCache, Item item, ResourceItem resource,
            ResourcePreloader preLoader) {
        List<Item> folderItems = null;
        // A null resource passes the cast and simply leaves folderItems null, so nothing is
        // released.
        FolderResource folderResource = (FolderResource) resource;
        if (folderResource != null) {
            folderItems = folderResource.getFolderItems();
        }
        if (folderItems != null) {
            // release all folder items
            for (Item folderItem : folderItems) {
                // Each folder item is released with fromCache false, whatever this call's own
                // fromCache was; the method reports true in every case.
                preLoader.releaseResource(false, folderItem);
            }
        }
        return true;
    }

    @Override
    public boolean deleteResource(Item item, ResourceItem resource,
            ResourcePreloader preLoader) {
        FolderItem folderItem = (FolderItem) item;
        // The miniatures are released before the folder is removed from the folder manager's
        // cache.
        releaseResource(true, folderItem, resource, preLoader);
        mFolderManager.removeCachedFolder(folderItem);
        return true;
    }

    @Override
    public void resourceUnavailable(ResourceItem resourceItem) {
        // Not supported for folders.
    }

    /**
     * Returns the bitmaps in input order. A null list gives an empty list, and null entries, null
     * bitmaps and resources other than activity or shortcut resources are skipped.
     */
    private List<Bitmap> getBitmaps(List<ResourceItem> resourceItems) {
        List<Bitmap> bitmaps = new ArrayList<Bitmap>();
        if (resourceItems != null) {
            for (ResourceItem resourceItem : resourceItems) {
                if (resourceItem != null) {
                    Bitmap bmp = null;
                    if (resourceItem instanceof ActivityResource) {
                        bmp = ((ActivityResource) resourceItem).getBitmap();
                    } else if (resourceItem instanceof ShortcutResource) {
                        bmp = ((ShortcutResource) resourceItem).getBitmap();
                    }
                    if (bmp != null) {
                        bitmaps.add(bmp);
                    }
                }
            }
        }
        return bitmaps;
    }
}

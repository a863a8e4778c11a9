/*
 * Decides whether an item may be offered uninstall or disable, leaving package checks to
 * PackageHandler. A shortcut is first converted to a launcher activity item, and gets false if the
 * conversion returns null.
 */
package com.midevo.home;

import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.FolderItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ShortcutItem;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.shortcut.ShortcutUtils;

public class ItemViewOptionChecker {

    private final PackageHandler mPackageHandler;


    public ItemViewOptionChecker(PackageHandler packageHandler) {
        mPackageHandler = packageHandler;
    }

    /**
     * Folders are always uninstallable; item types other than activity, shortcut and folder never
     * are.
     */
    public boolean isUninstallable(Item item) {
        boolean result = false;
        if (item instanceof ActivityItem) {
            result = isActivityItemUninstallable((ActivityItem) item);
        } else if (item instanceof ShortcutItem) {
            ActivityItem convertedActivityItem = ShortcutUtils.createLauncherActivityFromShortcut((ShortcutItem) item);
            if (convertedActivityItem != null) {
                result = isActivityItemUninstallable(convertedActivityItem);
            }
        } else if (item instanceof FolderItem) {
            result = true;
        }
        return result;
    }

    /**
     * Unlike uninstall, folders and other types are never disableable.
     */
    public boolean isDisableable(Item item) {
        boolean result = false;
        if (item instanceof ActivityItem) {
            result = mPackageHandler.isActivityDisableable((ActivityItem) item);
        } else if (item instanceof ShortcutItem) {
            ActivityItem convertedActivityItem = ShortcutUtils.createLauncherActivityFromShortcut((ShortcutItem) item);
            if (convertedActivityItem != null) {
                result = mPackageHandler.isActivityDisableable(convertedActivityItem);
            }
        }
        return result;
    }

    /**
     * An activity also counts as uninstallable when PackageHandler reports it as not installed.
     */
    private boolean isActivityItemUninstallable(ActivityItem item) {
        return mPackageHandler.isActivityUninstallable(item) || !mPackageHandler.isActivityInstalled(item);
    }

}

/*
 * Serves as the desktop model for manual mode. It reuses the base model under the page view name
 * "desktop" with a manual preference manager, and overrides the hooks for adding newly installed
 * apps, preparing for activation and activating so that they do nothing.
 */
package com.midevo.home.desktop;

import android.content.Context;
import android.os.UserHandle;

import com.midevo.home.badge.BadgeManager;
import com.midevo.home.data.ItemCreator;
import com.midevo.home.folder.FolderManager;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.model.ResourceHandler;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.shortcut.ShortcutManager;
import com.midevo.home.storage.Storage;
import com.midevo.home.tip.TipManager;

public class ManualDesktopModel extends DesktopModel {

    public ManualDesktopModel(Context context, Storage storage, PackageHandler packageHandler,
                              ResourceHandler resourceHandler, BadgeManager badgeManager,
                              FolderManager folderManager, ShortcutManager shortcutManager,
                              TipManager tipManager, ResourceManager resourceManager,
                              ItemCreator itemCreator,
                              boolean hasAnyPackageBeenAddedOnUpgrade,
                              UserSettings userSettings) {
        super(context, storage, packageHandler, resourceHandler, badgeManager,
                folderManager, shortcutManager, tipManager, resourceManager,
                itemCreator, hasAnyPackageBeenAddedOnUpgrade, "desktop",
                new ManualDesktopPreferenceManager(context), userSettings);
    }

    @Override
    protected void addAllNewlyInstalledApps(String packageName, UserHandle userHandle) {
        // No new apps are added to the manual desktop
    }

    @Override
    protected void prepareToCompressItemsIfNeeded() {
        // Only when the upgrade preferences ask for compression are the items stored under the
        // "stage" page view loaded into mUpgradeStageItems; otherwise that field is left as it
        // was.
        if (mUpgradePreferences.shouldCompressDesktopItems()) {
            mUpgradeStageItems = mStorage.getPageViewItems("stage");
        }
    }

    @Override
    public String getStagePageViewName() {
        // Must match the name used by prepareToCompressItemsIfNeeded to read stage items from
        // storage.
        return "stage";
    }

    @Override
    public void prepareToActivateModel(boolean automaticModeIsSelected) {
        // No preparation required
    }

    @Override
    public void activateModel() {
        // Nothing to do
    }
}

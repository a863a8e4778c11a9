package com.midevo.home;

import android.content.Context;

import com.midevo.home.apptray.AppTrayCustomization;
import com.midevo.home.badge.BadgeUpgradeCustomization;
import com.midevo.home.customization.Customization;
import com.midevo.home.customization.CustomizationFactory;
import com.midevo.home.desktop.AutomaticDesktopCustomization;
import com.midevo.home.desktop.ManualDesktopCustomization;
import com.midevo.home.folder.FolderManager;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.search.SearchSuggestionsCustomization;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.stage.StageDynamicCustomization;
import com.midevo.home.stage.StageFixedCustomization;
import com.midevo.home.storage.Storage;

import java.util.ArrayList;
import java.util.List;

/**
 * Customization factory implementation for creating application customization instances.
 * Customizations are kept in the order they are created in.
 * Simple settings are gathered in {@link ApplicationCustomization} instance.
 */
public class ApplicationCustomizationFactory implements CustomizationFactory {
    private final List<Customization> mCustomizations;

    /**
     * Creates the customization instances.
     * @param context Context used for retrieving data from resources.
     * @param packageHandler Model providing installed applications in the system.
     * @param folderManager Provides folder models for the folder data loading.
     * @param storage Updated with contents from settings documents.
     * @param resourceManager Resource manager passed to the customizations.
     * @param userSettings User settings passed to the search suggestions customization.
     */
    public ApplicationCustomizationFactory(Context context, PackageHandler packageHandler,
            FolderManager folderManager, Storage storage,
            ResourceManager resourceManager, UserSettings userSettings) {
        // The capacity matches the eight customizations added below.
        mCustomizations = new ArrayList<Customization>(8);
        // Creation order is kept in the list, and customizations are handled in that order.
        mCustomizations.add(new ManualDesktopCustomization(context, packageHandler, folderManager,
                storage, resourceManager, true));

        mCustomizations.add(new AutomaticDesktopCustomization(context, packageHandler,
                folderManager, storage, resourceManager, false));
        mCustomizations.add(new AppTrayCustomization(context, packageHandler,
                folderManager, storage, resourceManager));
        mCustomizations.add(new StageFixedCustomization(context, packageHandler,
                folderManager, storage, resourceManager));
        mCustomizations.add(new StageDynamicCustomization(context, packageHandler,
                folderManager, storage, resourceManager));
        mCustomizations.add(new SearchSuggestionsCustomization(context, packageHandler,
                storage, userSettings));
        mCustomizations.add(new BadgeUpgradeCustomization(context, storage));
        // The simple settings come last, after the model customizations.
        mCustomizations.add(new ApplicationCustomization(context));
    }

    @Override
    public List<Customization> getCustomizations() {
        return mCustomizations;
    }
}

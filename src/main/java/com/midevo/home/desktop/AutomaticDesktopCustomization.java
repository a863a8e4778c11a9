/*
 * Configures the automatic desktop by passing the superclass its own page count and home page from
 * resources, the "desktop_automatic" name and an automatic preference manager. It also points the
 * superclass at the automatic default and custom XML resources. Each activity added during
 * customization first removes any existing activity item with the same title and target. When
 * preCustomization runs with a nonzero mask, it also calls updateAutomaticDesktopSetting with
 * false and "Default".
 */
package com.midevo.home.desktop;

import android.content.Context;

import com.midevo.home.R;
import com.midevo.home.folder.FolderManager;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.settings.HomeSettingsPreferenceManager;
import com.midevo.home.storage.Storage;

import org.xmlpull.v1.XmlPullParser;

/**
 * Automatic desktop customization is different from normal desktop customization as it removes
 * duplicated activity items.
 */
public class AutomaticDesktopCustomization extends DesktopCustomization {

    public AutomaticDesktopCustomization(Context context, PackageHandler packageHandler,
            FolderManager folderManager, Storage storage, ResourceManager resourceManager,
            boolean forceReset) {
        super(context, packageHandler, folderManager, storage, resourceManager, resourceManager
                .getInteger(R.integer.default_nbr_desktop_pages_automatic), resourceManager
                .getInteger(R.integer.default_home_desktop_page_automatic),
                "desktop_automatic",
                new AutomaticDesktopPreferenceManager(context), forceReset);
    }

    @Override
    public int getCustomizationIdentifier() {
        return mContext.getResources().getInteger(R.integer.automatic_desktop_customization_id);
    }

    @Override
    protected XmlPullParser getDefaultResource() {
        return getXmlResource(R.xml.desktop_automatic_default);
    }

    @Override
    protected XmlPullParser getCustomSettingsResource() {
        return getXmlResource(R.xml.desktop_automatic_custom);
    }

    @Override
    protected boolean addActivity(int page, int pageId, int col, int row, String iconPath,
            String title, String target) {
        // Removing first means the following add leaves a single copy at the requested page and
        // cell; the return value reflects only the add.
        removeActivityItem(title, target);
        return super.addActivity(page, pageId, col, row, iconPath, title, target);
    }

    @Override
    public void preCustomization(int mask) {
        super.preCustomization(mask);
        // A zero mask leaves the stored automatic-desktop setting untouched.
        if (mask != 0) {
            HomeSettingsPreferenceManager.updateAutomaticDesktopSetting(false,
                    "Default",
                    mContext.getApplicationContext());
        }
    }
}

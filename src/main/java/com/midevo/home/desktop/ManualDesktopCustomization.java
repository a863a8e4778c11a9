/*
 * Sets up the manual desktop's customization. It passes the base class the minimum page count and
 * default home page read from integer resources, the name "desktop", a manual preference manager
 * and the preloaded-items flag, and supplies the XML resources for the default and custom layouts.
 */
package com.midevo.home.desktop;

import android.content.Context;

import com.midevo.home.R;
import com.midevo.home.folder.FolderManager;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.storage.Storage;

import org.xmlpull.v1.XmlPullParser;

public class ManualDesktopCustomization extends DesktopCustomization {

    public ManualDesktopCustomization(Context context, PackageHandler packageHandler,
                                      FolderManager folderManager, Storage storage,
                                      ResourceManager resourceManager, boolean hasUserDisabledPreloadedItems) {
        super(context, packageHandler, folderManager, storage, resourceManager,
                resourceManager.getInteger(R.integer.min_nbr_desktop_pages),
                resourceManager.getInteger(R.integer.default_home_desktop_page),
                "desktop", new ManualDesktopPreferenceManager(context),
                hasUserDisabledPreloadedItems);
    }

    @Override
    public int getCustomizationIdentifier() {
        // The identifier comes from an integer resource read through the context rather than
        // through the resource manager.
        return mContext.getResources().getInteger(R.integer.manual_customization_id);
    }

    @Override
    protected XmlPullParser getDefaultResource() {
        return getXmlResource(R.xml.default_manual);
    }

    @Override
    protected XmlPullParser getCustomSettingsResource() {
        return getXmlResource(R.xml.default_custom);
    }
}

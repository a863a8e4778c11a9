/*
 * Keeps stage items in the order they are added, with no fixed cells. Its capacity comes from the
 * stage_dynamic_max_items resource and its defaults and custom settings from the stage_dynamic XML
 * resources.
 */
package com.midevo.home.stage;

import android.content.Context;

import com.midevo.home.R;
import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.Item;
import com.midevo.home.folder.FolderManager;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.storage.Storage;

import org.xmlpull.v1.XmlPullParser;

/**
 * Handles the stage with a dynamic number of cells.
 */
public class StageDynamicCustomization extends StageCustomization {

    public StageDynamicCustomization(Context context, PackageHandler packageHandler,
            FolderManager folderManager, Storage storage, ResourceManager resourceManager) {
        super(context, packageHandler, folderManager, storage, resourceManager
                .getInteger(R.integer.stage_dynamic_max_items));
    }

    @Override
    public String getPageViewName() {
        return "stage_dynamic";
    }

    @Override
    public int getCustomizationIdentifier() {
        return mContext.getResources().getInteger(R.integer.stage_dynamic_customization_id);
    }

    @Override
    protected XmlPullParser getDefaultResource() {
        return getXmlResource(R.xml.stage_dynamic_default);
    }

    @Override
    protected XmlPullParser getCustomSettingsResource() {
        return getXmlResource(R.xml.stage_dynamic_custom);
    }

    @Override
    protected boolean onAddItem(Item item) {
        if (item instanceof ActivityItem) {
            // removeItem is called until it returns false, so every existing match of an activity
            // item is removed first and the item ends up listed once.
            while (removeItem(item)) {
                // Remove possible duplicates.
            }
        }
        // The position is set to the list size measured after any removals; with 3 items left, the
        // new item gets position 3, its index once appended.
        item.getLocation().position = mSlotList.size();
        return mSlotList.add(item);
    }
}

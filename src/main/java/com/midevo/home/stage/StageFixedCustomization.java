/*
 * Keeps stage items in stored slots, with capacity from the stage_max_items resource and defaults
 * and custom settings from the stage XML resources.
 */
package com.midevo.home.stage;

import android.content.Context;

import com.midevo.home.R;
import com.midevo.home.data.Item;
import com.midevo.home.folder.FolderManager;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.storage.Storage;

import org.xmlpull.v1.XmlPullParser;

/**
 * Handles the stage with a fixed number of cells.
 */
public class StageFixedCustomization extends StageCustomization {

    public StageFixedCustomization(Context context, PackageHandler packageHandler,
            FolderManager folderManager, Storage storage, ResourceManager resourceManager) {
        super(context, packageHandler, folderManager, storage, resourceManager
                .getInteger(R.integer.stage_max_items));
    }

    @Override
    public String getPageViewName() {
        return "stage";
    }

    @Override
    public int getCustomizationIdentifier() {
        return mContext.getResources().getInteger(R.integer.stage_customization_id);
    }

    @Override
    protected XmlPullParser getDefaultResource() {
        return getXmlResource(R.xml.stage_default);
    }

    @Override
    protected XmlPullParser getCustomSettingsResource() {
        return getXmlResource(R.xml.stage_custom);
    }

    @Override
    protected boolean onAddItem(Item item) {
        // A position of -1 appends the item; any other position puts it into that slot with set,
        // so position 2 fills the third slot.
        int p = item.getLocation().position;
        return p != -1 ? mSlotList.set(p, item) : mSlotList.add(item);
    }
}

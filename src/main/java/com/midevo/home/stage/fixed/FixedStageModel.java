/*
 * Stage data model stored under the name "stage", whose capacity comes from the stage_max_items
 * integer resource; items are never packed automatically, and the movement range is one less than
 * that capacity.
 */
package com.midevo.home.stage.fixed;

import android.content.Context;

import com.midevo.home.R;
import com.midevo.home.badge.BadgeManager;
import com.midevo.home.data.ItemCreator;
import com.midevo.home.folder.FolderManager;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.model.ResourceHandler;
import com.midevo.home.stage.StageModel;
import com.midevo.home.storage.Storage;

public class FixedStageModel extends StageModel {

    public FixedStageModel(Storage storage, PackageHandler packageHandler, ResourceHandler resourceHandler,
            BadgeManager badgeManager, FolderManager folderManager, ItemCreator itemCreator, Context context) {
        super("stage", storage, packageHandler, resourceHandler, badgeManager, folderManager, itemCreator,
                context.getResources().getInteger(R.integer.stage_max_items));
    }

    @Override
    public void packItems(int plusDelta) {
        // Can't pack automatically in this implementation.
    }

    @Override
    public int getMaximumMovementRange() {
        // With stage_max_items set to 5 this returns 4; a capacity of 0 would give -1.
        return getMaxNumberOfItems() - 1;
    }
}

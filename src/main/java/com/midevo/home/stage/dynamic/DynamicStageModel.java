/*
 * Stage model whose maximum item count comes from an integer resource and whose items sit in one
 * row of consecutive positions. packItems sorts items by position, renumbers the located ones from
 * 0 upward leaving toPosition empty, then notifies listeners of the new order. The movement range
 * is the whole list size, and removals from a package sync re-pack through the no-argument
 * packItems.
 */
package com.midevo.home.stage.dynamic;

import android.content.Context;

import com.midevo.home.R;
import com.midevo.home.badge.BadgeManager;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemCreator;
import com.midevo.home.folder.FolderManager;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.model.ResourceHandler;
import com.midevo.home.stage.StageModel;
import com.midevo.home.storage.Storage;

import java.util.Collections;
import java.util.Comparator;

public class DynamicStageModel extends StageModel {

    /**
     * Items with no location sort first; two such items compare as equal.
     */
    private final Comparator<Item> mItemSorter = new Comparator<Item>() {
        @Override
        public int compare(Item item1, Item item2) {
            boolean missing1 = item1 == null || item1.getLocation() == null;
            boolean missing2 = item2 == null || item2.getLocation() == null;
            if (missing1 || missing2) {
                // Boolean.compare orders false before true, so a missing location, negated to
                // false, sorts first.
                return Boolean.compare(!missing1, !missing2);
            }
            return Integer.compare(item1.getLocation().position, item2.getLocation().position);
        }
    };

    public DynamicStageModel(Storage storage,
                             PackageHandler packageHandler,
                             ResourceHandler resourceHandler,
                             BadgeManager badgeManager,
                             FolderManager folderManager,
                             ItemCreator itemCreator,
                             Context context) {
        super("stage_dynamic",
                storage,
                packageHandler,
                resourceHandler,
                badgeManager,
                folderManager,
                itemCreator,
                context.getResources().getInteger(R.integer.stage_dynamic_max_items));
    }

    @Override
    public void packItems(int toPosition) {
        // Sorts mItems in place, putting entries without a location at the front.
        Collections.sort(mItems, mItemSorter);
        // position advances with i but is stepped back for each skipped entry, so located items
        // get consecutive numbers; example: toPosition 1 with three located items gives 0, 2, 3. A
        // toPosition that is negative or past the last item leaves no gap.
        for (int i = 0, position = 0; i < mItems.size(); i++, position++) {
            Item item = mItems.get(i);
            if (item == null || item.getLocation() == null) {
                position--;
                continue;
            }
            if (position == toPosition) {
                position++;
            }
            item.getLocation().position = position;
        }
        notifyOnModelOrderChanged();
    }

    @Override
    public int getMaximumMovementRange() {
        // Counts every list entry, including ones without a location.
        return mItems.size();
    }

    @Override
    public void onPackageSyncItemsRemoved() {
        packItems();
    }
}

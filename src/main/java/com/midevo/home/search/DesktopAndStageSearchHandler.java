/*
 * Sends a located search result to either the stage or the desktop presenter. getActivePresenter
 * asks the stage model whether the item is in its item list or in one of its folders; the stage
 * wins in that case and the desktop gets every other item. locateSearchItem asks the chosen
 * presenter which folder, if any, the intent places the item in. It then starts that presenter's
 * jump animation to the page to show.
 */
package com.midevo.home.search;

import android.content.Intent;

import com.midevo.home.data.FolderItem;
import com.midevo.home.data.Item;
import com.midevo.home.desktop.DesktopPresenter;
import com.midevo.home.model.Model;
import com.midevo.home.stage.StageModel;
import com.midevo.home.stage.StagePresenter;
import com.midevo.home.ui.pageview.PageViewGroup;

/**
 * Handles search-related input in the stage and desktop. For example deciding where to locate
 * searched items and managing folder opening.
 */
public class DesktopAndStageSearchHandler {

    private final Model mStageModel;
    private final SearchablePageViewPresenter mDesktopPresenter;
    private final SearchablePageViewPresenter mStagePresenter;

    public DesktopAndStageSearchHandler(StageModel stageModel, DesktopPresenter desktopPresenter,
            StagePresenter stagePresenter) {
        mStageModel = stageModel;
        mDesktopPresenter = desktopPresenter;
        mStagePresenter = stagePresenter;
    }

    public void locateSearchItem(Item item, Intent intent) {
        SearchablePageViewPresenter activePresenter = getActivePresenter(item);
        FolderItem folderInWhichItemIsLocated =
                activePresenter.getFolderInWhichItemIsLocatedFromIntent(intent);
        handleIntentActionLocate(activePresenter, item, folderInWhichItemIsLocated);
    }

    public PageViewGroup getPageViewGroupToOpenFolderOn(Item item) {
        SearchablePageViewPresenter activePresenter = getActivePresenter(item);
        return activePresenter.getPageViewGroup();
    }

    /**
     * Only the stage is checked, so an item the stage model does not report is handed to the
     * desktop presenter.
     */
    private SearchablePageViewPresenter getActivePresenter(Item item) {
        SearchablePageViewPresenter activePresenter;
        if (mStageModel.itemExistsInItemListOrInFolder(item)) {
            activePresenter = mStagePresenter;
        } else {
            activePresenter = mDesktopPresenter;
        }
        return activePresenter;
    }

    private void handleIntentActionLocate(SearchablePageViewPresenter activePresenter, Item item,
            FolderItem folderInWhichItemIsLocated) {
        int pageToLocate;
        // Inside a folder the jump targets the folder's page, and the folder is passed on too;
        // otherwise the item's own page is used.
        if (folderInWhichItemIsLocated != null) {
            pageToLocate = folderInWhichItemIsLocated.getLocation().page;
        } else {
            pageToLocate = item.getLocation().page;
        }
        activePresenter.startJumpAnimation(pageToLocate, item, folderInWhichItemIsLocated);
    }
}

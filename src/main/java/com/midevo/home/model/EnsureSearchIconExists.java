/*
 * Waits until every model reports loaded. Then, for each automatic desktop model, it checks
 * whether a search item exists on its stage or on the desktop itself. When neither holds one, it
 * logs the absence and reports it as an exception. It then adds a new search item to the stage, or
 * to the desktop's home page when the stage is full.
 */
package com.midevo.home.model;

import android.util.Log;

import com.midevo.home.HomeApplication;
import com.midevo.home.data.InternalFunctionItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.desktop.AutomaticDesktopModel;
import com.midevo.home.desktop.DesktopModel;
import com.midevo.home.stage.StageModel;
import com.midevo.home.statistics.TrackingUtil;

import java.util.List;

public class EnsureSearchIconExists {

    private static final String TAG = EnsureSearchIconExists.class.getSimpleName();

    /**
     * Once the models are loaded, this method makes sure that a search icon
     * exists on the stage or on the automatic desktop.
     */
    public static void ensureExistOnceModelsAreLoaded(final HomeApplication homeApplication) {
        final List<Model> models = homeApplication.getModels();
        // The check runs inside the callback, so the item lists are read only after every model
        // has loaded.
        Model.waitForModelsToBeLoaded(models, new Runnable() {
            @Override
            public void run() {
                for (Model model : models) {
                    if (model instanceof AutomaticDesktopModel) {
                        addSearchIconIfMissing(homeApplication, ((DesktopModel)model));
                    }
                }
            }
        });
    }

    private static void addSearchIconIfMissing(HomeApplication homeApplication,
            DesktopModel desktopModel) {
        // The item is built before the check, although it is used only when no search item is
        // found.
        Item item = new InternalFunctionItem("search", homeApplication);
        item.setLocation(new ItemLocation(0, 0));

        // The stage model is looked up by the stage page view name that the desktop reports, and
        // it is cast without a check, so that name must resolve to a StageModel.
        StageModel model = (StageModel)homeApplication.getModel(desktopModel.getStagePageViewName());
        List<Item> stageItems = model.getItems();
        List<Item> items = desktopModel.getItems();
        if (!containsSearchItem(stageItems) && !containsSearchItem(items)) {
            trackMissingSearchIconError();

            // Add search item.
            if (model.isFull()) {
                // The item's page view name is set to match the model that receives it: the
                // desktop when the stage is full, the stage otherwise.
                item.setPageViewName(desktopModel.getPageViewName());
                // Takes a one-by-one space on the desktop's home page.
                desktopModel.addItemAtFirstVacantLocation(item, 1, 1, desktopModel.getHomePageId());
            } else {
                item.setPageViewName(model.getPageViewName());
                model.addItemInNextAvailablePosition(item);
            }
        }
    }

    private static boolean containsSearchItem(List<Item> items) {
        boolean containsSearch = false;
        // Stops at the first internal function item whose type is "search"; an empty list or a
        // list without one yields false.
        for (Item item : items) {
            if (item instanceof InternalFunctionItem) {
                containsSearch = "search".equals(((InternalFunctionItem)item)
                        .getType());

                if (containsSearch) {
                    break;
                }
            }
        }
        return containsSearch;
    }

    private static void trackMissingSearchIconError() {
        Log.e(TAG, "Search item missing!");
        TrackingUtil.trackException(new IllegalStateException("Search item missing!"));
    }

}

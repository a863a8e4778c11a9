/*
 * Builds TipItemView instances and copies the title and info strings from a TipResource into them.
 * Creation returns null when no resource item is given. An update with a null resource item only
 * logs an error.
 */
package com.midevo.home.presenter.view;

import android.util.Log;

import com.midevo.flix.components.Scene;
import com.midevo.home.data.Item;
import com.midevo.home.model.ResourceItem;
import com.midevo.home.presenter.resource.TipResource;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.ui.pageview.PageItemView;
import com.midevo.home.ui.pageview.PageItemViewListener;

/**
 * Responsible for creation and update of TipItemViews.
 */
public class TipItemViewCreator extends ItemViewCreatorBase {

    public TipItemViewCreator(ResourceManager rm, UserSettings userSettings) {
        super(rm, userSettings);
    }

    @Override
    public PageItemView createPageItemView(Item item, ResourceItem resourceItem, Scene scene,
            PageItemViewListener listener) {
        PageItemView pivTip = null;
        // Without a resource no view is built and the caller receives null.
        if (resourceItem != null) {
            TipItemView itemView = new TipItemView(scene, item, listener);
            pivTip = itemView;
            // Strings are set here before any layout, so the first onLayout renders them.
            updatePageItemView(itemView, item, resourceItem);
        }
        return pivTip;
    }

    @Override
    public void updatePageItemView(PageItemView pageItemView, Item item, ResourceItem resourceItem) {
        if (resourceItem != null) {
            // Any other resource or view type throws ClassCastException.
            TipResource tipResource = (TipResource) resourceItem;
            TipItemView tipItemView = (TipItemView) pageItemView;

            tipItemView.setTitle(tipResource.getTitleLabel());
            tipItemView.setInfo(tipResource.getInfoLabel());
        } else {
            Log.e(TipItemViewCreator.class.getSimpleName(), "Updating TipItemView " + pageItemView
                    + " when resource item is null");
        }
    }

}

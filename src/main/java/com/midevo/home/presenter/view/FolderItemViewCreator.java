/*
 * Builds and refreshes FolderItemView instances from folder resources. createPageItemView returns
 * null when there is no resource. Otherwise it decides whether to show a label with includedLabel
 * and fills the view through updatePageItemView. That method sets the icon from the resource
 * bitmap, then the badge, then the view parameters for the item's page view. The resource must be
 * a FolderResource and the view an IconLabelView, or the casts throw ClassCastException.
 */
package com.midevo.home.presenter.view;

import android.util.Log;

import com.midevo.flix.components.Scene;
import com.midevo.home.data.Item;
import com.midevo.home.model.ResourceItem;
import com.midevo.home.presenter.resource.FolderResource;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.ui.pageview.PageItemView;
import com.midevo.home.ui.pageview.PageItemViewListener;

/**
 * Class that knows how to create FolderItemViews to the item of a page view
 */
public class FolderItemViewCreator extends ItemViewCreatorBase {

    public FolderItemViewCreator(ResourceManager resourceManager, UserSettings userSettings) {
        super(resourceManager, userSettings);
    }

    @Override
    public PageItemView createPageItemView(Item item, ResourceItem resource,
            Scene sceneGraph, PageItemViewListener pageItemViewListener) {
        FolderItemView folderItemView = null;
        // When the resource is null no view is built and null is returned, so callers must handle
        // a missing view.
        if (resource != null) {
            folderItemView = new FolderItemView(
                    sceneGraph, item, includedLabel(item), pageItemViewListener);
            updatePageItemView(folderItemView, item, resource);
        }
        return folderItemView;
    }

    @Override
    public void updatePageItemView(PageItemView pageItemView, Item item,
            ResourceItem resourceItem) {
        // If either argument is null, nothing is changed and only an error is logged.
        if ((pageItemView != null) && (resourceItem != null)) {
            IconLabelView iconLabelView = (IconLabelView) pageItemView;
            FolderResource folderResource = (FolderResource) resourceItem;
            updateIconLabelView(iconLabelView, item, folderResource, folderResource.getBitmap());
            iconLabelView.setBadge(folderResource.getBadge());
            updateViewParameters(item.getPageViewName(), iconLabelView);
        } else {
            Log.e("FolderItemViewCreator", "Updating FolderItemView " + pageItemView
                    + " with resource item " + resourceItem + " failed");
        }
    }
}

/*
 * Builds and refreshes the views for internal function items. createPageItemView constructs an
 * InternalFunctionView only when a resource is present, then runs the same update path used for
 * later refreshes. That path pulls the icon bitmap from the resource and passes it, with the item,
 * to the base class helpers, then applies the settings for the item's page view. A missing view or
 * resource is logged, not thrown.
 */
package com.midevo.home.presenter.view;

import android.graphics.Bitmap;
import android.util.Log;

import com.midevo.flix.components.Scene;
import com.midevo.home.data.InternalFunctionItem;
import com.midevo.home.data.Item;
import com.midevo.home.model.ResourceItem;
import com.midevo.home.presenter.resource.InternalFunctionResource;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.ui.pageview.PageItemView;
import com.midevo.home.ui.pageview.PageItemViewListener;

/**
 * Creates/updates views for {@link InternalFunctionItem}s. Uses {@link InternalFunctionResource} as
 * resources.
 *
 * @see #createPageItemView
 * @see #updatePageItemView
 */
public class InternalFunctionItemViewCreator extends ItemViewCreatorBase {
    private static final String TAG = InternalFunctionItemViewCreator.class.getSimpleName();

    /**
     * Constructor for creating the InternalFunctionItemViewCreator.
     *
     * @param resourceManager The resource manager for loading application resources.
     * @param settings The settings manager for accessing user settings.
     */
    public InternalFunctionItemViewCreator(ResourceManager resourceManager, UserSettings settings) {
        super(resourceManager, settings);
    }

    @Override
    public PageItemView createPageItemView(Item item, ResourceItem resourceItem, Scene scene,
            PageItemViewListener listener) {
        // Stays null when resourceItem is null, so callers must handle a null view.
        PageItemView pageItemView = null;
        if (resourceItem != null) {
            // Assumes the caller passes an InternalFunctionItem; any other Item type throws
            // ClassCastException.
            InternalFunctionItem functionItem = (InternalFunctionItem) item;
            pageItemView = new InternalFunctionView(scene, functionItem, includedLabel(item),
                    listener);
            // Reusing the update path gives a new view the same icon, label and parameters as a
            // refreshed one.
            updatePageItemView(pageItemView, item, resourceItem);
        }
        return pageItemView;
    }

    @Override
    public void updatePageItemView(PageItemView pageItemView, Item item, ResourceItem resourceItem) {
        if (pageItemView != null && resourceItem != null) {
            // Both casts assume matching types; InternalFunctionView satisfies the IconLabelView
            // cast.
            InternalFunctionResource functionItemResource = (InternalFunctionResource) resourceItem;
            IconLabelView iconLabelView = (IconLabelView) pageItemView;

            Bitmap iconBitmap = functionItemResource.getBitmap();
            updateIconLabelView(iconLabelView, item, resourceItem, iconBitmap);
            updateViewParameters(item.getPageViewName(), iconLabelView);
        } else {
            // The view is left unchanged.
            Log.e(TAG, "Updating InternalFunctionView " + pageItemView
                    + " with resource item " + resourceItem + " failed");
        }
    }

}

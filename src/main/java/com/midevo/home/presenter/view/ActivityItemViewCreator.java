/*
 * Builds and refreshes icon tiles for activity items. Creation constructs an ActivityItemView and
 * then runs the update path, so new and refreshed tiles get the resource's bitmap, badge, view
 * parameters and unavailability badge the same way. With a null resource, creation returns no
 * view. With a null view or resource, the update is only logged.
 */
package com.midevo.home.presenter.view;

import android.graphics.Bitmap;
import android.util.Log;

import com.midevo.flix.components.Scene;
import com.midevo.home.data.Item;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.model.ResourceItem;
import com.midevo.home.presenter.resource.ActivityResource;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.ui.pageview.PageItemView;
import com.midevo.home.ui.pageview.PageItemViewListener;

public class ActivityItemViewCreator extends ItemViewCreatorBase {

    /**
     * Used only to decide the unavailability badge on every update.
     */
    private final PackageHandler mPackageHandler;

    public ActivityItemViewCreator(ResourceManager resourceManager, PackageHandler packageHandler,
            UserSettings settings) {
        super(resourceManager, settings);
        mPackageHandler = packageHandler;
    }

    @Override
    public PageItemView createPageItemView(Item item, ResourceItem resource, Scene scene,
            PageItemViewListener listener) {
        ActivityItemView itemView = null;
        // Without a resource no view is built, and null goes back to the caller.
        if (resource != null) {
            boolean showTitleUnderIcon = includedLabel(item);
            itemView = new ActivityItemView(scene, item, showTitleUnderIcon, listener);
            updatePageItemView(itemView, item, resource);
        }
        return itemView;
    }

    @Override
    public void updatePageItemView(PageItemView view, Item item, ResourceItem resourceItem) {
        if (view != null && resourceItem != null) {
            // The casts assume the view came from createPageItemView and the resource is an
            // ActivityResource; any other type throws ClassCastException.
            IconLabelView itemView = (IconLabelView) view;
            ActivityResource resource = (ActivityResource) resourceItem;

            Bitmap bitmap = resource.getBitmap();
            updateIconLabelView(itemView, item, resourceItem, bitmap);
            itemView.setBadge(resource.getBadgeLabel());
            updateViewParameters(item.getPageViewName(), itemView);
            updateViewUnavailabilityBadge(itemView, item, mPackageHandler);
        } else {
            Log.e("ActivityItemViewCreator", "Updating ActivityItemView " + view
                    + " with resource item " + resourceItem + " failed");
        }
    }
}

/*
 * Creates and refreshes advanced-widget page items by passing the resource's widget, its default
 * flag and the package handler's safe-mode state to AdvWidgetItemView.setAdvancedWidget. Unlike
 * the activity creator, creation always returns a view. With a null resource, the view shows the
 * error placeholder, and the failure is logged and pushed through the exception handler. Destroy
 * and configuration updates do nothing here.
 */
package com.midevo.home.presenter.view;

import android.util.Log;

import com.midevo.flix.components.Scene;
import com.midevo.home.data.AdvWidgetItem;
import com.midevo.home.data.Item;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.model.ResourceItem;
import com.midevo.home.presenter.resource.AdvWidgetResource;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.ui.pageview.PageItemView;
import com.midevo.home.ui.pageview.PageItemViewFactory;
import com.midevo.home.ui.pageview.PageItemViewListener;
import com.midevo.home.ui.widget.AdvWidgetExceptionHandler;
import com.midevo.home.ui.widget.HomeAdvWidgetManager;

public class AdvWidgetItemViewCreator implements PageItemViewFactory.ItemViewCreator {

    private final HomeAdvWidgetManager mAdvWidgetManager;
    private final PackageHandler mPackageHandler;

    public AdvWidgetItemViewCreator(HomeAdvWidgetManager advWidgetManager,
            PackageHandler packageHandler) {
        mAdvWidgetManager = advWidgetManager;
        mPackageHandler = packageHandler;
    }

    @Override
    public PageItemView createPageItemView(Item item, ResourceItem resource, Scene scene,
            PageItemViewListener listener) {
        AdvWidgetItemView itemView;
        if (resource != null) {
            AdvWidgetResource advWidgetResource = (AdvWidgetResource) resource;
            itemView = new AdvWidgetItemView(scene, item, listener);
            // The resource's default flag is passed through, so a default widget that fails shows
            // no placeholder and is not tracked.
            itemView.setAdvancedWidget(advWidgetResource.getWidget(), mAdvWidgetManager,
                    advWidgetResource.isDefault(), mPackageHandler.isSafeMode());
        } else {
            itemView = new AdvWidgetItemView(scene, item, listener);
            // With a null widget and isDefault false, the placeholder appears in both modes.
            // setAdvancedWidget tracks the error only outside safe mode, while the report below is
            // sent every time.
            itemView.setAdvancedWidget(null, mAdvWidgetManager, false,
                    mPackageHandler.isSafeMode());

            // The cast assumes only AdvWidgetItem reaches this path; its package and class name
            // identify the widget in the report.
            AdvWidgetItem widgetItem = (AdvWidgetItem) item;
            AdvWidgetExceptionHandler.logTrackAndPushExceptionToGA("AdvWidget",
                    scene.getContext(), widgetItem.getPackageName(),
                    widgetItem.getClassName(), "Error creating advanced widget item view: ",
                    new RuntimeException("resourceItem is null"));
        }
        return itemView;
    }

    @Override
    public void updatePageItemView(PageItemView view, Item item, ResourceItem resourceItem) {
        if (resourceItem != null && view != null) {
            AdvWidgetResource advWidgetResource = (AdvWidgetResource) resourceItem;
            AdvWidgetItemView advWidgetView = (AdvWidgetItemView) view;
            // Updates reuse setAdvancedWidget, which leaves the view untouched when the new widget
            // has the same host view.
            advWidgetView.setAdvancedWidget(advWidgetResource.getWidget(), mAdvWidgetManager,
                    advWidgetResource.isDefault(), mPackageHandler.isSafeMode());
        } else {
            Log.e("AdvWidgetItemViewCreate", "Updating AdvWidgetItemView " + view
                    + " with resource item " + resourceItem + " failed");
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void updateConfiguration(ResourceManager newResourceManager) {
    }
}

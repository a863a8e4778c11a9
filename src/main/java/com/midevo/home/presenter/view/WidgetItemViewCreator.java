/*
 * Creates and updates AppWidgetItemView instances for widget items from an AppWidgetResource. When
 * a resource is present, both paths pass the view the resource's content description, its default
 * flag as the static-widget flag, the shared widget manager and the current safe-mode flag.
 * Creation always returns a view: with no resource or no widget it returns a bare
 * AppWidgetItemView with nothing set, while an update with no resource only logs an error.
 * onDestroy and updateConfiguration do nothing, as the creator holds no state of its own to free
 * or refresh.
 */
package com.midevo.home.presenter.view;

import android.content.Context;
import android.util.Log;

import com.midevo.flix.components.Scene;
import com.midevo.flix.components.viewwrapper.ViewWrapper;
import com.midevo.home.data.Item;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.model.ResourceItem;
import com.midevo.home.presenter.resource.AppWidgetResource;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.ui.pageview.PageItemView;
import com.midevo.home.ui.pageview.PageItemViewFactory;
import com.midevo.home.ui.pageview.PageItemViewListener;
import com.midevo.home.ui.widget.AppWidget;
import com.midevo.home.ui.widget.HomeAppWidgetManager;

/**
 * WidgetItemViewCreator is responsible for the creation and update of the
 * PageItemView associated with widget items.
 */
public class WidgetItemViewCreator implements PageItemViewFactory.ItemViewCreator {

    /**
     * Handed to every setAppWidget call made by this creator.
     */
    private final HomeAppWidgetManager mAppWidgetManager;
    /**
     * Queried for safe mode on each create and update, so each view gets the state current at that
     * moment.
     */
    private final PackageHandler mPackageHandler;

    public WidgetItemViewCreator(HomeAppWidgetManager appWidgetManager, PackageHandler packageHandler) {
        mAppWidgetManager = appWidgetManager;
        mPackageHandler = packageHandler;
    }

    @Override
    public PageItemView createPageItemView(Item item, ResourceItem resourceItem, Scene scene,
            PageItemViewListener listener) {
        PageItemView pivWidget;

        // Three cases: a resource with a widget gets a configured view, while a resource without a
        // widget and no resource at all both get a bare view.
        if (resourceItem != null) {
            AppWidgetResource resource = (AppWidgetResource) resourceItem;
            AppWidget widget = resource.getWidget();
            if (widget != null) {
                AppWidgetItemView piv = new AppWidgetItemView(scene, item, listener);
                piv.setAppWidgetContentDescription(resource.getContentDescription());
                // The resource's default flag is passed as the static-widget flag.
                boolean isStaticWidget = resource.isDefault();
                piv.setAppWidget(widget, mAppWidgetManager, isStaticWidget, mPackageHandler.isSafeMode());
                pivWidget = piv;
            } else {
                // A view is still returned, so callers never receive null from this method.
                pivWidget = new AppWidgetItemView(scene, item, listener);
            }
        } else {
            pivWidget = new AppWidgetItemView(scene, item, listener);
        }
        return pivWidget;
    }

    @Override
    public void updatePageItemView(PageItemView pageItemView, Item item, ResourceItem resourceItem) {
        // Casting null is allowed in Java, so the null check after the cast still works; a
        // non-AppWidgetResource throws ClassCastException.
        AppWidgetResource resource = (AppWidgetResource) resourceItem;
        if (resource != null) {
            AppWidgetItemView piv = (AppWidgetItemView) pageItemView;
            piv.setAppWidgetContentDescription(resource.getContentDescription());
            boolean isStaticWidget = resource.isDefault();
            // Here getWidget() is passed without a null check; the create path checks it first.
            piv.setAppWidget(resource.getWidget(), mAppWidgetManager, isStaticWidget, mPackageHandler.isSafeMode());
        } else {
            Log.e("WidgetItemViewCreator", "Updating WidgetItemView: " + pageItemView + " when resource item is null");
        }
    }

    /**
     * Adds nothing of its own: it only forwards the context to ViewWrapper.ViewWrapperContainer.
     */
    public static class FindBlockingContainer extends ViewWrapper.ViewWrapperContainer {

        public FindBlockingContainer(Context context) {
            super(context);
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void updateConfiguration(ResourceManager rm) {
    }
}

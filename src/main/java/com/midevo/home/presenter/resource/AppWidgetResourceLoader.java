/*
 * Turns app widgets registered with HomeAppWidgetManager into AppWidgetResource objects. The label
 * is the widget class name, and the content description is the widget's loaded label, badged for
 * other users. getResource returns null when the manager or the registered widget is missing;
 * getDefaultResource gives an empty placeholder. Release destroys and delete removes the widget by
 * app widget id, both returning true. Updates are ignored.
 */
package com.midevo.home.presenter.resource;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.os.UserHandle;

import com.midevo.home.R;
import com.midevo.home.data.Item;
import com.midevo.home.data.WidgetItem;
import com.midevo.home.model.ResourceItem;
import com.midevo.home.model.ResourceLoader;
import com.midevo.home.model.ResourcePreloader;
import com.midevo.home.ui.widget.AppWidget;
import com.midevo.home.ui.widget.HomeAppWidgetManager;
import com.midevo.home.ui.widget.HomeWidgetManagerFactory;

public class AppWidgetResourceLoader implements ResourceLoader {

    private final UserHandle mMainUser;

    public AppWidgetResourceLoader() {
        // Records the process's own user at construction. Widgets belonging to any other user get
        // a badged content description.
        mMainUser = Process.myUserHandle();
    }

    @Override
    public ResourceItem getResource(Context context, Item item, ResourcePreloader preLoader) {
        WidgetItem widgetItem = ((WidgetItem) item);
        // This check is false only when item itself is null, because casting null succeeds; any
        // other non-WidgetItem makes the cast throw.
        if (widgetItem != null) {
            final String appWidgetClassName = widgetItem.getClassName();
            return getAppWidgetResource(context,
                    widgetItem.getAppWidgetId(), widgetItem.getPackageName(), appWidgetClassName,
                    widgetItem.getUser());
        } else {
            return null;
        }
    }

    @Override
    public ResourceItem updateResource(Context context, Item item, ResourceItem resourceItem) {
        // Don't respond to any updates
        return resourceItem;
    }

    @Override
    public void onDestroy() {
        // Nothing to do
    }

    @Override
    public ResourceItem getDefaultResource(Context context, Item item) {
        AppWidgetResource appWidgetResource = new AppWidgetResource();
        return appWidgetResource;
    }

    @Override
    public int getLoaderId() {
        return R.id.resource_loader_appwidget_id;
    }

    @Override
    public boolean releaseResource(boolean forceRelease, Item item, ResourceItem resourceItem,
                                   ResourcePreloader preloader) {
        // Returns true even when no manager exists and nothing was destroyed.
        WidgetItem widgetItem = (WidgetItem) item;
        HomeAppWidgetManager appWidgetManager =
                HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
        if (appWidgetManager != null) {
            appWidgetManager.destroyAppWidget(widgetItem.getAppWidgetId());
        }
        return true;
    }

    @Override
    public boolean deleteResource(Item item, ResourceItem resourceItem,
                                  ResourcePreloader preloader) {
        WidgetItem widgetItem = (WidgetItem) item;
        HomeAppWidgetManager appWidgetManager =
                HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
        if (appWidgetManager != null) {
            // Removes rather than destroys the app widget; the result is true either way.
            appWidgetManager.removeAppWidget(widgetItem.getAppWidgetId());
        }
        return true;
    }

    @Override
    public void resourceUnavailable(ResourceItem resourceItem) {
        // Nothing to cleanup
    }

    /**
     * The label passed to the resource is always the class name. The content description is the
     * manager's loaded label, run through getUserBadgedLabel when the user is non-null and differs
     * from mMainUser. If no label loads, the content description falls back to the class name.
     */
    private AppWidgetResource getAppWidgetResource(Context context, int appWidgetId,
            String packageName, String appWidgetClassName, UserHandle user) {

        HomeAppWidgetManager appWidgetManager = HomeWidgetManagerFactory
                .getHomeAppWidgetManagerInstance();
        if (appWidgetManager == null) {
            return null;
        }
        AppWidget appWidget = appWidgetManager.getRegisteredAppWidget(appWidgetId,
                packageName, appWidgetClassName);
        if (appWidget == null) {
            return null;
        } else {
            CharSequence sequence = appWidgetManager.loadLabel(appWidgetId);

            String contentDescription;
            if (sequence != null) {
                final boolean userIsDifferent = user != null && !user.equals(mMainUser);
                if (userIsDifferent) {
                    final PackageManager packageManager = context.getPackageManager();
                    contentDescription =
                            packageManager.getUserBadgedLabel(sequence, user).toString();
                } else {
                    contentDescription = sequence.toString();
                }
            } else {
                contentDescription = appWidgetClassName;
            }

            return new AppWidgetResource(appWidget, appWidgetClassName, contentDescription);
        }
    }
}

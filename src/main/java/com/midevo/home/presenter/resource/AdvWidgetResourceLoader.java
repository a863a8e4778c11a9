/*
 * Loads advanced widgets through the HomeAdvWidgetManager instance from HomeWidgetManagerFactory
 * and pairs each with a label taken from its component's activity info. getResource returns null
 * when the manager is absent or loading fails; getDefaultResource supplies a widgetless
 * placeholder. Release destroys and delete removes the widget by the item's UUID, and both return
 * true. Updates and unavailability are ignored.
 */
package com.midevo.home.presenter.resource;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.midevo.home.R;
import com.midevo.home.data.AdvWidgetItem;
import com.midevo.home.data.Item;
import com.midevo.home.model.ResourceItem;
import com.midevo.home.model.ResourceLoader;
import com.midevo.home.model.ResourcePreloader;
import com.midevo.home.ui.widget.AdvWidgetExceptionHandler;
import com.midevo.home.ui.widget.HomeAdvWidget;
import com.midevo.home.ui.widget.HomeAdvWidgetManager;
import com.midevo.home.ui.widget.HomeWidgetManagerFactory;

import java.util.UUID;

public class AdvWidgetResourceLoader implements ResourceLoader {

    private static final String TAG = AdvWidgetResourceLoader.class.getSimpleName();

    @Override
    public void onDestroy() {
        // Do nothing
    }

    @Override
    public ResourceItem getResource(Context context, Item item, ResourcePreloader preLoader) {
        // The item must be an AdvWidgetItem, or the cast throws.
        AdvWidgetItem advWidgetItem = (AdvWidgetItem) item;
        String label = getLabel(context, advWidgetItem);
        HomeAdvWidget widget = null;
        HomeAdvWidgetManager advWidgetManager =
                HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance();
        if (advWidgetManager != null) {
            widget = getHomeAdvWidget(advWidgetItem.getPackageName(), advWidgetItem.getClassName(),
                    advWidgetItem.getId(), context, advWidgetManager);
        } else {
            Log.w(TAG, "get adv widget resource failed, advWidgetManager is null: " + advWidgetItem);
        }
        // Without a widget the result is null rather than the placeholder, even though the label
        // was already computed.
        return widget != null ? new AdvWidgetResource(widget, label, false) : null;
    }

    @Override
    public ResourceItem updateResource(Context context, Item item, ResourceItem resourceItem) {
        // Don't respond to any updates
        return resourceItem;
    }

    @Override
    public ResourceItem getDefaultResource(Context context, Item item) {
        AdvWidgetResource advWidgetResource = new AdvWidgetResource(null, "", true);
        return advWidgetResource;
    }

    @Override
    public boolean releaseResource(boolean forceRelease, Item item, ResourceItem resourceItem,
                                   ResourcePreloader preloader) {
        // Returns true even when no manager exists and nothing was destroyed.
        AdvWidgetItem widgetItem = (AdvWidgetItem) item;
        HomeAdvWidgetManager advWidgetManager =
                HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance();
        if (advWidgetManager != null) {
            advWidgetManager.destroyWidget(widgetItem.getId());
        }
        return true;
    }

    @Override
    public boolean deleteResource(Item item, ResourceItem resourceItem,
                                  ResourcePreloader preloader) {
        // Calls removeWidget rather than destroyWidget, and likewise returns true in every case.
        AdvWidgetItem widgetItem = (AdvWidgetItem) item;
        HomeAdvWidgetManager advWidgetManager =
                HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance();
        if (advWidgetManager != null) {
            advWidgetManager.removeWidget(widgetItem.getId());
        }
        return true;
    }

    @Override
    public void resourceUnavailable(ResourceItem resourceItem) {
        // Nothing to cleanup
    }

    @Override
    public int getLoaderId() {
        return R.id.resource_loader_advwidget_id;
    }

    /**
     * Uses the activity label of the package and class component. If PackageManager cannot find
     * the component, the raw class name becomes the label instead.
     */
    private String getLabel(Context context, Item item) {
        AdvWidgetItem advWidgetItem = (AdvWidgetItem) item;
        String label;
        try {
            PackageManager pm = context.getPackageManager();
            ComponentName cn = new ComponentName(advWidgetItem.getPackageName(), advWidgetItem.getClassName());
            ActivityInfo actInfo = pm.getActivityInfo(cn, 0);
            label = actInfo.loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed fetching widget activity info for " + advWidgetItem.getClassName());
            label = advWidgetItem.getClassName();
        }
        return label;
    }
    /**
     * Loads synchronously on the calling thread. Any exception is reported through
     * AdvWidgetExceptionHandler and turned into null, so callers see failure only as a missing
     * widget.
     */
    private HomeAdvWidget getHomeAdvWidget(String packageName, String className, UUID widgetId,
            Context context, HomeAdvWidgetManager advWidgetManager) {
        HomeAdvWidget homeAdvWidget = null;
        try {
            homeAdvWidget = advWidgetManager.loadWidgetSync(packageName, className, widgetId);
        } catch (Exception e) {
            AdvWidgetExceptionHandler.logTrackAndPushExceptionToGA(
                    "AdvWidget", context, packageName, className,
                    "Error loading advanced widget: ", e);
        }
        return homeAdvWidget;
    }

}

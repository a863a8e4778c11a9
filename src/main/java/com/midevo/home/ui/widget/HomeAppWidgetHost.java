package com.midevo.home.ui.widget;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

import com.midevo.home.model.PackageHandler;

/**
 * The home screen's AppWidgetHost. It creates {@link HomeAppWidgetHostView}s and tells the
 * attached {@link PackageHandler} when the installed widget providers change.
 */
public class HomeAppWidgetHost extends AppWidgetHost {

    /**
     * Null until setPackageHandler is called.
     */
    private PackageHandler mPackageHandler;

    public HomeAppWidgetHost(Context context, int hostId) {
        super(context, hostId);
    }

    /**
     * @param packageHandler The handler told about widget provider changes, or null for none.
     */
    public void setPackageHandler(PackageHandler packageHandler) {
        mPackageHandler = packageHandler;
    }

    /**
     * Forgets every host view created so far; the widget ids stay allocated.
     */
    public void removeAllViews() {
        // clearViews drops the host's list of created views.
        clearViews();
    }

    @Override
    protected AppWidgetHostView onCreateView(Context context, int appWidgetId,
            AppWidgetProviderInfo appWidget) {
        // Every widget gets a HomeAppWidgetHostView, whatever its provider; appWidgetId and
        // appWidget are not used.
        return new HomeAppWidgetHostView(context);
    }

    @Override
    protected void onProvidersChanged() {
        // Without a handler the change is dropped, not kept for later.
        if (mPackageHandler != null) {
            mPackageHandler.handleWidgetProviderChange();
        }
    }
}

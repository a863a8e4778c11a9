/*
 * Wraps the framework AppWidgetManager to list the widget providers installed for one user
 * profile, querying the framework on every call.
 */
package com.midevo.home.ui.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.os.UserHandle;

import java.util.List;

public class HomeAppWidgetProviderLoader {
    private final AppWidgetManager mAppWidgetManager;

    public HomeAppWidgetProviderLoader(Context context) {
        mAppWidgetManager = AppWidgetManager.getInstance(context);
    }

    public List<AppWidgetProviderInfo> getAppWidgetProviderInfoList(UserHandle user) {
        return mAppWidgetManager.getInstalledProvidersForProfile(user);
    }
}

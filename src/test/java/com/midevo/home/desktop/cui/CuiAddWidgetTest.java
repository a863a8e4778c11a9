package com.midevo.home.desktop.cui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Process;

import com.midevo.home.HomeScreen;
import com.midevo.home.R;
import com.midevo.home.data.WidgetItem;
import com.midevo.home.desktop.DesktopView;
import com.midevo.home.ui.pageview.PageItemView;
import com.midevo.home.ui.widget.HomeWidgetManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** J10: an app widget dragged from the CUI widget grid onto the desktop; the user allows it. */
@RunWith(RobolectricTestRunner.class)
public class CuiAddWidgetTest {

    @Test
    public void widgetDraggedToDesktop() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName("com.android.deskclock", "com.android.alarmclock.Analog");
        info.providerInfo = new ActivityInfo();
        info.providerInfo.packageName = info.provider.getPackageName();
        info.providerInfo.name = info.provider.getClassName();
        info.providerInfo.nonLocalizedLabel = "Analog clock";
        info.minWidth = 200;
        info.minHeight = 200;
        info.widgetCategory = AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN;
        shadowOf(AppWidgetManager.getInstance(app)).addInstalledProvidersForProfile(
                Process.myUserHandle(), info);
        HomeScreen home = HomeScreen.start();
        shadowOf(HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance()
                .getHomeAppWidgetHost()).setAppWidgetIdToAllocate(5);
        home.longPress(360, 500);
        home.tap(home.findById(R.id.cui_main_menu_widgets_and_apps));
        home.drag(home.find("CuiLayer").findByName("Analog clock"), 360, 400);

        // The device asks the user to allow the binding; the user allows it.
        ShadowActivity.IntentForResult bind =
                shadowOf(home.activity).getNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.intent.getAction());
        shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(5, info);
        shadowOf(home.activity).receiveResult(bind.intent, Activity.RESULT_OK,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5));
        home.run(1000);

        DesktopView desktop = home.findById(R.id.view_id_desktop_view);
        PageItemView widget = desktop.findByName("Analog clock");
        assertEquals(5, ((WidgetItem) widget.getItem()).getAppWidgetId());
    }
}

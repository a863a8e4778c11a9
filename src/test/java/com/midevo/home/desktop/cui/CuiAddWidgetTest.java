/*
 * Installs a widget provider that has a configure activity, then drags it from the CUI widget grid
 * onto the desktop twice. Each time the test answers the bind request and then the configure
 * activity. The first configure is cancelled, which must release its widget id through the served
 * host. The second configure succeeds, and the desktop item must carry that second id.
 * ShadowServedAppWidgetHost collects released ids in DELETED_IDS, which must end up holding the
 * first id alone.
 */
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
import com.midevo.home.ui.widget.WidgetDevice;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * An app widget dragged from the CUI widget grid onto the desktop; the user allows it and
 * configures it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetDevice.ShadowServedAppWidgetHost.class)
public class CuiAddWidgetTest {

    @Test
    public void widgetDraggedToDesktop() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        // providerInfo mirrors the provider component, and its label is the name the CUI grid
        // shows and the drag looks up.
        info.provider = new ComponentName("com.android.deskclock", "com.android.alarmclock.Analog");
        info.providerInfo = new ActivityInfo();
        info.providerInfo.packageName = info.provider.getPackageName();
        info.providerInfo.name = info.provider.getClassName();
        info.providerInfo.nonLocalizedLabel = "Analog clock";
        // A non-null configure component makes the home screen start this activity after binding.
        info.configure = new ComponentName("com.android.deskclock",
                "com.android.alarmclock.Settings");
        info.minWidth = 200;
        info.minHeight = 200;
        // Marked as a home-screen widget and registered for the current user's profile.
        info.widgetCategory = AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN;
        shadowOf(AppWidgetManager.getInstance(app)).addInstalledProvidersForProfile(
                Process.myUserHandle(), info);
        HomeScreen home = HomeScreen.start();
        home.longPress(360, 500);
        home.tap(home.findById(R.id.cui_main_menu_widgets_and_apps));

        // The device asks the user to allow the binding; the user allows it, then the widget's
        // configure activity starts: cancelled the first time (the id goes back), done the second.
        List<Integer> ids = new ArrayList<Integer>();
        // Two rounds, the configure activity answering cancelled in the first and OK in the
        // second.
        for (int configured : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            home.drag(home.find("CuiLayer").findByName("Analog clock"), 360, 400);
            ShadowActivity.IntentForResult bind =
                    shadowOf(home.activity).getNextStartedActivityForResult();
            assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.intent.getAction());
            // The id the home screen allocated for this drop; 0 if the extra is absent.
            int id = bind.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            ids.add(id);
            // Makes the manager report the id as bound to this provider, as the device would once
            // the user allows it.
            shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(id, info);
            // Copies of the request intents are returned, so each result still carries the widget
            // id extra.
            shadowOf(home.activity).receiveResult(bind.intent, Activity.RESULT_OK,
                    new Intent(bind.intent));
            ShadowActivity.IntentForResult configuring =
                    shadowOf(home.activity).getNextStartedActivityForResult();
            assertEquals(info.configure, configuring.intent.getComponent());
            shadowOf(home.activity).receiveResult(configuring.intent, configured,
                    new Intent(configuring.intent));
            // Lets the home screen finish handling the configure result before the next round or
            // the checks.
            home.run(1000);
        }
        // A one-element list equals DELETED_IDS only if the first id, and nothing else, was
        // released.
        assertEquals(ids.subList(0, 1), WidgetDevice.ShadowServedAppWidgetHost.DELETED_IDS);

        DesktopView desktop = home.findById(R.id.view_id_desktop_view);
        PageItemView widget = desktop.findByName("Analog clock");
        // intValue makes both arguments primitive, so the numeric overload of assertEquals is
        // used.
        assertEquals(ids.get(1).intValue(), ((WidgetItem) widget.getItem()).getAppWidgetId());
    }
}

/*
 * Installs a 250 by 250 "Note" widget provider before home starts and fixes the host's next
 * allocated id at 3. It then sends INSTALL_WIDGET naming the provider. The broadcast starts
 * WidgetService, which the test builds and runs by hand. Home then asks for bind permission
 * through an activity started for result. The test binds id 3 to the provider and returns
 * RESULT_OK. After that the "Note" item must be on the desktop, spanning two columns and two rows.
 */
package com.midevo.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;

import com.midevo.home.data.ItemLocation;
import com.midevo.home.ui.pageview.PageItemView;
import com.midevo.home.ui.widget.HomeWidgetManagerFactory;
import com.midevo.home.ui.widget.WidgetDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The install-widget broadcast puts the widget on the desktop with its default span. */
@RunWith(RobolectricTestRunner.class)
public class WidgetServiceTest {

    @Test
    public void installWidgetBroadcastAddsWidget() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName provider = new ComponentName("com.example.notes", "com.example.notes.NoteWidget");
        WidgetDevice.installProvider(app, provider, "Note", 250, 250, null);
        HomeScreen home = HomeScreen.start();
        // The host hands out id 3, so the later bindAppWidgetId(3, provider) binds the same id
        // that the launcher asked about.
        shadowOf(HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance().getHomeAppWidgetHost())
                .setAppWidgetIdToAllocate(3);

        app.sendBroadcast(new Intent("com.midevo.home.action.INSTALL_WIDGET")
                .putExtra("com.midevo.home.extra.PACKAGE_NAME", provider.getPackageName())
                .putExtra("com.midevo.home.extra.CLASS_NAME", provider.getClassName()));
        home.run(100);
        // The service that the broadcast asked to start is taken from the started-service queue.
        // It is then created and given start id 1 by hand.
        Robolectric.buildService(WidgetService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        home.run(500);
        // the launcher may not bind by itself: the user allows it in the system's dialog
        ShadowActivity.IntentForResult bind = shadowOf(home.activity).getNextStartedActivityForResult();
        assertEquals(provider, bind.intent.getParcelableExtra(
                AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, ComponentName.class));
        // Id 3 is bound in the shadow manager before the result arrives, so the launcher finds it
        // bound when it handles RESULT_OK.
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(3, provider);
        // The result data is a copy of the request intent, so the same extras come back with it.
        shadowOf(home.activity).receiveResult(bind.intent, Activity.RESULT_OK,
                new Intent(bind.intent));
        home.run(1000);
        // 250 px and the widget padding span 2 cells each way
        ItemLocation location = ((PageItemView) home.find("Note")).getItem().getLocation();
        assertEquals(2, location.grid.colSpan);
        assertEquals(2, location.grid.rowSpan);
    }
}

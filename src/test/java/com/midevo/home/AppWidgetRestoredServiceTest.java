/*
 * Checks that a desktop widget stored under one app widget id is rewritten to the id the system
 * reports after a host restore. The test binds a provider under id 5, places it on the desktop,
 * then binds id 9 and broadcasts the restore with the old-to-new mapping. It runs the started
 * AppWidgetRestoredService until it stops itself and reads the id back from the widget's page item
 * view.
 */
package com.midevo.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;

import com.midevo.home.data.WidgetItem;
import com.midevo.home.desktop.DesktopPresenter;
import com.midevo.home.ui.pageview.PageItemView;
import com.midevo.home.ui.widget.WidgetDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** After a backup restore the system gives the widgets new ids; the desktop follows. */
@RunWith(RobolectricTestRunner.class)
public class AppWidgetRestoredServiceTest {

    @Test
    public void restoredIdsReplaceOldOnes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName provider = new ComponentName("com.example.notes", "com.example.notes.NoteWidget");
        // The provider is installed before the home screen starts, so it is already present when
        // Home loads.
        WidgetDevice.installProvider(app, provider, "Note", 100, 100, null);
        HomeScreen home = HomeScreen.start();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // Id 5 is the id the desktop item starts with, and the old-ids extra below names this same
        // id.
        shadowOf(widgets).bindAppWidgetId(5, provider);
        DesktopPresenter.getInstance().addItemToDesktop(new WidgetItem(5,
                provider.getPackageName(), provider.getClassName(), Process.myUserHandle()), 1, 1);
        // Lets the added widget reach the desktop before the restore arrives.
        home.run(500);

        // the restored widget comes back bound under a new id
        shadowOf(widgets).bindAppWidgetId(9, provider);
        // The old and new id arrays pair up by index, so old id 5 maps to new id 9.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_HOST_RESTORED)
                .putExtra(AppWidgetManager.EXTRA_HOST_ID, 171808569)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OLD_IDS, new int[] {5})
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {9}));
        home.run(100);
        // the service ends once every desktop model has written its update
        home.runStartedService(AppWidgetRestoredService.class);
        // The widget view is found by the label that installProvider gave it.
        assertEquals(9, ((WidgetItem) ((PageItemView) home.find("Note")).getItem())
                .getAppWidgetId());
    }
}

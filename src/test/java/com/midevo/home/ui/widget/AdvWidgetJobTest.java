package com.midevo.home.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.tagmanager.TagManager;
import com.midevo.advancedwidget.clock.AlarmWidget;
import com.midevo.advancedwidget.clock.ClockWidget;
import com.midevo.home.HomeApplication;
import com.midevo.home.HomeScreen;
import com.midevo.home.R;
import com.midevo.home.data.AdvWidgetItem;
import com.midevo.home.ui.pageview.PageItemView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * An advanced widget from a widget package that shares Home's uid, added from
 * the CUI (one whose class can't be loaded tells the user so); HomeAdvWidget loads its class
 * through the framework and drives its life cycle with Home's; a crash in the widget removes it,
 * tells the user and is reported to analytics.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvWidgetJobTest {

    @Test
    public void addDriveAndCrash() throws Exception {
        HomeApplication app = (HomeApplication) RuntimeEnvironment.getApplication();
        Settings.System.putInt(app.getContentResolver(), "ga_enabled", 1);
        PackageInfo widgetPackage = new PackageInfo();
        widgetPackage.packageName = "com.midevo.advancedwidget.clock";
        widgetPackage.applicationInfo = new ApplicationInfo();
        widgetPackage.applicationInfo.packageName = widgetPackage.packageName;
        // The same uid as Home, and the package is listed for that uid below. This is the
        // shared-uid case the class describes.
        widgetPackage.applicationInfo.uid = app.getApplicationInfo().uid;
        widgetPackage.applicationInfo.enabled = true;
        ActivityInfo widget = new ActivityInfo();
        widget.packageName = widgetPackage.packageName;
        widget.name = ClockWidget.class.getName();
        widget.nonLocalizedLabel = "Clock widget";
        widget.applicationInfo = widgetPackage.applicationInfo;
        widget.metaData = new Bundle();
        // Framework version 3 takes spans as given: defaultspanx 2 gives colSpan 2, and with no y
        // span the row span is 1.
        widget.metaData.putFloat("com.sonyericssonm.advwidget.frameworkversion", 3.0f);
        widget.metaData.putInt("com.sonyericssonm.advwidget.defaultspanx", 2);
        // a second widget of the package names a class that is not there
        ActivityInfo missing = new ActivityInfo(widget);
        missing.name = widgetPackage.packageName + ".MissingWidget";
        missing.nonLocalizedLabel = "Missing widget";
        // a third one ends its configuration later
        ActivityInfo alarm = new ActivityInfo(widget);
        alarm.name = AlarmWidget.class.getName();
        alarm.nonLocalizedLabel = "Alarm widget";
        widgetPackage.activities = new ActivityInfo[] {widget, missing, alarm};
        shadowOf(app.getPackageManager()).installPackage(widgetPackage);
        shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid,
                app.getPackageName(), widgetPackage.packageName);

        HomeScreen home = HomeScreen.start();
        // A long press on the empty desktop opens the CUI.
        home.longPress(360, 500);
        home.tap(home.find(app.getString(R.string.cui_main_menu_widgets_and_apps)));
        home.tap(home.find("Missing widget"));
        // A class that cannot be loaded shows this toast.
        home.run(500);
        assertEquals(app.getString(R.string.error_adv_widget_load_failed),
                ShadowToast.getTextOfLatestToast());
        home.tap(home.find("Clock widget"));
        home.tap(home.find("Alarm widget"));
        home.run(500);
        // Ends the alarm widget's configuration. Back then returns to the desktop.
        AlarmWidget.sHost.onConfigured(1);
        home.activity.onBackPressed();
        home.run(500);
        // The desktop shows the widget that was configured, not a new one.
        assertNotNull(home.find("Alarm widget"));
        // The configured widget is created once and then placed, not created again.
        assertEquals(Arrays.asList("create", "configure", "configured"),
                AlarmWidget.CALLS.subList(0, 3));
        assertEquals(1, Collections.frequency(AlarmWidget.CALLS, "create"));
        PageItemView view = home.find("Clock widget");
        assertEquals(2, view.getItem().getLocation().grid.colSpan);
        assertEquals(1, view.getItem().getLocation().grid.rowSpan);
        // After being added, the widget is created, resumed and focused in that order.
        assertEquals(Arrays.asList("create", "resume", "focus"), ClockWidget.CALLS);

        home.controller.pause();
        home.run(500);
        home.controller.resume();
        home.run(500);
        // A pause gives defocus then pause. A resume gives resume then focus.
        assertEquals(Arrays.asList("create", "resume", "focus", "defocus", "pause", "resume",
                "focus"), ClockWidget.CALLS);

        // The next focus throws, and the resume below leads to that focus.
        ClockWidget.sCrashOnFocus = true;
        home.controller.pause();
        home.run(500);
        home.controller.resume();
        // The crash surfaces from home.run as AdvWidgetException, after the toast and the deletion
        // from storage.
        try {
            home.run(1000);
            fail("Home goes down once the crashed widget is deleted");
        } catch (AdvWidgetException expected) {
            // Home crashes on purpose after the item has been deleted from storage
        }
        assertEquals(app.getString(R.string.error_running_widget, "Clock widget"),
                ShadowToast.getTextOfLatestToast());
        // The item is looked up by its uuid and is gone from the desktop model.
        assertNull(app.getDesktopModel().findAdvWidgetItemWithUuid(
                ((AdvWidgetItem) view.getItem()).getId()));
        // The crash is reported to analytics through TrackingUtil.pushDeepException
        List<Map<String, Object>> pushed = TagManager.getInstance(app).getDataLayer().getPushed();
        // (the missing widget's class was reported when it failed to load)
        pushed.removeIf(map -> !String.valueOf(map.get("exceptionDescription"))
                .startsWith("AdvWidget,Version:null,class:" + ClockWidget.class.getName()));
        // Only the ClockWidget crash matches, so exactly one report.
        assertEquals(1, pushed.size());
    }
}

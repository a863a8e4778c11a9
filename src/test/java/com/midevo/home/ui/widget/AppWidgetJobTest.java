/*
 * Drives an app widget through Home using the WidgetDevice shadows. A provider with a configure
 * activity is installed, added from the CUI and configured with RESULT_OK. It is then widened by
 * dragging the right handle of the resize frame. After a restart the stored span is checked, and
 * dragging the widget onto the delete area removes it and hands its id back to the host.
 */
package com.midevo.home.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;

import com.midevo.flix.components.Component;
import com.midevo.home.HomeScreen;
import com.midevo.home.R;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.data.WidgetItem;
import com.midevo.home.ui.pageview.PageItemView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Add an app widget from the CUI, resize it, keep it across a restart, remove it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WidgetDevice.ShadowBindingAppWidgetManager.class,
        WidgetDevice.ShadowServedAppWidgetHost.class})
public class AppWidgetJobTest {

    @Test
    public void addResizeRestartRemove() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName provider = new ComponentName("com.example.notes", "com.example.notes.NoteWidget");
        ComponentName configure = new ComponentName("com.example.notes", "com.example.notes.Configure");
        WidgetDevice.installProvider(app, provider, "Note", 250, 110, configure);
        HomeScreen home = HomeScreen.start();

        // long press on the empty desktop opens the CUI; Widgets & apps, then the widget
        home.longPress(360, 500);
        home.tap(home.find(app.getString(R.string.cui_main_menu_widgets_and_apps)));
        home.tap(home.find("Note"));
        // Adding a provider that has a configure component must start that activity for a result
        // before the widget appears.
        ShadowActivity.IntentForResult configuring =
                shadowOf(home.activity).getNextStartedActivityForResult();
        assertEquals(configure, configuring.intent.getComponent());
        // The result copies the request intent, so it carries back the EXTRA_APPWIDGET_ID that the
        // host shadow put in.
        shadowOf(home.activity).receiveResult(configuring.intent, Activity.RESULT_OK,
                new Intent(configuring.intent));
        home.run(1000);
        PageItemView widget = home.find("Note");
        // Two columns is the span Home gives the 250 by 110 provider before any resize.
        assertEquals(2, widget.getItem().getLocation().grid.colSpan);

        // the resize frame is shown on the new widget: its right handle one cell to the right
        Component right = null;
        // Of all HandleImage components, the one whose centre has the largest x is taken as the
        // right handle.
        for (Component handle : handles(home.scene(), new ArrayList<Component>())) {
            if (right == null || home.center(handle)[0] > home.center(right)[0]) {
                right = handle;
            }
        }
        float[] at = home.center(right);
        home.touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
        // Ten moves of 18 px, 30 ms apart, reach +180 px, where the up event ends the drag.
        for (int i = 1; i <= 10; i++) {
            home.run(30);
            home.touch(MotionEvent.ACTION_MOVE, at[0] + 18 * i, at[1]);
        }
        home.touch(MotionEvent.ACTION_UP, at[0] + 180, at[1]);
        home.run(1000);

        // The restart shows the widened span was stored, not just drawn.
        home = home.restart();
        widget = home.find("Note");
        ItemLocation location = widget.getItem().getLocation();
        assertEquals(3, location.grid.colSpan);
        assertEquals(1, location.grid.rowSpan);

        float[] delete = home.center(home.findById(R.id.delete_area_dropzone));
        home.drag(widget, delete[0], delete[1]);
        assertNull(home.find("Note"));
        // the widget id goes back to the service
        assertEquals(Collections.singletonList(((WidgetItem) widget.getItem()).getAppWidgetId()),
                WidgetDevice.ShadowServedAppWidgetHost.DELETED_IDS);
    }

    // Collects HandleImage components depth first, parent before children, into out and returns
    // that same list.
    private static List<Component> handles(Component c, List<Component> out) {
        if ("HandleImage".equals(c.getName())) {
            out.add(c);
        }
        for (int i = 0; i < c.getNbrChildren(); i++) {
            handles(c.getChild(i), out);
        }
        return out;
    }
}

/*
 * In own order, the first app is dragged to the free slot after the ninth app, and the shown order
 * must rotate by one. Notes is then held until the drop zone shows its text. The finger moves up
 * over the zone so the tray closes, then down onto the desktop and lifts, and Notes must be found
 * on the desktop. A recreate checks that the rotated order was stored. Each touch step is followed
 * by run calls so the app's timers and animations can advance.
 */
package com.midevo.home.apptray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.TextView;

import com.midevo.flix.components.Component;
import com.midevo.home.HomeScreen;
import com.midevo.home.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** A long press picks an app up: moved in own order, or dropped on Home via the drop zone. */
@RunWith(RobolectricTestRunner.class)
public class AppTrayEditTest {

    private HomeScreen mHome;

    @Test
    public void moveInOwnOrderAndAddToHome() throws Exception {
        mHome = HomeScreen.start();
        mHome.tap(mHome.find("AppTrayButton"));
        Component tray = mHome.findById(R.id.apptray_view);
        List<String> order = AppTraySortTest.shown(tray);
        float[] first = mHome.center(tray.findByName(order.get(0)));
        float[] second = mHome.center(tray.findByName(order.get(1)));
        // The drop point is on the ninth app's row, one column spacing to its right. For example,
        // with first x=100, second x=250 and ninth x=400, the drop x is 550.
        float[] last = mHome.center(tray.findByName(order.get(8)));
        // The first app goes to the free slot after the last one.
        mHome.drag(tray.findByName(order.get(0)), last[0] + second[0] - first[0], last[1]);
        // Moving the first label to the end gives the order expected after the drag.
        order.add(order.remove(0));
        assertEquals(order, AppTraySortTest.shown(tray));

        // Notes held over the "add to Home" zone closes the tray and lands on the desktop.
        float[] notes = mHome.center(tray.findByName("Notes"));
        mHome.touch(MotionEvent.ACTION_DOWN, notes[0], notes[1]);
        // Holding still for 1000 ms makes this a long press, which brings up the drop zone checked
        // next.
        mHome.run(1000);
        TextView dropText = ReflectionHelpers.getField(mHome.findById(R.id.apptray_dropzone),
                "mTextView");
        assertEquals("Drop here to add to Home screen", dropText.getText().toString());
        assertTrue(dropText.getWidth() > 0);
        // Ten steps from the icon's y up to y=60, where the drop zone lies.
        move(notes[0], notes[1], 60);
        mHome.run(1000);
        assertFalse(tray.isVisible());
        // Ten steps from y=60 down to y=560, a point on the desktop once the tray has closed.
        move(notes[0], 60, 560);
        mHome.touch(MotionEvent.ACTION_UP, notes[0], 560);
        mHome.run(1000);
        assertNotNull(mHome.findById(R.id.view_id_desktop_view).findByName("Notes"));

        mHome = mHome.recreate();
        tray = mHome.findById(R.id.apptray_view);
        mHome.run(1000);
        assertEquals(order, AppTraySortTest.shown(tray));
    }

    /**
     * Moves in ten equal steps at a fixed x and runs 50 ms after each. For example, from 500 to 60
     * it touches 456, 412, and so on down to 60 on step ten.
     */
    private void move(float x, float fromY, float toY) {
        for (int i = 1; i <= 10; i++) {
            mHome.touch(MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10);
            mHome.run(50);
        }
    }
}

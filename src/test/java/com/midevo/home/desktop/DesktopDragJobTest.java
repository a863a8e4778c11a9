package com.midevo.home.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.Image;
import com.midevo.flix.components.accessibility.AccessibleImageButton;
import com.midevo.flix.util.Animation;
import com.midevo.home.HomeScreen;
import com.midevo.home.R;
import com.midevo.home.deletearea.DeleteDropZoneView;
import com.midevo.home.presenter.view.TipItemView;
import com.midevo.home.ui.pageview.PageItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Drag items on the desktop, between desktop and stage, and onto the delete area. */
@RunWith(RobolectricTestRunner.class)
public class DesktopDragJobTest {

    /**
     * Returns the location as text, or null when no view with that label is in the container.
     */
    private static String place(HomeScreen home, int containerId, String label) {
        Component container = home.findById(containerId);
        PageItemView view = container.findByName(label);
        return view == null ? null : view.getItem().getLocation().toString();
    }

    private static int row(Component desktop, String label) {
        return ((PageItemView) desktop.findByName(label)).getItem().getLocation().grid.row;
    }

    @Test
    public void dragMovesItemsBetweenDesktopAndStageAndDeletes() throws Exception {
        HomeScreen home = HomeScreen.start();
        Component desktop = home.findById(R.id.view_id_desktop_view);
        Component stage = home.findById(R.id.stage_id);
        // The home page tip is closed first, as a user would, so that its cells are free.
        home.tap(HomeScreen.find(HomeScreen.find(desktop, TipItemView.class),
                AccessibleImageButton.class));
        // Camera (0,4) held over the left third of Calendar (1,4): Calendar gives way, and goes
        // back when Camera moves on to (2,1).
        float[] camera = home.center(desktop.findByName("Camera"));
        // Held for 1000 ms so the touch becomes a drag.
        home.touch(MotionEvent.ACTION_DOWN, camera[0], camera[1]);
        home.run(1000);
        home.touch(MotionEvent.ACTION_MOVE, 210, 880);
        home.run(600);
        // Calendar moves from row 4 up to row 3 while Camera hovers over it.
        assertEquals(3, row(desktop, "Calendar"));
        home.touch(MotionEvent.ACTION_MOVE, 448, 400);
        home.run(600);
        home.touch(MotionEvent.ACTION_UP, 448, 400);
        home.run(1000);
        // Calendar is back in row 4 once the hover moved away and the drop landed elsewhere.
        assertEquals(4, row(desktop, "Calendar"));
        // Dropped there, coming down from (2,1): Calendar goes aside to the free cell on its left,
        // not up against the drag.
        home.drag(desktop.findByName("Camera"), 210, 880);
        // Browser from the stage to (3,2), Settings into its stage place, Clock onto the delete
        // area at the top.
        home.drag(stage.findByName("Browser"), 624, 560);
        home.drag(desktop.findByName("Settings"), 648, 1096);
        home.drag(desktop.findByName("Clock"), 360, 60);
        // A drag image without a bitmap has nothing to fade out, yet its drop still finishes.
        final boolean[] finished = new boolean[1];
        // onFinish must be called before dropItem returns, since the flag is checked right after.
        HomeScreen.find(home.scene(), DeleteDropZoneView.class).dropItem(new Image(home.scene()),
                new Animation.Listener.Adapter() {
                    @Override
                    public void onFinish(Animation animation) {
                        finished[0] = true;
                    }
                });
        assertTrue(finished[0]);

        // A restart reloads the layout from storage, so the assertions below check what was saved.
        home = home.restart();
        // ItemLocation text of a one-cell desktop item on page 0. pos is -1 for grid items.
        String cell = "ItemLocation [page=0, pos=-1, col=%d, row=%d, colSpan=1, rowSpan=1]";
        // Camera took (1,4) and Calendar went left to (0,4).
        assertEquals(String.format(cell, 1, 4), place(home, R.id.view_id_desktop_view, "Camera"));
        assertEquals(String.format(cell, 0, 4), place(home, R.id.view_id_desktop_view, "Calendar"));
        assertEquals(String.format(cell, 3, 2), place(home, R.id.view_id_desktop_view, "Browser"));
        // Settings sits at stage position 3, where Browser was.
        assertEquals(3, ((PageItemView) home.findById(R.id.stage_id)
                .findByName("Settings")).getItem().getLocation().position);
        // The Clock dropped on the delete area is gone after the restart.
        assertNull(place(home, R.id.view_id_desktop_view, "Clock"));
    }
}

/*
 * Drives keyboard focus on the home screen. Once the window has focus, DPAD keys move the focus
 * highlight between desktop items and then down onto the stage, and Enter starts the focused stage
 * item's activity. The focused component is read from MainView's keyboard focus manager. The
 * highlight is detected as a NinePatchImage in the item's last child slot.
 */
package com.midevo.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.NinePatchImage;
import com.midevo.home.stage.StageView;
import com.midevo.home.ui.pageview.PageItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Arrow keys move the focus highlight over desktop and stage items; Enter launches. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardNavigationJobTest {

    @Test
    public void arrowKeysMoveFocusAndEnterLaunches() throws Exception {
        HomeScreen home = HomeScreen.start();
        // Gives the window focus before any key is sent, as a shown window would have it.
        home.view.getViewRootImpl().windowFocusChanged(true);
        // The first arrow key leaves touch mode and focuses the item nearest the centre.
        key(home, KeyEvent.KEYCODE_DPAD_LEFT);
        PageItemView first = focused(home);
        key(home, KeyEvent.KEYCODE_DPAD_LEFT);
        PageItemView second = focused(home);
        assertNotEquals(first, second);
        // The highlight moved: the earlier item no longer has a NinePatchImage as its last child.
        assertFalse(hasHighlight(first));
        key(home, KeyEvent.KEYCODE_DPAD_DOWN);
        PageItemView stageItem = focused(home);
        StageView stage = home.findById(R.id.stage_id);
        // Moving down from the desktop must land on an item that the stage itself holds under that
        // name.
        assertEquals(stageItem, stage.findByName(stageItem.getName()));

        key(home, KeyEvent.KEYCODE_ENTER);
        Intent started = shadowOf(home.activity).getNextStartedActivity();
        // Enter must have started the activity whose component the focused stage item's intent
        // names.
        assertEquals(stageItem.getItem().getIntent().getComponent(), started.getComponent());
    }

    /**
     * Each key is sent as a down then an up event through ViewRootImpl, and then 300 ms pass so
     * the focus move can be drawn.
     */
    private static void key(HomeScreen home, int code) {
        home.view.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        home.view.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        home.run(300);
    }

    /** The focused item, which carries the focus highlight. */
    private static PageItemView focused(HomeScreen home) {
        // focused also asserts that the item carries the highlight, so every call doubles as a
        // check.
        Component focused = home.view.mKeyboardFocusManager.getFocused();
        assertTrue(hasHighlight(focused));
        return (PageItemView) focused;
    }

    private static boolean hasHighlight(Component c) {
        return c.getChild(c.getNbrChildren() - 1) instanceof NinePatchImage;
    }
}

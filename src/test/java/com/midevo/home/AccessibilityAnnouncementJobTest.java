/*
 * Turns on the shadowed accessibility manager, starts the home screen and checks the events it
 * sends. Key presses must speak each newly focused item on its own. A fling to the second page
 * must announce it. After a drag of Camera onto Calendar, tapping the item found as Folder must
 * announce the open folder.
 */
package com.midevo.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Focused items are spoken by name; moving to another desktop page and opening a folder are
 * announced.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityAnnouncementJobTest {

    @Test
    public void pageChangeAndFolderOpenAreAnnounced() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AccessibilityManager manager =
                (AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // With accessibility on, the app sends events, which the shadow records in order for the
        // checks below.
        shadowOf(manager).setEnabled(true);
        HomeScreen home = HomeScreen.start();

        // Two keys pressed quickly: each item that gets the focus is spoken under its own name.
        home.view.getViewRootImpl().windowFocusChanged(true);
        key(home, KeyEvent.KEYCODE_DPAD_LEFT);
        // Gives the focus change time to be sent before the list is read.
        home.run(300);
        List<String> focused = events(manager, AccessibilityEvent.TYPE_VIEW_FOCUSED);
        String first = focused.get(focused.size() - 1);
        // Left, then right at once: the item in between must get its own event, and the last event
        // must name the first item again.
        key(home, KeyEvent.KEYCODE_DPAD_LEFT);
        key(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        home.run(300);
        focused = events(manager, AccessibilityEvent.TYPE_VIEW_FOCUSED);
        assertNotEquals(first, focused.get(focused.size() - 2));
        assertEquals(first, focused.get(focused.size() - 1));

        // Moving right to left shows the next page; the format gets 2 and 2 for page two of two.
        home.fling(600, 500, 100, 500);
        home.run(1500);
        assertTrue(announcements(manager).contains(
                app.getString(R.string.desktop_accessibility_page_view_format, 2, 2)));

        // The reverse fling goes back to the page holding Camera and Calendar.
        home.fling(100, 500, 600, 500);
        home.run(1500);
        float[] calendar = home.center(home.find("Calendar"));
        // Drops Camera on the centre of Calendar; the test then taps the item found as Folder.
        home.drag(home.find("Camera"), calendar[0], calendar[1]);
        home.run(1000);
        home.tap(home.find("Folder"));
        home.run(1000);
        assertTrue(announcements(manager).contains(app.getString(R.string.tts_folder_opened)));
    }

    private static void key(HomeScreen home, int code) {
        // Both the down and the up go through the view root, like a real key press.
        home.view.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        home.view.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private static List<String> announcements(AccessibilityManager manager) {
        return events(manager, AccessibilityEvent.TYPE_ANNOUNCEMENT);
    }

    /**
     * Keeps the content descriptions of one event type in the order sent.
     */
    private static List<String> events(AccessibilityManager manager, int type) {
        List<String> texts = new ArrayList<>();
        for (AccessibilityEvent event : shadowOf(manager).getSentAccessibilityEvents()) {
            if (event.getEventType() == type) {
                // String.valueOf turns a missing description into "null" instead of failing.
                texts.add(String.valueOf(event.getContentDescription()));
            }
        }
        return texts;
    }
}

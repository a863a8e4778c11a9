package com.midevo.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** J38: moving to another desktop page and opening a folder are announced. */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityAnnouncementJobTest {

    @Test
    public void pageChangeAndFolderOpenAreAnnounced() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AccessibilityManager manager =
                (AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(manager).setEnabled(true);
        HomeScreen home = HomeScreen.start();

        home.fling(600, 500, 100, 500);
        home.run(1500);
        assertTrue(announcements(manager).contains(
                app.getString(R.string.desktop_accessibility_page_view_format, 2, 2)));

        home.fling(100, 500, 600, 500);
        home.run(1500);
        float[] calendar = home.center(home.find("Calendar"));
        home.drag(home.find("Camera"), calendar[0], calendar[1]);
        home.run(1000);
        home.tap(home.find("Folder"));
        home.run(1000);
        assertTrue(announcements(manager).contains(app.getString(R.string.tts_folder_opened)));
    }

    private static List<String> announcements(AccessibilityManager manager) {
        List<String> texts = new ArrayList<>();
        for (AccessibilityEvent event : shadowOf(manager).getSentAccessibilityEvents()) {
            if (event.getEventType() == AccessibilityEvent.TYPE_ANNOUNCEMENT) {
                texts.add(String.valueOf(event.getContentDescription()));
            }
        }
        return texts;
    }
}

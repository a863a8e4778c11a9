/*
 * Drives a leftward swipe over a two-page desktop with the concave page transition selected. It
 * checks the rotation of the incoming page mid-drag, then the settled page, the page indicator and
 * the wallpaper offset. ShadowWallpaperOffsets records the x offset of each setWallpaperOffsets
 * call in a static field that the test reads at the end.
 */
package com.midevo.home.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.WallpaperManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.midevo.flix.components.Component;
import com.midevo.home.HomeScreen;
import com.midevo.home.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

/** A swipe scrolls the desktop pages with the chosen transition; indicator and wallpaper follow. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DesktopScrollJobTest.ShadowWallpaperOffsets.class)
public class DesktopScrollJobTest {

    /** Keeps the last wallpaper offset the window was given. */
    @Implements(WallpaperManager.class)
    public static class ShadowWallpaperOffsets extends ShadowWallpaperManager {
        /**
         * NaN until the first call; a NaN actual value fails the final delta comparison, so a
         * wallpaper that is never moved fails the test.
         */
        static volatile float sOffsetX = Float.NaN;

        @Implementation
        protected void setWallpaperOffsets(IBinder windowToken, float xOffset, float yOffset) {
            // Only the horizontal offset is kept; the vertical one is ignored.
            sOffsetX = xOffset;
        }
    }

    @Test
    public void swipeScrollsPagesWithTransitionIndicatorAndWallpaper() throws Exception {
        HomeScreen home = HomeScreen.start();
        // Written after start, so the rotation check depends on the transition being read during
        // the swipe.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("user_settings_page_transition", "CONCAVE").commit();
        DesktopView desktop = home.findById(R.id.view_id_desktop_view);
        // Child 1 of the indicator holds the selected-page dots, one child per page.
        Component selectedDots = home.find("DesktopPageIndicatorView").getChild(1);

        // Down at x 600, then moves to 500 and 400 with 20 ms of running between them.
        home.touch(MotionEvent.ACTION_DOWN, 600, 500);
        for (int x = 500; x >= 400; x -= 100) {
            home.run(20);
            home.touch(MotionEvent.ACTION_MOVE, x, 500);
        }
        home.run(20);
        // 200 px of 720 scrolled: page 1, 0.72 pages away, is turned by 0.72 * 45 degrees.
        assertEquals(-32.5f, desktop.findPage(1).getRotationY(), 1f);
        // Finishes the swipe at x 100, 500 px in all, and lifts; the 1000 ms lets the settle
        // animation end.
        home.touch(MotionEvent.ACTION_MOVE, 100, 500);
        home.touch(MotionEvent.ACTION_UP, 100, 500);
        home.run(1000);

        assertEquals(1, desktop.getCurrentPage());
        assertEquals(0f, desktop.findPage(1).getRotationY(), 0.01f);
        // The first selected dot is hidden and the second fully opaque, so the indicator marks
        // page 1.
        assertFalse(selectedDots.getChild(0).isVisible());
        assertEquals(1f, selectedDots.getChild(1).getAlpha(), 0.01f);
        // Two pages: the wallpaper is at its right end.
        assertEquals(1f, ShadowWallpaperOffsets.sOffsetX, 0.001f);
    }
}

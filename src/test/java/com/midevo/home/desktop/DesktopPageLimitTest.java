/*
 * Idles the main looper and sleeps until the desktop model is loaded, then checks its page limits.
 * Setting 8 pages leaves the count at 2. A prepend gives page -1 and appends give pages 2 to 5. At
 * seven pages both calls return Integer.MAX_VALUE and leave the page list unchanged.
 */
package com.midevo.home.desktop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.midevo.home.HomeApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The page limits of the manual desktop: at most 7 pages, added on either side. */
@RunWith(RobolectricTestRunner.class)
public class DesktopPageLimitTest {

    @Test
    public void pagesAreAddedOnBothSidesUpToSeven() throws InterruptedException {
        DesktopModel model = ((HomeApplication) RuntimeEnvironment.getApplication()).getDesktopModel();
        while (!model.isLoaded()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        model.setPageCount(8);
        assertEquals(2, model.getPageCount());

        // The prepended page is numbered one below the lowest existing page, so page numbers can
        // be negative.
        assertEquals(-1, model.prependPage());
        assertArrayEquals(new int[] {-1, 0, 1}, model.getPages());
        for (int page = 2; page <= 5; page++) {
            assertEquals(page, model.appendPage());
        }
        assertEquals(7, model.getPageCount());
        assertEquals(Integer.MAX_VALUE, model.appendPage());
        assertEquals(Integer.MAX_VALUE, model.prependPage());
        assertArrayEquals(new int[] {-1, 0, 1, 2, 3, 4, 5}, model.getPages());
    }
}

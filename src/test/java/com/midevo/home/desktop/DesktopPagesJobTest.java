/*
 * Drives the launcher in a Robolectric run: a long press enters customization, two swipes reach
 * the add-page page, a new page is added and made home, then two swipes back and a confirmed
 * dialog delete page 0. After a restart it checks the page range, the current page, the removed
 * item and the home marker in the indicator.
 */
package com.midevo.home.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.Image;
import com.midevo.home.HomeScreen;
import com.midevo.home.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** In the customization state add a page, choose the home page, delete a page with items. */
@RunWith(RobolectricTestRunner.class)
public class DesktopPagesJobTest {

    @Test
    public void addPageChooseHomePageDeletePage() throws Exception {
        HomeScreen home = HomeScreen.start();
        DesktopView desktop = home.findById(R.id.view_id_desktop_view);
        // The long press on the desktop enters the customization state.
        home.longPress(360, 500);

        // Pages 0 and 1; past page 1 lies the page that adds a page.
        home.fling(600, 500, 100, 500);
        // The second fling lands on index 2, the page that adds a page.
        home.fling(600, 500, 100, 500);
        home.tap(desktop.findPage(2).findByName("AddHomePage"));
        home.tap(desktop.findPage(2).findById(R.id.view_id_select_home_view));
        home.fling(100, 500, 600, 500);
        // Two flings return from page 2 to page 0.
        home.fling(100, 500, 600, 500);
        home.tap(desktop.findPage(0).findById(R.id.view_id_delete_page_view));
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pending work runs before the restart so the deletion is complete.
        home.run(1000);

        home = home.restart();
        desktop = home.findById(R.id.view_id_desktop_view);
        // Page indices are kept after deletion, so pages 1 and 2 remain.
        assertEquals(1, desktop.getLeftmostPage());
        assertEquals(2, desktop.getRightmostPage());
        // The restart opens on the home page chosen earlier.
        assertEquals(2, desktop.getCurrentPage());
        // The Camera item was on the deleted page 0.
        assertNull(desktop.findByName("Camera"));
        // The indicator marks the home page, the second of pages 1 and 2, with the home icon.
        Component dots = home.find("DesktopPageIndicatorView").getChild(0);
        Bitmap homeIcon = BitmapFactory.decodeResource(
                RuntimeEnvironment.getApplication().getResources(), R.drawable.navi_home_grey);
        // Dot 0 stands for page 1, which is not home.
        assertFalse(homeIcon.sameAs(((Image) dots.getChild(0)).getBitmap()));
        assertTrue(homeIcon.sameAs(((Image) dots.getChild(1)).getBitmap()));
    }
}

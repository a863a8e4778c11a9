/*
 * Starts Home and expects the tip on desktop page 0, then taps the image button inside it. The tip
 * must then be gone from the view, from the desktop items in storage and, after a restart, from
 * the rebuilt desktop.
 */
package com.midevo.home.tip;

import static com.midevo.home.HomeScreen.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.midevo.flix.components.accessibility.AccessibleImageButton;
import com.midevo.home.HomeScreen;
import com.midevo.home.R;
import com.midevo.home.data.Item;
import com.midevo.home.data.TipItem;
import com.midevo.home.desktop.DesktopView;
import com.midevo.home.presenter.view.TipItemView;
import com.midevo.home.storage.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home page tip shows after the first customization; closed, it stays gone. */
@RunWith(RobolectricTestRunner.class)
public class HomePageTipTest {

    @Test
    public void tipShowsOnHomePageAndCloses() throws Exception {
        HomeScreen home = HomeScreen.start();
        DesktopView desktop = home.findById(R.id.view_id_desktop_view);
        TipItemView tip = find(desktop, TipItemView.class);
        assertTrue(tip.isVisible());
        assertEquals(0, tip.getItem().getLocation().page);

        // The tip's AccessibleImageButton is what closes it.
        home.tap(find(tip, AccessibleImageButton.class));
        assertNull(find(desktop, TipItemView.class));
        // Checking storage as well as the view shows the close was persisted, which the restart
        // below depends on.
        for (Item item : StorageManager.getStorage(home.activity).getPageViewItems("desktop")) {
            assertFalse(item instanceof TipItem);
        }
        home = home.restart();
        assertNull(find(home.findById(R.id.view_id_desktop_view), TipItemView.class));
    }
}

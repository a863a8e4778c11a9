package com.midevo.home.desktop.cui;

import static org.junit.Assert.assertEquals;

import com.midevo.home.HomeScreen;
import com.midevo.home.R;
import com.midevo.home.desktop.DesktopView;
import com.midevo.home.ui.pageview.PageItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A long press on an empty desktop spot opens the CUI; an app from its app grid is added. */
@RunWith(RobolectricTestRunner.class)
public class CuiAddAppTest {

    @Test
    public void tapOnAppAddsItToDesktop() throws Exception {
        HomeScreen home = HomeScreen.start();
        // A long press on an empty spot opens the CUI main menu.
        home.longPress(360, 500);
        home.tap(home.findById(R.id.cui_main_menu_widgets_and_apps));
        // The more-apps group shows the app grid the Notes tile is taken from.
        home.tap(home.findById(R.id.cui_widgets_more_app_group));
        home.tap(home.find("CuiLayer").findByName("Notes"));

        DesktopView desktop = home.findById(R.id.view_id_desktop_view);
        PageItemView notes = desktop.findByName("Notes");
        // The tapped app is placed on page 0.
        assertEquals(0, notes.getItem().getLocation().page);
    }
}

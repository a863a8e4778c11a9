/*
 * Opens the CUI with a long press, enters the widgets-and-apps sub menu, then presses back twice
 * and checks the presenter state after each press. The first back must restore the main menu, and
 * the second must empty the CUI layer and return the desktop to its normal state.
 */
package com.midevo.home.desktop.cui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.midevo.flix.components.Component;
import com.midevo.home.HomeScreen;
import com.midevo.home.R;
import com.midevo.home.desktop.DesktopPresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Back goes from a sub menu to the main menu, and from there out of the CUI. */
@RunWith(RobolectricTestRunner.class)
public class CuiBackTest {

    @Test
    public void backLeavesOneLevelAtATime() throws Exception {
        HomeScreen home = HomeScreen.start();
        home.longPress(360, 500);
        home.tap(home.findById(R.id.cui_main_menu_widgets_and_apps));
        assertTrue(DesktopPresenter.getInstance().isInCuiSubMenuState());

        // The 1000 ms run lets the menu change finish before the state checks.
        home.activity.onBackPressed();
        home.run(1000);
        // The Settings tile belongs to the main menu, so finding it shows the main menu is back.
        assertNotNull(home.findById(R.id.cui_main_menu_settings));
        assertTrue(DesktopPresenter.getInstance().isInCuiMainMenuState());

        home.activity.onBackPressed();
        home.run(1000);
        Component cuiLayer = home.find("CuiLayer");
        assertEquals(0, cuiLayer.getNbrChildren());
        assertTrue(DesktopPresenter.getInstance().isInNormalState());
    }
}

package com.midevo.home.desktop.cui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.midevo.flix.components.Component;
import com.midevo.home.HomeScreen;
import com.midevo.home.R;
import com.midevo.home.settings.HomeSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** In edit mode the floating button opens the CUI, whose Settings tile opens the settings. */
@RunWith(RobolectricTestRunner.class)
public class CuiSettingsTest {

    @Test
    public void settingsTileOpensSettings() throws Exception {
        HomeScreen home = HomeScreen.start();
        // A long press on an item that lets go where it was puts the desktop into edit mode.
        Component camera = home.findById(R.id.view_id_desktop_view).findByName("Camera");
        float[] at = home.center(camera);
        // Dropping it at its own centre leaves it where it was.
        home.drag(camera, at[0], at[1]);
        // The floating button, shown in edit mode, opens the CUI.
        home.tap(home.findById(R.id.cui_fab));
        home.tap(home.findById(R.id.cui_main_menu_settings));

        // Only the class of the started activity is checked.
        assertEquals(HomeSettingsActivity.class.getName(),
                shadowOf(home.activity).getNextStartedActivity().getComponent().getClassName());
    }
}

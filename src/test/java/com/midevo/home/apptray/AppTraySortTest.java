/*
 * Starts home and makes Camera the newest install by moving its first-install time one minute
 * later. It opens the tray and keeps its starting own order. Each mode is then chosen through the
 * options menu and sort dialog, and the shown order is checked. Alphabetical gives the fixed list.
 * After one tap on Notes, most used puts Notes first. Recently installed puts Camera first. Own
 * order brings back the start. In alphabetical order a drag opens cannotCustomizeDialog and moves
 * nothing. The mode is stored as "alpha" and survives a recreate. shown, which AppTrayEditTest
 * also uses, reads the order from screen positions.
 */
package com.midevo.home.apptray;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.graphics.RectF;
import android.widget.PopupMenu;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.ComponentTransform;
import com.midevo.home.DeviceApps;
import com.midevo.home.HomeScreen;
import com.midevo.home.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/** The tray sorted through its options menu and sort dialog; the choice outlives a restart. */
@RunWith(RobolectricTestRunner.class)
public class AppTraySortTest {

    /**
     * The nine device app labels in alphabetical order, the order the alphabetical mode must show.
     */
    private static final List<String> ALPHABETICAL = Arrays.asList("Browser", "Calendar", "Camera",
            "Clock", "Contacts", "Messages", "Notes", "Phone", "Settings");

    private HomeScreen mHome;

    @Test
    public void sortModesKeptAcrossRestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        mHome = HomeScreen.start();
        // Adds 60000 ms, one minute, to Camera's first-install time, which makes it first in
        // recently installed order.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.android.camera2")
                .firstInstallTime += 60000;
        mHome.tap(mHome.find("AppTrayButton"));
        Component tray = mHome.findById(R.id.apptray_view);
        List<String> own = shown(tray);

        sortBy(R.string.home_apptray_sorting_mode_alphabetical);
        assertEquals(ALPHABETICAL, shown(tray));
        // This tap launches Notes, so Notes is the only app with a start. Most used puts it first,
        // and the rest keep alphabetical order.
        mHome.tap(tray.findByName("Notes"));
        sortBy(R.string.home_apptray_sorting_mode_most_used);
        assertEquals(Arrays.asList("Notes", "Browser", "Calendar", "Camera", "Clock", "Contacts",
                "Messages", "Phone", "Settings"), shown(tray));
        sortBy(R.string.home_apptray_sorting_mode_recently_installed);
        assertEquals("Camera", shown(tray).get(0));
        sortBy(R.string.home_apptray_sorting_mode_my_own_order);
        assertEquals(own, shown(tray));

        // Outside own order a drag moves nothing and says so.
        sortBy(R.string.home_apptray_sorting_mode_alphabetical);
        float[] to = mHome.center(tray.findByName("Settings"));
        mHome.drag(tray.findByName("Browser"), to[0], to[1]);
        // The dialog only appears because the mode is not own order. Dismissing it leaves the
        // alphabetical order untouched.
        dialog("cannotCustomizeDialog").dismiss();
        assertEquals(ALPHABETICAL, shown(tray));

        assertEquals("alpha", app.getSharedPreferences("apptray", 0).getString("sort_order", null));
        mHome = mHome.recreate();
        tray = mHome.findById(R.id.apptray_view);
        mHome.run(1000);
        assertEquals(ALPHABETICAL, shown(tray));
    }

    /**
     * Opens the options menu and fires its edit item through the popup's listener. It then clicks
     * the dialog row whose label matches mode. The row index is looked up in the options array
     * instead of being fixed, and the 1000 ms run lets the tray re-sort.
     */
    private void sortBy(int mode) {
        mHome.tap(mHome.findById(R.id.apptray_action_bar_options));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener()
                .onMenuItemClick(menu.getMenu().findItem(R.id.apptray_menu_item_main_edit));
        String[] options = mHome.activity.getResources()
                .getStringArray(R.array.home_apptray_sorting_options);
        shadowOf(dialog("setAppTraySortModeDialog"))
                .clickOnItem(Arrays.asList(options).indexOf(mHome.activity.getString(mode)));
        mHome.run(1000);
    }

    /**
     * Runs 300 ms first so the dialog fragment is added before it is looked up by tag.
     */
    private AlertDialog dialog(String tag) {
        mHome.run(300);
        return (AlertDialog) ((DialogFragment) mHome.activity.getFragmentManager()
                .findFragmentByTag(tag)).getDialog();
    }

    /** The labels of the device apps in the tray, in reading order. */
    static List<String> shown(Component tray) {
        // Labels come from column 2 of each DeviceApps.APPS row. They are sorted by on-screen
        // center, top to bottom and then left to right.
        List<String> labels = new ArrayList<>();
        for (String[] app : DeviceApps.APPS) {
            labels.add(app[2]);
        }
        labels.sort((a, b) -> {
            RectF ra = ComponentTransform.calculateComponentBoundingRectOnScreen(
                    tray.findByName(a));
            RectF rb = ComponentTransform.calculateComponentBoundingRectOnScreen(
                    tray.findByName(b));
            // Rows are compared by center y rounded to whole pixels, so small offsets do not split
            // a row. For example, 400.4 and 399.6 both round to 400, and the x values then decide.
            int rows = Math.round(ra.centerY()) - Math.round(rb.centerY());
            return rows != 0 ? rows : Float.compare(ra.centerX(), rb.centerX());
        });
        return labels;
    }
}

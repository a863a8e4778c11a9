/*
 * Picks a page transition and checks that it is stored, that its row is marked, and that the
 * desktop turns with it. Opening the page transition preference starts its own activity, whose
 * intent is replayed into a built PageTransitionPreferenceActivity with one row for each
 * PageTransition value. The first test then swipes the desktop part of the way with CONVEX chosen
 * and reads the rotation of the first page. The second runs on a short screen, where some rows are
 * not bound when one is picked.
 */
package com.midevo.home.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.RadioButton;

import com.midevo.flix.components.Component;
import com.midevo.home.HomeScreen;
import com.midevo.home.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A page transition picked in settings is stored and turns the desktop's pages. */
@RunWith(RobolectricTestRunner.class)
public class PageTransitionTest {

    @Test
    public void pickedTransitionTurnsDesktopPages() throws Exception {
        HomeScreen home = HomeScreen.start();
        HomeSettingsActivity settings = Robolectric.buildActivity(HomeSettingsActivity.class,
                new Intent(home.activity, HomeSettingsActivity.class)).setup().visible().get();
        Prefs.tap(Prefs.fragment(settings), "home_settings_page_transition");
        // The page transition preference starts another activity instead of opening a dialog.
        Intent started = shadowOf(settings).getNextStartedActivity();
        PageTransitionPreferenceActivity transitions = Robolectric.buildActivity(
                PageTransitionPreferenceActivity.class, started).setup().visible().get();
        PreferenceFragment list = Prefs.fragment(transitions);
        // One row for each PageTransition constant.
        assertEquals(UserSettings.PageTransition.values().length,
                list.getPreferenceScreen().getPreferenceCount());

        // CONVEX is stored at once; its row is child 3 because the list is scrolled to the top, so
        // child index equals position.
        Prefs.tap(list, "CONVEX");
        home.run(500);
        assertEquals("CONVEX", HomeSettingsPreferenceManager.getCurrentPageTransition(settings));
        ListView rows = list.getView().findViewById(android.R.id.list);
        assertTrue(((RadioButton) rows.getChildAt(3).findViewById(R.id.selected_radio)).isChecked());

        // Half a page swipe: the convex transition turns the pages about the vertical axis.
        home.touch(MotionEvent.ACTION_DOWN, 600, 500);
        // Moves x from 560 to 400 in steps of 40, giving five moves 20 ms apart and 200 px in all
        // from the press at 600.
        for (int x = 560; x >= 400; x -= 40) {
            home.run(20);
            home.touch(MotionEvent.ACTION_MOVE, x, 500);
        }
        home.run(50);
        Component pages = home.findById(R.id.view_id_desktop_view).findByName("Pages");
        // The first page's Y rotation must differ from 0 by more than 0.1.
        assertNotEquals(0f, pages.getChild(0).getRotationY(), 0.1f);
        // Lifting the finger and running lets the swipe settle before the test ends.
        home.touch(MotionEvent.ACTION_UP, 400, 500);
        home.run(500);
    }

    /** On a short screen a transition is picked while the rows below the screen are unbound. */
    @Test
    @Config(qualifiers = "w320dp-h200dp")
    public void pickWhileLaterRowsAreOffScreen() {
        // At a height of 200dp the list binds fewer rows than there are transitions.
        PageTransitionPreferenceActivity transitions = Robolectric
                .buildActivity(PageTransitionPreferenceActivity.class).setup().visible().get();
        PreferenceFragment list = Prefs.fragment(transitions);
        ListView rows = list.getView().findViewById(android.R.id.list);
        assertTrue(rows.getChildCount() < UserSettings.PageTransition.values().length);

        // Prefs.tap uses adapter.getView when a row is not bound, so picking works however far the
        // list is scrolled.
        Prefs.tap(list, "FLOW");
        assertEquals("FLOW", HomeSettingsPreferenceManager.getCurrentPageTransition(transitions));
        // FLOW's row is child 1 and its radio button is checked.
        assertTrue(((RadioButton) rows.getChildAt(1).findViewById(R.id.selected_radio)).isChecked());
    }
}

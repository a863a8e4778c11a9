/*
 * Runs Home under an application whose preferences already record the manual desktop customization
 * as completed. The stage customization should then run while the recorded desktop one does not.
 * The stage tutorial shows two pages one at a time, each closed by its first button, after which
 * none remain. Pages and buttons are found by a pre-order walk of the component tree.
 */
package com.midevo.home.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.midevo.flix.components.Component;
import com.midevo.home.HomeApplication;
import com.midevo.home.HomeScreen;
import com.midevo.home.R;
import com.midevo.home.desktop.DesktopView;
import com.midevo.home.stage.StageView;
import com.midevo.home.tutorial.components.TutorialButton;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The first start after an upgrade that added the stage runs only the
 * customizations not recorded yet, and shows the stage tutorial.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UpgradeStageTutorialTest.UpgradedWithoutStage.class)
public class UpgradeStageTutorialTest {

    /** Home as the release before left it: the desktop was customized, the stage did not exist. */
    public static class UpgradedWithoutStage extends HomeApplication {
        @Override
        public void onCreate() {
            // This write must come before super.onCreate so the recorded customization id is in
            // place when Home starts; commit stores it synchronously.
            getSharedPreferences("cust_shared_prefs", MODE_PRIVATE).edit()
                    .putInt("cust_completed",
                            getResources().getInteger(R.integer.manual_customization_id))
                    .commit();
            super.onCreate();
        }
    }

    /**
     * Visits the component before its children, so found lists matches in pre-order; the children
     * of a match are still searched.
     */
    private static <T> void findAll(Component component, Class<T> type, List<T> found) {
        if (type.isInstance(component)) {
            found.add(type.cast(component));
        }
        for (int i = 0; i < component.getNbrChildren(); i++) {
            findAll(component.getChild(i), type, found);
        }
    }

    private static List<TutorialPage> pages(Component scene) {
        List<TutorialPage> pages = new ArrayList<>();
        findAll(scene, TutorialPage.class, pages);
        return pages;
    }

    private static TutorialButton button(TutorialPage page) {
        List<TutorialButton> buttons = new ArrayList<>();
        findAll(page, TutorialButton.class, buttons);
        // The first button in pre-order is the one tapped; a page with no button makes get(0)
        // throw.
        return buttons.get(0);
    }

    @Test
    public void tutorialShowsTwoPagesAndCloses() throws Exception {
        HomeScreen home = HomeScreen.start();
        // the stage customization runs now, for the first time; the recorded desktop one does not
        assertNotNull(((StageView) home.findById(R.id.stage_id)).findByName("Phone"));
        assertNull(((DesktopView) home.findById(R.id.view_id_desktop_view)).findByName("Camera"));
        List<TutorialPage> first = pages(home.scene());
        assertEquals(1, first.size());

        home.tap(button(first.get(0)));
        home.run(1000);
        List<TutorialPage> second = pages(home.scene());
        assertEquals(1, second.size());
        // The page after the first tap must be a different object, not the first page left on
        // screen.
        assertNotSame(first.get(0), second.get(0));

        home.tap(button(second.get(0)));
        home.run(1000);
        assertTrue(pages(home.scene()).isEmpty());
    }
}

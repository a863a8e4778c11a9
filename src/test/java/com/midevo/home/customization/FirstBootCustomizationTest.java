/*
 * Checks that the first start runs every customization once. The stored mask must equal the OR of
 * the eight resource integers, and exactly one CUSTOMIZATION_DONE broadcast must have been sent.
 * It then checks parts of the default layout. Its three static helpers are shared with the other
 * customization tests: allCustomizations builds the expected mask, doneBroadcasts counts done
 * broadcasts, and customize runs the customization and blocks until its callback fires.
 */
package com.midevo.home.customization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import com.midevo.home.HomeApplication;
import com.midevo.home.HomeScreen;
import com.midevo.home.R;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.desktop.DesktopView;
import com.midevo.home.stage.StageView;
import com.midevo.home.storage.StorageManager;
import com.midevo.home.ui.pageview.PageItemView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** On the first start each customization runs once from the XML resources. */
@RunWith(RobolectricTestRunner.class)
public class FirstBootCustomizationTest {

    /**
     * Resource ids of the eight customization bits. Their integer values, not the ids themselves,
     * are ORed into the mask.
     */
    private static final int[] IDS = {R.integer.manual_customization_id,
            R.integer.automatic_desktop_customization_id, R.integer.apptray_customization_id,
            R.integer.stage_customization_id, R.integer.stage_dynamic_customization_id,
            R.integer.search_suggestions_customization_id, R.integer.application_customization_id,
            R.integer.customization_badges};

    /** The bits of all eight customizations, as a completed first start stores them. */
    static int allCustomizations(Resources resources) {
        int mask = 0;
        for (int id : IDS) {
            mask |= resources.getInteger(id);
        }
        return mask;
    }

    static int doneBroadcasts(Application app) {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Only the action suffix is matched, so a done broadcast is counted whatever package
            // prefix its action has.
            if (intent.getAction().endsWith(".home.CUSTOMIZATION_DONE")) {
                count++;
            }
        }
        return count;
    }

    /** Starts the customization as the app's services do, and waits until it reports done. */
    static void customize(HomeApplication app) throws InterruptedException {
        final boolean[] done = new boolean[1];
        // The loop idles the main looper in 10 ms steps so that work posted to it runs, and sleeps
        // so background threads can progress. After 20 seconds without the callback it throws
        // AssertionError.
        app.customize(() -> done[0] = true);
        long end = System.currentTimeMillis() + 20000;
        while (!done[0]) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the customization did not finish");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    @Test
    public void firstStartLaysOutTheDefaultLayout() throws Exception {
        HomeScreen home = HomeScreen.start();
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(allCustomizations(app.getResources()), CustomizationProcess.readCustomization(app));
        assertEquals(1, doneBroadcasts(app));

        DesktopView desktop = home.findById(R.id.view_id_desktop_view);
        ItemLocation camera = ((PageItemView) desktop.findByName("Camera")).getItem().getLocation();
        assertEquals(0, camera.page);
        assertEquals(0, camera.grid.col);
        // Camera is in row 4, the bottom of the five rows, at column 0 of page 0.
        assertEquals(4, camera.grid.row);
        StageView stage = home.findById(R.id.stage_id);
        assertNotNull(stage.findByName("Messages"));
        assertEquals(4, StorageManager.getStorage(app).getPageViewItems("search_suggestions").size());
    }
}

/*
 * Runs the customization through the preload broadcast without starting HomeActivity. It builds
 * the PreloadService that the receiver started and lets the main looper run until the service
 * stops itself. Then it checks the stored customization state and that the desktop items saved in
 * storage include the Camera activity.
 */
package com.midevo.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.midevo.home.customization.CustomizationProcess;
import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.Item;
import com.midevo.home.storage.StorageManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The preload broadcast runs the customization before Home is shown. */
@RunWith(RobolectricTestRunner.class)
public class PreloadJobTest {

    @Test
    public void preloadCustomizesBeforeHomeIsShown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceApps.installAll(app);
        app.sendBroadcast(new Intent("com.midevo.home.action.PRELOAD"));
        // The receiver runs on the main looper, so the looper must be idled before the started
        // service's intent can be read.
        shadowOf(Looper.getMainLooper()).idle();
        PreloadService service = Robolectric.buildService(PreloadService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        // The wait is at most 2000 rounds of a 10 ms idle and a 10 ms sleep, about 20 seconds of
        // waiting.
        for (int i = 0; i < 2000 && !shadowOf(service).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // Asserted again because the loop also ends when it reaches its round limit.
        assertTrue(shadowOf(service).isStoppedBySelf());
        // all eight customizations done
        assertEquals(255, CustomizationProcess.readCustomization(app));
        boolean cameraOnDesktop = false;
        // Reads from storage rather than from a view, because no home screen is shown here.
        for (Item item : StorageManager.getStorage(app).getPageViewItems("desktop")) {
            cameraOnDesktop |= item instanceof ActivityItem
                    && "com.android.camera2".equals(item.getPackageName());
        }
        assertTrue(cameraOnDesktop);
    }
}

/*
 * Sends the TEST_MODE broadcast twice. The first time the permission is not granted, and proxy
 * views must stay off. The second time it has been granted, and the home view must end with a
 * proxy root that holds a proxy described as "Camera". A PRINT_SCENE broadcast must then log a
 * component count under the "Home" tag. Each broadcast is followed by home.run(300) so the app can
 * handle it before the check.
 */
package com.midevo.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.midevo.flix.test.ProxyViewRoot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** TEST_MODE from a holder of the permission sets up proxy views; PRINT_SCENE dumps. */
@RunWith(RobolectricTestRunner.class)
public class TestModeJobTest {

    @Test
    public void testModeAndSceneDump() throws Exception {
        HomeScreen home = HomeScreen.start();
        Application app = RuntimeEnvironment.getApplication();
        // No permission has been granted yet, so this broadcast must leave proxy testing off.
        app.sendBroadcast(new Intent("com.midevo.home.action.TEST_MODE"));
        home.run(300);
        assertFalse(home.view.isProxyViewTestingSetup());

        shadowOf(app).grantPermissions("com.midevo.home.permission.TEST_MODE");
        app.sendBroadcast(new Intent("com.midevo.home.action.TEST_MODE"));
        home.run(300);
        assertTrue(home.view.isProxyViewTestingSetup());
        // The proxy root is assumed to be the last child of the home view. The cast fails if
        // anything else comes after it.
        ProxyViewRoot proxies = (ProxyViewRoot) home.view.getChildAt(home.view.getChildCount() - 1);
        home.view.getViewTreeObserver().dispatchOnPreDraw();
        boolean cameraProxy = false;
        for (int i = 0; i < proxies.getChildCount(); i++) {
            // getContentDescription returns a CharSequence, so contentEquals is used instead of
            // equals. Because the results are OR-ed together, one matching proxy is enough.
            cameraProxy |= "Camera".contentEquals(proxies.getChildAt(i).getContentDescription());
        }
        assertTrue(cameraProxy);

        app.sendBroadcast(new Intent("com.midevo.home.action.PRINT_SCENE"));
        home.run(300);
        assertTrue(ShadowLog.getLogsForTag("Home").stream()
                .anyMatch(log -> log.msg.contains("Component count: ")));
    }
}

/*
 * Installs the offload package holding only INTERNET and not its own offload permission, plus a
 * news app that uses the internet, then calls the broadcast sender directly. The test first waits
 * for the package handler to finish loading, so an unloaded handler cannot be the reason no
 * broadcast is sent.
 */
package com.midevo.home.presenter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.midevo.home.HomeApplication;
import com.midevo.home.model.PackageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Wi-Fi offload rule: no broadcast while the offload app lacks its permission. */
@RunWith(RobolectricTestRunner.class)
public class WifiOffloadRulesTest {

    @Test
    public void offloadAppWithoutPermissionGetsNoBroadcast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiOffloadJobTest.installHolding(app, "com.midevo.vzwwifioffload",
                Manifest.permission.INTERNET);
        WifiOffloadJobTest.installHolding(app, "com.example.news", Manifest.permission.INTERNET);
        PackageHandler packageHandler = ((HomeApplication) app).getPackageHandler();
        packageHandler.load();
        // Polls isLoaded up to 2000 times, 10 ms apart, so about 20 seconds; the assertion after
        // the loop fails the test if loading never finishes.
        for (int i = 0; i < 2000 && !packageHandler.isLoaded(); i++) {
            Thread.sleep(10);
        }
        assertTrue(packageHandler.isLoaded());

        WifiOffloadPresenter.sendWifiOffloadBroadcast(app, "com.example.news");
        // Idling the main looper lets any send posted there happen before the check that no
        // broadcast was sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}

/*
 * Tells a separate offload package that an app was launched, sending it the launched package name
 * in a broadcast. It does this only when offload is enabled and the package holds internet
 * permission.
 */
package com.midevo.home.presenter;

import android.content.Context;
import android.content.Intent;

import com.midevo.home.HomeApplication;
import com.midevo.home.model.PackageHandler;

public class WifiOffloadPresenter {

    public static void sendWifiOffloadBroadcast(Context context, String pkg) {
        PackageHandler packageHandler = ((HomeApplication)context.getApplicationContext())
                .getPackageHandler();
        if (packageHandler.isWifiOffloadEnabled()
                && packageHandler.isInternetPermissionGranted(pkg)) {
            Intent intent = new Intent(
                    "com.midevo.vzwwifioffload.action.APP_LAUNCHED");
            intent.setPackage("com.midevo.vzwwifioffload");
            intent.putExtra("name", pkg);
            // These flags deliver the broadcast with foreground priority, merge repeats still
            // pending, and reach the receiver even when its package is stopped.
            intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND | Intent.FLAG_RECEIVER_REPLACE_PENDING
                    | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
        }
    }
}

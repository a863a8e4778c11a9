/*
 * Wraps the platform LauncherApps service with methods that each delegate one-to-one. It can list
 * a package's launcher activities for a user, start a main activity with source bounds and
 * options, check whether a package is enabled, and register a callback. The class is marked for
 * API level 21, where LauncherApps exists.
 */
package com.midevo.home.model;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.UserHandle;

import java.util.List;

@TargetApi(21)
public class HomeLauncherApps {
    private final LauncherApps mLauncherApps;

    public HomeLauncherApps(LauncherApps launcherApps) {
        mLauncherApps = launcherApps;
    }

    public List<LauncherActivityInfo> getActivityList(String packageName, UserHandle user) {
        return mLauncherApps.getActivityList(packageName, user);
    }

    public void startMainActivity(ComponentName component, UserHandle user, Rect sourceBounds,
            Bundle opts) {
        mLauncherApps.startMainActivity(component, user, sourceBounds, opts);
    }

    public boolean isPackageEnabled(String packageName, UserHandle user) {
        return mLauncherApps.isPackageEnabled(packageName, user);
    }

    public void registerCallback(LauncherApps.Callback callback) {
        mLauncherApps.registerCallback(callback);
    }

}

/*
 * Implements SkinGlue on API 21 and later by reaching hidden skinning members of PackageInfo,
 * ActivityInfo and IPackageManager through reflection. isApplicable and getSkin both require init
 * to have found every member, and getSkin then calls getRuntimeSkin on the global package manager.
 */
package com.midevo.runtimeskinning;

import android.app.AppGlobals;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.RemoteException;
import android.os.UserHandle;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

class SkinGlueV21 implements SkinGlue {

    /**
     * Null until found, so init retries any lookup that failed earlier.
     */
    private Field mFieldIsSkin;
    private Field mFieldIsVerifiedSkin;
    private Field mFieldConfigSkinPackage;

    private Method mMethodGetRuntimeSkin;
    private Method mMethodSetRuntimeSkin;

    @Override
    public boolean isApplicable(Context c) {
        // The SDK check short-circuits, so init's reflection never runs below API 21.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && init();
    }

    @Override
    public String getSkin(Context c, int userId) throws RemoteException {
        String skin;
        // With any member missing, getSkin returns null instead of calling.
        if (!init()) {
            skin = null;
        } else {
            // A fresh handler per call keeps an earlier call's recorded failure from resurfacing.
            final ExceptionHandler exceptionHandler = new ExceptionHandler();
            IPackageManager pm = AppGlobals.getPackageManager();
            skin = ReflectionUtils.invokeMethod(mMethodGetRuntimeSkin, pm, exceptionHandler, String.class, userId);
            // Throws only if the handler recorded a Throwable, so skin is returned only for a call
            // with nothing recorded.
            exceptionHandler.reThrow();
        }
        return skin;
    }

    @Override
    public int myUserId(Context c) {
        return UserHandle.myUserId();
    }

    // Looks up the hidden skinning platform APIs by reflection; true only if all of them exist.
    private synchronized boolean init() {
        // Only null handles are looked up again, so found ones stay cached, and the method lock
        // serializes these writes.
        if (mFieldIsSkin == null) {
            mFieldIsSkin = ReflectionUtils.getField(PackageInfo.class, "isSkin",
                    boolean.class);
        }
        if (mFieldIsVerifiedSkin == null) {
            mFieldIsVerifiedSkin = ReflectionUtils.getField(PackageInfo.class,
                    "isVerifiedSkin", boolean.class);
        }
        if (mFieldConfigSkinPackage == null) {
            mFieldConfigSkinPackage = ReflectionUtils.getField(
                    ActivityInfo.class, "CONFIG_SKIN_PACKAGE", int.class);
        }
        if (mMethodGetRuntimeSkin == null) {
            mMethodGetRuntimeSkin = ReflectionUtils.getMethod(
                    IPackageManager.class, "getRuntimeSkin", String.class,
                    int.class);
        }
        if (mMethodSetRuntimeSkin == null) {
            mMethodSetRuntimeSkin = ReflectionUtils.getMethod(
                    IPackageManager.class, "setRuntimeSkin", boolean.class,
                    int.class, String.class);
        }

        return !(mFieldIsSkin == null || mFieldIsVerifiedSkin == null
                || mFieldConfigSkinPackage == null
                || mMethodGetRuntimeSkin == null || mMethodSetRuntimeSkin == null);
    }
}

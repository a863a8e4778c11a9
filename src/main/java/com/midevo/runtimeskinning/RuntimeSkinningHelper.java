package com.midevo.runtimeskinning;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.text.TextUtils;

/**
 * Entry point for finding the runtime skin (theme) that the platform currently applies.
 */
public class RuntimeSkinningHelper {

    public RuntimeSkinningHelper() {
    }

    /**
     * Returns the package of the skin applied for the current user, or null when the platform has
     * no runtime skinning, no skin is applied or the skin package is not installed.
     *
     * @throws RemoteException if the platform's skinning service call fails.
     */
    public PackageInfo getCurrentSkin(Context context) throws RemoteException {
        // SkinGlueV21 is tried first. When it does not apply, DISABLED answers both calls below.
        SkinGlue glue = new SkinGlueV21();
        if (!glue.isApplicable(context)) {
            glue = SkinGlue.DISABLED;
        }
        final String skin = glue.getSkin(context, glue.myUserId(context));
        // A null skin and an empty skin both mean none is applied.
        if (TextUtils.isEmpty(skin)) {
            return null;
        }
        try {
            // Flags 0: only the basic package data is filled in.
            return context.getPackageManager().getPackageInfo(skin, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}

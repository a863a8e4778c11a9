/*
 * Static theme helpers: one reads colorPrimary from the context's theme and falls back to the
 * caller's default, and the other asks RuntimeSkinningHelper for the current skin's package name.
 * That name is null when no skin is reported or the remote call fails.
 */
package com.midevo.home.runtimeskinning;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.RemoteException;
import android.util.Log;
import android.util.TypedValue;

import com.midevo.home.util.HomeDebug;
import com.midevo.runtimeskinning.RuntimeSkinningHelper;

public class ThemeUtils {

    private static final String LOG_TAG = HomeDebug.makeLogTag(ThemeUtils.class);

    public static int getThemeColor(Context context, int defaultColor) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // With resolveRefs true, an attribute that points at a color resource yields the final
        // color value in data.
        boolean hasColor = theme.resolveAttribute(android.R.attr.colorPrimary, typedValue, true);
        return hasColor ? typedValue.data : defaultColor;
    }

    public static String getCurrentThemePackageName(Context context) {
        String themePackage = null;
        RuntimeSkinningHelper runtimeSkinningHelper = new RuntimeSkinningHelper();
        try {
            PackageInfo currentSkin = runtimeSkinningHelper.getCurrentSkin(context);
            themePackage = currentSkin != null ? currentSkin.packageName : null;
        } catch (RemoteException e) {
            Log.w(LOG_TAG, "Failed to get current theme package name");
        }
        return themePackage;
    }
}

package com.midevo.home.folder;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public class FolderUtil {

    /**
     * True only when none of the listed drawables resolves to a fully transparent ColorDrawable.
     */
    public static boolean hasAllFolderResourcesVersion1(Resources res) {
        return !isEmptyDrawable(res, 2130837843)
                && !isEmptyDrawable(res, 2130837846)
                && !isEmptyDrawable(res, 2130837847)
                && !isEmptyDrawable(res, 2130837848)
                && !isEmptyDrawable(res, 2130837849)
                && !isEmptyDrawable(res, 2130837845)
                && !isEmptyDrawable(res, 2130837844);
    }

    /**
     * A transparent ColorDrawable counts as empty. Any other drawable type counts as present,
     * whatever its content.
     */
    private static boolean isEmptyDrawable(Resources res, int id) {
        Drawable drawable = res.getDrawable(id);
        return drawable instanceof ColorDrawable && drawable.getAlpha() == 0;
    }

}

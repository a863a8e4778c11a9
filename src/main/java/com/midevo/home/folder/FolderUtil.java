/*
 * Checks whether the resources supply real drawables for the first folder skin, rejecting any that
 * resolve to a fully transparent color.
 */
package com.midevo.home.folder;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.midevo.home.R;

public class FolderUtil {

    public static boolean hasAllFolderResourcesVersion1(Resources res) {
        return !isEmptyDrawable(res, R.drawable.bg_house)
                && !isEmptyDrawable(res, R.drawable.folder_title_right_normal)
                && !isEmptyDrawable(res, R.drawable.folder_title_right_pressed)
                && !isEmptyDrawable(res, R.drawable.scroll_bottom_house)
                && !isEmptyDrawable(res, R.drawable.scroll_top_house)
                && !isEmptyDrawable(res, R.drawable.folder_title_left_pressed)
                && !isEmptyDrawable(res, R.drawable.folder_title_left_normal);
    }

    /**
     * Counts a drawable as empty only when it is a ColorDrawable with alpha 0; any other drawable
     * type counts as present.
     */
    private static boolean isEmptyDrawable(Resources res, int id) {
        Drawable drawable = res.getDrawable(id);
        return drawable instanceof ColorDrawable && drawable.getAlpha() == 0;
    }

}

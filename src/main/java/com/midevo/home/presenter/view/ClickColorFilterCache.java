/*
 * Builds a dark grey SRC_ATOP tint for a press alpha and caches it by that alpha, so each alpha
 * value creates its filter only once.
 */
package com.midevo.home.presenter.view;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.SparseArray;

public class ClickColorFilterCache {
    private static final SparseArray<ColorFilter> sColorFilterCache =
            new SparseArray<ColorFilter>();

    public static ColorFilter getColorFilter(int alpha) {
        ColorFilter clickColorFilter = sColorFilterCache.get(alpha);
        if (clickColorFilter == null) {
            // The alpha goes into the top byte; for example 150 gives 0x96333333.
            clickColorFilter = new PorterDuffColorFilter(
                    (alpha << 24 | 0x00333333) /* srcColor, blend this with the source */,
                    PorterDuff.Mode.SRC_ATOP);
            sColorFilterCache.put(alpha, clickColorFilter);
        }
        return clickColorFilter;
    }
}

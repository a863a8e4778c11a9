/*
 * Answers layout questions about a Scene: orientation from its width and height, whether to use
 * the landscape layout, and right-to-left direction from its context configuration. The
 * force-portrait flag is read from resources once and cached in a static field that both methods
 * needing it share.
 */
package com.midevo.home.util;

import android.view.View;

import com.midevo.flix.components.Scene;
import com.midevo.home.HomeApplication;
import com.midevo.home.R;

public class LayoutUtils {

    /**
     * null means not yet read. volatile makes a value stored by one thread visible to the others.
     */
    static volatile Boolean sPortraitLayoutInLandscape;

    public static boolean useLandscapeLayout(Scene scene) {
        if (sPortraitLayoutInLandscape == null) {
            sPortraitLayoutInLandscape = HomeApplication.getResourceManager(scene.getContext()).getBoolean(
                    R.bool.config_force_portrait_layout);
        }
        // The landscape layout is used only when the scene is wider than tall and the flag does
        // not force the portrait layout. A square scene counts as portrait.
        return isLandscape(scene) && !sPortraitLayoutInLandscape;
    }

    public static boolean isLandscape(Scene scene) {
        return scene.getWidth() > scene.getHeight();
    }

    /**
     * Reuses the cached sPortraitLayoutInLandscape value if already loaded.
     *
     * @return true if home should use portrait layout in landscape, false
     *         otherwise.
     */
    public static boolean usePortraitLayoutInLandscapeOrientation(Scene scene) {
        if (sPortraitLayoutInLandscape == null) {
            sPortraitLayoutInLandscape = HomeApplication.getResourceManager(scene.getContext()).getBoolean(
                    R.bool.config_force_portrait_layout);
        }
        return sPortraitLayoutInLandscape;
    }

    public static boolean useRtlLayoutDirection(Scene scene) {
        return scene.getContext().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}

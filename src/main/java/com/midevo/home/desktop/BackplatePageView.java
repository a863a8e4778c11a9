/*
 * Page view that adds a nine-patch backplate as the first child of its content. Alpha changes
 * apply to the backplate and its descendants, and the backplate is hidden outright when nearly
 * transparent. While an icon is nudged, a lighting color filter tints it; a flag makes set and
 * reset act only on a real change and invalidate the scene once.
 */
package com.midevo.home.desktop;

import android.graphics.LightingColorFilter;
import android.graphics.Paint;

import com.midevo.flix.components.NinePatchImage;
import com.midevo.flix.components.Scene;
import com.midevo.home.ui.pageview.PageView;

/**
 * Page view with a backplate image placed behind its content.
 */
public class BackplatePageView extends PageView {

    private final NinePatchImage mBackplate;

    private boolean mHasColorFilter = false;

    public BackplatePageView(Scene scene, int index, NinePatchImage backplate) {
        super(scene, index);

        mBackplate = backplate;

        getContent().addChildFirst(mBackplate);
    }

    protected NinePatchImage getBackplate() {
        return mBackplate;
    }

    public void setBackplateAlpha(float alpha) {
        mBackplate.setAlpha(alpha);
        mBackplate.setDescendantAlpha(alpha);
        // At or below 1/512 (about 0.002) the backplate is made invisible instead of being drawn
        // at near-zero alpha; any larger value makes it visible again.
        if (alpha <= 1.0f / 512.0f) {
            mBackplate.setVisible(false);
        } else {
            mBackplate.setVisible(true);
        }
    }

    /**
     * Called when an icon is being nudged.
     */
    public void setNudgeColor() {
        if (!mHasColorFilter) {
            Paint paint = mBackplate.getPaint();
            paint.setColorFilter(new LightingColorFilter(0xF0D1FF27, 0x00000000));
            // The paint is set back on the image after its filter changes, and the scene is
            // invalidated, so the new tint is drawn.
            mBackplate.setPaint(paint);
            mScene.invalidate();
            mHasColorFilter = true;
        }
    }

    /**
     * Called when all icons has stopped its nudging.
     */
    public void resetNudgeColor() {
        if (mHasColorFilter) {
            Paint paint = mBackplate.getPaint();
            paint.setColorFilter(null);
            mBackplate.setPaint(paint);
            mScene.invalidate();
            mHasColorFilter = false;
        }
    }

}

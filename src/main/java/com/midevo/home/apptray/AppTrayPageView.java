/*
 * Builds an app tray page that can show two nine-patch backplates ahead of its other content: a
 * default one and an edit-mode one. Each is created only when its drawable resource is not null,
 * sized to the given width and height, and moved up by the backplate top margin. The edit-mode
 * backplate starts hidden. setEditModeBackplateEnabled swaps visibility between the two, and
 * updateBackplateSize resizes whichever backplates exist.
 */
package com.midevo.home.apptray;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.NinePatchImage;
import com.midevo.flix.components.Scene;
import com.midevo.home.HomeApplication;
import com.midevo.home.R;
import com.midevo.home.bitmap.StaticBitmaps;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.ui.pageview.PageView;

public class AppTrayPageView extends PageView {

    private Component mDefaultBackplate;
    private Component mEditModeBackplate;
    private boolean mIsEditModeBackplateEnabled = false;

    public AppTrayPageView(final Scene scene, final int index, final float backplateWidth,
            final float backplateHeight) {

        super(scene, index);

        ResourceManager resMgr = HomeApplication.getResourceManager(scene.getContext());
        Resources res = resMgr.getResources();
        // Both backplates are moved up by this many pixels.
        int backplateYOffset = resMgr.getDimensionPixelSize(R.dimen.runesbaseview_backplate_top_margin);

        boolean hasDefaultBackplate =
                !ResourceManager.isNullResource(res, R.drawable.home_apptray_default_backplate);
        boolean hasEditModeBackplate =
                !ResourceManager.isNullResource(res, R.drawable.hc_run_in_backplate_normal);

        if (hasDefaultBackplate) {
            mDefaultBackplate = createBackplate(scene, R.drawable.home_apptray_default_backplate,
                    resMgr, "Apptray default backplate", backplateWidth, backplateHeight);
            // Inserted as the first child, ahead of the rest of the page content.
            getContent().addChildFirst(mDefaultBackplate);

            // Shift the backplate up by the top offset.
            mDefaultBackplate.setY(-backplateYOffset);
        }
        if (hasEditModeBackplate) {
            mEditModeBackplate = createBackplate(scene, R.drawable.hc_run_in_backplate_normal,
                    resMgr, "Apptray edit mode backplate", backplateWidth, backplateHeight);
            // Placed right after the default backplate, or first when there is none, so both
            // backplates stay ahead of other content.
            if (mDefaultBackplate != null) {
                getContent().addChildAfter(mDefaultBackplate, mEditModeBackplate);
            } else {
                getContent().addChildFirst(mEditModeBackplate);
            }
            // Starts hidden; only setEditModeBackplateEnabled shows it.
            mEditModeBackplate.setVisible(false);
            mEditModeBackplate.setY(-backplateYOffset);
        }
    }

    private Component createBackplate(final Scene scene, final int drawableId, final
            ResourceManager resMgr, final String name, final float width, final float height) {

        Rect padding = new Rect();
        // The same Rect is handed to the bitmap loader and then to NinePatchImage as the padding.
        Bitmap bitmap = StaticBitmaps.getNinePatchBitmap(resMgr, drawableId, padding);
        Component backplate = new NinePatchImage(scene, bitmap, padding);
        backplate.setName(name);
        backplate.setSize(width, height);
        return backplate;
    }

    /**
     * Toggles the backplate used for edit mode.
     *
     * @param enable True if the edit mode backplate should be enabled, else false.
     */
    public void setEditModeBackplateEnabled(boolean enable) {
        // Does nothing when there is no edit-mode backplate or the state is unchanged. While edit
        // mode is shown, the default backplate is hidden, and it is shown again when edit mode is
        // turned off.
        if (mEditModeBackplate != null && (enable != mIsEditModeBackplateEnabled)) {
            if (mDefaultBackplate != null) {
                mDefaultBackplate.setVisible(!enable);
            }
            mEditModeBackplate.setVisible(enable);
            mIsEditModeBackplateEnabled = enable;
        }
    }

    /**
     * Updates the size of the default and the edit mode backplates.
     *
     * @param width The new backplate width.
     * @param height The new backplate height.
     */
    public void updateBackplateSize(float width, float height) {
        // Only backplates that exist are resized; their vertical offset stays as set in the
        // constructor.
        if (mDefaultBackplate != null) {
            mDefaultBackplate.setSize(width, height);
        }
        if (mEditModeBackplate != null) {
            mEditModeBackplate.setSize(width, height);
        }
    }
}

/*
 * An accessible image button that shows a selected or unselected home-page bitmap. Each bitmap is
 * decoded from resources on first use and cached until the button is removed from its parent.
 * selectAsHomePage swaps the bitmap only when the state changes, and setListener replaces the
 * listener it registered earlier instead of adding a second one.
 */
package com.midevo.home.desktop;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.midevo.flix.components.ButtonListener;
import com.midevo.flix.components.Component;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.accessibility.AccessibleImageButton;
import com.midevo.home.R;

public class SelectHomePageView extends AccessibleImageButton {
    private boolean mSelectAsHomePage;
    private Bitmap mHomePageSelectedBitmap;
    private Bitmap mHomePageUnselectedBitmap;
    private ButtonListener mListener;

    /** Construct SelectHomePageView */
    public SelectHomePageView(Scene scene, boolean selectAsHomePage) {
        super(scene);
        final Resources resources = scene.getContext().getResources();

        // Called before mSelectAsHomePage is set; getBitmap uses only its argument, so the order
        // is harmless.
        setBitmap(getBitmap(resources, selectAsHomePage));
        setId(R.id.view_id_select_home_view);
        setName("SelectHomePage");
        mSelectAsHomePage = selectAsHomePage;
        setDescription(resources.getString(R.string.desktop_select_home_page_description));
        // The view, both images and the inner button all get pivot (1, 0), so they share the same
        // pivot point.
        setPivotPoint(1, 0);
        getReleasedImage().setPivotPoint(1, 0);
        getPressedImage().setPivotPoint(1, 0);
        getButton().setPivotPoint(1, 0);
        setKeepUpdatedTransformMatrix(true);
    }

    /** Sets button listener for SelectHomePageView */
    public void setListener(ButtonListener listener) {
        // Removing the previously set listener first keeps repeated calls from stacking listeners.
        if (mListener != null) {
            removeButtonListener(mListener);
        }
        addButtonListener(listener);

        mListener = listener;
    }

    @Override
    public void onRemovedFrom(Component parent) {
        super.onRemovedFrom(parent);
        // Clearing the cache makes the next getBitmap call decode the resource again.
        mHomePageSelectedBitmap = null;
        mHomePageUnselectedBitmap = null;
    }

    /** Changes between "selected" and "unselected" bitmaps */
    public void selectAsHomePage(boolean selectAsHomePage) {
        // Comparing with the stored state skips setBitmap, and any decode, when nothing changes.
        if (mSelectAsHomePage != selectAsHomePage) {
            mSelectAsHomePage = selectAsHomePage;
            setBitmap(getBitmap(getScene().getContext().getResources(), selectAsHomePage));
        }
    }

    /**
     * Decodes each state's bitmap at most once per cache lifetime, with default decode options,
     * and returns the cached one afterward.
     */
    private Bitmap getBitmap(Resources r, boolean selectAsHomePage) {
        if (selectAsHomePage) {
            if (mHomePageSelectedBitmap == null) {
                mHomePageSelectedBitmap = BitmapFactory.decodeResource(
                        r,
                        R.drawable.desktop_home_page_selected,
                        null);
            }
            return mHomePageSelectedBitmap;
        } else {
            if (mHomePageUnselectedBitmap == null) {
                mHomePageUnselectedBitmap =
                        BitmapFactory.decodeResource(r,
                                R.drawable.desktop_home_page_unselected,
                                null);
            }
            return mHomePageUnselectedBitmap;
        }
    }
}

/*
 * Shows a widget entry in the grid by reusing the base grid item view with long press turned on,
 * no action on release, and a layout that keeps the icon from reaching into the label.
 */
package com.midevo.home.cui;

import android.graphics.Bitmap;

import com.midevo.flix.components.Scene;
import com.midevo.flix.components.util.Layouter;

public class WidgetGridItemView extends CuiGridItemView {

    public WidgetGridItemView(final Scene scene, final CuiGridItemEventListener gridItemEventListener, final CuiGridItem gridItem,
            final Bitmap icon, final String label, final Bitmap labelBackground) {
        super(scene, gridItemEventListener, gridItem, icon, label, labelBackground);
        // Long press is turned on for the inherited button after the base constructor has created
        // it.
        mButton.setLongPressEnabled(true);
    }

    /**
     * An empty override, so a release on this view triggers nothing from the base class.
     */
    @Override
    public void onRelease() {
    }

    @Override
    protected void onLayout(final int width, final int height) {
        // The label is placed first because the icon's placement is measured against it.
        Layouter.place(mLabelView, 0.5f, 0f, this, 0.5f, 0.7f);
        Layouter.placeBetweenY(0.65f, mIconView, 0.5f, this, 0f, mLabelView, 0f);
        // Compares world Y values at the icon's 1f point and the label's 0f point, so positions in
        // different parents can be compared.
        float mIconViewAbsoluteY = mIconView.getWorldY() + mIconView.getPointY(1f);
        float mLabelViewAbsoluteY = mLabelView.getWorldY() + mLabelView.getPointY(0f);
        if (mIconViewAbsoluteY > mLabelViewAbsoluteY) {
            // Float.MIN_VALUE is the smallest positive float, not a negative one, so the
            // horizontal anchors here are effectively zero.
            Layouter.place(mIconView, Float.MIN_VALUE, 1f, mLabelView, Float.MIN_VALUE, 0f);
        }
    }
}

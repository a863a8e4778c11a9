/*
 * Image button for deleting a desktop page, with a view id, name and accessibility description.
 * Every pivot (the component, its inner button and both the released and pressed images) is placed
 * at the top-left corner, so transforms share one origin. It keeps at most one registered listener
 * at a time.
 */
package com.midevo.home.desktop;

import android.content.res.Resources;

import com.midevo.flix.components.ButtonListener;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.accessibility.AccessibleImageButton;
import com.midevo.home.R;

/**
 * FLIX component button used for deleting pages from the DeskTop.
 */
public class DeletePageButton extends AccessibleImageButton {

    private ButtonListener mListener;

    public DeletePageButton(Scene scene) {
        super(scene);
        Resources res = scene.getContext().getResources();
        setBitmap(R.drawable.desktop_delete_page_button);
        setId(R.id.view_id_delete_page_view);
        setName("DeleteHomePage");
        setPivotPoint(0.0f, 0.0f);
        getReleasedImage().setPivotPoint(0.0f, 0.0f);
        getPressedImage().setPivotPoint(0.0f, 0.0f);
        getButton().setPivotPoint(0.0f, 0.0f);
        setKeepUpdatedTransformMatrix(true);
        setDescription(res.getString(R.string.desktop_delete_page_description));
    }

    /**
     * Swaps out the previous listener; null removes the current one without adding another.
     */
    public void setListener(ButtonListener listener) {
        if (mListener != null) {
            removeButtonListener(mListener);
            mListener = null;
        }
        if (listener != null) {
            addButtonListener(listener);
            mListener = listener;
        }
    }

}

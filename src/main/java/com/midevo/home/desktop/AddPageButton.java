/*
 * Image button for adding a desktop page, with its bitmap, name and accessibility description set
 * up in the constructor; it keeps at most one registered listener at a time.
 */
package com.midevo.home.desktop;

import android.content.res.Resources;

import com.midevo.flix.components.ButtonListener;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.accessibility.AccessibleImageButton;
import com.midevo.home.R;

/**
 * FLIX component button used for adding pages to the DeskTop.
 */
public class AddPageButton extends AccessibleImageButton {

    private ButtonListener mListener;

    public AddPageButton(Scene scene) {
        super(scene);
        Resources res = scene.getContext().getResources();
        setBitmap(R.drawable.desktop_add_page_button);
        setName("AddHomePage");
        setKeepUpdatedTransformMatrix(true);
        setDescription(res.getString(R.string.desktop_add_page_description));
    }

    /**
     * Replaces any previously set listener instead of adding another one; passing null only
     * detaches the current listener and leaves none.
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

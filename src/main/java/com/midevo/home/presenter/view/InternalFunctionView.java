package com.midevo.home.presenter.view;

import android.content.Context;

import com.midevo.flix.components.Scene;
import com.midevo.home.data.InternalFunctionItem;
import com.midevo.home.ui.pageview.PageItemViewListener;

/**
 * Manages the view of {@link InternalFunctionItem}s which contains both an Icon and text label.
 */
public class InternalFunctionView extends IconLabelView {
    /**
     * Creates a InternalFunctionView.
     *
     * @param scene The scene the InternalFunctionView will be added to.
     * @param item The item used to create the view.
     * @param includeLabel True to include a label, false to exclude label.
     * @param listener The listener which will be notified when view events occur.
     */
    public InternalFunctionView(Scene scene, InternalFunctionItem item, boolean includeLabel,
            PageItemViewListener listener) {
        super(scene, item, includeLabel, listener);
    }

    @Override
    protected boolean doHandleClick(Context context) {
        // The cast relies on the constructor accepting only an InternalFunctionItem.
        InternalFunctionItem item = (InternalFunctionItem) getItem();
        item.doAction();
        // Always reports the click as handled once the item's action has run.
        return true;
    }

}

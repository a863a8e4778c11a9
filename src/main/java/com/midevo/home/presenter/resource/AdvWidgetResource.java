/*
 * Holds a loaded advanced widget and its label. The label also serves as content description and
 * is never null.
 */
package com.midevo.home.presenter.resource;

import com.midevo.home.model.ResourceItem;
import com.midevo.home.ui.widget.HomeAdvWidget;

public class AdvWidgetResource implements ResourceItem {

    private final String mLabel;
    private final HomeAdvWidget mWidget;
    private final boolean mIsDefault;

    public AdvWidgetResource(HomeAdvWidget widget, String label, boolean isDefault) {
        mWidget = widget;
        // Turns a null label into "", so getLabel and getContentDescription never return null. The
        // widget is null in the placeholder from getDefaultResource.
        if (label != null) {
            mLabel = label;
        } else {
            mLabel = "";
        }
        mIsDefault = isDefault;
    }

    public HomeAdvWidget getWidget() {
        return mWidget;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public String getContentDescription() {
        return mLabel;
    }

    @Override
    public boolean isDefault() {
        return mIsDefault;
    }

}

/*
 * Value holder for an app widget, its label and content description. The no-argument constructor
 * makes the placeholder with no widget, empty strings and isDefault true; the other constructor
 * always sets isDefault false.
 */
package com.midevo.home.presenter.resource;

import com.midevo.home.model.ResourceItem;
import com.midevo.home.ui.widget.AppWidget;

public class AppWidgetResource implements ResourceItem {

    private final AppWidget mWidget;
    private final String mLabel;
    private final String mContentDescription;
    private final boolean mIsDefault;

    /**
     * Loaded resource, so isDefault is fixed to false. The widget is stored as given.
     */
    public AppWidgetResource(AppWidget widget, String label, String contentDescription) {
        mLabel = label;
        mWidget = widget;
        mIsDefault = false;
        mContentDescription = contentDescription;
    }

    public AppWidgetResource() {
        mLabel = "";
        mContentDescription = "";
        mWidget = null;
        mIsDefault = true;
    }

    public AppWidget getWidget() {
        return mWidget;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public String getContentDescription() {
        return mContentDescription;
    }

    @Override
    public boolean isDefault() {
        return mIsDefault;
    }
}

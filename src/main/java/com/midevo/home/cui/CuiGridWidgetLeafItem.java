/*
 * Represents one widget provider in the picker. It wraps the provider's AppWidgetProviderInfo with
 * an optional label override, a type code, grid spans and a sort order. When no override is set,
 * the label and icon come from the provider info.
 */
package com.midevo.home.cui;

import android.appwidget.AppWidgetProviderInfo;
import android.os.UserHandle;

public class CuiGridWidgetLeafItem extends CuiGridWidgetBaseItem {

    private final AppWidgetProviderInfo mAppWidgetInfo;
    private final String mLabel;
    private final int mWidgetType;
    /**
     * Spans start at 0 until set. getAppWidgets in the first-level model sets both before listing
     * a leaf.
     */
    private int mSpanX;
    private int mSpanY;

    /**
     * The order defaults to 50 until setOrder is called.
     */
    private int mOrder = 50;

    public CuiGridWidgetLeafItem(String className, String packageName,
            AppWidgetProviderInfo appWidgetInfo, int widgetType) {
        this(className, packageName, appWidgetInfo, widgetType, android.os.Process.myUserHandle(), null);
    }

    public CuiGridWidgetLeafItem(String className, String packageName,
            AppWidgetProviderInfo appWidgetInfo, int widgetType, UserHandle userHandle,
            String label) {
        super(className, packageName, userHandle);

        mAppWidgetInfo = appWidgetInfo;
        mLabel = label;
        mWidgetType = widgetType;
    }

    public void setSpanX(int spanX) {
        mSpanX = spanX;
    }

    public void setSpanY(int spanY) {
        mSpanY = spanY;
    }

    public int getSpanX() {
        return mSpanX;
    }

    public int getSpanY() {
        return mSpanY;
    }

    public int getWidgetType() {
        return mWidgetType;
    }

    @Override
    public String getLabel() {
        // A null override falls back to the provider info's label, which may itself be null.
        return mLabel != null ? mLabel : mAppWidgetInfo.label;
    }

    @Override
    public String getIconPackageName() {
        return mAppWidgetInfo.provider.getPackageName();
    }

    @Override
    public int getIconResourceId() {
        // Prefers the preview image; 0 means none is set, so the icon resource is used instead.
        return (mAppWidgetInfo.previewImage != 0)
                ? mAppWidgetInfo.previewImage : mAppWidgetInfo.icon;
    }

    public void setOrder(int order) {
        mOrder = order;
    }

    public int getOrder() {
        return mOrder;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash are the base WidgetItem's, so label, spans and order do not affect
        // them.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}

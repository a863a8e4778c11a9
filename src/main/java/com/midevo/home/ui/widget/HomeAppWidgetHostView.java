/*
 * Hosts an app widget view that records the device orientation at each remote update and, once the
 * update is applied, searches the inflated view tree breadth first for any AdapterView, exposing
 * both results through getters.
 */
package com.midevo.home.ui.widget;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RemoteViews;

import java.util.ArrayDeque;

public class HomeAppWidgetHostView extends AppWidgetHostView {
    private final Context mContext;
    private int mUpdateOrientation;
    private boolean mIsScrollable;

    public HomeAppWidgetHostView(Context context) {
        super(context);
        mUpdateOrientation = Configuration.ORIENTATION_UNDEFINED;
        // Until the first update runs the check, the view is reported as scrollable.
        mIsScrollable = true;
        mContext = context;
    }

    @Override
    public void updateAppWidget(RemoteViews remoteViews) {
        mUpdateOrientation = mContext.getResources().getConfiguration().orientation;
        super.updateAppWidget(remoteViews);
        // This must follow the super call so that the newly inflated children are the ones
        // inspected.
        mIsScrollable = containsScrollableView();
    }

    public int getUpdateOrientation() {
        return mUpdateOrientation;
    }

    public boolean isScrollable() {
        return mIsScrollable;
    }

    /**
     * We iterate through all inflated views to check if any of them are
     * scrollable type, like ListView or GridView.
     *
     * @return true if contains scrollable views
     */
    private boolean containsScrollableView() {
        final ArrayDeque<ViewGroup> viewGroupQueue = new ArrayDeque<ViewGroup>();

        viewGroupQueue.add(this);
        while (!viewGroupQueue.isEmpty()) {
            ViewGroup viewGroup = viewGroupQueue.removeFirst();
            // Any AdapterView subclass, such as ListView or GridView, ends the search at once with
            // true; views that are not ViewGroups are never queued.
            if (viewGroup instanceof AdapterView<?>) {
                return true;
            }
            for (int i = 0, childCount = viewGroup.getChildCount(); i < childCount; ++i) {
                View childView = viewGroup.getChildAt(i);
                if (childView instanceof ViewGroup) {
                    viewGroupQueue.addLast((ViewGroup) childView);
                }
            }
        }
        return false;
    }
}

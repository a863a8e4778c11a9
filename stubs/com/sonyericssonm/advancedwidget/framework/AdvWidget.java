// Stand-in for the advanced-widget framework library (not in the tree, not served by a
// registry): the base class an advanced widget extends. A widget is a public subclass with a
// public no-argument constructor, loaded from the widget package's code by
// AdvWidgetProxy.createAdvWidgetClass; the proxy forwards the life-cycle calls to it.
package com.sonyericssonm.advancedwidget.framework;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

public abstract class AdvWidget {

    AdvWidgetHost mHost;
    Activity mActivity;

    /** The host to report an asynchronous configuration result to. */
    protected AdvWidgetHost getHost() {
        return mHost;
    }

    protected Activity getActivity() {
        return mActivity;
    }

    /** The view the home screen shows; must not be null once the widget is created. */
    public abstract View getContentView();

    /** A picture of the widget, or null to let the host draw the content view. */
    public Bitmap getSnapshot() {
        return null;
    }

    public int getType() {
        return 0;
    }

    public boolean customize(Bundle options) {
        return false;
    }

    /**
     * @return 1 configured, -1 rejected, 0 configuration goes on and ends with
     *         getHost().onConfigured(result)
     */
    public int configure(Context hostContext) {
        return 1;
    }

    public void onConfigured(int response) {
    }

    public void onCreate(Context widgetContext) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onFocus() {
    }

    public void onDefocus() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onRemove() {
    }

    public void onTrimMemory(int level) {
    }
}

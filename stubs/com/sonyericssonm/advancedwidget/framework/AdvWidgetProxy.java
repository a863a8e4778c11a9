// Stand-in for the advanced-widget framework library (not in the tree, not served by a
// registry), written from its callers: loads a widget class (a subclass of AdvWidget) from the
// widget package's code, makes the widget and forwards every call to it.
package com.sonyericssonm.advancedwidget.framework;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import java.util.UUID;

public class AdvWidgetProxy {

    /** 0x301, the first framework version with onTrimMemory. */
    private static final int FRAMEWORK_VERSION = 0x301;

    private final AdvWidget mWidget;
    private UUID mUuid;

    private AdvWidgetProxy(AdvWidget widget) {
        mWidget = widget;
    }

    /**
     * @param context a context of the widget package, made with CONTEXT_INCLUDE_CODE, so its
     *            class loader reads that package's code
     */
    public static Class<?> createAdvWidgetClass(Context context, String className)
            throws ClassNotFoundException {
        return context.getClassLoader().loadClass(className);
    }

    /**
     * @return the proxy of a new widget, or null when the class cannot be instantiated; a class
     *         that is not an AdvWidget throws ClassCastException
     */
    public static AdvWidgetProxy createAdvWidgetProxy(Class<?> clazz) {
        try {
            return new AdvWidgetProxy(clazz.asSubclass(AdvWidget.class).newInstance());
        } catch (InstantiationException | IllegalAccessException e) {
            return null;
        }
    }

    public void setId(UUID uuid) {
        mUuid = uuid;
    }

    public UUID getUuid() {
        return mUuid;
    }

    public void setActivity(Activity activity) {
        mWidget.mActivity = activity;
    }

    public void init(AdvWidgetHost host) {
        host.setId(mUuid);
        mWidget.mHost = host;
    }

    public int getFrameworkVersion() {
        return FRAMEWORK_VERSION;
    }

    public View getContentView() {
        return mWidget.getContentView();
    }

    public Bitmap getSnapshot() {
        return mWidget.getSnapshot();
    }

    public int getType() {
        return mWidget.getType();
    }

    public boolean customize(Bundle options) {
        return mWidget.customize(options);
    }

    public int configure(Context hostContext) {
        return mWidget.configure(hostContext);
    }

    public void onConfigured(int response) {
        mWidget.onConfigured(response);
    }

    public void onCreate(Context widgetContext) {
        mWidget.onCreate(widgetContext);
    }

    public void onStart() {
        mWidget.onStart();
    }

    public void onResume() {
        mWidget.onResume();
    }

    public void onFocus() {
        mWidget.onFocus();
    }

    public void onDefocus() {
        mWidget.onDefocus();
    }

    public void onPause() {
        mWidget.onPause();
    }

    public void onStop() {
        mWidget.onStop();
    }

    public void onDestroy() {
        mWidget.onDestroy();
    }

    public void remove() {
        mWidget.onRemove();
    }

    public void onTrimMemory(int level) {
        mWidget.onTrimMemory(level);
    }
}

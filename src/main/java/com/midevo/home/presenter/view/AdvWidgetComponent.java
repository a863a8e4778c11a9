/*
 * Wraps an advanced widget's host view as a scene component and forwards each lifecycle and focus
 * call straight to that widget.
 */
package com.midevo.home.presenter.view;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.viewwrapper.ViewWrapper;
import com.midevo.home.ui.widget.HomeAdvWidget;

public class AdvWidgetComponent extends TouchListeningViewWrapper {

    private HomeAdvWidget mHomeAdvWidget;

    public AdvWidgetComponent(Scene scene, HomeAdvWidget homeAdvWidget,
            ViewWrapper.ViewWrapperContainer container) {
        // The host view is wrapped with -1 for both width and height. Because setSizeOnAdd(false)
        // keeps it unsized when added, the owning item sets the real size later through setSize.
        super(scene, homeAdvWidget.getHostView(), -1, -1, container);
        mHomeAdvWidget = homeAdvWidget;
        setAutoUpdateViewBounds(true);
        setSizeOnAdd(false);
    }

    public HomeAdvWidget getHomeAdvWidget() {
        return mHomeAdvWidget;
    }

    @Override
    public void onRemovedFrom(Component parent) {
        super.onRemovedFrom(parent);
        // After removal the widget reference is gone. The forwarding methods below use it without
        // a null check, so they must only be called while the component is attached.
        mHomeAdvWidget = null;
    }

    public void onCreate() {
        mHomeAdvWidget.onCreate();
    }

    public void onStart() {
        mHomeAdvWidget.onStart();
    }

    public void onResume() {
        mHomeAdvWidget.onResume();
    }

    public void onFocus() {
        mHomeAdvWidget.onFocus();
    }

    public void onDefocus() {
        mHomeAdvWidget.onDefocus();
    }

    public void onPause() {
        mHomeAdvWidget.onPause();
    }

    public void onStop() {
        mHomeAdvWidget.onStop();
    }

    public void onDestroy() {
        mHomeAdvWidget.onDestroy();
    }
}

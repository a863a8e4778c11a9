/*
 * Hosts an advanced widget inside a page item, or shows a placeholder when the widget is missing,
 * fails to initialize, or safe mode keeps it from starting. setAdvancedWidget is the entry point.
 * It keeps the current component when the same host view comes back; otherwise it tears that
 * component down and either wraps the initialized host view in an AdvWidgetComponent or shows the
 * placeholder and reports the failure. Size, lifecycle, focus and resize queries go to whichever
 * child exists, and every forwarder does nothing while no component is attached. Focus changes
 * toggle cached drawing for widgets whose provider info asks for a hardware layer.
 */
package com.midevo.home.presenter.view;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.Log;
import android.view.ViewGroup;

import com.midevo.flix.components.Scene;
import com.midevo.flix.components.viewwrapper.ViewWrapper;
import com.midevo.home.R;
import com.midevo.home.data.Item;
import com.midevo.home.statistics.TrackingUtil;
import com.midevo.home.ui.pageview.PageItemView;
import com.midevo.home.ui.pageview.PageItemViewListener;
import com.midevo.home.ui.widget.AdvWidgetException;
import com.midevo.home.ui.widget.AdvWidgetHostView;
import com.midevo.home.ui.widget.AdvWidgetProviderInfo;
import com.midevo.home.ui.widget.HomeAdvWidget;
import com.midevo.home.ui.widget.HomeAdvWidgetManager;
import com.midevo.home.ui.widget.WidgetSizeCalculator;

/**
 * A page item view hosting an advanced widget.
 */
public class AdvWidgetItemView extends PageItemView implements HasViewWrapper {

    private static final String TAG = AdvWidgetItemView.class.getSimpleName();
    /**
     * Null whenever no widget is shown, which every forwarding method checks.
     */
    private AdvWidgetComponent mAdvWidgetComponent;
    /**
     * Built the first time a placeholder must appear; after that it is only shown or hidden until
     * onRelease drops it.
     */
    private WidgetPlaceholderView mWidgetPlaceholderView;
    /**
     * Copied from the provider info when a widget is attached, and read by onFocus and onDefocus
     * to decide whether to toggle cached drawing.
     */
    private boolean mHardwareLayer;

    public AdvWidgetItemView(Scene scene, Item item, PageItemViewListener listener) {
        super(scene, item, listener);
        // The name starts as the package name and becomes the widget label once a widget is
        // attached.
        setAnimateClick(false);
        setClickSound(false);
        setName(item.getPackageName());
    }

    @Override
    public ViewWrapper getViewWrapper() {
        return mAdvWidgetComponent;
    }

    @SuppressWarnings("PMD.NPathComplexity")
    public void setAdvancedWidget(HomeAdvWidget advWidget, HomeAdvWidgetManager advWidgetManager,
            boolean isDefault, boolean safeMode) {
        // An existing component is kept only when the incoming widget shares its host view, so
        // repeated updates with the same widget change nothing. A different or null widget removes
        // the old component first.
        if (mAdvWidgetComponent != null) {
            if (advWidget == null) {
                removeCurrentAdvWidgetView();
            } else {
                if (mAdvWidgetComponent.getHomeAdvWidget() != null
                        && advWidget.getHostView() != null
                        && advWidget.getHostView() == mAdvWidgetComponent.getHomeAdvWidget()
                                .getHostView()) {
                    return;
                } else {
                    removeCurrentAdvWidgetView();
                }
            }
        }

        // Hide the placeholder before setting up the new widget; it is shown again below
        // if the widget cannot be shown.
        showWidgetPlaceHolderView(false, advWidget);

        if (advWidget != null) {
            // The safe-mode path never calls initializeWidget and never tracks an error, whatever
            // happens to the placeholder.
            if (safeMode) {
                // don't initialize any widgets, show the place holder instead unless default
                showWidgetPlaceHolderView(!isDefault, advWidget);
            } else {
                boolean initialized = advWidgetManager.initializeWidget(advWidget);

                if (initialized && advWidget.getHostView() != null) {
                    AdvWidgetHostView hostView = advWidget.getHostView();
                    // A host view still held by an earlier wrapper container is detached first,
                    // because an Android view can have only one parent.
                    if (hostView.getParent() instanceof ViewWrapper.ViewWrapperContainer) {
                        ((ViewGroup) hostView.getParent()).removeView(hostView);
                    }
                    mAdvWidgetComponent = new AdvWidgetComponent(getScene(), advWidget,
                            new WidgetItemViewCreator.FindBlockingContainer(getScene().getContext()));
                    // Set here and cleared in removeCurrentAdvWidgetView, so this marker goes with
                    // the component's attachment.
                    mAdvWidgetComponent.setProperty("KeyboardFocusManager.NotFocusable");
                    // Inserted after the blocking area, the same spot the placeholder uses.
                    addChildAfter(getBlockingArea(), mAdvWidgetComponent);

                    setName(advWidget.getAppWidgetInfo().label);
                    getButton().setDescription(advWidget.getAppWidgetInfo().label);
                    updateLifecycleState();

                    mHardwareLayer = advWidget.getAppWidgetInfo().hardwareLayer;
                    // Hardware-layer widgets draw from cache while unfocused. Caching is not
                    // enabled here when the lifecycle state is 4.
                    if (mHardwareLayer) {
                        if (getLifeCycleState() != 4) {
                            mAdvWidgetComponent.setCachedDrawingEnabled(true);
                        }
                    }
                } else {
                    // Failure is tracked only when this call makes the placeholder visible, so a
                    // placeholder already on screen is not reported again, and a default widget,
                    // which gets no placeholder, is never tracked. For example, a failed init with
                    // a null host view for package a.b and class a.b.W reports "initialization
                    // failed, host view is null, a.b/.W".
                    boolean showErrorPlaceholder = !isDefault;
                    boolean placeHolderVisible = showWidgetPlaceHolderView(showErrorPlaceholder,
                            advWidget);
                    if (placeHolderVisible && !safeMode) {
                        StringBuilder cause = new StringBuilder();
                        if (!initialized) {
                            cause.append("initialization failed, ");
                        }
                        if (advWidget.getHostView() == null) {
                            cause.append("host view is null, ");
                        }
                        cause.append(getComponentName(advWidget.getPackageName(),
                                advWidget.getClassName()));
                        trackErrorLoadingWidget(cause.toString());
                    }
                }
            }
        } else {
            // A null widget is handled like a failed one: the placeholder shows unless the widget
            // is default, and the error is tracked only when the placeholder first becomes
            // visible.
            boolean showErrorPlaceholder = !isDefault;
            boolean placeHolderVisible = showWidgetPlaceHolderView(showErrorPlaceholder, null);
            if (placeHolderVisible && !safeMode) {
                trackErrorLoadingWidget("HomeAdvWidget is null");
            }
        }
    }

    /**
     * flattenToShortString drops the package prefix from the class name when they match, so
     * package a.b with class a.b.W gives a.b/.W.
     */
    private static String getComponentName(String packageName, String className) {
        ComponentName widgetComponent = new ComponentName(packageName, className);
        return widgetComponent.flattenToShortString();
    }

    private static void trackErrorLoadingWidget(String cause) {
        // The exception is created only to carry the cause into the log and tracking; it is never
        // thrown.
        AdvWidgetException t = new AdvWidgetException("ErrorLoadingWidget:" + cause);
        Log.e(TAG, "ErrorLoadingWidget", t);
        TrackingUtil.trackException(Thread.currentThread(), t);
    }

    private void removeCurrentAdvWidgetView() {
        mAdvWidgetComponent.removeProperty("KeyboardFocusManager.NotFocusable");
        removeChild(mAdvWidgetComponent);
        mAdvWidgetComponent = null;

        // Clears the name and description that setAdvancedWidget set from the widget label.
        setName("");
        getButton().setDescription("");
    }

    /**
     * Returns true only when this call takes the placeholder from absent or hidden to visible.
     * Hiding it, or showing one that is already visible, returns false. The label is fixed when
     * the placeholder is first built, so a later widget does not change it.
     */
    private boolean showWidgetPlaceHolderView(boolean show, HomeAdvWidget advWidget) {
        boolean placeHolderIsNowVisible = false;
        if (show) {
            if (mWidgetPlaceholderView == null) {
                mWidgetPlaceholderView = new WidgetPlaceholderView(getScene(),
                        createPlaceHolderLabel(advWidget));
                addChildAfter(getBlockingArea(), mWidgetPlaceholderView);
                placeHolderIsNowVisible = true;
            } else if (!mWidgetPlaceholderView.isSetToVisible()) {
                placeHolderIsNowVisible = true;

            }
            mWidgetPlaceholderView.setVisible(true);
        } else if (mWidgetPlaceholderView != null) {
            mWidgetPlaceholderView.setVisible(false);
        }
        return placeHolderIsNowVisible;
    }

    @Override
    public Rect getDefaultPadding() {
        return WidgetSizeCalculator.getWidgetDefaultPaddingFromResources(getScene().getContext());
    }

    @Override
    protected void doLongPress(float x, float y) {
        super.doLongPress(x, y);
    }

    @Override
    public void setSize(float width, float height) {
        // Both children are kept at the item's full size. onLayout also comes through here, with
        // the int layout size widened to float.
        super.setSize(width, height);
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.setSize(width, height);
        }
        if (mWidgetPlaceholderView != null) {
            mWidgetPlaceholderView.setSize(width, height);
        }
    }

    @Override
    public void onLayout(int width, int height) {
        setSize(width, height);
    }

    @Override
    public boolean isResizable() {
        AppWidgetProviderInfo widgetInfo = getAppWidgetInfo();
        // False while no component is attached, since provider info is only read through the
        // component.
        return widgetInfo != null && widgetInfo.resizeMode != AppWidgetProviderInfo.RESIZE_NONE;
    }

    @Override
    public boolean supportResizing() {
        return true;
    }

    @Override
    public ResizeInfo getResizeInfo() {
        ResizeInfo info = null;
        AppWidgetProviderInfo widgetInfo = getAppWidgetInfo();
        if (widgetInfo != null && widgetInfo.resizeMode != AppWidgetProviderInfo.RESIZE_NONE) {
            info = new ResizeInfo();
            info.mode = widgetInfo.resizeMode;
            // Each axis takes the smaller of the resize minimum and the default minimum;
            // minResizeWidth 40 with minWidth 110 gives minSpanX 40. A null result means the
            // widget cannot be resized.
            info.minSpanX = Math.min(widgetInfo.minResizeWidth, widgetInfo.minWidth);
            info.minSpanY = Math.min(widgetInfo.minResizeHeight, widgetInfo.minHeight);
        }
        return info;
    }

    private AppWidgetProviderInfo getAppWidgetInfo() {
        AppWidgetProviderInfo widgetInfo = null;
        if (mAdvWidgetComponent != null) {
            widgetInfo = mAdvWidgetComponent.getHomeAdvWidget().getAppWidgetInfo();
        }
        return widgetInfo;
    }

    @Override
    public void onRelease() {
        // Both children are dropped, so a later setAdvancedWidget builds new ones from scratch.
        if (mAdvWidgetComponent != null) {
            removeChild(mAdvWidgetComponent);
            mAdvWidgetComponent = null;
        }
        if (mWidgetPlaceholderView != null) {
            removeChild(mWidgetPlaceholderView);
            mWidgetPlaceholderView = null;
        }
    }

    @Override
    public void onCreate() {
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.onCreate();
        }
    }

    @Override
    public void onStart() {
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.onStart();
        }
    }

    @Override
    public void onResume() {
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.onResume();
        }
    }

    @Override
    public void onFocus() {
        if (mAdvWidgetComponent != null) {
            if (mHardwareLayer) {
                // Caching is turned off before the widget is told it has focus; onDefocus turns it
                // back on only after the widget has lost focus.
                mAdvWidgetComponent.setCachedDrawingEnabled(false);
            }
            mAdvWidgetComponent.onFocus();
        }
    }

    @Override
    public void onDefocus() {
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.onDefocus();
            if (mHardwareLayer) {
                mAdvWidgetComponent.setCachedDrawingEnabled(true);
            }
        }
    }

    @Override
    public void onPause() {
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.onPause();
        }
    }

    @Override
    public void onStop() {
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.onStop();
        }
    }

    @Override
    public void onDestroy() {
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.onDestroy();
        }
    }

    /**
     * The provider label is used when provider info exists. Without info, the label is the error
     * title plus the class name. With no widget, or when the provider label is null, it is the
     * error title alone.
     */
    private String createPlaceHolderLabel(HomeAdvWidget advWidget) {
        String label = null;
        if (advWidget != null) {
            AdvWidgetProviderInfo appWidgetProviderInfo = advWidget.getAppWidgetInfo();
            if (appWidgetProviderInfo != null) {
                label = appWidgetProviderInfo.label;
            } else {
                label = createErrorLabel(advWidget);
            }
        }
        if (label == null) {
            label = createErrorLabel(null);
        }
        return label;
    }

    private String createErrorLabel(HomeAdvWidget advWidget) {
        Resources res = getScene().getContext().getResources();
        // For class a.b.Clock the result is the error title, a newline, then a.b.Clock.
        StringBuilder labelBuilder = new StringBuilder(res.getString(R.string.widget_load_error_title));
        if (advWidget != null) {
            labelBuilder.append('\n');
            labelBuilder.append(advWidget.getClassName());
        }
        return labelBuilder.toString();
    }

    /**
     * Set the touchOnScrollableConsumedListener that AdvWidgetComponent should use.
     *
     * @param listener the listener to be set.
     */
    public void setTouchOnScrollableConsumedListener(
            TouchListeningViewWrapper.TouchOnScrollableConsumedListener listener) {
        // Has no effect while no component is attached, and the listener is not kept for a
        // component attached later.
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.setTouchOnScrollableConsumedListener(listener);
        }
    }
}

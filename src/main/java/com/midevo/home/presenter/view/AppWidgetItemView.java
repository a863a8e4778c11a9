/*
 * Hosts one home-screen app widget inside a scene item, either as a wrapped AppWidgetHostView or
 * as a labelled placeholder when the widget cannot be shown. setAppWidget decides which of the two
 * to show, creating the host view through HomeAppWidgetManager if needed and scheduling background
 * retries when creation fails. Once a host view is attached, onLayout and onResizeLayout turn the
 * item's grid spans into dp sizes for the provider. The resize queries and onRemove all depend on
 * the manager stored by setAppWidget, and onRelease clears it, so those calls do nothing after
 * release.
 */
package com.midevo.home.presenter.view;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;

import com.midevo.flix.components.Scene;
import com.midevo.flix.components.viewwrapper.ViewWrapper;
import com.midevo.flix.debug.Logx;
import com.midevo.home.R;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.data.WidgetItem;
import com.midevo.home.statistics.TrackingUtil;
import com.midevo.home.ui.pageview.PageItemView;
import com.midevo.home.ui.pageview.PageItemViewListener;
import com.midevo.home.ui.widget.AppWidget;
import com.midevo.home.ui.widget.HomeAppWidgetHostFactory;
import com.midevo.home.ui.widget.HomeAppWidgetManager;
import com.midevo.home.ui.widget.WidgetSizeCalculator;

public class AppWidgetItemView extends PageItemView implements HasViewWrapper {

    static final String TAG = AppWidgetItemView.class.getSimpleName();

    /**
     * Set only when setAppWidget attaches a host view; every resize and removal path returns early
     * while it is null.
     */
    private HomeAppWidgetManager mHomeAppWidgetManager = null;

    private TouchListeningViewWrapper mAppWidgetView;
    private WidgetPlaceholderView mWidgetPlaceHolderView;
    /**
     * Spans last sent to the provider; 0 means none yet, which forces the next onResizeLayout to
     * push a size.
     */
    private int mColSpan;
    private int mRowSpan;
    /**
     * Used as the item name and button description when a widget is attached, and as the
     * placeholder label fallback, so it must be set before setAppWidget to take effect there.
     */
    private String mContentDescription = "";

    public AppWidgetItemView(Scene scene, Item item,
            PageItemViewListener listener) {
        super(scene, item, listener);
        setAnimateClick(false);
        setClickSound(false);
        // The package name serves as the name until a widget view is attached and replaces it with
        // mContentDescription.
        setName(item.getPackageName());
    }

    @Override
    public ViewWrapper getViewWrapper() {
        return mAppWidgetView;
    }

    /**
     * Calling again with the host view already wrapped is a no-op; any other widget, or null,
     * first tears down the current wrapper. isDefault suppresses the placeholder and error
     * tracking, and isSafeMode shows the placeholder instead of the live view.
     */
    public void setAppWidget(AppWidget appWidget,
            HomeAppWidgetManager appWidgetManager, boolean isDefault,
            boolean isSafeMode) {
        if (mAppWidgetView != null) {
            if (appWidget == null) {
                removeCurrentWidgetView();
            } else if (mAppWidgetView.getView() == null ||
                    mAppWidgetView.getView() != appWidget.getAppWidgetHostView()) {
                removeCurrentWidgetView();
            } else {
                return;
            }
        }

        // Hide any earlier placeholder first; each failure branch below shows it again.
        showWidgetPlaceHolderView(false, appWidget);

        if (appWidget == null || appWidgetManager == null) {
            showWidgetPlaceHolderView(!isDefault, appWidget);
            if (!isSafeMode && !isDefault) {
                trackWidgetLoadError(appWidget);
            }
            return;
        }

        mHomeAppWidgetManager = appWidgetManager;
        AppWidgetHostView appWidgetHostView = appWidget.getAppWidgetHostView();
        if (appWidgetHostView == null) {
            // The new host view is stored on the AppWidget so a later call with the same widget
            // reuses it.
            appWidgetHostView =
                    appWidgetManager.createAppWidgetHostView(appWidget.getAppWidgetId());
            appWidget.setAppWidgetHostView(appWidgetHostView);
        }

        if (appWidgetHostView != null) {
            if (isSafeMode) {
                showWidgetPlaceHolderView(!isDefault, appWidget);
                return;
            }

            // An Android View can have only one parent, so it is detached from any previous
            // container before being wrapped here.
            if (appWidgetHostView.getParent() != null) {
                ((ViewGroup) appWidgetHostView.getParent()).removeView(appWidgetHostView);
            }
            // Reset so the next onLayout is never skipped as already having the right spans.
            mColSpan = 0;
            mRowSpan = 0;
            mAppWidgetView = new TouchListeningViewWrapper(getScene(), appWidgetHostView,
                    getWidth(), getHeight(),
                    new WidgetItemViewCreator.FindBlockingContainer(getScene().getContext()));
            mAppWidgetView.setProperty("KeyboardFocusManager.NotFocusable");
            mAppWidgetView.setAutoUpdateViewBounds(true);
            addChildAfter(getBlockingArea(), mAppWidgetView);
            setName(mContentDescription);
            getButton().setDescription(mContentDescription);
            updateLifecycleState();

            // The same drawing cache is switched off by onFocus and back on by onDefocus.
            if (getLifeCycleState() != 4) {
                mAppWidgetView.setCachedDrawingEnabled(true);
            }
        } else {
            showWidgetPlaceHolderView(!isDefault, appWidget);

            if (!isSafeMode && !isDefault) {
                Log.e(TAG, "ProviderInfo not found, failed to init " + appWidget);
                trackWidgetLoadFailure(appWidget);
                Context context = getScene().getContext().getApplicationContext();
                // Passing the application context keeps the retries independent of this view's
                // scene.
                scheduleRetryInitAppWidgetHostView(context, appWidget, 0);
            }
        }
    }

    private static void trackWidgetLoadFailure(AppWidget appWidget) {
        int widgetId = appWidget.getAppWidgetId();
        boolean validId = widgetId != AppWidgetManager.INVALID_APPWIDGET_ID;
        String log = "appWidgetHostView is null, widget id "
                + (validId ? Integer.valueOf(widgetId) : "invalid") + ", "
                + appWidget.getPackageName() + "/" + appWidget.getClassName();
        TrackingUtil.sendEvent("General", "ErrorLoadingWidget", log, 0);
        Log.d(TAG, log);
    }

    private static void trackWidgetLoadError(AppWidget appWidget) {
        String errorMsg;
        if (appWidget == null) {
            errorMsg = "appWidget is null, ";
        } else { // appWidgetManager is null
            errorMsg = "appWidgetManager is null, "
                    + appWidget.getPackageName() + "/" + appWidget.getClassName();
        }
        TrackingUtil.sendEvent("General", "ErrorLoadingWidget", errorMsg, 0);
        Log.d(TAG, errorMsg);
    }

    private static void trackWidgetLoadSuccess(final AppWidget appWidget,
            final int nbrRetry) {
        if (nbrRetry > 0) {
            String log = "App widget host view loaded on retry # " + nbrRetry
                    + ". Widget id " + appWidget.getAppWidgetId() + " : "
                    + appWidget.getPackageName() + "/" + appWidget.getClassName();
            TrackingUtil.sendEvent("General", "LoadedWidgetAfterRetry", log, 0);
            Log.d(TAG, log);
        }
    }

    /**
     * Each attempt runs one second after the previous one on the calling thread's looper. Attempts
     * are numbered from 0 and a new one is scheduled only while the count is below 3, so at most
     * four attempts run, the last about four seconds after the first. An attempt builds a host
     * view directly from the platform AppWidgetManager and only when provider info exists;
     * exceptions are logged and count as a failed attempt.
     */
    private static void scheduleRetryInitAppWidgetHostView(Context context,
            AppWidget appWidget, int nbrRetry) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "Retry #" + nbrRetry + " loading app widget host for " + appWidget);
                AppWidgetHostView hostView = appWidget.getAppWidgetHostView();
                if (hostView == null) {
                    try {
                        int widgetId = appWidget.getAppWidgetId();
                        AppWidgetHost host = HomeAppWidgetHostFactory.createInstance(context);
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(widgetId);
                        if (info != null) {
                            hostView = host.createView(context, widgetId, info);
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "Retry #" + nbrRetry + " exception", e);
                    }
                }
                if (hostView != null) {
                    Log.d(TAG, "Retry #" + nbrRetry + " succeeded.");
                    // Reports only when nbrRetry is above 0, so success on the first attempt is
                    // not tracked.
                    trackWidgetLoadSuccess(appWidget, nbrRetry);
                } else if (nbrRetry < 3) {
                    Log.d(TAG, "Retry #" + nbrRetry + " failed, trying again.");
                    scheduleRetryInitAppWidgetHostView(context, appWidget, nbrRetry + 1);
                } else {
                    Log.d(TAG, "Retry #" + nbrRetry + " failed, giving up.");

                }
            }
        }, 1000);
    }

    @Override
    public Rect getDefaultPadding() {
        return WidgetSizeCalculator.getWidgetDefaultPaddingFromResources(
                getScene().getContext());
    }

    public void setAppWidgetContentDescription(String contentDescription) {
        mContentDescription = contentDescription;
    }

    /**
     * Both children are kept at the item's size so whichever is visible fills it.
     */
    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        if (mAppWidgetView != null) {
            mAppWidgetView.setSize(width, height);
        }
        if (mWidgetPlaceHolderView != null) {
            mWidgetPlaceHolderView.setSize(width, height);
        }
    }

    @Override
    public void onLayout(int width, int height) {
        ItemLocation loc = getItem().getLocation();
        onResizeLayout(loc.grid.colSpan, loc.grid.rowSpan);
    }

    /**
     * Converts spans to the min and max sizes the provider sees. Example: default padding 8 px per
     * side gives 16 px, min_cell_padding 4 px doubled gives 8, so paddingW is 8; with a min cell
     * width of 100 px, colSpan 2 and density 2, width is round(208 / 2) = 104 dp. Assumes the
     * wrapped view still has provider info.
     */
    @Override
    public void onResizeLayout(int colSpan, int rowSpan) {
        if (mHomeAppWidgetManager == null || mAppWidgetView == null) {
            return;
        }

        if (colSpan == mColSpan && rowSpan == mRowSpan){
            // Already have correct value
            return;
        } else {
            mColSpan = colSpan;
            mRowSpan = rowSpan;
        }

        AppWidgetHostView appWidgetHostView = (AppWidgetHostView) mAppWidgetView.getView();
        Rect widgetDefPadding = AppWidgetHostView.getDefaultPaddingForWidget(getScene().getContext(),
                appWidgetHostView.getAppWidgetInfo().provider, null);
        int minCellPadding = getScene().getContext().getResources().getDimensionPixelSize(
                R.dimen.min_cell_padding) * 2;
        int horizontalPadding = widgetDefPadding.left + widgetDefPadding.right;
        int verticalPadding = widgetDefPadding.top + widgetDefPadding.bottom;
        int paddingW = horizontalPadding - minCellPadding; // Remove doubled min cell padding
        int paddingH = verticalPadding - minCellPadding; // Remove doubled min cell padding

        int width = convertPxToDp(
                mHomeAppWidgetManager.getMinCellWidth() * colSpan + paddingW);
        int height = convertPxToDp(
                mHomeAppWidgetManager.getMinCellHeight() * rowSpan + paddingH);
        int maxWidth = convertPxToDp(
                mHomeAppWidgetManager.getMaxCellWidth() * colSpan + paddingW);
        int maxHeight = convertPxToDp(
                mHomeAppWidgetManager.getMaxCellHeight() * rowSpan + paddingH);

        // updateAppWidgetSize takes its sizes in dp, which is why every value above is converted.
        appWidgetHostView.updateAppWidgetSize(null, width, height, maxWidth, maxHeight);
    }

    /**
     * Density is a float, so the division is not truncated; for example 150 px at density 1.5
     * rounds to 100 dp.
     */
    private int convertPxToDp(int px) {
        DisplayMetrics dm = getScene().getContext().getResources().getDisplayMetrics();
        return Math.round(px / dm.density);
    }

    /**
     * Assumes the item is a WidgetItem; returns false before a widget is attached or after
     * onRelease.
     */
    @Override
    public boolean isResizable() {
        boolean isResizable = false;
        Item item = getItem();
        if (item != null && mHomeAppWidgetManager != null) {
            int appWidgetId = ((WidgetItem) item).getAppWidgetId();
            isResizable = mHomeAppWidgetManager.getResizeMode(appWidgetId)
                    != AppWidgetProviderInfo.RESIZE_NONE;
        }
        return isResizable;
    }

    @Override
    public boolean supportResizing() {
        return true;
    }

    /**
     * A mode of 0 equals RESIZE_NONE and yields null, as do a missing item, a missing manager or
     * an id the manager rejects.
     */
    @Override
    public ResizeInfo getResizeInfo() {
        ResizeInfo resizeInfo = null;
        Item item = getItem();
        if (item != null && mHomeAppWidgetManager != null) {
            int appWidgetId = ((WidgetItem) item).getAppWidgetId();
            int mode = mHomeAppWidgetManager.getResizeMode(appWidgetId);
            if (mode != 0) {
                try {
                    int[] minSpanValues = mHomeAppWidgetManager.getMinimumSpanXY(appWidgetId);
                    resizeInfo = new ResizeInfo();
                    resizeInfo.mode = mode;
                    resizeInfo.minSpanX = minSpanValues[0];
                    resizeInfo.minSpanY = minSpanValues[1];
                } catch (IllegalArgumentException e) {
                    Logx.e("Illegal appWidgetId " + appWidgetId + " " + e.toString());
                    return null;
                }
            }
        }
        return resizeInfo;
    }

    @Override
    public void onRelease() {
        if (mAppWidgetView != null) {
            removeChild(mAppWidgetView);
            mAppWidgetView = null;
        }
        if (mWidgetPlaceHolderView != null) {
            removeChild(mWidgetPlaceHolderView);
            mWidgetPlaceHolderView = null;
        }

        mHomeAppWidgetManager = null;
    }

    /**
     * Must run before onRelease, because onRelease clears the manager and this would then remove
     * nothing.
     */
    @Override
    public void onRemove() {
        Item item = getItem();
        if (item != null && mHomeAppWidgetManager != null) {
            int appId = ((WidgetItem) item).getAppWidgetId();
            mHomeAppWidgetManager.removeAppWidget(appId);
        }
    }

    @Override
    protected void doLongPress(float viewX, float viewY) {
        super.doLongPress(viewX, viewY);
    }

    /**
     * While focused the live widget is drawn directly; losing focus goes back to the cached
     * drawing.
     */
    @Override
    public void onFocus() {
        if (mAppWidgetView != null) {
            mAppWidgetView.setCachedDrawingEnabled(false);
        }
    }

    @Override
    public void onDefocus() {
        if (mAppWidgetView != null) {
            mAppWidgetView.setCachedDrawingEnabled(true);
        }
    }

    /**
     * Callers must ensure a wrapper exists. The item name and button description are cleared along
     * with it.
     */
    private void removeCurrentWidgetView() {
        mAppWidgetView.removeProperty("KeyboardFocusManager.NotFocusable");
        removeChild(mAppWidgetView);
        mAppWidgetView = null;
        setName("");
        getButton().setDescription("");
    }

    /**
     * The placeholder is created once and keeps the label computed at that moment; later calls
     * only toggle its visibility.
     */
    private void showWidgetPlaceHolderView(boolean show, AppWidget appWidget) {
        if (show) {
            if (mWidgetPlaceHolderView == null) {
                mWidgetPlaceHolderView = new WidgetPlaceholderView(getScene(),
                        createPlaceHolderLabel(appWidget));
                mWidgetPlaceHolderView.setSize(getWidth(), getHeight());
                addChildAfter(getBlockingArea(), mWidgetPlaceHolderView);
            }
            mWidgetPlaceHolderView.setVisible(true);
        } else {
            if (mWidgetPlaceHolderView != null) {
                mWidgetPlaceHolderView.setVisible(false);
            }
        }
    }

    /**
     * Label precedence is the provider's label, then mContentDescription if non-empty, then the
     * generic load-error title.
     */
    private String createPlaceHolderLabel(AppWidget appWidget) {
        String label = null;
        if (appWidget != null) {
            Context context = getScene().getContext();
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            AppWidgetProviderInfo appWidgetInfo =
                    appWidgetManager.getAppWidgetInfo(appWidget.getAppWidgetId());
            // Only set the label if the provider info is available.
            if (appWidgetInfo != null) {
                label = appWidgetInfo.loadLabel(context.getPackageManager());
            }
        }

        // Set the label to placeholder view content description if we don't have a name.
        if (label == null) {
            if (!TextUtils.isEmpty(mContentDescription)) {
                label = mContentDescription;
            } else {
                label = createErrorLabel(null);
            }
        }
        return label;
    }

    /**
     * With a widget the class name goes on a second line; with null only the title is returned.
     */
    private String createErrorLabel(AppWidget appWidget) {
        Resources res = getScene().getContext().getResources();
        StringBuilder labelBuilder = new StringBuilder(
                res.getString(R.string.widget_load_error_title));
        if (appWidget != null) {
            labelBuilder.append('\n');
            labelBuilder.append(appWidget.getClassName());
        }
        return labelBuilder.toString();
    }

    /**
     * Applies only to the current wrapper, so it must be called again after setAppWidget creates a
     * new one.
     */
    public void setTouchOnScrollableConsumedListener(
            TouchListeningViewWrapper.TouchOnScrollableConsumedListener listener) {
        if (mAppWidgetView != null) {
            mAppWidgetView.setTouchOnScrollableConsumedListener(listener);
        }
    }
}

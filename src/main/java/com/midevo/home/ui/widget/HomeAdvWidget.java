package com.midevo.home.ui.widget;

import android.app.Activity;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.sonyericssonm.advancedwidget.framework.AdvWidgetHost;
import com.sonyericssonm.advancedwidget.framework.AdvWidgetProxy;
import com.midevo.flix.debug.Logx;
import com.midevo.home.R;

import java.util.UUID;

/**
 * Class that holds an {@link AdvWidgetProxy} and its state.
 */
public class HomeAdvWidget implements AdvWidgetExceptionObserver {

    private static final String TAG = "HomeAdvWidget";

    // Members for keeping state.
    private AdvWidgetProxy mProxy;
    private AdvWidgetHost mHost;
    private Context mWidgetContext;
    private Class<?> mClazz;
    private AdvWidgetHostView mHostView;
    private UUID mId;
    private int mFwkVersion;

    // Keeping track of the life cycle callbacks: 0 undefined, 1 initiated,
    // 2 created, 3 started, 4 resumed, 5 focused, 6 invalid.
    private int mLifeCycleState;

    // Hosting activity for this widget, passed on to the proxy.
    private Activity mHostActivity;

    // Information about the APK that should be the widget implementation.
    private final AdvWidgetProviderInfo mAdvWidgetProviderInfo;

    // The host Context.
    private final Context mHostContext;

    private final AdvWidgetExceptionHandler mAdvWidgetExceptionHandler;

    /**
     * Creates an AdvWidget with the specified parameters. It is created in the
     * undefined life cycle state, hence any framework part should use the
     * {@link HomeAdvWidgetFactory} if it is supposed to be injectable.
     *
     * @param context The host application context, i.e. the Launcher or home
     *            activity.
     * @param widgetProviderInfo Information about the APK that should be the
     *            widget implementation.
     */
    public HomeAdvWidget(Context context,
            AdvWidgetExceptionHandler advWidgetExceptionHandler,
            AdvWidgetProviderInfo widgetProviderInfo) {
        // Starts in life cycle state 0; nothing is loaded until createClazz, createProxy and
        // onInit run, in that order.
        mAdvWidgetProviderInfo = widgetProviderInfo;
        mHostContext = context;
        mAdvWidgetExceptionHandler = advWidgetExceptionHandler;
    }

    public String getPackageName() {
        // Null when the provider info has no component; createClazz then passes null on as the
        // package and class name.
        return mAdvWidgetProviderInfo.provider == null ? null
                : mAdvWidgetProviderInfo.provider.getPackageName();
    }

    public String getClassName() {
        return mAdvWidgetProviderInfo.provider == null ? null
                : mAdvWidgetProviderInfo.provider.getClassName();
    }

    public void setHostActivity(Activity hostActivity) {
        mHostActivity = hostActivity;
    }

    public void setHost(AdvWidgetHost host) {
        mHost = host;
    }

    public void setWidgetContext(Context widgetContext) {
        mWidgetContext = widgetContext;
    }

    public Context getWidgetContext() {
        return mWidgetContext;
    }

    public void setId(UUID id) {
        mId = id;
    }

    public UUID getId() {
        return mId;
    }

    public void setProxy(AdvWidgetProxy proxy) {
        mProxy = proxy;
    }

    public AdvWidgetProxy getProxy() {
        return mProxy;
    }

    public void setHostView(AdvWidgetHostView hostView) {
        // The replaced view stops observing caught exceptions, so a destroyed or swapped view is
        // never left registered.
        if (mHostView != null) {
            mHostView.unregisterObservingCaughtException();
        }
        mHostView = hostView;
    }

    public AdvWidgetHostView getHostView() {
        return mHostView;
    }

    public int getLifeCycleState() {
        return mLifeCycleState;
    }

    public AdvWidgetProviderInfo getAppWidgetInfo() {
        return mAdvWidgetProviderInfo;
    }

    /**
     * Creates the widget {@link Class}. This must be done before
     * {@link #createProxy()}. If it fails the exception is logged and
     * reported.
     */
    public void createClazz() {
        String packageName = getPackageName();
        String className = getClassName();
        Exception exception = null;
        try {
            // CONTEXT_INCLUDE_CODE lets the widget package's classes be loaded through this
            // context; the context is kept as the one handed to the proxy's onCreate.
            Context widgetContext = mHostContext.createPackageContext(packageName,
                    Context.CONTEXT_INCLUDE_CODE);
            setWidgetContext(widgetContext);
            mClazz = AdvWidgetProxy.createAdvWidgetClass(widgetContext, className);
        } catch (PackageManager.NameNotFoundException e) {
            exception = e;
        } catch (SecurityException e) {
            exception = e;
        } catch (ClassNotFoundException e) {
            // On eng builds only a warning is logged.
            boolean isEngVariant = "eng".equals(Build.TYPE);
            if (isEngVariant) {
                Log.w(TAG, "Advanced widgets are currently not supported in eng builds.");
            } else {
                exception = e;
            }
        }
        // Each failure leaves mClazz null, so createProxy returns false without touching the
        // proxy.
        if (exception != null) {
            AdvWidgetExceptionHandler.logTrackAndPushExceptionToGA("AdvWidget",
                    mHostContext,
                    packageName,
                    className,
                    "Failed to create advanced widget class due to ",
                    exception);
        }
    }

    /**
     * Creates the widget {@link AdvWidgetProxy}. {@link #createClazz()} must
     * have succeeded before.
     *
     * @return <code>true</code> if the proxy was created, <code>false</code>
     *         otherwise
     */
    public boolean createProxy() {
        String packageName = getPackageName();
        String className = getClassName();
        try {
            // Without a class from createClazz this falls through and returns false, with nothing
            // logged.
            if (mClazz != null) {
                AdvWidgetProxy proxy = AdvWidgetProxy.createAdvWidgetProxy(mClazz);
                if (proxy != null) {
                    setProxy(proxy);
                    // Id and activity are set before the proxy is returned, so the proxy never
                    // runs its life cycle without them.
                    proxy.setId(getId());
                    proxy.setActivity(mHostActivity);
                    return true;
                } else {
                    Logx.Short.w("Failed to create AdvWidgetProxy for "
                            + className);
                    return false;
                }
            }
        } catch (RuntimeException e) {
            AdvWidgetExceptionHandler.logTrackAndPushExceptionToGA("AdvWidget",
                    mHostContext,
                    packageName,
                    className,
                    "Failed to create proxy for advanced widget due to ",
                    e);
        }
        return false;
    }

    /**
     * Creates an {@link AdvWidgetHostView} for this widget. This must be done
     * before the widget is used.
     *
     * @return <code>true</code> if the host view was created, else
     *         <code>false</code>
     */
    public boolean createHostView() {
        Resources res = mHostContext.getResources();
        AdvWidgetProxy widgetProxy = getProxy();
        boolean success = false;
        int[] spanXY = getSpanXY();
        // The cell size comes from spacing and padding dimensions; for example, a span of 2x3 with
        // 40px and 50px gives an 80x150 layout.
        int cellWidth = res.getDimensionPixelSize(R.dimen.home_h_spacing);
        int cellHeight =res.getDimensionPixelSize(R.dimen.home_top_padding);
        int width = spanXY[0] * cellWidth;
        int height = spanXY[1] * cellHeight;
        AdvWidgetHostView hostView = null;

        try {
            hostView = new AdvWidgetHostView(mHostContext,
                    widgetProxy,
                    mAdvWidgetExceptionHandler,
                    mAdvWidgetProviderInfo.isScrollable);
            hostView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
            setHostView(hostView);
            success = true;
        } catch (IllegalStateException e) {
            // A failed construction also drops any earlier host view, so getHostView returns null
            // after a false result.
            setHostView(null);
        }

        if (!success) {
            Log.e(TAG, "createHostView failed: " + mAdvWidgetProviderInfo.provider);
        }
        return success;
    }

    public int[] getSpanXY() {
        int[] spanXY = null;
        final AppWidgetProviderInfo appWidgetInfo = getAppWidgetInfo();
        // A zero minWidth or minHeight counts as unknown and falls back to a 1x1 span, so the view
        // size is never zero.
        if (appWidgetInfo != null && appWidgetInfo.minWidth != 0 && appWidgetInfo.minHeight != 0) {
            spanXY = new int[2];
            spanXY[0] = appWidgetInfo.minWidth;
            spanXY[1] = appWidgetInfo.minHeight;
        }
        if (spanXY == null) {
            Logx.Short.w("getSpanXY could not get widget size");
            spanXY = new int[] {1, 1 };
        }
        return spanXY;
    }

    /**
     * The method wraps {@link AdvWidgetProxy#customize(Bundle)}.
     * @param customizationOptions can be <code>null</code>
     * @return <code>true</code> if the widget was successfully customized
     *         otherwise false
     */
    public boolean onCustomize(Bundle customizationOptions) {
        boolean success = false;
        // State 6 marks the widget invalid after an exception; every wrapper then skips the proxy
        // and returns its failure value.
        if (mLifeCycleState != 6) {
            try {
                success = getProxy().customize(customizationOptions);
            } catch (Exception e) {
                handleException(e, mId);
            }
        }
        return success;
    }

    /**
     * The method wraps {@link AdvWidgetProxy#configure(Context)}.
     *
     * @return a result code set by the
     *         {@link AdvWidgetProxy#configure(Context)} or -1 on failure
     */
    public int onConfigure() {
        int result = -1;
        if (mLifeCycleState != 6) {
            try {
                result = getProxy().configure(mHostContext);
            } catch (Exception e) {
                handleException(e, mId);
            }
        }
        return result;
    }

    /**
     * The method wraps {@link AdvWidgetProxy#onConfigured(int)} and reports a
     * successful configuration, as long as the widget has not been started.
     */
    public void onConfigurationSuccess() {
        try {
            // Configuration results are only delivered before the widget is started (state below
            // 3).
            if (mLifeCycleState != 6
                    && mLifeCycleState < 3) {
                getProxy().onConfigured(1);
            }
        } catch (Exception e) {
            handleException(e, mId);
        }

    }

    /**
     * The method wraps {@link AdvWidgetProxy#onConfigured(int)} and reports an
     * abandoned or failed configuration, as long as the widget has not been
     * started.
     */
    public void onConfigurationFail() {
        try {
            if (mLifeCycleState != 6
                    && mLifeCycleState < 3) {
                getProxy().onConfigured(-1);
            }
        } catch (Exception e) {
            handleException(e, mId);
        }
    }

    public boolean onInit() {
        boolean success = false;
        if (mLifeCycleState != 6) {
            try {
                // Init runs only from state 0; any other state returns false without calling the
                // proxy.
                if (mLifeCycleState == 0) {
                    getProxy().init(mHost);
                    // The framework version is read right after init, and onTrimMemory checks it.
                    mFwkVersion = getProxy().getFrameworkVersion();
                    mLifeCycleState = 1;
                    success = true;
                }
            } catch (Exception e) {
                handleException(e, mId);
            }
        }
        return success;
    }

    /**
     * The method wraps {@link AdvWidgetProxy#onCreate(Context)}. Initiates the
     * widget first if needed.
     * @return <code>true</code> if the widget was successfully created
     */
    public boolean onCreate() {
        boolean success = false;
        if (mLifeCycleState != 6) {
            try {
                // Each "up" step first drives the earlier steps, so a single onFocus takes state 0
                // through 1, 2, 3 and 4 to 5. If an earlier step fails, the state stays below the
                // target and the next proxy call still runs.
                if (mLifeCycleState < 1) {
                    onInit();
                }
                if (mLifeCycleState < 2) {
                    getProxy().onCreate(getWidgetContext());
                    mLifeCycleState = 2;
                    // The widget observes exceptions only once it is created; onDestroy and
                    // onRemove unregister it.
                    addAdvWidgetExceptionObserver();
                    success = true;
                }

            } catch (Exception e) {
                handleException(e, mId);
            }
        }
        return success;
    }

    /**
     * The method wraps {@link AdvWidgetProxy#onStart()}. Calls
     * {@link #onCreate()} first if needed.
     *
     * @return <code>true</code> if the widget was started, else
     *         <code>false</code>
     */
    public boolean onStart() {
        boolean success = false;
        if (mLifeCycleState != 6) {
            try {
                if (mLifeCycleState < 2) {
                    onCreate();
                }
                if (mLifeCycleState < 3) {
                    getProxy().onStart();
                    mLifeCycleState = 3;
                    success = true;
                }

            } catch (Exception e) {
                handleException(e, mId);
            }
        }
        return success;
    }

    /**
     * The method wraps {@link AdvWidgetProxy#onResume()}. Calls
     * {@link #onStart()} first if needed.
     *
     * @return <code>true</code> if the widget resumed, else <code>false</code>
     */
    public boolean onResume() {
        boolean success = false;
        if (mLifeCycleState != 6) {
            try {
                if (mLifeCycleState < 3) {
                    onStart();
                }
                if (mLifeCycleState < 4) {
                    getProxy().onResume();
                    mLifeCycleState = 4;
                    success = true;
                }
            } catch (Exception e) {
                handleException(e, mId);
            }
        }
        return success;
    }

    /**
     * The method wraps {@link AdvWidgetProxy#onFocus()}. Calls
     * {@link #onResume()} first if needed.
     *
     * @return <code>true</code> if the widget gained focus, else
     *         <code>false</code>
     */
    public boolean onFocus() {
        boolean success = false;
        if (mLifeCycleState != 6) {
            try {
                if (mLifeCycleState < 4) {
                    onResume();
                }
                if (mLifeCycleState < 5) {
                    getProxy().onFocus();
                    mLifeCycleState = 5;
                    success = true;
                }
            } catch (Exception e) {
                handleException(e, mId);
            }
        }
        return success;

    }

    /**
     * The method wraps {@link AdvWidgetProxy#onDefocus()}. Only has an effect
     * while the widget has focus.
     *
     * @return <code>true</code> if the widget lost focus, else
     *         <code>false</code>
     */
    public boolean onDefocus() {
        boolean success = false;
        if (mLifeCycleState != 6) {
            try {
                // Focus is left only from state 5, giving back state 4; in any other state nothing
                // happens.
                if (mLifeCycleState == 5) {
                    getProxy().onDefocus();
                    mLifeCycleState = 4;
                    success = true;
                }
            } catch (Exception e) {
                handleException(e, mId);
            }
        }
        return success;
    }

    /**
     * The method wraps {@link AdvWidgetProxy#onPause()}. Calls
     * {@link #onDefocus()} first if needed.
     *
     * @return <code>true</code> if the widget was paused, else
     *         <code>false</code>
     */
    public boolean onPause() {
        boolean success = false;
        if (mLifeCycleState != 6) {
            try {
                // The "down" steps mirror the "up" steps: each first unwinds the later states, so
                // onRemove from state 5 goes through 4, 3, 2 and 1 to 0.
                if (mLifeCycleState >= 5) {
                    onDefocus();
                }
                if (mLifeCycleState >= 4) {
                    getProxy().onPause();
                    mLifeCycleState = 3;
                    success = true;
                }

            } catch (Exception e) {
                handleException(e, mId);
            }
        }
        return success;
    }

    /**
     * The method wraps {@link AdvWidgetProxy#onStop()}. Calls
     * {@link #onPause()} first if needed.
     *
     * @return <code>true</code> if the widget was stopped, else
     *         <code>false</code>
     */
    public boolean onStop() {
        boolean success = false;
        if (mLifeCycleState != 6) {
            try {
                if (mLifeCycleState >= 4) {
                    onPause();
                }
                if (mLifeCycleState >= 3) {
                    getProxy().onStop();
                    mLifeCycleState = 2;
                    success = true;
                }

            } catch (Exception e) {
                handleException(e, mId);
            }
        }
        return success;
    }

    /**
     * The method wraps {@link AdvWidgetProxy#onDestroy()}. Calls
     * {@link #onStop()} first if needed and releases the host view.
     *
     * @return <code>true</code> if the widget was destroyed, else
     *         <code>false</code>
     */
    public boolean onDestroy() {
        boolean success = false;
        // The observer is removed even when the widget is already invalid, so an invalid widget
        // never stays registered.
        removeAdvWidgetExceptionObserver();
        if (mLifeCycleState != 6) {
            try {
                if (mLifeCycleState >= 3) {
                    onStop();
                }
                if (mLifeCycleState >= 2) {
                    getProxy().onDestroy();
                    mLifeCycleState = 1;
                    success = true;
                }
            } catch (Exception e) {
                handleException(e, mId);
            } finally {
                // The host view is released even if the proxy throws, but not when the state is
                // already 6.
                setHostView(null);
            }
        }
        return success;
    }

    /**
     * The method wraps {@link AdvWidgetProxy#remove()}. Calls
     * {@link #onDestroy()} first if needed.
     *
     * @return <code>true</code> if the widget was removed, else
     *         <code>false</code>
     */
    public boolean onRemove() {
        boolean success = false;
        removeAdvWidgetExceptionObserver();
        if (mLifeCycleState != 6) {
            try {
                if (mLifeCycleState >= 2) {
                    onDestroy();
                }
                if (mLifeCycleState >= 1) {
                    // Removal returns the widget to state 0, so onInit can run on it again.
                    getProxy().remove();
                    mLifeCycleState = 0;
                    success = true;
                }
            } catch (Exception e) {
                handleException(e, mId);
            }
        }
        return success;
    }

    /**
     * Wraps {@link AdvWidgetProxy#onTrimMemory(int)} for widgets on framework
     * version 0x301 or later that have been created.
     *
     * @param level The context of the trim, indicating to what degree the
     *            widget should free up its memory.
     */
    public void onTrimMemory(int level) {
        if (mLifeCycleState != 6) {
            try {
                // 769 is 0x301; older frameworks and widgets not yet created (state below 2) skip
                // this call.
                if (mFwkVersion >= 769
                        && mLifeCycleState >= 2) {
                    mProxy.onTrimMemory(level);
                }
            } catch (Exception e) {
                handleException(e, mId);
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getName() + "[" + getPackageName() + "/" + getClassName()
                + "] : mLifeCycleState="
                + mLifeCycleState
                + ", mID="
                + mId
                + ", mFrwkVersion=" + Integer.toHexString(mFwkVersion);
    }

    @Override
    public void onCaughtException(Exception exception, UUID id) {
        // no op
    }

    @Override
    public void onUncaughtException(Exception exception) {
        // no op
    }

    @Override
    public void onExceptionUpdateState(UUID id) {
        if (mId != null && mId.equals(id)) {
            // Only the widget whose id matches goes invalid and hides its view; other widgets that
            // share the handler ignore the update.
            mLifeCycleState = 6;
            if (mHostView != null) {
                mHostView.setVisibility(View.GONE);
            }
        }
    }

    private void handleException(Exception exception, UUID id) {
        // Once invalid, the widget reports no further exceptions, so one failure is not handled
        // twice.
        if (mLifeCycleState != 6) {
            mAdvWidgetExceptionHandler.handleException(exception, id);
        }
    }

    private void addAdvWidgetExceptionObserver() {
        mAdvWidgetExceptionHandler.addAdvWidgetExceptionObserver(this);
    }

    private void removeAdvWidgetExceptionObserver() {
        mAdvWidgetExceptionHandler.removeAdvWidgetExceptionObserver(this);
    }
}

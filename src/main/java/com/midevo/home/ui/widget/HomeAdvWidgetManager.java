package com.midevo.home.ui.widget;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.sonyericssonm.advancedwidget.framework.AdvWidgetHost;
import com.midevo.flix.debug.Logx;
import com.midevo.flix.util.Worker;
import com.midevo.home.data.AdvWidgetItem;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The AdvWidgetManager class controls interaction with the AdvancedWidget API
 * and manages the registration of AdvancedWidgets.
 */
public class HomeAdvWidgetManager {

    /**
     * Keyed by widget UUID. A UUID maps to at most one registered widget, and putIfAbsent keeps
     * the first instance when two loads race for the same UUID.
     */
    private final ConcurrentMap<UUID, HomeAdvWidget> mRegisteredWidgets = new ConcurrentHashMap<UUID, HomeAdvWidget>();

    /**
     * Widgets whose onConfigure returned 0, parked until their host reports a result through
     * configuredWidget. Each entry keeps the listener and handler so the outcome can be reported
     * later.
     */
    private final ConcurrentMap<UUID, PendingAdvWidget> mPendingWidgets = new ConcurrentHashMap<UUID, PendingAdvWidget>();

    protected final Worker mWorker;
    private final Context mContext;
    protected Activity mActivity;
    private final AdvWidgetProviderHelper mAdvWidgetProviderHelper;
    private final AdvWidgetExceptionHandler mAdvWidgetExceptionHandler;

    public HomeAdvWidgetManager(Context context, AdvWidgetProviderHelper advWidgetProviderHelper,
            Worker worker, AdvWidgetExceptionHandler advWidgetExceptionHandler) {
        mContext = context;
        mWorker = worker;
        mAdvWidgetProviderHelper = advWidgetProviderHelper;
        mAdvWidgetExceptionHandler = advWidgetExceptionHandler;
    }

    /**
     * Generate a UUID
     *
     * @return The generated UUID
     */
    public UUID generateId() {
        return UUID.randomUUID();
    }

    /**
     * Asynchronously loads a HomeAdvWidget
     *
     * @param packageName the package of the AdvancedWidget
     * @param className the class of the AdvancedWidget
     * @param uuid ID to be associated with the newly created HomeAdvWidget
     * @param listener listener that is notified when the loading has been done
     * @param handler handler that is used to notify the listener in its thread
     * @throws IllegalArgumentException if any of packageName, className or uuid is null
     */
    public void loadWidgetAsync(final String packageName, final String className,
            final UUID uuid, final OnLoadListener listener, final Handler handler)
            throws IllegalArgumentException {
        if (packageName == null) {
            throw new IllegalArgumentException("null packageName not allowed");
        }
        if (className == null) {
            throw new IllegalArgumentException("null className not allowed");
        }
        if (uuid == null) {
            throw new IllegalArgumentException("null uuid not allowed");
        }

        // The provider lookup and class creation run in onExecute. The proxy and lifecycle calls
        // run in onFinish, and the listener is always notified through the given handler.
        mWorker.post(new Worker.Task() {
            // Set only when onExecute fully succeeds. If it stays null, onFinish reports a
            // non-silent failure.
            private HomeAdvWidget mWidget;

            @Override
            public void onExecute() {
                try {
                    AdvWidgetProviderInfo advWidgetInfo = loadAdvWidgetProviderInfo(packageName,
                            className);
                    if (advWidgetInfo != null) {
                        HomeAdvWidget advWidget = HomeAdvWidgetFactory.createInstance(mContext,
                                mAdvWidgetExceptionHandler, advWidgetInfo);
                        advWidget.setId(uuid);
                        advWidget.setHostActivity(mActivity);
                        advWidget.setHost(new HomeAdvWidgetHost());
                        advWidget.createClazz();
                        mWidget = advWidget;
                    }
                } catch (RuntimeException e) {
                    logTrackAndPushExceptionToGA(e, packageName, className,
                            "Loading advanced widget async failed in onExecute due to ");
                }
            }

            @Override
            public void onFinish() {
                try {
                    // createProxy must succeed before any lifecycle callback. If it fails, this
                    // takes the same failure path as an unresolved provider.
                    if (mWidget != null && mWidget.createProxy()) {
                        mWidget.onInit();
                        mWidget.onCreate();
                        int configStatus = mWidget.onConfigure();
                        // onConfigure results: 1 means configured now, -1 means rejected, and 0
                        // means configuration continues asynchronously. Any other value leaves the
                        // widget neither registered nor pending, and the listener is never called.
                        switch (configStatus) {
                            case 1:
                                mWidget.onConfigurationSuccess();
                                mWidget.createHostView();
                                // If another load registered this UUID first, that instance is
                                // reported instead, so every caller sees the same object.
                                HomeAdvWidget previous = mRegisteredWidgets.putIfAbsent(uuid,
                                        mWidget);
                                if (previous != null) {
                                    mWidget = previous;
                                }
                                notifyAdvWidgetLoaded(handler, listener, mWidget);
                                break;
                            case -1:
                                mWidget.onConfigurationFail();
                                mWidget.onRemove();
                                // A silent version is used here to not alert
                                // user of failure.
                                notifyAdvWidgetLoadingFailed(handler, listener, packageName,
                                        className, uuid, true);
                                break;
                            case 0:
                                // Asynchronous configuration started
                                mPendingWidgets.putIfAbsent(uuid, new PendingAdvWidget(mWidget,
                                        listener, handler));
                                break;
                            default:
                                break;
                        }
                    } else {
                        notifyAdvWidgetLoadingFailed(handler, listener, packageName, className,
                                uuid, false);
                        logAdvWidgetLoadingFailed("AdvWidget", packageName, className,
                                "Loading advanced widget failed for ");
                    }
                } catch (RuntimeException e) {
                    notifyAdvWidgetLoadingFailed(handler, listener, packageName, className,
                            uuid, false);
                    logTrackAndPushExceptionToGA(e, packageName, className,
                            "Loading advanced widget async failed in onFinish due to ");
                }
            }
        });
    }

    /**
     * Synchronously loads a HomeAdvWidget
     *
     * @param packageName the package of the AdvancedWidget
     * @param className the class of the AdvancedWidget
     * @param uuid ID to be associated with the newly created HomeAdvWidget
     * @throws IllegalArgumentException if any of packageName, className or uuid is null
     * @return The loaded HomeAdvWidget
     */
    public HomeAdvWidget loadWidgetSync(String packageName, String className, UUID uuid)
        throws IllegalArgumentException {
        if (packageName == null) {
            throw new IllegalArgumentException("null packageName not allowed");
        }
        if (className == null) {
            throw new IllegalArgumentException("null className not allowed");
        }
        if (uuid == null) {
            throw new IllegalArgumentException("null uuid not allowed");
        }

        // An already registered widget is returned as is, without a new provider lookup. Returns
        // null when the provider cannot be resolved or its version is unsupported.
        HomeAdvWidget advWidget = mRegisteredWidgets.get(uuid);
        if (advWidget == null) {
            AdvWidgetProviderInfo advWidgetInfo = loadAdvWidgetProviderInfo(packageName, className);
            if (advWidgetInfo != null) {
                advWidget = HomeAdvWidgetFactory.createInstance(mContext, mAdvWidgetExceptionHandler, advWidgetInfo);
                advWidget.setId(uuid);
                advWidget.setHostActivity(mActivity);
                advWidget.setHost(new HomeAdvWidgetHost());
                advWidget.createClazz();
                HomeAdvWidget previous = mRegisteredWidgets.putIfAbsent(uuid, advWidget);
                if (previous != null) {
                    advWidget = previous;
                }
            }
        }
        return advWidget;
    }

    /**
     * Extracts advanced widget information from a PackageManager and returns an
     * AdvWidgetProviderInfo
     *
     * @param packageName the package of the AdvancedWidget
     * @param className the class of the AdvancedWidget
     * @return an AdvWidgetProviderInfo corresponding to the given component, or
     *         null if it was not found or its version is not supported
     */
    public AdvWidgetProviderInfo loadAdvWidgetProviderInfo(String packageName, String className) {
        // resizeMode starts at 0, so the minResize fields stay unset unless the provider declares
        // a resize mode.
        AdvWidgetProviderInfo info = new AdvWidgetProviderInfo();
        info.provider = new ComponentName(packageName, className);
        info.resizeMode = 0;
        try {
            // mActivity must already be set by setActivity. Otherwise this call fails with a
            // NullPointerException, which is not caught here.
            PackageManager pm = mActivity.getPackageManager();
            ActivityInfo actInfo = pm.getActivityInfo(info.provider,
                    PackageManager.GET_META_DATA);
            float version = mAdvWidgetProviderHelper.getVersion(actInfo);
            if (!AdvWidgetProviderHelper.isVersionSupported(version)) {
                Logx.Short.w("AdvWidgetFrwk Version not supported " + info.provider);
                info = null;
            } else {
                CharSequence label = actInfo.loadLabel(pm);
                info.label = (label != null) ? label.toString() : null;
                Resources packageResources = pm.getResourcesForApplication(actInfo.applicationInfo);
                info.minWidth = mAdvWidgetProviderHelper.getMinWidgetSpanX(actInfo,
                        packageResources);
                info.minHeight = mAdvWidgetProviderHelper.getMinWidgetSpanY(actInfo,
                        packageResources);
                info.resizeMode = mAdvWidgetProviderHelper.getResizeMode(actInfo,
                        packageResources);
                if (info.resizeMode != 0) {
                    info.minResizeWidth = mAdvWidgetProviderHelper.getMinResizeWidgetSpanX(actInfo,
                            packageResources);
                    info.minResizeHeight = mAdvWidgetProviderHelper.getMinResizeWidgetSpanY(actInfo,
                            packageResources);
                }
                info.hardwareLayer = mAdvWidgetProviderHelper.getUseHardwareLayer(actInfo,
                        packageResources);
                info.isScrollable = mAdvWidgetProviderHelper.getIsScrollable(actInfo,
                        packageResources);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logx.Short.w("Failed fetching widget activity info for " + info.provider);
            info = null;
        }

        return info;
    }

    /**
     * Initialize (create if necessary and perform lifecycle callbacks) all
     * associated parts (proxy, clazz instance, host view) for the given widget.
     *
     * @param advWidget The HomeAdvWidget to be initialized.
     * @return true if the widget was successfully initialized. False if
     *         something failed during initialization.
     */
    public boolean initializeWidget(HomeAdvWidget advWidget) {
        boolean success = true;
        // Recreate all missing instances and call the lifecycle methods that
        // have not been reached yet.
        if (advWidget.getProxy() == null) {
            success = advWidget.createProxy();
        }
        // Lifecycle state 1 means onInit has already run and 2 means onCreate has. Only the
        // missing steps run, so calling this again on a live widget is harmless. Each step runs
        // only if the previous one succeeded.
        if (success && advWidget.getLifeCycleState() < 1) {
            success = advWidget.onInit();
        }
        if (success && advWidget.getLifeCycleState() < 2) {
            success = advWidget.onCreate();
        }
        if (success && advWidget.getHostView() == null) {
            success = advWidget.createHostView();
        }
        if (!success) {
            Logx.Short.e("initializeWidget failed: " + advWidget);
        }
        return success;
    }

    /**
     * Synchronously perform actions necessary for customization of a
     * HomeAdvWidget.
     *
     * @param item the AdvWidgetItem to be customized
     * @param customData custom value to be passed to the HomeAdvWidget
     */
    public void customizeAdvWidget(AdvWidgetItem item, Bundle customData) {
        HomeAdvWidget advWidget = mRegisteredWidgets.get(item.getId());
        if (advWidget == null) {
            // Customization is only valid for a widget that is already registered through one of
            // the load methods.
            throw new IllegalStateException("HomeAdvWidget was not loaded before trying to customize");
        }
        // The result is ignored, so onCustomize runs even when initialization failed.
        initializeWidget(advWidget);
        advWidget.onCustomize(customData);
    }

    /**
     * Remove (unregister) the provided widget from this manager and invoke its
     * onRemove callback.
     *
     * @param uuid the UUID of the widget to be removed
     */
    public void removeWidget(UUID uuid) {
        HomeAdvWidget advWidget = mRegisteredWidgets.remove(uuid);
        if (advWidget != null) {
            // removeWidget calls onRemove, meaning the widget is removed for good, while
            // destroyWidget calls only onDestroy. Both unregister the UUID.
            advWidget.onRemove();
        }
    }

    /**
     * Destroy the widget associated with the provided UUID.
     *
     * @param uuid the UUID of the widget to be removed
     */
    public void destroyWidget(UUID uuid) {
        HomeAdvWidget advWidget = mRegisteredWidgets.remove(uuid);
        if (advWidget != null) {
            advWidget.onDestroy();
        }
    }

    public void onDestroy() {
        for (Map.Entry<UUID, HomeAdvWidget> entry : mRegisteredWidgets.entrySet()) {
            HomeAdvWidget advWidget = entry.getValue();
            // Pending widgets are destroyed too, and their listener is dropped so no load callback
            // outlives this manager.
            advWidget.onDestroy();
        }
        mRegisteredWidgets.clear();

        for (Map.Entry<UUID, PendingAdvWidget> entry : mPendingWidgets.entrySet()) {
            PendingAdvWidget pendingAdvWidget = entry.getValue();
            HomeAdvWidget advWidget = pendingAdvWidget.mAdvWidget;
            advWidget.onDestroy();
            // Cleanup listener to prevent leaks
            pendingAdvWidget.mListener = null;
        }
        mPendingWidgets.clear();

        mAdvWidgetExceptionHandler.onDestroy();
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
        // Newly created widgets pick up mActivity at load time. Existing ones are updated here,
        // but pending widgets are not.
        for (HomeAdvWidget advWidget : mRegisteredWidgets.values()) {
            advWidget.setHostActivity(activity);
        }
    }

    public void onTrimMemory(int level) {
        for (HomeAdvWidget advWidget : mRegisteredWidgets.values()) {
            advWidget.onTrimMemory(level);
        }
    }

    protected void configuredWidget(UUID uuid, int response) {
        // Removing the entry first makes a second result for the same UUID do nothing.
        PendingAdvWidget pending = mPendingWidgets.remove(uuid);
        if (pending != null) {
            HomeAdvWidget advWidget = pending.mAdvWidget;
            Handler handler = pending.mHandler;
            OnLoadListener listener = pending.mListener;
            // Any response other than 1, including 0, counts as failure. In that case the listener
            // is notified of a silent failure.
            if (response == 1) {
                advWidget.onConfigurationSuccess();
                advWidget.createHostView();
                HomeAdvWidget previous = mRegisteredWidgets.putIfAbsent(uuid, advWidget);
                if (previous != null) {
                    advWidget = previous;
                }
                notifyAdvWidgetLoaded(handler, listener, advWidget);
            } else {
                advWidget.onConfigurationFail();
                advWidget.onRemove();
                ComponentName provider = advWidget.getAppWidgetInfo().provider;
                notifyAdvWidgetLoadingFailed(handler, listener, provider.getPackageName(),
                        provider.getClassName(), uuid, true);
            }
        }
    }

    private void notifyAdvWidgetLoaded(Handler handler, final OnLoadListener listener,
            final HomeAdvWidget advWidget) {
        // The listener always runs on the handler's thread, never on the caller's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdvWidgetLoaded(advWidget);
            }
        });
    }

    private void notifyAdvWidgetLoadingFailed(Handler handler, final OnLoadListener listener,
            final String packageName, final String className, final UUID uuid,
            final boolean silent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Silent failures come from rejected configuration and let the listener skip
                // alerting the user.
                if (silent)
                    listener.onAdvWidgetLoadingFailedSilent(packageName, className, uuid);
                else
                    listener.onAdvWidgetLoadingFailed(packageName, className, uuid);
            }
        });
    }

    private void logAdvWidgetLoadingFailed(String contextPattern, String packageName,
            String className, String logInfo) {
        Logx.Short.w(contextPattern + ":" + logInfo + packageName + " / " + className);
    }

    public AdvWidgetExceptionHandler getAdvWidgetExceptionHandler() {
        return mAdvWidgetExceptionHandler;
    }

    public static interface OnLoadListener {
        void onAdvWidgetLoaded(HomeAdvWidget widget);

        void onAdvWidgetLoadingFailed(String packageName, String className, UUID uuid);

        /**
         * Callback for failed loading without notifying user of the failure.
         * Used when the widget's configuration fails.
         */
        void onAdvWidgetLoadingFailedSilent(String packageName, String className, UUID uuid);
    }

    class HomeAdvWidgetHost extends AdvWidgetHost {

        @Override
        public void addFullScreenEffect(View view) {
            // Full screen effect is not supported
        }

        @Override
        public void onConfigured(int response) {
            // getId identifies the widget this host belongs to, and it is used to look up its
            // pending entry.
            configuredWidget(getId(), response);
        }

        @Override
        public void removeFullScreenEffect(View view) {
            // Full screen effect is not supported
        }

    }

    /**
     * Get the application label for an advanced widget with a given UUID.
     *
     * @param uuid the UUID of the advanced widget we want to get the label for
     * @return the application label for the provided advanced widget
     */
    public String getLabel(UUID uuid) {
        HomeAdvWidget advWidget = mRegisteredWidgets.get(uuid);
        // Returns null when no widget is registered under the UUID.
        return advWidget == null ? null : advWidget.getAppWidgetInfo().label;
    }

    private static class PendingAdvWidget {
        final HomeAdvWidget mAdvWidget;
        /**
         * Not final, so onDestroy can clear it and the listener is not kept alive.
         */
        OnLoadListener mListener;
        final Handler mHandler;

        public PendingAdvWidget(HomeAdvWidget advWidget, OnLoadListener listener, Handler handler) {
            mAdvWidget = advWidget;
            mListener = listener;
            mHandler = handler;
        }
    }

    protected void logTrackAndPushExceptionToGA(Exception e,
            String packageName, String className, String logInfo) {
        AdvWidgetExceptionHandler.logTrackAndPushExceptionToGA("AdvWidget", mContext, packageName,
                className, logInfo, e);
    }
}

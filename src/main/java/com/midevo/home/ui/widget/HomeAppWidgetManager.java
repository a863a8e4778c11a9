/*
 * Manages this app's hosted app widgets: it allocates and binds widget ids through the host and
 * the framework AppWidgetManager, tracks bound widgets in a map keyed by id, builds their views
 * and answers size, label and resize queries from provider info. Registration runs either
 * synchronously or as a worker task. When a silent bind is refused, or the provider has a
 * configure activity, the attempt is parked in a pending map keyed by request code and resumed in
 * onActivityResult. Outcomes reach callers through their own Handler, and calculateCellDimensions
 * supplies the cell sizes and padding that views and getters use.
 */
package com.midevo.home.ui.widget;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.TransactionTooLargeException;
import android.os.UserHandle;
import android.util.Log;
import android.view.Display;
import android.view.View;

import com.midevo.flix.debug.Logx;
import com.midevo.flix.util.Worker;
import com.midevo.home.ActivityResultHandler;
import com.midevo.home.HomeApplication;
import com.midevo.home.IntentHandler;
import com.midevo.home.R;
import com.midevo.home.data.Item;
import com.midevo.home.data.WidgetItem;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.statistics.TrackingUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class HomeAppWidgetManager implements ActivityResultHandler.ActivityResultListener {

    protected static final Rect PADDING_NONE = new Rect();
    /**
     * Receives the outcome of registerAppWidgetAsync, posted on the caller's Handler. The failure
     * flag is true when a launched bind or configure activity did not succeed, and false when
     * allocation or binding failed outright.
     */
    public interface AppWidgetRegisteredCallback {
        void onAppWidgetRegistered(ComponentName componentName, int newId);
        void onAppWidgetRegistrationFailed(boolean userCanceled);
    }

    protected final Worker mWorker;
    protected final Context mContext;
    protected final AppWidgetManager mAppWidgetManager;
    protected final HomeAppWidgetHost mHomeAppWidgetHost;

    private final WidgetSizeCalculator mWidgetSizeCalculator;
    private int mMinCellWidth;
    private int mMinCellHeight;
    private int mMaxCellWidth;
    private int mMaxCellHeight;
    private int mCellPadding;

    private IntentHandler mIntentHandler;
    /**
     * Guards startListening and stopListening so that the host is started or stopped only on a
     * real state change.
     */
    protected boolean mListening;
    /**
     * Bound widgets keyed by appWidgetId. A concurrent map is used because entries are added from
     * worker tasks as well as from result callbacks.
     */
    private final ConcurrentMap<Integer, AppWidget> mRegisteredWidgets = new ConcurrentHashMap<Integer, AppWidget>();
    /**
     * Registrations waiting on a bind or configure activity, keyed by request code rather than by
     * widget id, so that onActivityResult can look them up by the code it receives.
     */
    private final ConcurrentMap<Integer, PendingAppWidget> mPendingWidgets = new ConcurrentHashMap<Integer, PendingAppWidget>();
    private final WidgetAutoAdvanceManager mWidgetAutoAdvanceManager = new WidgetAutoAdvanceManager();

    public HomeAppWidgetManager(Context context, Worker worker, ResourceManager resourceManager) {
        mWorker = worker;
        mContext = context;
        mAppWidgetManager = AppWidgetManager.getInstance(mContext);
        mHomeAppWidgetHost = HomeAppWidgetHostFactory.createInstance(context);
        mWidgetSizeCalculator = new WidgetSizeCalculator(resourceManager);
    }

    /**
     * Must be called before using any widgets.
     */
    public void calculateCellDimensions(Display display) {
        // Until this runs, all four getters return 0 and created views get zero padding.
        ResourceManager rm = HomeApplication.getResourceManager(mContext);
        mMinCellWidth = rm.getDimensionPixelSize(R.dimen.widget_min_cell_width);
        mMaxCellWidth = rm.getDimensionPixelSize(R.dimen.widget_max_cell_width);
        mMinCellHeight = rm.getDimensionPixelSize(R.dimen.widget_min_cell_height);
        mMaxCellHeight = rm.getDimensionPixelSize(R.dimen.widget_max_cell_height);
        mCellPadding = rm.getDimensionPixelSize(R.dimen.widget_cell_padding);
    }

    /**
     * Drops views and tracked widgets but leaves the ids allocated on the host, unlike
     * deleteAllWidgets.
     */
    public void onDetach() {
        mRegisteredWidgets.clear();
        mHomeAppWidgetHost.removeAllViews();
        mWidgetAutoAdvanceManager.removeAllWidgets();
        stopListening();
    }

    public int getMinCellWidth() {
        return mMinCellWidth;
    }

    public int getMinCellHeight() {
        return mMinCellHeight;
    }

    public int getMaxCellWidth() {
        return mMaxCellWidth;
    }

    public int getMaxCellHeight() {
        return mMaxCellHeight;
    }

    /**
     * Does the same as onDetach and also drops the intent handler. After this, async registrations
     * that need an activity return without launching one.
     */
    public void onDestroy() {
        stopListening();
        mRegisteredWidgets.clear();
        mHomeAppWidgetHost.removeAllViews();
        mIntentHandler = null;
        mWidgetAutoAdvanceManager.onDestroy();
    }

    public void startListening() {
        if (!mListening) {
            mListening = true;
            mHomeAppWidgetHost.startListening();
        }
    }

    public void stopListening() {
        if (mListening) {
            mListening = false;
            mHomeAppWidgetHost.stopListening();
        }
    }

    public HomeAppWidgetHost getHomeAppWidgetHost() {
        return mHomeAppWidgetHost;
    }

    public void setIntentHandler(IntentHandler intentHandler) {
        mIntentHandler = intentHandler;
    }

    public void enableAutoAdvance(boolean enable) {
        mWidgetAutoAdvanceManager.enable(enable);
    }

    private void addWidgetToAutoAdvanceIfNeeded(View view, AppWidgetProviderInfo providerInfo) {
        mWidgetAutoAdvanceManager.addWidgetIfNeeded(view, providerInfo);
    }

    private void removeWidgetFromAutoAdvance(View view) {
        if (view != null) {
            mWidgetAutoAdvanceManager.removeWidget(view);
        }
    }

    /**
     * Returns the tracked widget for the id. If there is none, it creates an entry from the given
     * names and records it, so repeated calls with the same id share one instance.
     */
    public AppWidget getRegisteredAppWidget(int appWidgetId, String packageName, String className) {
        AppWidget appWidget = mRegisteredWidgets.get(appWidgetId);
        if (appWidget == null) {
            return createAppWidget(packageName, className, appWidgetId);
        }
        return appWidget;
    }

    /**
     * Register the widget to the list we keep.
     */
    private AppWidget createAppWidget(String packageName, String className, int appWidgetId) {
        AppWidget appWidget = new AppWidget(packageName, className);
        appWidget.setAppWidgetId(appWidgetId);
        // putIfAbsent makes concurrent creators agree on one instance: a racing caller gets the
        // entry that was already stored, and its own new object is discarded.
        AppWidget previous = mRegisteredWidgets.putIfAbsent(appWidgetId, appWidget);
        return previous == null ? appWidget : previous;
    }

    /**
     * Returns the new id, or 0 when the user is null, allocation yields 0, or binding returns
     * false or throws. On a bind failure the allocated id is deleted again so it is not left
     * orphaned on the host.
     */
    public int registerAppWidgetIdSync(String packageName, String className, UserHandle user) {
        if (user == null) {
            return 0;
        }

        int id = 0;
        int newId = mHomeAppWidgetHost.allocateAppWidgetId();
        if (newId != 0) {
            boolean fail;
            try {
                fail = !bindAppWidgetId(packageName, className, newId, user);
            } catch (Exception e) {
                fail = true;
                Log.w("HomeAppWidgetManager", "Failed to bind widget" + packageName + "/"
                        + className);
            }
            if (!fail) {
                createAppWidget(packageName, className, newId);
                id = newId;
            } else {
                mHomeAppWidgetHost.deleteAppWidgetId(newId);
            }
        }
        return id;
    }

    public void registerAppWidgetAsync(final String packageName, final String className,
            final UserHandle user, final AppWidgetRegisteredCallback callback,
            final Handler handler) {
        mWorker.post(new Worker.Task() {

            // These fields carry results from onExecute over to onFinish. mId 0 means allocation
            // or binding failed.
            private int mId = 0;
            private boolean mBindSuccessful = false;
            private boolean mIsConfigurationNeeded = false;

            @Override
            public void onExecute() {
                mId = mHomeAppWidgetHost.allocateAppWidgetId();
                if (mId != 0) {
                    try {
                        // A false result means the framework would not bind silently. mId stays
                        // nonzero, and onFinish then asks the user through the bind activity.
                        mBindSuccessful = bindAppWidgetId(packageName, className, mId,
                                user);
                    } catch (Exception e) {
                        // Fail silently as we do not want the user to see any unknown errors.
                        Logx.w("App widget does not exist: " + packageName + " / " + className);
                        mHomeAppWidgetHost.deleteAppWidgetId(mId);
                        mId = 0; // Set back to failed state
                    }
                    if (mBindSuccessful) {
                        // Checked here, while still in onExecute, so onFinish only acts on the
                        // stored flag.
                        mIsConfigurationNeeded = isConfigurationNeeded(mId);
                    }
                }
            }

            @Override
            public void onFinish() {
                if (mId != 0) {
                    if (mBindSuccessful) {
                        if (mIsConfigurationNeeded) {
                            if (mIntentHandler == null) {
                                return;
                            }
                            ComponentName component = new ComponentName(packageName, className);
                            // Request code prefix for widget configure results
                            final int requestCode = 0xff00000 | mId;
                            mPendingWidgets.put(requestCode, new PendingAppWidget(
                                    mId, component, callback, handler));
                            mIntentHandler.addActivityResultListener(requestCode,
                                    HomeAppWidgetManager.this);
                            mIntentHandler.launchAppWidgetConfigureActivityForResult(mId, 0,
                                    requestCode, null, "");
                        } else {
                            // createAppWidget already stores the entry, so the put below only
                            // overwrites it with the same object.
                            AppWidget appWidget = createAppWidget(packageName, className, mId);
                            mRegisteredWidgets.put(mId, appWidget);
                            ComponentName componentName = new ComponentName(packageName, className);
                            notifyAppWidgetRegistered(handler, callback, componentName, mId);
                        }
                    } else {
                        if (mIntentHandler == null) {
                            return;
                        }
                        ComponentName component = new ComponentName(packageName, className);
                        // Request code prefix for widget bind results
                        final int requestCode = 0xfe00000 | mId;
                        mPendingWidgets.put(requestCode, new PendingAppWidget(
                                mId, component, callback, handler));
                        mIntentHandler.addActivityResultListener(requestCode,
                                HomeAppWidgetManager.this);
                        // If the user allows the bind, the result comes back through
                        // onActivityResult with this request code and continues there.
                        mIntentHandler.launchActivityForResult(
                                getWidgetBindIntent(mId, component, user), requestCode, "");
                    }
                } else {
                    // Reached when allocation returned 0 or binding threw, so the failure is
                    // reported as not user-cancelled.
                    notifyAppWidgetRegistrationFailed(handler, callback, packageName, false);
                }
            }
        });
    }

    /**
     * Only the first matching entry in the map's iteration order is removed. Its id is deleted on
     * the host, and its view is taken out of auto advance and detached. Returns false when no
     * tracked widget has this package and class.
     */
    public boolean removeAppWidget(String packageName, String className) {
        Integer widgetIdToRemove = 0;
        boolean didRemove = false;

        for (Map.Entry<Integer, AppWidget> entry : mRegisteredWidgets.entrySet()) {
            int key = entry.getKey();
            AppWidget appWidget = entry.getValue();
            // Uses the arguments' equals, so a null packageName or className throws here, not on a
            // mismatch.
            if (packageName.equals(appWidget.getPackageName())
                    && className.equals(appWidget.getClassName())) {
                mHomeAppWidgetHost.deleteAppWidgetId(key);
                didRemove = true;
                widgetIdToRemove = key;
                break;
            }
        }

        if (didRemove && widgetIdToRemove != 0) {
            AppWidget appWidget = mRegisteredWidgets.remove(widgetIdToRemove);
            if (appWidget != null) {
                removeWidgetFromAutoAdvance(appWidget.getAppWidgetHostView());
                appWidget.setAppWidgetHostView(null);
            }
        }
        return didRemove;
    }

    /**
     * Remove the widget from our map and delete its id from the appwidgethost.
     */
    public void removeAppWidget(int id) {
        // Acts only on ids that are tracked. An untracked id is not deleted on the host;
        // deleteAppWidgetId does that.
        if (id != 0) {
            AppWidget appWidget = mRegisteredWidgets.get(id);
            if (appWidget != null) {
                destroyAppWidget(id);
                mHomeAppWidgetHost.deleteAppWidgetId(id);
            }
        }
    }

    /**
     * Remove the widget from our map and from auto advance.
     */
    public void destroyAppWidget(int id) {
        // Keeps the id allocated on the host, so the widget can still be bound again.
        // removeAppWidget(int) adds the host deletion.
        if (id != 0) {
            AppWidget appWidget = mRegisteredWidgets.remove(id);
            if (appWidget != null) {
                removeWidgetFromAutoAdvance(appWidget.getAppWidgetHostView());
                appWidget.setAppWidgetHostView(null);
            }
        }
    }

    /**
     * Delete the app widget id from the host.
     */
    public void deleteAppWidgetId(int id) {
        if (id != 0) {
            mHomeAppWidgetHost.deleteAppWidgetId(id);
        }
    }

    /**
     * Deletes all of the AppWidgetIds from the host and from the
     * AppWidgetService. Warning: Do not use unless it's certain that no one
     * will use them (for example until GC) or else these widgets will become
     * unusable.
     */
    public void deleteAllWidgets() {
        stopListening();
        mRegisteredWidgets.clear();
        mHomeAppWidgetHost.deleteHost();
        mWidgetAutoAdvanceManager.removeAllWidgets();
    }

    public static boolean isHomeScreenCategory(AppWidgetProviderInfo providerInfo) {
        // The category is a bit mask, so this tests only the home screen bit and ignores any other
        // category bits that are set.
        return providerInfo != null
                && (providerInfo.widgetCategory & AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN) == 1;
    }

    public static boolean isValidAppWidget(Context context, WidgetItem widget) {
        int appWidgetId = widget.getAppWidgetId();
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Widget id can be != AppWidgetManager.INVALID_APPWIDGET_ID even if the id currently
            // isn't allocated. Verify that the id has been allocated by asking for widget info.
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            AppWidgetProviderInfo providerInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
            if (providerInfo != null) {
                // Widget id can have been reused, compare component names to determine if
                // this widget is still allocated.
                return (providerInfo.provider.getPackageName().equals(widget.getPackageName())
                            && providerInfo.provider.getClassName().equals(widget.getClassName()));
            }
        }
        return false;
    }

    /**
     * Returns false if any other WidgetItem in the list already has newWidget's id. The item
     * itself is skipped by reference, not by equals. An invalid id or an empty list counts as
     * unique.
     */
    public static boolean isUniqueWidgetId(List<? extends Item> items, WidgetItem newWidget) {
        int widgetId = newWidget.getAppWidgetId();
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            for (Item item : items) {
                if (item instanceof WidgetItem && item != newWidget) {
                    WidgetItem widget = (WidgetItem)item;
                    if (widget.getAppWidgetId() == widgetId) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * True only for a known id whose provider declares a configure activity. An unknown id gives
     * false.
     */
    private boolean isConfigurationNeeded(final int appWidgetId) {
        AppWidgetProviderInfo appWidgetProviderInfo = getAppWidgetProviderInfo(appWidgetId);
        return (appWidgetProviderInfo != null) && (appWidgetProviderInfo.configure != null);
    }

    private Intent getWidgetBindIntent(final int appWidgetId, final ComponentName componentName,
            final UserHandle user) {
        // Returns null for an invalid id or a null component, so callers get no intent to launch.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID || componentName == null) {
            return null;
        }
        final Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The provider profile extra lets the bind prompt target the given user's provider, not
        // just the current user's.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER_PROFILE, user);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, componentName);
        return intent;
    }

    protected AppWidgetProviderInfo getAppWidgetProviderInfo(int appWidgetId) {
        return mAppWidgetManager.getAppWidgetInfo(appWidgetId);
    }

    protected boolean bindAppWidgetId(String packageName, String className, int appWidgetId, UserHandle user) {
        boolean result = false;
        // Returns false without calling the framework when any name or the user is null. The null
        // options mean the bind uses default widget options.
        if (packageName != null && className != null && user != null) {
            boolean canBind;
            ComponentName provider = new ComponentName(packageName, className);
            Bundle options = null;
            canBind = mAppWidgetManager.bindAppWidgetIdIfAllowed(appWidgetId, user, provider,
                            options);
            result = canBind;
        }
        return result;
    }

    /**
     * Returns the HostView for the widget, or null if the widgetId is not in
     * the list.
     */
    public AppWidgetHostView createAppWidgetHostView(int appWidgetId) {
        // Declared outside the try so the catch can tell which call failed: null means
        // getAppWidgetInfo threw, and non-null means createView threw.
        AppWidgetProviderInfo providerInfo = null;

        // Add workaround for a known framework issue, where a TransactionTooLargeException is thrown
        // instead of returning null.
        try {
            providerInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
            if (providerInfo != null) {
                AppWidgetHostView widgetView = mHomeAppWidgetHost.createView(mContext, appWidgetId,
                        providerInfo);
                // Uses the padding from calculateCellDimensions, which is 0 if that has not run
                // yet.
                widgetView.setPadding(mCellPadding, mCellPadding, mCellPadding, mCellPadding);
                addWidgetToAutoAdvanceIfNeeded(widgetView, providerInfo);
                return widgetView;
            }
        } catch (RuntimeException e) {
            Throwable cause = e.getCause();
            // Only failures caused by TransactionTooLargeException are logged, tracked and turned
            // into a null return. Any other runtime exception is rethrown unchanged.
            if (cause instanceof TransactionTooLargeException) {
                RuntimeException exception;
                if (providerInfo != null) {
                    exception = new RuntimeException("createView failed: "
                            + providerInfo.provider.flattenToShortString(), e);
                } else {
                    exception = new RuntimeException("getAppWidgetInfo failed", e);
                }
                Log.e("HomeAppWidgetManager", "createAppWidgetHostView failed", exception);
                TrackingUtil.trackException(Thread.currentThread(), exception);
            } else {
                throw e;
            }
        }
        return null;
    }

    public int getResizeMode(int appWidgetId) {
        // 0 is returned for an unknown id, which the framework's resize constants treat as no
        // resizing.
        int resizeMode = 0;

        AppWidgetProviderInfo providerInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
        if (providerInfo != null) {
            resizeMode = providerInfo.resizeMode;
        }
        return resizeMode;
    }

    /**
     * Returns null for an invalid or unknown id. Otherwise it returns the provider's label as
     * resolved by the package manager.
     */
    public String loadLabel(int widgetId) {
        String label = null;
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            AppWidgetProviderInfo providerInfo = mAppWidgetManager.getAppWidgetInfo(widgetId);
            if (providerInfo != null) {
                PackageManager packageManager = mContext.getPackageManager();
                label = providerInfo.loadLabel(packageManager);
            }
        }
        return label;
    }

    /**
     * Throws IllegalArgumentException for an id with no provider info, so callers should check
     * validity first.
     */
    public int[] getDefaultSpanXY(int appWidgetId) {
        AppWidgetProviderInfo appWidgetInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
        if (appWidgetInfo == null) {
            throw new IllegalArgumentException("invalid appWidgetId");
        }

        return mWidgetSizeCalculator.getDefaultWidgetSpanXY(mContext, appWidgetInfo);
    }

    public int[] getMinimumSpanXY(int appWidgetId) {
        AppWidgetProviderInfo appWidgetInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
        if (appWidgetInfo == null) {
            throw new IllegalArgumentException("invalid appWidgetId");
        }

        return mWidgetSizeCalculator.getMinimumSpan(mContext, appWidgetInfo);
    }

    /**
     * One parked registration. The id is kept so it can be deleted if the activity fails, and the
     * callback and handler are kept so the outcome reaches the original caller.
     */
    private static class PendingAppWidget {
        public PendingAppWidget(int widgetId, ComponentName componentName,
                AppWidgetRegisteredCallback callback, Handler handler) {
            mWidgetId = widgetId;
            mComponentName = componentName;
            mCallback = callback;
            mHandler = handler;
        }
        final int mWidgetId;
        final ComponentName mComponentName;
        final AppWidgetRegisteredCallback mCallback;
        final Handler mHandler;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Read before the pending lookup. A null intent or a missing extra gives 0.
        int appWidgetId = getAppWidgetIdFromIntent(data);
        // Removing the entry first means a repeated result with the same code finds nothing and is
        // ignored. Codes that were never parked also fall through.
        PendingAppWidget pendingWidget = mPendingWidgets.remove(requestCode);
        if (pendingWidget != null) {
            boolean fail = true;
            if (resultCode == Activity.RESULT_OK) {
                AppWidgetRegisteredCallback callback = pendingWidget.mCallback;
                Handler handler = pendingWidget.mHandler;
                ComponentName pending = pendingWidget.mComponentName;
                // The id comes from the result intent, not from the pending entry. A missing extra
                // gives INVALID_APPWIDGET_ID (0) and counts as a failure.
                if (appWidgetId != 0) {
                    fail = false;
                    // Example: a bind for id 5 used 0xfe00005, so a matching result for id 5 whose
                    // provider has a configure activity is re-parked under 0xff00005, and the
                    // configure step follows.
                    if (requestCode == (0xfe00000 | appWidgetId)
                            && isConfigurationNeeded(appWidgetId)) {
                        // The user allowed the bind; the configure step follows as after a
                        // silent bind.
                        final int configureCode = 0xff00000 | appWidgetId;
                        mPendingWidgets.put(configureCode, pendingWidget);
                        mIntentHandler.addActivityResultListener(configureCode, this);
                        mIntentHandler.launchAppWidgetConfigureActivityForResult(appWidgetId, 0,
                                configureCode, null, "");
                    } else {
                        // Reached after a successful configure result, or after a bind result when
                        // no configure activity is needed.
                        createAppWidget(pending.getPackageName(), pending.getClassName(),
                                appWidgetId);
                        notifyAppWidgetRegistered(handler, callback, pending, appWidgetId);
                    }
                }
            } else {
                // Any result other than RESULT_OK, such as a cancel, fails the registration.
                fail = true;
            }
            if (fail) {
                String packageName = "";
                if (pendingWidget.mComponentName != null) {
                    packageName = pendingWidget.mComponentName.getPackageName();
                }
                // Deletes the id recorded in the pending entry, not the one from the intent, so
                // the allocated id is freed even when the intent carried none. Every failure here
                // is reported as user-cancelled.
                mHomeAppWidgetHost.deleteAppWidgetId(pendingWidget.mWidgetId);
                notifyAppWidgetRegistrationFailed(pendingWidget.mHandler, pendingWidget.mCallback,
                        packageName, true);
            }
        }
    }

    private int getAppWidgetIdFromIntent(Intent data) {
        int appWidgetId = 0;
        if (data != null) {
            appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        return appWidgetId;
    }

    private void notifyAppWidgetRegistered(Handler handler,
            final AppWidgetRegisteredCallback callback, final ComponentName componentName,
            final int id) {
        // The callback runs on the handler's thread, whichever thread posted it. The handler must
        // be non-null.
        handler.post(new Runnable() {

            @Override
            public void run() {
                callback.onAppWidgetRegistered(componentName, id);
            }
        });
    }

    private void notifyAppWidgetRegistrationFailed(Handler handler,
            final AppWidgetRegisteredCallback callback, String packageName,
            final boolean userCanceled) {
        // An empty package name is logged when the pending entry had no component.
        Log.e("HomeAppWidgetManager", ": AppWidget failed to load:" + packageName);
        handler.post(new Runnable() {

            @Override
            public void run() {
                callback.onAppWidgetRegistrationFailed(userCanceled);
            }
        });
    }
}

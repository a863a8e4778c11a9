/*
 * Keeps an in-memory catalogue of launchable activities, home-screen widgets, advanced widgets,
 * unavailable packages and internet-permission holders across the device's user profiles, and
 * keeps it in step with package events. load() queues a one-time PackageLoaderTask on a
 * single-thread executor; the task fills the shared collections and then notifies load listeners.
 * After that, LauncherApps callbacks and the public event methods queue per-package tasks on the
 * same executor, so updates run one at a time in arrival order. Each update task rewrites the
 * concurrent collections on the worker thread and then posts change notifications to the main
 * looper. For removed, changed and available packages, prepare-for-change listeners run there
 * before the change observers. Query methods read the collections directly from any thread, and
 * the event methods do nothing until loading has started.
 */
package com.midevo.home.model;

import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;

import com.midevo.home.ExternalStoragePreferenceManager;
import com.midevo.home.R;
import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.WidgetItem;
import com.midevo.home.ui.widget.AdvWidgetProviderHelper;
import com.midevo.home.ui.widget.HomeAppWidgetManager;
import com.midevo.home.ui.widget.HomeAppWidgetProviderLoader;
import com.midevo.home.util.NamingThreadFactory;
import com.midevo.home.util.ObserverList;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class PackageHandler {
    private static final String LOG_TAG = "PackageHandler";

    /**
     * Package whose resources supply the manufacturer and operator disable lists that
     * getStringArrayFromSettings reads. A missing package or resource gives a null array rather
     * than an exception.
     */
    private static final String COM_ANDROID_SETTINGS = "com.android.settings";

    /**
     * Resource names looked up as string arrays in the Settings package. The blacklist and
     * whitelist caches below each merge one manufacturer array with one operator array.
     */
    private static final String CONFIG_MANUFACTURER_DISABLE_APP_BLACKLIST = "config_manufacturerDisableAppBlacklist";

    private static final String CONFIG_MANUFACTURER_DISABLE_APP_WHITELIST = "config_manufacturerDisableAppWhitelist";

    private static final String CONFIG_OPERATOR_DISABLE_APP_BLACKLIST = "config_operatorDisableAppBlacklist";

    private static final String CONFIG_OPERATOR_DISABLE_APP_WHITELIST = "config_operatorDisableAppWhitelist";

    /**
     * Read-only view of one launchable activity as stored in mAllActivities. isDisableable reports
     * the decision made when the entry was built, not a live query, so it changes only when a
     * package task rebuilds the entry.
     */
    public interface AppInfo {
        boolean isSystemApplication();

        boolean isDisableable();

        Drawable getIcon(int density);

        ComponentName getComponentName();

        CharSequence getLabel();

        UserHandle getUser();

        long getInstallTime();

    }

    /**
     * Adapter that backs AppInfo with a LauncherActivityInfo. The caller computes the disableable
     * flag through isDisableableApplication and passes it in, so creating an instance does no
     * package manager work.
     */
    private static class LauncherActivityAppInfo implements AppInfo {

        private final LauncherActivityInfo mLauncherActivityInfo;
        private final boolean mDisableable;

        public LauncherActivityAppInfo(LauncherActivityInfo info, boolean disableable) {
            mLauncherActivityInfo = info;
            mDisableable = disableable;
        }

        @Override
        public boolean isSystemApplication() {
            // System status comes from FLAG_SYSTEM on the owning application, the same test as the
            // private isSystemApplication(ApplicationInfo). It is therefore the same for every
            // activity of one package.
            return (mLauncherActivityInfo.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        }

        @Override
        public boolean isDisableable() {
            return mDisableable;
        }

        @Override
        public Drawable getIcon(int density) {
            // The badged icon carries the profile badge, so a work-profile activity is visibly
            // marked apart from the same app in the main profile.
            return mLauncherActivityInfo.getBadgedIcon(density);
        }

        @Override
        public ComponentName getComponentName() {
            return mLauncherActivityInfo.getComponentName();
        }

        @Override
        public CharSequence getLabel() {
            return mLauncherActivityInfo.getLabel();
        }

        @Override
        public UserHandle getUser() {
            return mLauncherActivityInfo.getUser();
        }

        @Override
        public long getInstallTime() {
            // This is the package's first install time, so every activity of one package reports
            // the same value. getInstallTimes exposes it per activity.
            return mLauncherActivityInfo.getFirstInstallTime();
        }
    }

    /**
     * Interface definition for a callback to be invoked if package is about to
     * change.
     */
    public static interface OnPrepareForPackageChangeListener {
        /**
         * Called if a package is about to change. A package change happens if
         * the package is removed or replaced.
         *
         * @param packageName The name of the package that's about to change
         */
        void onPrepareForPackageChange(String packageName);
    }

    /**
     * Interface definition for a callback to be invoked when all package
     * components have loaded.
     */
    public static interface OnPackagesLoadedListener {
        /**
         * Called when all packages have been loaded.
         */
        void onPackagesLoaded();
    }

    /**
     * Used to look up system services, create package contexts for advanced widget configuration
     * classes, read local resources and start main-user activities.
     */
    private final Context mContext;

    private final PackageManager mPackageManager;

    private final HomeLauncherApps mLauncherApps;
    private final UserManager mUserManager;
    /**
     * Bound to the main looper; every change notification for package observers and prepare
     * listeners is posted through it.
     */
    private final Handler mMainHandler;
    /**
     * Safe mode is sampled once in the constructor, and isSafeMode returns this cached value for
     * the life of the object.
     */
    private final boolean mIsSafeMode;
    /**
     * The user of this process. Activities of any other profile count as work items, can't be
     * disabled here, and are launched through LauncherApps instead of startActivity.
     */
    private final UserHandle mMainUser;
    private final DevicePolicyManager mDevicePolicyManager;

    /**
     * mInitialized turns true only after PackageLoaderTask has filled the collections.
     * mHasLoadStarted turns true as soon as that task is queued. The event entry points test
     * mHasLoadStarted, so events that arrive before load() are dropped, and the full scan later
     * covers their effect.
     */
    private final AtomicBoolean mInitialized = new AtomicBoolean(false);
    private final AtomicBoolean mHasLoadStarted = new AtomicBoolean(false);

    /**
     * A plain list with no locking. It is iterated inside runnables posted to mMainHandler, so
     * registering and unregistering listeners belongs on the main thread too.
     */
    private final ArrayList<OnPrepareForPackageChangeListener> mPrepareForPackageChangeListeners = new ArrayList<OnPrepareForPackageChangeListener>();
    private final ObserverList<OnPackageChangeListener> mPackageUpdateObservers = new ObserverList<OnPackageChangeListener>();
    private final ObserverList<OnPackagesLoadedListener> mPackageLoadObservers = new ObserverList<OnPackagesLoadedListener>();

    /**
     * A single worker thread runs the loader and every update task one after another in submission
     * order. Every write to the collections below happens on this thread, so update tasks never
     * interleave with each other.
     */
    private final ExecutorService mThreadExecutor = Executors
            .newSingleThreadExecutor(new NamingThreadFactory("PackageHandler"));

    /**
     * Not final because PackageLoaderTask replaces it with a map built from the full scan. A view
     * returned by an earlier call keeps wrapping the map it was taken from.
     */
    private ConcurrentHashMap<ActivityItem, AppInfo> mAllActivities = new ConcurrentHashMap<ActivityItem, AppInfo>();

    /**
     * Package names only, with no user. It is filled only when the Wi-Fi offload check passes;
     * otherwise it stays empty and isInternetPermissionGranted returns false for every package.
     */
    private final CopyOnWriteArraySet<String> mInternetPermission = new CopyOnWriteArraySet<String>();
    /**
     * Per-user packages that are known but can't be used, for example on external storage that has
     * been removed. Copy-on-write sets let readers iterate safely while the worker writes, at the
     * cost of a full copy on each change.
     */
    private final CopyOnWriteArraySet<UserPackage> mUnavailableApps = new CopyOnWriteArraySet<UserPackage>();
    /**
     * Home-screen widget providers, each keyed by component and user. Widgets with the same
     * component in two profiles appear twice.
     */
    private final CopyOnWriteArraySet<UserComponentName> mAllWidgets = new CopyOnWriteArraySet<UserComponentName>();
    /**
     * Advanced widget activity components, keyed by component alone, so this set doesn't tell
     * users apart.
     */
    private final CopyOnWriteArraySet<ComponentName> mAllAdvWidgets = new CopyOnWriteArraySet<ComponentName>();

    /**
     * Maps an alias activity class name to the component it targets. It is built once in the
     * constructor and only read afterwards.
     */
    private HashMap<String, ComponentName> mAliases = new HashMap<String, ComponentName>();

    private final HomeAppWidgetProviderLoader mAppWidgetProviderLoader;

    private final AdvWidgetProviderHelper mAdvWidgetProviderHelper;

    /**
     * Set by checkWifiOffloadPackageExist during the full load and false until then. While false,
     * the add and remove steps leave mInternetPermission untouched.
     */
    private boolean mIsWifiOffloadEnabled;

    /**
     * Lazily built caches that stay null until first use. Each is built once and never refreshed,
     * so later changes to the Settings or local resources go unnoticed until a new PackageHandler
     * is created.
     */
    private List<String> mSettingsDisabledAppsWhiteList;
    private List<String> mSettingsDisabledAppsBlackList;
    private List<String> mHomeDisabledAppsBlacklist;

    /**
     * Cached platform signature. If the lookup yields null, the field stays null and is retried on
     * the next isSystemSignaturePackage call. mSystemHomeAppsList is likewise built once on first
     * use.
     */
    private Signature mSystemSignature;
    private List<String> mSystemHomeAppsList;

    /**
     * Only gathers dependencies and registers for package events; no package scanning happens
     * until load() is called.
     */
    public PackageHandler(Context context, PackageManager packageManager, HomeLauncherApps launcherApps,
            AdvWidgetProviderHelper advWidgetProviderHelper, HomeAppWidgetProviderLoader appWidgetProviderLoader) {
        mContext = context;
        mPackageManager = packageManager;
        mAdvWidgetProviderHelper = advWidgetProviderHelper;
        mAppWidgetProviderLoader = appWidgetProviderLoader;
        mDevicePolicyManager = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mLauncherApps = launcherApps;
        mUserManager = (UserManager) mContext.getSystemService(Context.USER_SERVICE);

        // Package events can start arriving from here on. Each handler method still ignores them
        // until mHasLoadStarted is set, so an early event queues no task.
        mLauncherApps.registerCallback(new LauncherAppsCallback());

        mAliases = getSupportedAliases();
        mMainHandler = new Handler(Looper.getMainLooper());

        // Read once here; isSafeMode never queries the package manager again.
        mIsSafeMode = packageManager.isSafeMode();
        // The process's own user handle, which serves as the main user throughout.
        mMainUser = android.os.Process.myUserHandle();
    }

    /**
     * Register an {@code OnPrepareForPackageChangeListener} to listen for
     * pending package changes
     *
     * @param listener The listener to register
     */
    public void addOnPrepareForPackageChangeListener(OnPrepareForPackageChangeListener listener) {
        // Duplicates aren't filtered, so a listener added twice is called twice for each change.
        mPrepareForPackageChangeListeners.add(listener);
    }

    /**
     * Unregister an already registered
     * {@code OnPrepareForPackageChangeListener}.
     *
     * @param listener The listener to unregister
     */
    public void removeOnPrepareForPackageChangeListener(OnPrepareForPackageChangeListener listener) {
        mPrepareForPackageChangeListeners.remove(listener);
    }

    // Method called from ui thread
    private void notifyPrepareForPackageChange(String nameForPackageChange) {
        // Each listener gets the package name before the change observers run. Callers check for
        // an empty list only in PackageAvailableTask.
        for (OnPrepareForPackageChangeListener listener : mPrepareForPackageChangeListeners) {
            listener.onPrepareForPackageChange(nameForPackageChange);
        }
    }

    /**
     * Register an {@code OnPackageChangeListener} to listen for changes on
     * installed packages.
     *
     * @param listener The listener to register
     * @param handler The handler on which the listener will be called
     */
    public void addOnPackageChangeListener(OnPackageChangeListener listener, Handler handler) {
        // Registered together with the handler passed in. Notifications start inside runnables
        // that mMainHandler posts, and ObserverList then dispatches them.
        mPackageUpdateObservers.registerObserver(listener, handler);

    }

    /**
     * Unregister an already registered {@code OnPackageChangeListener}.
     *
     * @param listener The listener to unregister
     */
    public void removeOnPackageChangeListener(OnPackageChangeListener listener) {
        mPackageUpdateObservers.unregisterObserver(listener);
    }

    /**
     * Register an {@code OnPackagesLoadedListener} to listen for when all
     * packages have been loaded. If the packages are already loaded, the
     * callback is posted to the handler right away, otherwise it will be
     * invoked asynchronously when the packages have been loaded.
     *
     * @param listener The listener to register
     * @param handler The handler on which the listener will be called
     */
    public void addOnPackagesLoadedListener(final OnPackagesLoadedListener listener, Handler handler) {
        // Takes the same monitor PackageLoaderTask holds while it sets mInitialized and notifies.
        // A listener therefore either sees the loaded state and gets a direct post, or is
        // registered before that notification runs; it can't miss both.
        synchronized (this) {
            if (mInitialized.get()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPackagesLoaded();
                    }
                });
            } else {
                mPackageLoadObservers.registerObserver(listener, handler);
            }
        }
    }

    /**
     * Unregister an already registered
     * {@code OnPackagesLoadedListener}.
     *
     * @param listener The listener to unregister
     */
    public void removeOnPackagesLoadedListener(OnPackagesLoadedListener listener) {
        mPackageLoadObservers.unregisterObserver(listener);
    }

    /**
     * Start loading package data if it hasn't been started yet.
     */
    public void load() {
        // Both flags are checked here, and loadAllPackages checks again with getAndSet, so
        // concurrent callers still queue only one loader task.
        if (!mInitialized.get() && !mHasLoadStarted.get()) {
            loadAllPackages();
        }
    }

    /**
     * Get all installed widgets.
     *
     * @return All installed widgets
     */
    public Set<UserComponentName> getWidgets() {
        // A read-only live view over the copy-on-write set. It shows later changes made by the
        // worker, and each iteration works on a snapshot taken when it starts.
        return Collections.unmodifiableSet(mAllWidgets);
    }

    /**
     * Get all installed advanced widgets.
     *
     * @return All installed advanced widgets
     */
    public Set<ComponentName> getAdvancedWidgets() {
        // The same live, read-only view as getWidgets, over components that carry no user.
        return Collections.unmodifiableSet(mAllAdvWidgets);
    }

    /**
     * Get all unavailable packages. Unavailable packages cannot be used.
     * External unavailable packages corresponds to packages on external storage
     * device that has been removed.
     *
     * @return All unavailable packages
     */
    public Set<UserPackage> getUnavailableApps() {
        // Live read-only view. It is filled by the initial load and by PackageUnavailableTask, and
        // emptied per package by the add, available and remove paths.
        return Collections.unmodifiableSet(mUnavailableApps);
    }

    /**
     * Check if an install package is enabled for a user.
     *
     * @param packageName The package name to be used.
     * @param user user The user handle.
     * @return If package is enabled for a user, the method will return true,
     *         otherwise false.
     */
    public boolean isPackageInstalled(String packageName, UserHandle user) {
        // Asks LauncherApps directly rather than the cached collections, so it can answer before
        // load() has finished.
        return mLauncherApps.isPackageEnabled(packageName, user);
    }

    /**
     * Check if the package of an activity can no longer be found.
     *
     * @param item The ActivityItem to check
     * @return <code>true</code> if the item's package is not found by the
     *         package manager; otherwise <code>false</code>.
     */
    public boolean isActivityUnloadable(ActivityItem item) {
        boolean activityUnloadable = true;
        try {
            // GET_UNINSTALLED_PACKAGES lets the lookup also find packages whose data was kept
            // after uninstall. Those packages count as loadable, so only a fully unknown package
            // returns true.
            mPackageManager.getPackageInfo(item.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);
            activityUnloadable = false;
        } catch (NameNotFoundException nfe) {
            activityUnloadable = true;
        }
        return activityUnloadable;
    }

    /**
     * Check if the specified package is a system package.
     *
     * @param packageName The package name to check
     * @return <code>true</code> if the package is a system package; otherwise
     *         <code>false</code>.
     */
    public boolean isSystemApplication(String packageName) {
        try {
            // Asks the package manager directly instead of the cache; an unknown package counts as
            // not system.
            ApplicationInfo info = mPackageManager.getApplicationInfo(packageName, 0);
            return isSystemApplication(info);
        } catch (NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns all installed activities.
     */
    public Collection<AppInfo> getActivityResolveInfos() {
        // Wraps the map held at call time. PackageLoaderTask installs a new map, so a caller that
        // fetched this view before loading finished needs to fetch it again.
        return Collections.unmodifiableCollection(mAllActivities.values());
    }

    /**
     * Returns all installed activities.
     */
    public Set<ActivityItem> getActivityItemSet() {
        // Same caveat as above: the key view belongs to the map current at call time.
        return Collections.unmodifiableSet(mAllActivities.keySet());
    }

    /**
     * Returns all installed activities for package name and user.
     *
     * @param packageName The package name to be used.
     * @param user user The user handle.
     */
    public Set<ActivityItem> getActivityItemSet(String packageName, UserHandle user) {
        // Linear scan over every cached activity. Unlike the views above, it returns a mutable
        // copy that doesn't track later changes.
        final HashSet<ActivityItem> itemSubSet = new HashSet<ActivityItem>();
        final Set<ActivityItem> itemSet = mAllActivities.keySet();
        for (ActivityItem item : itemSet) {
            // Both package and user must match. The same package installed in the personal and the
            // work profile gives two separate subsets.
            if (item.getPackageName().equals(packageName) && item.getUser().equals(user)) {
                itemSubSet.add(item);
            }
        }
        return itemSubSet;
    }

    public List<LauncherActivityInfo> getLauncherActivityInfo(String packageName, UserHandle userHandle) {
        // Live query through LauncherApps, not the cache.
        return mLauncherApps.getActivityList(packageName, userHandle);
    }

    /**
     * Gets AppInfo for the specified ActivityItem object from the
     * currently installed activities.
     *
     * @param item The ActivityItem object to get AppInfo for
     * @return <code>AppInfo</code> for the specified item or
     *         <code>null</code> if the activity isn't installed (anymore).
     */
    public AppInfo getActivityResolveInfo(ActivityItem item) {
        // A null item returns null without touching the map, because ConcurrentHashMap throws
        // NullPointerException for null keys.
        return item != null ? mAllActivities.get(item) : null;
    }

    /**
     * Check if an activity is installed.
     *
     * @param packageName The package name to be used.
     * @param activityName The activity name to be used.
     * @param user The user handle.
     * @return If the activity is installed, then method will return true,
     *         otherwise false.
     */
    public boolean isActivityInstalled(String packageName, String activityName, UserHandle user) {
        // The lookup works only if an ActivityItem built from these three values equals the key
        // stored while loading.
        ActivityItem item = new ActivityItem(packageName, activityName, user);
        return getActivityResolveInfo(item) != null;
    }

    /**
     * Check if activity item is installed.
     *
     * @param activityItem The activity item to be used.
     * @return If the activity is installed, then method will return true,
     *         otherwise false.
     */
    public boolean isActivityInstalled(ActivityItem activityItem) {
        return getActivityResolveInfo(activityItem) != null;
    }

    /**
     * Check if the specified ActivityItem object belongs to an application that
     * can be uninstalled.
     *
     * @param activityItem The activity item to be used.
     * @return <code>true</code> if the item belongs to a package that can be
     *         uninstalled; otherwise <code>false</code>.
     */
    public boolean isActivityUninstallable(ActivityItem activityItem) {
        // Can not be uninstalled by default.
        boolean activityUninstallable = false;

        // Check if activity is installed and not a system application.
        AppInfo info = mAllActivities.get(activityItem);
        // Installed case: the app must not be a system app and the user's restrictions must allow
        // uninstalling.
        if (info != null) {
            if (!info.isSystemApplication() && isUninstallAppsAllowed(activityItem.getUser())) {
                activityUninstallable = true;
            }
        } else {
            // Check if activity (i.e. package) is unavailable.
            UserPackage userPackage = new UserPackage(activityItem.getPackageName(), activityItem.getUser());
            // Unavailable case: a package on removed storage has no cached AppInfo, so its system
            // status can't be checked and only the restrictions decide. For example, a main-user
            // package on an unmounted card with no restrictions returns true.
            if (mUnavailableApps.contains(userPackage)) {
                activityUninstallable = isUninstallAppsAllowed(activityItem.getUser());
            }
        }

        return activityUninstallable;
    }

    /**
     * Check if the specified ActivityItem object belongs to an application that
     * can be disabled by Home.
     *
     * @param activityItem The activity item to be used.
     * @return <code>true</code> if the item belongs to a package that can be
     *         disabled; otherwise <code>false</code>.
     */
    public boolean isActivityDisableable(ActivityItem activityItem) {
        // Can not be disabled by default.
        boolean activityDisableable = false;

        // Check if activity is installed.
        AppInfo info = mAllActivities.get(activityItem);
        if (info != null) {
            // The flag was fixed when the entry was built. isDisableAppsAllowed adds the main-user
            // and restriction checks at call time.
            boolean isDisableable = info.isDisableable();
            if (isDisableable && isDisableAppsAllowed(activityItem.getUser())) {
                activityDisableable = true;
            }
        }

        return activityDisableable;
    }

    private boolean isUninstallAppsAllowed(UserHandle user) {
        // Either DISALLOW_UNINSTALL_APPS or DISALLOW_APPS_CONTROL blocks uninstalling. A missing
        // key defaults to false, which means allowed.
        Bundle restrictions = mUserManager.getUserRestrictions(user);
        return !restrictions.getBoolean(UserManager.DISALLOW_UNINSTALL_APPS, false)
                && !restrictions.getBoolean(UserManager.DISALLOW_APPS_CONTROL, false);
    }

    private boolean isDisableAppsAllowed(UserHandle user) {
        // Disabled apps is not supported for users other than main user.
        if (!mMainUser.equals(user)) {
            return false;
        }

        Bundle restrictions = mUserManager.getUserRestrictions(user);
        // Only DISALLOW_APPS_CONTROL matters for disabling; DISALLOW_UNINSTALL_APPS doesn't.
        return !restrictions.getBoolean(UserManager.DISALLOW_APPS_CONTROL, false);
    }

    /**
     * Gets the target activity name for the specified alias name.
     *
     * @param aliasName The alias name to look for
     * @param packageName The package name to be used.
     * @return Get the fully qualified target activity name as String or
     *         <code>null</code> no such alias name exists.
     */
    public String getTargetActivityName(String aliasName, String packageName) {
        // Alias keys don't carry a package, so the target's package must also equal packageName.
        // If an entry mapped "x.Alias" to (p, ".Target"), the call ("x.Alias", "p") would return
        // "p.Target", while ("x.Alias", "q") would return null.
        String qualifiedTargetName = null;
        if (aliasName != null && packageName != null) {
            ComponentName alias = mAliases.get(aliasName);
            if (alias != null) {
                String targetPackageName = alias.getPackageName();
                if (targetPackageName != null && targetPackageName.equals(packageName)) {
                    qualifiedTargetName = getQualifiedName(alias.getClassName(), packageName);
                }
            }
        }
        return qualifiedTargetName;
    }

    /**
     * Check if the specified package has INTERNET permission granted.
     *
     * @param packageName The package name to check
     * @return <code>true</code> if the package has INTERNET permission granted;
     *         otherwise <code>false</code>.
     */
    public boolean isInternetPermissionGranted(String packageName) {
        // Matches by package name across all users. It is always false while Wi-Fi offload is
        // disabled, because the set is never filled then.
        return mInternetPermission.contains(packageName);
    }

    /**
     * Gets the label for a package.
     *
     * @param packageName The package name to check
     * @return The package label.
     */
    public String getApplicationLabel(String packageName) {
        // Returns null for a null or unknown package, and also when the package manager yields no
        // label.
        String appliationLabel = null;
        if (packageName != null) {
            try {
                ApplicationInfo applicationInfo = mPackageManager.getApplicationInfo(packageName, 0);
                CharSequence charLabel = mPackageManager.getApplicationLabel(applicationInfo);
                if (charLabel != null) {
                    appliationLabel = charLabel.toString();
                }
            } catch (NameNotFoundException e) {
                // Ignore
            }
        }
        return appliationLabel;
    }

    /**
     * Returns a map of install time for all currently installed activities.
     *
     * @return A Map with key ActivityItem and value Long corresponding to the
     *         activity install time.
     */
    public Map<ActivityItem, Long> getInstallTimes() {
        // Builds a snapshot copy, so later installs or removals don't show up in the returned map.
        // Iterating the concurrent map while the worker writes is allowed and sees a weakly
        // consistent state.
        Map<ActivityItem, Long> installTimes = new HashMap<ActivityItem, Long>();
        for (Map.Entry<ActivityItem, AppInfo> activityEntry : mAllActivities.entrySet()) {
            installTimes.put(activityEntry.getKey(), activityEntry.getValue().getInstallTime());
        }

        return installTimes;
    }

    /**
     * Checks if an ActivityItem object is corresponding to a user that is
     * different from main user.
     *
     * @param item The ActivityItem object to be checked.
     * @return <code>true</code> if activity item is corresponding to a non-main
     *         user, otherwise <code>false</code>
     */
    public boolean isWorkActivityItem(ActivityItem item) {
        // Uses the user of the cached AppInfo, not of the item passed in. An item that isn't
        // cached therefore returns false even if it belongs to another profile.
        boolean isWorkUser = false;

        if (mMainUser != null) {
            AppInfo appInfo = mAllActivities.get(item);
            if (appInfo != null && !appInfo.getUser().equals(mMainUser)) {
                isWorkUser = true;
            }
        }

        return isWorkUser;
    }

    /**
     * Gets the main user handle.
     *
     * @return Main user handle.
     */
    public UserHandle getMainUser() {
        return mMainUser;
    }

    /**
     * Checks if a package is unavailable or not. Unavailable packages cannot be
     * used,
     *
     * @param packageName The package name to be used.
     * @param user The user handle.
     * @return If package is unavailable, the method will return true, otherwise
     *         false.
     */
    public boolean isPackageUnavailable(String packageName, UserHandle user) {
        // Membership test against the set kept by the initial load and the unavailable, available,
        // added, changed and removed tasks.
        UserPackage userPackage = new UserPackage(packageName, user);
        boolean unavailable = mUnavailableApps.contains(userPackage);

        return unavailable;
    }

    /**
     * Check if Home is running in safe mode.
     *
     * @return <code>true</code> if Home is running in safe mode otherwise
     *         <code>false</code>.
     */
    public boolean isSafeMode() {
        return mIsSafeMode;
    }

    /**
     * Check if an activity item is related to activated Device Manager
     * application.
     *
     * @param activityItem The activity item to be checked.
     * @return <code>true</code> if it's and Device Manager application
     *         otherwise <code>false</code>.
     */
    public boolean isActivatedDeviceManagerApp(ActivityItem activityItem) {
        return isActivatedDeviceManagerApp(activityItem.getPackageName());
    }

    private boolean isActivatedDeviceManagerApp(String packageName) {
        // getActiveAdmins returns null when no admin is active, which the null check handles. A
        // match on package name alone means any admin component in that package counts.
        List<ComponentName> activeList = mDevicePolicyManager.getActiveAdmins();

        if (activeList != null) {
            for (ComponentName component : activeList) {
                if (component.getPackageName().equals(packageName)) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isSystemApplication(ApplicationInfo appInfo) {
        // FLAG_SYSTEM covers preinstalled apps, including updated ones, so an updated system app
        // still counts as system.
        return (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Get the fully qualified name for a class.
     *
     * @param className The class name, either fully qualified or not.
     * @param packageName The package that the class lives in.
     * @return The fully qualified class name.
     */
    private static String getQualifiedName(String className, String packageName) {
        // Names starting with '.' are relative to the package: (".Main", "com.ex") gives
        // "com.ex.Main". Any other name, including null, is returned unchanged.
        if (packageName != null && className != null && className.charAt(0) == '.') {
            return packageName + className;
        } else {
            return className;
        }
    }

    /**
     * A fixed table from alias class names to target components. Both entries share one target, so
     * either alias resolves to the same activity.
     */
    private HashMap<String, ComponentName> getSupportedAliases() {
        HashMap<String, ComponentName> result = new HashMap<String, ComponentName>();
        // Maps YouTube activity aliases to their target activity.
        result.put("com.google.android.youtube.HomeActivity", new ComponentName("com.google.android.youtube",
                "com.google.android.youtube.app.honeycomb.Shell$HomeActivity"));
        result.put("com.google.android.youtube.app.froyo.phone.HomeActivity", new ComponentName(
                "com.google.android.youtube", "com.google.android.youtube.app.honeycomb.Shell$HomeActivity"));
        return result;
    }

    private void loadAllPackages() {
        // getAndSet makes the check and the mark one atomic step, so only the first caller queues
        // the loader.
        if (!mHasLoadStarted.getAndSet(true)) {
            PackageLoaderTask loader = new PackageLoaderTask();
            mThreadExecutor.execute(loader);
        }
    }

    /**
     * Pairs every external package with every user profile, then drops each candidate whose
     * package name matches any installed activity, for any user. With externals {a, b}, profiles
     * {U0, U10} and one installed activity of a in U0, the candidates a/U0, a/U10, b/U0 and b/U10
     * shrink to b/U0 and b/U10.
     */
    private HashSet<UserPackage> getUnavailablePackages(Set<ActivityItem> installedItems,
            Set<String> externalPackages) {
        HashSet<UserPackage> unavailablePackages = new HashSet<UserPackage>();
        // Skips the profile query entirely when nothing lives on external storage.
        if (!externalPackages.isEmpty()) {
            for (UserHandle user : mUserManager.getUserProfiles()) {
                for (String externalPackage : externalPackages) {
                    unavailablePackages.add(new UserPackage(externalPackage, user));
                }
            }
        }

        if (!unavailablePackages.isEmpty()) {
            List<UserPackage> installedExternalPackages = new ArrayList<UserPackage>();
            for (ActivityItem installedItem : installedItems) {
                for (UserPackage unavailablePackage : unavailablePackages) {
                    // Only the package name is compared, so an activity installed in one profile
                    // clears that package's candidates for every profile.
                    if (installedItem.getPackageName().equals(unavailablePackage.packageName)) {
                        installedExternalPackages.add(new UserPackage(unavailablePackage.packageName,
                                unavailablePackage.user));
                    }
                }
            }
            unavailablePackages.removeAll(installedExternalPackages);
        }

        return unavailablePackages;
    }

    private boolean getInternetPermissionFromPackageManager(String pkgName) {
        // Live check for one package, used on single-package updates. The full load instead uses
        // getAllInternetPermissions.
        int granted = mPackageManager.checkPermission(android.Manifest.permission.INTERNET, pkgName);
        return (granted == PackageManager.PERMISSION_GRANTED);
    }

    private ArrayList<ComponentName> getAllAdvancedWidgets() {
        // Only packages sharing this app's UID are scanned. getPackagesForUid may return null,
        // which yields an empty list.
        String[] sharedPackages = mPackageManager.getPackagesForUid(mContext.getApplicationInfo().uid);
        ArrayList<ComponentName> advWidgets = new ArrayList<ComponentName>();
        if (sharedPackages != null) {
            for (String sharedPackage : sharedPackages) {
                // Name prefixes pick out advanced widget packages; other packages sharing the UID
                // are ignored.
                if (sharedPackage.startsWith("com.sonyericssonm.advancedwidget.")
                        || sharedPackage.startsWith("com.midevo.advancedwidget.")) {
                    ArrayList<ComponentName> advWidgetComponents = getAdvancedWidgetComponentsFromPackage(sharedPackage);
                    if (advWidgetComponents != null) {
                        advWidgets.addAll(advWidgetComponents);
                    }
                }
            }
        }
        return advWidgets;
    }

    /**
     * A null packageName means every package of that user. Only providers that pass the
     * home-screen category test are kept.
     */
    private ArrayList<UserComponentName> getInstalledWidgets(String packageName, UserHandle user) {
        final List<AppWidgetProviderInfo> providerInfoList = mAppWidgetProviderLoader
                .getAppWidgetProviderInfoList(user);
        final ArrayList<UserComponentName> widgets = new ArrayList<UserComponentName>();
        for (AppWidgetProviderInfo providerInfo : providerInfoList) {
            if (HomeAppWidgetManager.isHomeScreenCategory(providerInfo)) {
                ComponentName provider = providerInfo.provider;
                if (packageName == null || packageName.equals(provider.getPackageName())) {
                    widgets.add(new UserComponentName(provider, user));
                }
            }
        }
        return widgets;
    }

    /**
     * Applies the same home-screen filter as getInstalledWidgets with a null package, over every
     * user profile.
     */
    private ArrayList<UserComponentName> getAllInstalledWidgets() {
        List<UserHandle> users = mUserManager.getUserProfiles();
        ArrayList<UserComponentName> allWidgets = new ArrayList<UserComponentName>();
        for (UserHandle user : users) {
            final List<AppWidgetProviderInfo> providerInfoList = mAppWidgetProviderLoader
                    .getAppWidgetProviderInfoList(user);
            for (AppWidgetProviderInfo providerInfo : providerInfoList) {
                if (HomeAppWidgetManager.isHomeScreenCategory(providerInfo)) {
                    allWidgets.add(new UserComponentName(providerInfo.provider, user));
                }
            }
        }
        return allWidgets;
    }

    /**
     * Check if widget is installed in the application.
     *
     * @param widgetUserComponentName The widget to be checked.
     * @return <code>true</code> if widget exists in pre-loaded package list,
     *         otherwise <code>false</code>
     */
    public boolean isWidgetInstalled(UserComponentName widgetUserComponentName) {
        // Checks the cached set only. The result is false before loading finishes, and for the
        // same component registered under a different user.
        return mAllWidgets.contains(widgetUserComponentName);
    }

    /**
     * Applies the same prefix rule as getAllAdvancedWidgets, but to one package. A null or
     * non-matching name returns an empty list, which leaves nothing re-added after
     * PackageChangedTask has removed that package's advanced widgets.
     */
    private ArrayList<ComponentName> getInstalledAdvancedWidgets(String packageName) {
        ArrayList<ComponentName> advWidgets = new ArrayList<ComponentName>();
        if (packageName != null
                && (packageName.startsWith("com.sonyericssonm.advancedwidget.") || packageName
                        .startsWith("com.midevo.advancedwidget."))) {
            ArrayList<ComponentName> advWidgetComponents = getAdvancedWidgetComponentsFromPackage(packageName);
            if (advWidgetComponents != null) {
                advWidgets.addAll(advWidgetComponents);
            }
        }
        return advWidgets;
    }

    /**
     * The package must be enabled and declare activities. Each activity also needs meta-data, a
     * version the helper supports, and a positive isAdvancedWidgetAvailable result. A missing
     * package is logged and gives an empty list.
     */
    private ArrayList<ComponentName> getAdvancedWidgetComponentsFromPackage(String packageName) {
        ArrayList<ComponentName> componentNames = new ArrayList<ComponentName>();
        try {
            PackageInfo pi = mPackageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES
                    | PackageManager.GET_META_DATA);
            // Disabled packages contribute nothing even if their activities would qualify.
            if (pi != null && pi.applicationInfo != null && pi.applicationInfo.enabled && pi.activities != null) {
                for (ActivityInfo ai : pi.activities) {
                    if (ai.metaData != null) {
                        boolean available;
                        float version = mAdvWidgetProviderHelper.getVersion(ai);
                        if (AdvWidgetProviderHelper.isVersionSupported(version)) {
                            available = isAdvancedWidgetAvailable(ai);
                            if (available) {
                                componentNames.add(new ComponentName(ai.packageName, ai.name));
                            }
                        }
                    }
                }
            }
        } catch (NameNotFoundException e) {
            Log.e(LOG_TAG, "NameNotFoundException " + e.getMessage());
        }
        return componentNames;
    }

    /**
     * Without a config-class meta-data entry the widget is available by default. With one, the
     * class is loaded from the widget package's code, built through its no-arg constructor, and
     * isAvailable(Context, ComponentName) is called with the package context. Any exception makes
     * the widget unavailable, and so does a null return, because unboxing it throws inside the
     * try.
     */
    protected boolean isAdvancedWidgetAvailable(ActivityInfo activityInfo) {
        // The widget's config class is loaded from its package and queried by reflection
        boolean isAvailable = true;
        if (activityInfo.metaData != null) {
            String configClassName = activityInfo.metaData.getString("com.sonyericssonm.advwidget.configclass");
            if (configClassName != null) {
                try {
                    // CONTEXT_INCLUDE_CODE is needed so the returned context's class loader can
                    // load classes from the widget package.
                    Context packageContext = mContext.createPackageContext(activityInfo.packageName,
                            Context.CONTEXT_INCLUDE_CODE);
                    Class<?> clazz = packageContext.getClassLoader().loadClass(configClassName);
                    Object instance = clazz.newInstance();
                    Method method = clazz.getMethod("isAvailable", Context.class, ComponentName.class);
                    isAvailable = (Boolean) method.invoke(instance, packageContext, new ComponentName(
                            activityInfo.packageName, activityInfo.name));
                } catch (Exception e) {
                    Log.w(LOG_TAG, "Cannot load or call Config class" + e.getMessage());
                    isAvailable = false;
                }
            }
        }
        return isAvailable;
    }

    /**
     * A null handle means every profile; otherwise only the given user. Keys pair each component
     * with the loop's user, and the disableable flag is computed per activity even though it
     * depends only on the application.
     */
    private HashMap<ActivityItem, AppInfo> getAllActivities(UserHandle userHandle) {
        HashMap<ActivityItem, AppInfo> result = new HashMap<ActivityItem, AppInfo>();
        List<UserHandle> users;
        if (userHandle == null) {
            users = mUserManager.getUserProfiles();
        } else {
            users = new ArrayList<UserHandle>(1);
            users.add(userHandle);
        }

        for (UserHandle user : users) {
            List<LauncherActivityInfo> apps = mLauncherApps.getActivityList(null, user);
            for (LauncherActivityInfo info : apps) {
                // Null entries are skipped, so they never reach isDisableableApplication.
                if (info != null) {
                    // Check if the package is disableable.
                    boolean disableable = isDisableableApplication(info.getApplicationInfo());
                    result.put(new ActivityItem(info.getComponentName(), user), new LauncherActivityAppInfo(info,
                            disableable));
                }
            }
        }
        return result;
    }

    /**
     * One package manager query returns every package holding INTERNET. The loader adds the names
     * to a set, so repeats collapse.
     */
    private ArrayList<String> getAllInternetPermissions() {
        ArrayList<String> result = new ArrayList<String>();
        String[] permissionStringArray = new String[] {
            android.Manifest.permission.INTERNET
        };
        List<PackageInfo> packageInfoList = mPackageManager.getPackagesHoldingPermissions(permissionStringArray,
                PackageManager.GET_PERMISSIONS);
        if (packageInfoList != null) {
            for (PackageInfo packageInfo : packageInfoList) {
                result.add(packageInfo.packageName);
            }
        }
        return result;
    }

    /**
     * Merges one package's fresh data into the shared state without removing stale entries;
     * PackageChangedTask calls removePackageInfo first for that. Every activity of a package
     * shares one application, so the flag is computed once from the first. An empty list adds no
     * activities but still adds widgets and clears the unavailable mark.
     */
    private void addPackageInfo(List<LauncherActivityInfo> resolveList, ArrayList<UserComponentName> widgetList,
            ArrayList<ComponentName> advWidgetList, String packageName, UserHandle user) {
        boolean isDisableable = false;
        if (resolveList.size() > 0) {
            isDisableable = isDisableableApplication(resolveList.get(0).getApplicationInfo());
        }
        for (LauncherActivityInfo info : resolveList) {
            LauncherActivityAppInfo appInfo = new LauncherActivityAppInfo(info, isDisableable);
            // These keys come from the AppInfo constructor of ActivityItem, while getAllActivities
            // uses the component-and-user constructor. Lookups assume both forms produce equal
            // keys.
            ActivityItem activityItem = new ActivityItem(appInfo);
            mAllActivities.put(activityItem, appInfo);
        }

        mAllWidgets.addAll(widgetList);
        mAllAdvWidgets.addAll(advWidgetList);
        // A package that shows up again is no longer unavailable for this user.
        mUnavailableApps.remove(new UserPackage(packageName, user));
        // The internet permission set is kept up to date only while Wi-Fi offload is enabled.
        if (mIsWifiOffloadEnabled) {
            if (getInternetPermissionFromPackageManager(packageName)) {
                this.mInternetPermission.add(packageName);
            }
        }
    }

    /**
     * Check if an application widget is valid or not.
     *
     * @param widget The widget to be checked.
     * @return <code>true</code> if widget is a valid application widget,
     *         otherwise <code>false</code>
     */
    public boolean isValidAppWidget(WidgetItem widget) {
        return HomeAppWidgetManager.isValidAppWidget(mContext, widget);
    }

    /**
     * Activities, widgets and the unavailable mark are removed for this user only. Advanced
     * widgets and the internet permission entry are removed by package name for every user,
     * because those sets carry no user.
     */
    private void removePackageInfo(String packageName, UserHandle user) {
        removeActivities(packageName, user);
        removeWidgets(packageName, user);
        removeAdvancedWidgets(packageName);
        mUnavailableApps.remove(new UserPackage(packageName, user));

        if (mIsWifiOffloadEnabled) {
            mInternetPermission.remove(packageName);
        }
    }

    private void removeWidgets(String packageName, UserHandle user) {
        // Matches are collected first and then removed with one removeAll, so the copy-on-write
        // set is rebuilt once rather than once per widget.
        List<UserComponentName> widgetsToBeRemove = new ArrayList<UserComponentName>();
        for (UserComponentName widget : mAllWidgets) {
            if (widget.hasPackageName(packageName) && widget.hasUser(user)) {
                widgetsToBeRemove.add(widget);
            }
        }
        mAllWidgets.removeAll(widgetsToBeRemove);
    }

    private void removeAdvancedWidgets(String packageName) {
        // Matches by package only, without a user, for the reason given on removePackageInfo.
        List<ComponentName> toBeRemove = new ArrayList<ComponentName>();
        for (ComponentName component : mAllAdvWidgets) {
            if (component.getPackageName().equals(packageName)) {
                toBeRemove.add(component);
            }
        }
        mAllAdvWidgets.removeAll(toBeRemove);
    }

    private void removeActivities(String packageName, UserHandle user) {
        ArrayList<ActivityItem> toBeRemove = new ArrayList<ActivityItem>();
        // Matches are collected from the key view first and then removed one by one. The
        // concurrent map tolerates the worker's own removals during iteration.
        for (ActivityItem item : mAllActivities.keySet()) {
            if (packageName.equals(item.getPackageName()) && user.equals(item.getUser())) {
                toBeRemove.add(item);
            }
        }
        for (ActivityItem info : toBeRemove) {
            mAllActivities.remove(info);
        }
    }

    /**
     * Turns LauncherApps events into calls to the queuing methods below. Each call only enqueues a
     * task; none does package work itself.
     */
    private class LauncherAppsCallback extends LauncherApps.Callback {
        @Override
        public void onPackageAdded(String packageName, UserHandle user) {
            packageAdded(packageName, user);
        }

        @Override
        public void onPackageRemoved(String packageName, UserHandle user) {
            packageRemoved(packageName, user);
        }

        @Override
        public void onPackageChanged(String packageName, UserHandle user) {
            packageChanged(packageName, user);
        }

        @Override
        public void onPackagesAvailable(String[] packageNames, UserHandle user, boolean replacing) {
            // Packages coming back outside a replace take the full available path. During a
            // replace, each package is refreshed as a change instead, so its stale entries are
            // removed before the new ones are added.
            if (!replacing) {
                packagesAvailable(packageNames, user);
            } else {
                // Update package since external packages can be updated.
                for (String packageName : packageNames) {
                    packageChanged(packageName, user);
                }
            }
        }

        @Override
        public void onPackagesUnavailable(String[] packageNames, UserHandle user, boolean replacing) {
            if (!replacing) {
                // Unavailability caused by a replace is ignored, so the packages aren't marked
                // unavailable while they update.
                packagesUnavailable(packageNames, user);
            }
            // Package removal will be handled separately.
        }
    }

    /**
     * Every event entry point follows this pattern. The event is dropped until loading has
     * started; otherwise it is queued on the single worker, so it runs after the loader and after
     * any earlier events.
     */
    private void packageAdded(final String packageName, final UserHandle user) {
        if (mHasLoadStarted.get()) {
            mThreadExecutor.execute(new PackageAddedTask(packageName, user));
        }
    }

    /**
     * Public so callers outside the LauncherApps callback can force a per-package refresh;
     * WidgetProvidersChangedTask uses it too.
     */
    public void packageChanged(final String packageName, final UserHandle user) {
        if (mHasLoadStarted.get()) {
            mThreadExecutor.execute(new PackageChangedTask(packageName, user));
        }
    }

    /**
     * Providers aren't tracked directly. The task compares provider lists and queues a
     * packageChanged for each affected package.
     */
    public void handleWidgetProviderChange() {
        if (mHasLoadStarted.get()) {
            mThreadExecutor.execute(new WidgetProvidersChangedTask());
        }
    }

    /**
     * Queues a task that queues one add per package found in the new profile, so those adds run
     * after this task finishes.
     */
    protected void profileAdded(UserHandle userHandle) {
        if (mHasLoadStarted.get()) {
            mThreadExecutor.execute(new ProfileAddedTask(userHandle));
        }

    }

    /**
     * Queues a task that queues one removal per package that has cached data in the profile.
     */
    public void profileRemoved(UserHandle userHandle) {
        if (mHasLoadStarted.get()) {
            mThreadExecutor.execute(new ProfileRemovedTask(userHandle));
        }

    }

    public void packageRemoved(final String packageName, final UserHandle user) {
        if (mHasLoadStarted.get()) {
            mThreadExecutor.execute(new PackageRemovedTask(packageName, user));
        }
    }

    /**
     * Called only when packages become available outside a replace.
     */
    private void packagesAvailable(final String[] packageNames, final UserHandle user) {
        if (mHasLoadStarted.get()) {
            mThreadExecutor.execute(new PackageAvailableTask(packageNames, user));
        }
    }

    /**
     * Called only when packages become unavailable outside a replace.
     */
    private void packagesUnavailable(final String[] packageNames, final UserHandle user) {
        if (mHasLoadStarted.get()) {
            mThreadExecutor.execute(new PackageUnavailableTask(packageNames, user));
        }
    }

    /**
     * Check if the specified package share the same sharedUserId as Home.
     *
     * @param packageName The package name to check
     * @param context Context to used to access package manager
     * @return <code>true</code> if the package has the same sharedUserId
     *         otherwise <code>false</code>.
     */
    public static boolean isHomeSharedUserId(String packageName, Context context) {
        // Compares the sharedUserId of packageName with this app's own. Passing this app's own
        // package returns false, and so does a package that declares no sharedUserId or can't be
        // found.
        boolean isHomeSharedUId = false;
        String packName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        if (!packageName.equals(packName)) {
            String sharedUId = getSharedUserId(packageName, pm);
            if (sharedUId != null && sharedUId.equals(getSharedUserId(packName, pm))) {
                isHomeSharedUId = true;
            }
        }
        return isHomeSharedUId;
    }

    private static String getSharedUserId(String packageName, PackageManager pm) {
        String userId = null;
        try {
            PackageInfo packInfo = pm.getPackageInfo(packageName, 0);
            // sharedUserId is null when the package declares none. A missing package is logged and
            // also yields null.
            userId = packInfo.sharedUserId;
        } catch (NameNotFoundException e) {
            Log.e(LOG_TAG, packageName + " is not Found. " + e.getMessage());
        }
        return userId;
    }

    public boolean isWifiOffloadEnabled() {
        // Stays false until the full load has run checkWifiOffloadPackageExist.
        return mIsWifiOffloadEnabled;
    }

    public boolean isLoaded() {
        // True only once the loader has published its results, which happens just before load
        // listeners are notified.
        return mInitialized.get();
    }

    public ExecutorService getPackageExecutor() {
        // Exposes the worker thread, so tasks callers submit here run in sequence with package
        // updates.
        return mThreadExecutor;
    }

    /**
     * Main-user items are launched with this context, with NEW_TASK and RESET_TASK_IF_NEEDED
     * added. Items of other profiles go through LauncherApps using only their component and user,
     * so that path doesn't carry the item intent's extras or flags. A null intent, or a null
     * component on the profile path, launches nothing.
     */
    public void startMainActivity(ActivityItem item, Rect sourceBounds, Bundle options) {
        Intent intent = item.getIntent();
        if (intent != null) {
            if (mMainUser.equals(item.getUser())) {
                // NEW_TASK is needed when starting an activity from a non-activity context;
                // RESET_TASK_IF_NEEDED brings an existing task back to its root state.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.setSourceBounds(sourceBounds);
                mContext.startActivity(intent, options);
            } else {
                ComponentName component = intent.getComponent();
                if (component != null) {
                    mLauncherApps.startMainActivity(component, item.getUser(), sourceBounds, options);
                }
            }
        }
    }

    private void checkWifiOffloadPackageExist() {
        // Wi-Fi offload counts as enabled only when a specific package holds a specific
        // permission. The check returns denied for a package that isn't installed, so a missing
        // package disables the feature.
        int granted = mPackageManager.checkPermission("com.midevo.home.permission.WIFIOFFLOAD",
                "com.midevo.vzwwifioffload");
        if (granted == PackageManager.PERMISSION_GRANTED) {
            mIsWifiOffloadEnabled = true;
        } else {
            mIsWifiOffloadEnabled = false;
        }
    }

    /**
     * Non-system apps always return false, and so do system apps in the local blacklist or among
     * the system home apps. Apps signed with the platform signature are disableable only if listed
     * in the Settings whitelist. Other system apps are disableable unless listed in the Settings
     * blacklist. For example, an unlisted system app with its own signature returns true, while an
     * unlisted platform-signed one returns false.
     */
    private boolean isDisableableApplication(ApplicationInfo appInfo) {
        boolean isDisableable = false;
        String packageName = appInfo.packageName;
        if (isSystemApplication(appInfo) && !existsInHomeDisabledAppsBlackList(packageName)
                && !isSystemHomePackages(packageName)) {
            if (isSystemSignaturePackage(packageName)) {
                isDisableable = existsInSettingsDisabledAppsWhiteList(packageName);
            } else {
                if (!existsInSettingsDisabledAppsBlackList(packageName)) {
                    isDisableable = true;
                }
            }
        }

        return isDisableable;
    }

    private boolean existsInHomeDisabledAppsBlackList(String packageName) {
        if (mHomeDisabledAppsBlacklist == null) {
            // Local array resource, read once and wrapped by Arrays.asList, so the cached list has
            // a fixed size.
            String[] disableArray = mContext.getResources().getStringArray(R.array.home_disabled_apps_blacklist);
            mHomeDisabledAppsBlacklist = Arrays.asList(disableArray);
        }
        return mHomeDisabledAppsBlacklist.contains(packageName);
    }

    private boolean existsInSettingsDisabledAppsWhiteList(String packageName) {
        if (mSettingsDisabledAppsWhiteList == null) {
            List<String> list = new ArrayList<String>();

            String[] manufacturerArray = getStringArrayFromSettings(CONFIG_MANUFACTURER_DISABLE_APP_WHITELIST);
            String[] operatorArray = getStringArrayFromSettings(CONFIG_OPERATOR_DISABLE_APP_WHITELIST);
            // Both arrays must be present for either to contribute. If either resource is missing,
            // the cached whitelist stays empty, and no platform-signed app is disableable.
            if (manufacturerArray != null && operatorArray != null) {
                for (String item : manufacturerArray) {
                    list.add(item);
                }
                for (String item : operatorArray) {
                    list.add(item);
                }
            }

            mSettingsDisabledAppsWhiteList = list;
        }
        return mSettingsDisabledAppsWhiteList.contains(packageName);
    }

    private boolean existsInSettingsDisabledAppsBlackList(String packageName) {
        if (mSettingsDisabledAppsBlackList == null) {
            List<String> list = new ArrayList<String>();

            String[] manufacturerArray = getStringArrayFromSettings(CONFIG_MANUFACTURER_DISABLE_APP_BLACKLIST);
            String[] operatorArray = getStringArrayFromSettings(CONFIG_OPERATOR_DISABLE_APP_BLACKLIST);
            // The same both-or-nothing rule applies here. An empty blacklist means no system app
            // without the platform signature is blocked by Settings lists.
            if (manufacturerArray != null && operatorArray != null) {
                for (String item : manufacturerArray) {
                    list.add(item);
                }
                for (String item : operatorArray) {
                    list.add(item);
                }
            }

            mSettingsDisabledAppsBlackList = list;
        }
        return mSettingsDisabledAppsBlackList.contains(packageName);
    }

    private String[] getStringArrayFromSettings(String resourceName) {
        try {
            Resources res = mPackageManager.getResourcesForApplication(COM_ANDROID_SETTINGS);
            // getIdentifier returns 0 when no array of that name exists, which leads to the null
            // return below.
            int id = res.getIdentifier(resourceName, "array", COM_ANDROID_SETTINGS);
            if (id != 0) {
                return res.getStringArray(id);
            }
        } catch (NameNotFoundException | Resources.NotFoundException e) {
            // Ignore if package not found and return null.
        }
        return null;
    }

    private boolean isSystemSignaturePackage(String packageName) {
        if (mSystemSignature == null) {
            mSystemSignature = getSystemSignature();
        }

        // Only the first signature of each package is compared. A null platform signature makes
        // the result false, and a package without signatures compares against null, which is also
        // false.
        return mSystemSignature != null ? mSystemSignature.equals(getFirstSignature(packageName)) : false;
    }

    private Signature getSystemSignature() {
        return getFirstSignature("android");
    }

    private Signature getFirstSignature(String packageName) {
        try {
            // GET_SIGNATURES is needed for the signatures array to be filled in.
            final PackageInfo systemPackage = mPackageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (systemPackage.signatures != null && systemPackage.signatures.length > 0) {
                return systemPackage.signatures[0];
            }
        } catch (NameNotFoundException e) {
            // Ignore
        }

        return null;
    }

    private boolean isSystemHomePackages(String packageName) {
        if (mSystemHomeAppsList == null) {
            List<String> list = new ArrayList<String>();

            // Collects the packages of system apps that answer MAIN/HOME. isDisableableApplication
            // rejects them, so this code never lets a built-in home app be disabled.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);

            List<ResolveInfo> infos = mPackageManager.queryIntentActivities(intent, 0);
            for (ResolveInfo info : infos) {
                // Non-system home apps are left out, and the contains check keeps a package with
                // several home activities from being listed twice.
                if ((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                        && !list.contains(info.activityInfo.applicationInfo.packageName)) {
                    list.add(info.activityInfo.applicationInfo.packageName);
                }
            }

            mSystemHomeAppsList = list;
        }

        return mSystemHomeAppsList.contains(packageName);
    }

    /**
     * Clears each package's cached data for the user and then marks it unavailable. The order
     * matters, because removePackageInfo also removes the unavailable mark, and adding the mark
     * first would be undone.
     */
    private class PackageUnavailableTask implements Runnable {

        private final String[] mPackageNames;
        private final UserHandle mUser;

        public PackageUnavailableTask(String[] packageNames, UserHandle user) {
            mPackageNames = packageNames;
            mUser = user;
        }

        @Override
        public void run() {
            for (final String packageName : mPackageNames) {
                removePackageInfo(packageName, mUser);
                mUnavailableApps.add(new UserPackage(packageName, mUser));
            }
            // One notification is posted after the whole batch, carrying every package name. No
            // prepare-for-change listeners are called on this path.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyListeners();
                }
            });
        }

        private void notifyListeners() {
            final ObserverList.DispatchRunnable<OnPackageChangeListener> runnable = new ObserverList.DispatchRunnable<OnPackageChangeListener>() {

                @Override
                public void run(OnPackageChangeListener listener) {
                    if (listener != null) {
                        listener.onPackagesUnavailable(mPackageNames, mUser);
                    }
                }
            };

            mPackageUpdateObservers.notifyObservers(runnable);

        }
    }

    /**
     * For each package, reloads activities, widgets and advanced widgets and adds them, which also
     * clears the unavailable mark. Nothing is removed first, so entries still cached for the
     * package are kept alongside the new ones.
     */
    private class PackageAvailableTask implements Runnable {

        private final String[] mPackageNames;
        private final UserHandle mUser;

        public PackageAvailableTask(String[] packageNames, UserHandle user) {
            mPackageNames = packageNames;
            mUser = user;
        }

        @Override
        public void run() {
            for (String packageName : mPackageNames) {
                // Each lookup runs on the worker thread, so a slow package manager delays later
                // queued tasks but not the main thread.
                List<LauncherActivityInfo> resolveList = mLauncherApps.getActivityList(packageName, mUser);
                ArrayList<UserComponentName> widgetList = getInstalledWidgets(packageName, mUser);
                ArrayList<ComponentName> advancedWidgetList = getInstalledAdvancedWidgets(packageName);

                addPackageInfo(resolveList, widgetList, advancedWidgetList, packageName, mUser);
            }
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Prepare listeners are called once per package, all before the single
                    // observer notification for the batch.
                    if (!mPrepareForPackageChangeListeners.isEmpty()) {
                        for (String packageName : mPackageNames) {
                            notifyPrepareForPackageChange(packageName);
                        }
                    }
                    notifyListeners();
                }
            });
        }

        private void notifyListeners() {
            final ObserverList.DispatchRunnable<OnPackageChangeListener> runnable = new ObserverList.DispatchRunnable<OnPackageChangeListener>() {

                @Override
                public void run(OnPackageChangeListener listener) {
                    if (listener != null) {
                        listener.onPackagesAvailable(mPackageNames, mUser);
                    }
                }
            };
            mPackageUpdateObservers.notifyObservers(runnable);
        }
    }

    /**
     * Drops every cached entry for the package and user first. Only after that are listeners told,
     * on the main thread: prepare listeners before change observers.
     */
    private class PackageRemovedTask implements Runnable {

        private final String mPackageName;
        private final UserHandle mUser;

        public PackageRemovedTask(String packageName, UserHandle user) {
            mPackageName = packageName;
            mUser = user;
        }

        @Override
        public void run() {

            // Removal happens before the post, so listeners that query this handler already see
            // the package gone.
            removePackageInfo(mPackageName, mUser);

            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyPrepareForPackageChange(mPackageName);
                    notifyListeners();
                }
            });
        }

        private void notifyListeners() {
            final ObserverList.DispatchRunnable<OnPackageChangeListener> runnable = new ObserverList.DispatchRunnable<OnPackageChangeListener>() {

                @Override
                public void run(OnPackageChangeListener listener) {
                    if (listener != null) {
                        listener.onPackageRemoved(mPackageName, mUser);
                    }
                }
            };
            mPackageUpdateObservers.notifyObservers(runnable);
        }
    }

    /**
     * Queries the new state before removing the old. The package is missing from the collections
     * only between the remove and the add, not during the slower package manager calls.
     */
    private class PackageChangedTask implements Runnable {

        private final String mPackageName;
        private final UserHandle mUser;

        public PackageChangedTask(String packageName, UserHandle user) {
            mPackageName = packageName;
            mUser = user;
        }

        @Override
        public void run() {
            List<LauncherActivityInfo> resolveList = mLauncherApps.getActivityList(mPackageName, mUser);
            ArrayList<UserComponentName> widgets = getInstalledWidgets(mPackageName, mUser);
            ArrayList<ComponentName> advancedWidgets = getInstalledAdvancedWidgets(mPackageName);

            // Removing first drops activities or widgets the package no longer declares;
            // addPackageInfo alone would keep them.
            removePackageInfo(mPackageName, mUser);
            addPackageInfo(resolveList, widgets, advancedWidgets, mPackageName, mUser);

            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Prepare listeners are called before observers, as in the remove path.
                    notifyPrepareForPackageChange(mPackageName);
                    notifyListeners();
                }
            });
        }

        private void notifyListeners() {
            final ObserverList.DispatchRunnable<OnPackageChangeListener> runnable = new ObserverList.DispatchRunnable<OnPackageChangeListener>() {

                @Override
                public void run(OnPackageChangeListener listener) {
                    listener.onPackageChanged(mPackageName, mUser);
                }
            };
            mPackageUpdateObservers.notifyObservers(runnable);
        }
    }

    /**
     * Builds every collection in local variables, then publishes them. The sets are still empty at
     * this point: events before load are dropped, and later ones queue behind this task, so the
     * addAll calls amount to a first fill.
     */
    private class PackageLoaderTask implements Runnable {

        @Override
        public void run() {
            Log.d(LOG_TAG, "Running PackageLoaderTask");
            // Null asks for every user profile.
            HashMap<ActivityItem, AppInfo> allActivities = getAllActivities(null);
            ExternalStoragePreferenceManager externalStoragePrefManager = ExternalStoragePreferenceManager
                    .getInstance(mContext);
            // The set returned here is treated as the external packages and passed to
            // getUnavailablePackages together with the installed activity keys.
            Set<String> externalPackages = externalStoragePrefManager.updateAll();
            HashSet<UserPackage> unavailableApps = getUnavailablePackages(allActivities.keySet(), externalPackages);
            ArrayList<UserComponentName> allWidgets = getAllInstalledWidgets();
            ArrayList<ComponentName> allAdvWidgets = getAllAdvancedWidgets();

            mAllWidgets.addAll(allWidgets);
            mAllAdvWidgets.addAll(allAdvWidgets);
            // The map is replaced wholesale rather than filled in place; views handed out earlier
            // keep the old map.
            mAllActivities = new ConcurrentHashMap<ActivityItem, AppInfo>(allActivities);
            mUnavailableApps.addAll(unavailableApps);
            // The offload flag must be set before the permission set is filled, and before any
            // later update task checks it.
            checkWifiOffloadPackageExist();
            if (mIsWifiOffloadEnabled) {
                mInternetPermission.addAll(getAllInternetPermissions());
            }
            // The same lock as addOnPackagesLoadedListener. The notification is dispatched from
            // this worker thread through ObserverList with each listener's own handler.
            synchronized (PackageHandler.this) {
                mInitialized.set(true);
                notifyListeners();
            }
            // Loading happens once, so the load observers are cleared after notifying. Later
            // registrations see mInitialized and get a direct post instead.
            mPackageLoadObservers.unregisterAll();
        }

        private void notifyListeners() {
            Log.d(LOG_TAG, "onPackagesLoaded");
            final ObserverList.DispatchRunnable<OnPackagesLoadedListener> runnable = new ObserverList.DispatchRunnable<OnPackagesLoadedListener>() {

                @Override
                public void run(OnPackagesLoadedListener listener) {
                    listener.onPackagesLoaded();
                }

            };
            mPackageLoadObservers.notifyObservers(runnable);
        }
    }

    /**
     * Compares current providers with the cached widget set in both directions and collects
     * (package, user) pairs that gained or lost a widget. If widget A of p1 is new and widget B of
     * p2 is gone, packageChanged runs for p1 and for p2. Both lookups scan lists linearly.
     */
    private class WidgetProvidersChangedTask implements Runnable {
        @Override
        public void run() {
            ArrayList<UserComponentName> installedWidgetList = getAllInstalledWidgets();
            ArrayList<UserComponentName> currentWidgetList = new ArrayList<UserComponentName>(mAllWidgets);
            HashSet<UserPackage> changedWidgetSet = new HashSet<UserPackage>(installedWidgetList.size());

            for (UserComponentName userComponentName : installedWidgetList) {
                if (!(currentWidgetList.contains(userComponentName))) {
                    changedWidgetSet.add(new UserPackage(userComponentName.getComponentName().getPackageName(),
                            userComponentName.getUser()));
                }
            }
            for (UserComponentName userComponentName : currentWidgetList) {
                if (!(installedWidgetList.contains(userComponentName))) {
                    changedWidgetSet.add(new UserPackage(userComponentName.getComponentName().getPackageName(),
                            userComponentName.getUser()));
                }
            }

            for (UserPackage changedWidget : changedWidgetSet) {
                // Each call queues a PackageChangedTask behind this one; the cached widget set
                // changes only when those tasks run.
                packageChanged(changedWidget.packageName, changedWidget.user);
            }
        }
    }

    /**
     * Loads the package's activities and widgets for the user and adds them. Unlike removal and
     * change, it notifies only the change observers and calls no prepare listeners.
     */
    private class PackageAddedTask implements Runnable {

        private final String mPackageName;
        private final UserHandle mUser;

        public PackageAddedTask(String packageName, UserHandle user) {
            mPackageName = packageName;
            mUser = user;
        }

        @Override
        public void run() {

            List<LauncherActivityInfo> resolveList = mLauncherApps.getActivityList(mPackageName, mUser);
            ArrayList<UserComponentName> widgetList = getInstalledWidgets(mPackageName, mUser);
            ArrayList<ComponentName> advancedWidgetList = getInstalledAdvancedWidgets(mPackageName);

            // Existing entries aren't removed, so a repeated add for the same package keeps any
            // stale activities until a change or removal clears them.
            addPackageInfo(resolveList, widgetList, advancedWidgetList, mPackageName, mUser);

            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyListeners();
                }
            });
        }

        private void notifyListeners() {
            final ObserverList.DispatchRunnable<OnPackageChangeListener> runnable = new ObserverList.DispatchRunnable<OnPackageChangeListener>() {

                @Override
                public void run(OnPackageChangeListener listener) {
                    listener.onPackageAdded(mPackageName, mUser);
                }
            };
            mPackageUpdateObservers.notifyObservers(runnable);
        }
    }

    /**
     * Uses a scan of the new profile only to find package names, taking those with activities or
     * home-screen widgets. It then queues one packageAdded per name, so the real loading happens
     * in later tasks.
     */
    private class ProfileAddedTask implements Runnable {

        final UserHandle mUserHandle;

        public ProfileAddedTask(UserHandle userHandle) {
            mUserHandle = userHandle;
        }

        @Override
        public void run() {
            HashMap<ActivityItem, AppInfo> allActivities = getAllActivities(mUserHandle);
            ArrayList<UserComponentName> installedWidgets = getInstalledWidgets(null, mUserHandle);
            // The set removes duplicates, so a package with several activities and widgets is
            // added only once.
            Set<String> allPackages = new HashSet<String>(allActivities.size() + installedWidgets.size());
            for (ActivityItem activityItem : allActivities.keySet()) {
                String packageName = activityItem.getPackageName();
                allPackages.add(packageName);
            }
            for (UserComponentName componentName : installedWidgets) {
                String packageName = componentName.getComponentName().getPackageName();
                if (packageName != null) {
                    allPackages.add(packageName);
                }
            }
            for (String packageName : allPackages) {
                packageAdded(packageName, mUserHandle);
            }
        }
    }

    /**
     * Takes snapshots of the cached activities, unavailable packages and widgets, and collects
     * every package name tied to the removed user in any of them. It then queues one
     * packageRemoved per name. Those removals also drop the packages' advanced widgets and
     * internet entries for every user, since those sets carry no user.
     */
    private class ProfileRemovedTask implements Runnable {

        final UserHandle mUserHandle;

        public ProfileRemovedTask(UserHandle userHandle) {
            mUserHandle = userHandle;
        }

        @Override
        public void run() {
            // Copies are taken so the scan works on a fixed state while the queued removals change
            // the live collections later.
            ArrayList<ActivityItem> allActivities = new ArrayList<ActivityItem>(mAllActivities.keySet());
            ArrayList<UserPackage> allUnavailableApps = new ArrayList<UserPackage>(mUnavailableApps);
            ArrayList<UserComponentName> allWidgets = new ArrayList<UserComponentName>(mAllWidgets);
            Set<String> allPackages = new HashSet<String>(allActivities.size() + allWidgets.size()
                    + allUnavailableApps.size());
            for (ActivityItem activityItem : allActivities) {
                if (mUserHandle.equals(activityItem.getUser())) {
                    String packageName = activityItem.getPackageName();
                    if (packageName != null) {
                        allPackages.add(packageName);
                    }
                }
            }
            // Unavailable packages are included so their marks are cleared even though they have
            // no cached activities.
            for (UserPackage userPackage : allUnavailableApps) {
                if (mUserHandle.equals(userPackage.user)) {
                    String packageName = userPackage.packageName;
                    allPackages.add(packageName);
                }
            }
            for (UserComponentName userComponentName : allWidgets) {
                if (userComponentName.hasUser(mUserHandle)) {
                    String packageName = userComponentName.getComponentName().getPackageName();
                    if (packageName != null) {
                        allPackages.add(packageName);
                    }
                }
            }

            for (String packageName : allPackages) {
                packageRemoved(packageName, mUserHandle);
            }
        }
    }
}

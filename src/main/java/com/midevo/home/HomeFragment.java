/*
 * Hosts the home screen as a retained fragment. onCreate wires the application's package handler,
 * widget managers, resource loaders, item view creators and user settings into a MainView.
 * onActivityCreated then binds the activity-dependent widget pieces and waits for the
 * application's customization callback before setting MainView as the activity's content. A static
 * active-instance field makes one fragment the owner of the process-wide factories and widget
 * managers; a newer fragment clears them and finishes a still-live older activity. Lifecycle calls
 * are forwarded to MainView, broadcast receivers drive screen-off, test-mode and orientation
 * handling, and onDetach and onDestroy undo setup, releasing shared state only when this is the
 * active instance.
 */
package com.midevo.home;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.midevo.flix.components.ComponentDebug;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.viewwrapper.ViewWrappersRoot;
import com.midevo.flix.debug.Logx;
import com.midevo.flix.util.Worker;
import com.midevo.gagtmhelper.GaGtmSubscriber;
import com.midevo.home.badge.BadgeManager;
import com.midevo.home.bitmap.StaticBitmaps;
import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.AdvWidgetItem;
import com.midevo.home.data.FolderItem;
import com.midevo.home.data.InternalFunctionItem;
import com.midevo.home.data.ItemCreator;
import com.midevo.home.data.ShortcutItem;
import com.midevo.home.data.TipItem;
import com.midevo.home.data.WidgetItem;
import com.midevo.home.folder.FolderManager;
import com.midevo.home.model.ItemCreatorImpl;
import com.midevo.home.model.Model;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.model.ResourceHandler;
import com.midevo.home.model.ResourceLoader;
import com.midevo.home.model.ResourceLoaderFactory;
import com.midevo.home.presenter.resource.ActivityResourceLoader;
import com.midevo.home.presenter.resource.AdvWidgetResourceLoader;
import com.midevo.home.presenter.resource.AppWidgetResourceLoader;
import com.midevo.home.presenter.resource.FolderResourceLoader;
import com.midevo.home.presenter.resource.InternalFunctionResourceLoader;
import com.midevo.home.presenter.resource.ShortcutResourceLoader;
import com.midevo.home.presenter.resource.TipResourceLoader;
import com.midevo.home.presenter.view.ActivityItemViewCreator;
import com.midevo.home.presenter.view.AdvWidgetItemViewCreator;
import com.midevo.home.presenter.view.FolderItemViewCreator;
import com.midevo.home.presenter.view.InternalFunctionItemViewCreator;
import com.midevo.home.presenter.view.ShortcutItemViewCreator;
import com.midevo.home.presenter.view.TipItemViewCreator;
import com.midevo.home.presenter.view.WidgetItemViewCreator;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.shortcut.ShortcutManager;
import com.midevo.home.statistics.TrackingUtil;
import com.midevo.home.statistics.periodicevents.GoogleAnalyticsPeriodicReporter;
import com.midevo.home.statistics.periodicevents.reporters.GoogleAnalyticsReporterList;
import com.midevo.home.storage.StorageManager;
import com.midevo.home.ui.pageview.PageItemViewFactory;
import com.midevo.home.ui.widget.HomeAdvWidgetManager;
import com.midevo.home.ui.widget.HomeAppWidgetHost;
import com.midevo.home.ui.widget.HomeAppWidgetManager;
import com.midevo.home.ui.widget.HomeWidgetManagerFactory;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements FragmentHandler and IntentHandler, so the MainView, shortcut manager and app widget
 * manager handed this object can launch activities, request results and open dialogs through the
 * fragment rather than through the activity directly.
 */
public class HomeFragment extends Fragment implements FragmentHandler, IntentHandler {

    /**
     * Recomputed by updateDefaultOrientation from portrait-only mode, the auto-rotate setting and
     * the UI mode. It holds NOSENSOR until the first settings or orientation broadcast recomputes
     * it.
     */
    private int mDefaultOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
    /**
     * One receiver per fragment, registered on the activity in onStart and unregistered in onStop,
     * both skipped in portrait-only mode.
     */
    private final OrientationRequestReceiver mOrientationRequestReceiver = new OrientationRequestReceiver();

    /* Flag to hold whether this fragment should be recreated. */
    private boolean mShouldRecreateFragment = false;

    /**
     * Starts at -1, which matches neither landscape nor portrait, so the first showMainView call
     * on a portrait or landscape screen is treated as an orientation change and forces a layout.
     */
    private int mCurrentOrientation = -1;

    private static final String TAG = "HomeFragment";
    /**
     * Static and atomic, so request codes stay unique across fragment instances in the same
     * process: the first call returns 100, the next 101, and so on.
     */
    private static final AtomicInteger sIdCounter = new AtomicInteger(100);
    private Handler mHandler;
    private Worker mWorker;
    private Context mContext;
    private TestModeReceiver mTestModeReceiver;
    private ScreenOffReceiver mScreenOffReceiver;
    /**
     * Static so that test mode, once switched on by broadcast, also applies to any fragment
     * created later, whose onCreate then sets up proxy view testing.
     */
    private static boolean sTestMode;

    /**
     * Routes activity results by request code to the listeners added through
     * addActivityResultListener; its listeners are dropped in onDestroy.
     */
    private final ActivityResultHandler mActivityResultHandler = new ActivityResultHandler();
    private MainView mMainView;
    private DialogActionHandler mDialogActionHandler;
    private ResourceHandler mResourceHandler;
    private HomeApplication.CustomizationListener mCustomizationListener;
    private UserSettings mUserSettings;
    private UserSettings.UserSettingsListener mUserSettingsListener;
    /**
     * Set by onDialogFragmentCreated and cleared when the dialog is destroyed, when the Home
     * button cancels it, or in dismissAllDialogFragments; hasOpenDialog reports whether it is
     * non-null.
     */
    private HomeDialogFragment mCurrentDialogFragment;

    /* Number of requests for activity result currently open. */
    private int mRequestCounter = 0;

    /* Flag to hold whether Home is locked to portrait orientation. */
    private boolean mPortraitOnlyMode;

    /* Flag to hold whether Home Fragment has been removed. */
    private boolean mIsRemoved = false;

    /* Flag to hold whether Home Fragment can show dialogs. */
    private boolean mCanShowDialogs = false;

    /* Flag to hold whether MainView is added in its parent container. */
    private boolean mIsShowing;

    private boolean mFocused;
    /**
     * Operator codes captured in onCreate, so onConfigurationChanged reloads resources only when
     * the network codes actually change.
     */
    private int mCurrentMnc;
    private int mCurrentMcc;

    /* Currently active Home Fragment. */
    private static HomeFragment sActiveInstance = null;

    /**
     * Desired status-bar state, kept even when no activity is attached; onActivityCreated applies
     * it to each new activity's window.
     */
    private boolean mShowStatusBar = true;
    /**
     * Created in onCreate and asked to check and report with a delay on every onResume.
     */
    private GoogleAnalyticsPeriodicReporter mGoogleAnalyticsPeriodicReporter;
    /**
     * Subscribed in onCreate and unsubscribed in onDestroy.
     */
    private GaGtmSubscriber mGaGtmSubscriber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is attached by the time onCreate runs, so getActivity is non-null here.
        Activity activity = getActivity();
        // Receivers and managers use the application context, so onDestroy must unregister the
        // receivers from mContext too.
        mContext = activity.getApplicationContext();
        HomeApplication homeApplication = (HomeApplication) mContext;
        PackageHandler packageHandler = homeApplication.getPackageHandler();
        // isActiveInstance is true when no instance is active or this one is. Otherwise another
        // home fragment still owns the shared factories and widget managers, so their
        // registrations are wiped before this fragment registers its own.
        if (!isActiveInstance()) {
            clearFactoryData();
            HomeFragment oldHomeFragment = getActiveInstance();
            // A fragment marked through setRemoved is skipped, so only an older fragment still in
            // use has its activity finished.
            if (oldHomeFragment != null && !oldHomeFragment.mIsRemoved) {
                Activity oldActivity = oldHomeFragment.getActivity();
                if (oldActivity != null && !oldActivity.isDestroyed() && !oldActivity.isFinishing()) {
                    Log.w(TAG, "Multiple Home activities and fragments detected. Finishing old"
                            + " Home activity: " + oldActivity);
                    oldActivity.finish();
                }
            }
        }
        // Becoming active before anything is registered means later isActiveInstance checks in
        // this fragment pass. Retaining the instance keeps this object and its MainView across
        // activity recreation, so onCreate and onDestroy run once while onActivityCreated and
        // onDetach run per activity.
        setActiveInstance(this);
        setRetainInstance(true);

        Resources res = getResources();
        // Portrait-only mode is fixed by a resource and decides both the default orientation and
        // whether the orientation receiver is ever registered.
        mPortraitOnlyMode = res.getBoolean(R.bool.portrait_only_mode_enabled_bool);
        mWorker = homeApplication.getWorker();
        mHandler = homeApplication.getMainThreadHandler();

        mTestModeReceiver = new TestModeReceiver();
        IntentFilter filter = new IntentFilter("com.midevo.home.action.TEST_MODE");
        filter.addAction("com.midevo.home.action.PRINT_SCENE");
        // Registered with a permission, so only senders holding that permission can switch test
        // mode on or print the scene.
        mContext.registerReceiver(mTestModeReceiver, filter, "com.midevo.home.permission.TEST_MODE", null);

        mScreenOffReceiver = new ScreenOffReceiver();
        mContext.registerReceiver(
                mScreenOffReceiver,
                new IntentFilter(Intent.ACTION_SCREEN_OFF));

        // The package handler is loaded before the widget managers, resource handler and view
        // creators that are handed it.
        packageHandler.load();
        // The app widget manager must be initialized before the factory getter is used; it also
        // gets this fragment as its intent handler for launching configuration activities.
        homeApplication.initAppWidgetManager();
        HomeAppWidgetManager appWidgetManager =
                HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
        appWidgetManager.setIntentHandler(this);

        Display display = activity.getWindowManager().getDefaultDisplay();
        // Cell dimensions are computed from the activity's default display before any widget views
        // are created.
        appWidgetManager.calculateCellDimensions(display);

        homeApplication.initAdvWidgetManager();
        mUserSettings = homeApplication.getUserSettings();
        // mUserSettings must already be set here because createResourceHandler passes it to
        // several loaders.
        mResourceHandler = createResourceHandler(packageHandler);
        mUserSettings.registerResourceHandler(mResourceHandler);
        // Load the icon pack before the settings listeners are registered
        mResourceHandler.loadIconPack(mUserSettings);
        setupSettingsListeners();
        ShortcutManager shortcutManager = StorageManager.getShortcutManager(mContext);
        shortcutManager.setIntentHandler(this);
        FolderManager folderManager = StorageManager.getFolderManager(mContext, packageHandler, mWorker);
        BadgeManager badgeManager = StorageManager.getBadgeManager(mContext);
        // Registers the view creator for each item type except AdvWidgetItem, which needs the
        // activity-bound adv widget manager and is registered in onActivityCreated.
        registerPageItemViewCreators(packageHandler, appWidgetManager);

        ItemCreator itemCreator = new ItemCreatorImpl(mContext, mHandler, shortcutManager, folderManager);

        mDialogActionHandler = new DialogActionHandler();

        // MainView receives this fragment twice, along with the managers gathered above and the
        // adv widget manager's exception handler, so the adv widget manager initialized a few
        // lines earlier must exist at this point.
        mMainView = new MainView(mContext, this, this, packageHandler, mResourceHandler,
                folderManager, badgeManager, mDialogActionHandler, itemCreator,
                HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance().getAdvWidgetExceptionHandler());

        // MainView's own setup and accessibility run before its view wrappers are built, and the
        // wrapper root reports focus changes back to MainView.
        mMainView.onCreate();
        mMainView.setupAccessibility();
        Configuration configuration = getResources().getConfiguration();
        mCurrentMcc = configuration.mcc;
        mCurrentMnc = configuration.mnc;
        ViewWrappersRoot viewRoot = mMainView.setupViewWrappers();
        viewRoot.setFocusListener(mMainView);
        // Covers test mode switched on before this fragment existed; the TEST_MODE receiver
        // handles a later switch.
        if (sTestMode && !mMainView.isProxyViewTestingSetup()) {
            mMainView.setupProxyViewTesting();
        }
        // MainView is not yet in any activity; showMainView sets it as content once customization
        // is done.
        mIsShowing = false;

        mGoogleAnalyticsPeriodicReporter = new GoogleAnalyticsPeriodicReporter(mContext,
                GoogleAnalyticsReporterList.getReporters(mContext));
        mGaGtmSubscriber = TrackingUtil.createGaGtmSubscriber(mContext);
        mGaGtmSubscriber.subscribeGaSettingChanges();
    }

    /**
     * Creates {@link ResourceHandler} and registers the resource loaders it needs.
     *
     * @param packageHandler package handler used by the resource loaders
     * @return the created {@link ResourceHandler}
     */
    public ResourceHandler createResourceHandler(PackageHandler packageHandler) {
        // Gets the folder and badge managers from StorageManager, as onCreate does, and builds the
        // four loaders that need context and settings.
        FolderManager folderManager = StorageManager.getFolderManager(mContext, packageHandler,
                mWorker);
        BadgeManager badgeManager = StorageManager.getBadgeManager(mContext);
        ActivityResourceLoader activityResourceLoader = new ActivityResourceLoader(mContext,
                packageHandler, badgeManager, mUserSettings);

        ShortcutResourceLoader shortcutResourceLoader = new ShortcutResourceLoader(mContext,
                mUserSettings, badgeManager);
        FolderResourceLoader folderResourceLoader = new FolderResourceLoader(
                mContext, folderManager, mUserSettings);
        InternalFunctionResourceLoader internalFunctionResourceLoader =
                new InternalFunctionResourceLoader(mContext, mUserSettings);

        // The factory is process-wide, so these registrations last until clearFactoryData or a
        // per-type unregister. The AdvWidgetItem loader is registered again in onActivityCreated
        // because onDetach unregisters it.
        ResourceLoaderFactory resourceLoaderFactory = ResourceLoaderFactory.getFactory();
        resourceLoaderFactory.registerLoader(ActivityItem.class, activityResourceLoader);
        resourceLoaderFactory.registerLoader(ShortcutItem.class, shortcutResourceLoader);
        resourceLoaderFactory.registerLoader(InternalFunctionItem.class,
                internalFunctionResourceLoader);
        resourceLoaderFactory.registerLoader(FolderItem.class, folderResourceLoader);
        resourceLoaderFactory.registerLoader(WidgetItem.class, new AppWidgetResourceLoader());
        resourceLoaderFactory.registerLoader(AdvWidgetItem.class, new AdvWidgetResourceLoader());
        resourceLoaderFactory.registerLoader(TipItem.class, new TipResourceLoader());
        ResourceHandler resourceHandler = new ResourceHandler(mContext, packageHandler,
                resourceLoaderFactory);
        return resourceHandler;
    }

    private void setupSettingsListeners() {
        // Reacts only to settings load and auto-rotate changes; both recompute the default
        // orientation first, so it reflects the current settings.
        mUserSettingsListener = new UserSettings.UserSettingsListener.Adapter() {
            @Override
            public void onUserSettingsLoaded() {
                Activity activity = getActivity();
                updateDefaultOrientation(activity);
                // The receiver's last orientation wins only when rotation isn't locked to portrait
                // and it asks for something other than the default. Example: default NOSENSOR and
                // an accessory broadcast stored SENSOR, so SENSOR is requested; in portrait-only
                // mode the default PORTRAIT is requested regardless.
                int wantedOrientation = mOrientationRequestReceiver.getOrientation();
                if (mPortraitOnlyMode
                        || wantedOrientation == mDefaultOrientation
                        || wantedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                    setRequestedOrientationIfChanged(activity, mDefaultOrientation);
                } else {
                    setRequestedOrientationIfChanged(activity, wantedOrientation);
                }
            }

            @Override
            public void onAllowRotateChanged(boolean allowRotate) {
                Activity activity = getActivity();
                updateDefaultOrientation(activity);
                setRequestedOrientationIfChanged(activity, mDefaultOrientation);
            }
        };
        // Removed again in onDestroy.
        mUserSettings.addUserSettingsListener(mUserSettingsListener);

    }

    private void registerPageItemViewCreators(PackageHandler packageHandler, HomeAppWidgetManager
            appWidgetManager) {
        // Each creator is registered per item class in the process-wide view factory and gets the
        // settings it needs to build page item views.
        ResourceManager resourceManager = HomeApplication.getResourceManager(mContext);
        PageItemViewFactory pageItemViewFactory = PageItemViewFactory.getFactory();
        pageItemViewFactory.registerItemViewCreator(ActivityItem.class,
                new ActivityItemViewCreator(resourceManager, packageHandler, mUserSettings));
        pageItemViewFactory.registerItemViewCreator(FolderItem.class,
                new FolderItemViewCreator(resourceManager, mUserSettings));
        pageItemViewFactory.registerItemViewCreator(ShortcutItem.class,
                new ShortcutItemViewCreator(resourceManager, packageHandler, mUserSettings));
        pageItemViewFactory.registerItemViewCreator(InternalFunctionItem.class,
                new InternalFunctionItemViewCreator(resourceManager, mUserSettings));
        pageItemViewFactory.registerItemViewCreator(WidgetItem.class,
                new WidgetItemViewCreator(appWidgetManager, packageHandler));
        pageItemViewFactory.registerItemViewCreator(TipItem.class,
                new TipItemViewCreator(resourceManager, mUserSettings));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Because the fragment is retained, this runs for every new activity it is attached to, so
        // everything tied to the activity is redone here.
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        Context appContext = activity.getApplicationContext();
        HomeApplication homeApplication = (HomeApplication) appContext;
        // Icon sizes are refreshed for the new activity, and the stored status-bar state is
        // applied to its new window.
        mUserSettings.updateIconSizes();
        showStatusBar(activity, mShowStatusBar);

        // onDetach clears the adv widget manager instance, so it is initialized again here and
        // then given the new activity.
        homeApplication.initAdvWidgetManager();
        HomeAdvWidgetManager advWidgetManager =
                HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance();
        advWidgetManager.setActivity(activity);

        ResourceLoaderFactory resourceLoaderFactory = ResourceLoaderFactory.getFactory();
        // Re-registers the adv widget loader and view creator that onDetach unregistered.
        resourceLoaderFactory.registerLoader(AdvWidgetItem.class, new AdvWidgetResourceLoader());

        PackageHandler packageHandler = homeApplication.getPackageHandler();
        PageItemViewFactory pageItemViewFactory = PageItemViewFactory.getFactory();
        pageItemViewFactory.registerItemViewCreator(AdvWidgetItem.class,
                new AdvWidgetItemViewCreator(advWidgetManager, packageHandler));

        ResourceManager resourceManager = HomeApplication.getResourceManager(appContext);
        // Lets the view factory pick up the resource manager's current configuration, for example
        // after a rotation.
        pageItemViewFactory.updateConfiguration(resourceManager);

        mCustomizationListener = new HomeApplication.CustomizationListener() {
            @Override
            public void onCustomizationDone() {
                // Only the active fragment shows its view; a fragment that was removed or is no
                // longer added ignores the callback.
                if (isActiveInstance()) {
                    // Skip if the fragment has been removed or is no longer added
                    if (mIsRemoved || !isAdded()) {
                        return;
                    }

                    showMainView();
                }
            }
        };
        // The application calls the listener back once customization is done, and onDetach removes
        // it.
        homeApplication.customize(mCustomizationListener);

        // Shows a long toast when the device has booted in safe mode.
        if (appContext.getPackageManager().isSafeMode()) {
            Toast.makeText(mContext, R.string.safe_mode, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Precedence: portrait-only mode gives PORTRAIT; otherwise the system auto-rotate setting
     * gives USER; otherwise a normal UI mode gives NOSENSOR and any other UI mode gives SENSOR.
     */
    private void updateDefaultOrientation(Activity activity) {
        if (mPortraitOnlyMode) {
            mDefaultOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (mUserSettings.useSystemAutoRotate()) {
            mDefaultOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
        } else {
            UiModeManager uiModeManager = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_NORMAL) {
                mDefaultOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
            } else {
                mDefaultOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mMainView != null) {
            mMainView.onStart();
        }

        // Orientation broadcasts are only listened to while started and only when rotation is not
        // locked to portrait.
        if (!mPortraitOnlyMode) {
            mOrientationRequestReceiver.register();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mMainView != null) {
            mMainView.onResume();
        }
        // Sends the idle-screen broadcast with SCREEN_IDLE true on every resume.
        Intent idleScreenIntent = new Intent("org.codeaurora.action.stk.idle_screen");
        idleScreenIntent.putExtra("SCREEN_IDLE", true);
        getActivity().sendBroadcast(idleScreenIntent);
        // Dialogs are allowed only between onResume and the next onPause or onSaveInstanceState.
        mCanShowDialogs = true;
        // The periodic reporter checks its timing 3000 ms after each resume.
        mGoogleAnalyticsPeriodicReporter.checkTimeAndReportDelayed(3000);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Once state is saved, the platform rejects fragment transactions, so dialogs are blocked
        // until the next resume.
        mCanShowDialogs = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only a change of operator codes reloads MainView's resources; orientation changes are
        // handled in showMainView instead.
        if (newConfig.mcc != mCurrentMcc
                || newConfig.mnc != mCurrentMnc) {
            mCurrentMcc = newConfig.mcc;
            mCurrentMnc = newConfig.mnc;
            if (mMainView != null) {
                mMainView.reloadResources();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mMainView != null) {
            mMainView.onPause();
        }
        // Blocks dialogs as soon as the fragment leaves the foreground.
        mCanShowDialogs = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mMainView != null) {
            mMainView.onStop();
        }

        // Mirrors onStart: the receiver was registered only when not in portrait-only mode.
        if(!mPortraitOnlyMode) {
            mOrientationRequestReceiver.unregister();
        }
    }

    @Override
    public void onDetach() {
        // Only the active fragment tears down activity-bound widget state, so a stale fragment
        // detaching cannot destroy the current one's managers.
        if (isActiveInstance()) {
            PageItemViewFactory pageItemViewFactory = PageItemViewFactory.getFactory();
            pageItemViewFactory.unregisterItemViewCreator(AdvWidgetItem.class);

            ResourceLoaderFactory resourceLoaderFactory = ResourceLoaderFactory.getFactory();
            ResourceLoader advWidgetResourceLoader =
                    resourceLoaderFactory.getResourceLoader(AdvWidgetItem.class);
            // Resources loaded by the adv widget loader are released before it is unregistered, so
            // nothing cached from it outlives the activity.
            if (advWidgetResourceLoader != null && mResourceHandler != null) {
                mResourceHandler.releaseAllResourcesForLoader(
                        advWidgetResourceLoader.getLoaderId());
                resourceLoaderFactory.unregisterLoader(AdvWidgetItem.class);
            }

            HomeAdvWidgetManager advWidgetManager =
                    HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance();
            if (advWidgetManager != null) {
                // The factory instance is cleared before the manager is destroyed, so callers
                // cannot fetch a manager that is being torn down.
                HomeWidgetManagerFactory.setHomeAdvWidgetManagerInstance(null);
                advWidgetManager.onDestroy();
            }

            // App widget resources are released, but their loader stays registered and the manager
            // only gets onDetach rather than being destroyed, so the app widget manager survives
            // into the next activity.
            ResourceLoader appWidgetResourceLoader =
                    resourceLoaderFactory.getResourceLoader(WidgetItem.class);
            if (appWidgetResourceLoader != null && mResourceHandler != null) {
                mResourceHandler.releaseAllResourcesForLoader(
                        appWidgetResourceLoader.getLoaderId());
            }

            HomeAppWidgetManager appWidgetManager =
                    HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
            if (appWidgetManager != null) {
                appWidgetManager.onDetach();
            }
        }

        // Always removed, active or not, so the application cannot call showMainView on a detached
        // fragment.
        if (mCustomizationListener != null) {
            HomeApplication homeApplication = (HomeApplication) mContext;
            homeApplication.removeCustomizationListener(mCustomizationListener);
        }
        // MainView is taken out of the old activity's view tree so the next activity can set it as
        // content again.
        if (mMainView != null) {
            mMainView.onDetach();
            ViewGroup parent = (ViewGroup) mMainView.getParent();
            if (parent != null) {
                parent.removeView(mMainView);
            }
        }

        // Makes the next showMainView call set MainView as the new activity's content.
        mIsShowing = false;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Both receivers were registered on the application context in onCreate.
        mContext.unregisterReceiver(mTestModeReceiver);
        mContext.unregisterReceiver(mScreenOffReceiver);
        if (mUserSettings != null) {
            mUserSettings.removeUserSettingsListener(mUserSettingsListener);
            mUserSettings.unRegisterResourceHandler(mResourceHandler);
        }

        // Dialogs are dismissed while the fragment manager is still reachable, before MainView is
        // destroyed and dropped.
        dismissAllDialogFragments();
        if (mMainView != null) {
            mMainView.onDestroy();
            ViewGroup parent = (ViewGroup) mMainView.getParent();
            if (parent != null) {
                parent.removeView(mMainView);
            }
            mMainView = null;
        }
        StaticBitmaps.clearAll();
        // The active fragment detaches models and managers from itself, wipes the shared factories
        // and widget managers, and sets the active instance to null, so a later fragment starts
        // from empty state.
        if (isActiveInstance()) {
            HomeApplication homeApplication = (HomeApplication) mContext;
            List<Model> models = homeApplication.peekModels();
            for (Model model : models) {
                model.setResourceHandler(null);
            }
            ShortcutManager shortcutManager = StorageManager.getShortcutManager(mContext);
            shortcutManager.setIntentHandler(null);
            HomeAppWidgetManager appWidgetManager =
                    HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
            appWidgetManager.setIntentHandler(null);
            clearFactoryData();
            setActiveInstance(null);
        }
        mResourceHandler.onDestroy();
        mResourceHandler = null;
        mActivityResultHandler.removeAllListeners();
        mDialogActionHandler.removeAllListeners();
        mDialogActionHandler = null;
        mGaGtmSubscriber.unsubscribeGaSettingChanges();
        super.onDestroy();
    }

    private static void setActiveInstance(HomeFragment instance) {
        sActiveInstance = instance;
    }

    public static HomeFragment getActiveInstance() {
        return sActiveInstance;
    }

    /**
     * Also true when no instance is active, so after the active fragment's onDestroy any remaining
     * fragment passes this check.
     */
    private boolean isActiveInstance() {
        return sActiveInstance == this || sActiveInstance == null;
    }

    /**
     * True only when both exist and the scene's view is the very MainView object of the active
     * fragment.
     */
    public static boolean holdsActiveScene(Scene scene) {
        HomeFragment instance = getActiveInstance();
        return instance != null && scene != null && instance.getMainView() == scene.getView();
    }

    /**
     * Clears both shared factories and destroys both widget managers, clearing each factory
     * instance before calling onDestroy on the manager it held.
     */
    private static void clearFactoryData() {
        PageItemViewFactory.getFactory().unregisterAllItemViewCreators();
        ResourceLoaderFactory.getFactory().unregisterAllLoaders();
        HomeAppWidgetManager appWidgetManager =
                HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
        if (appWidgetManager != null) {
            HomeWidgetManagerFactory.setHomeAppWidgetManagerInstance(null, null);
            appWidgetManager.onDestroy();
        }
        HomeAdvWidgetManager advWidgetManager =
                HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance();
        if (advWidgetManager != null) {
            HomeWidgetManagerFactory.setHomeAdvWidgetManagerInstance(null);
            advWidgetManager.onDestroy();
        }
    }

    /**
     * Marks the fragment so a newer fragment's onCreate does not finish its activity and the
     * customization callback does not show its view.
     */
    public void setRemoved() {
        mIsRemoved = true;
    }

    public void onBackButtonPressed() {
        if (mMainView != null) {
            mMainView.onBackButtonPressed();
        }
    }

    public void onHomeButtonPressed(final boolean isLauncherInFocus) {
        if (mMainView != null) {
            // Handle the Home button press at the end of the current message queue
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mMainView != null) {
                        // Dismiss any open Home dialog
                        if (mCurrentDialogFragment != null) {
                            // An open Home dialog is cancelled before MainView handles the press.
                            mCurrentDialogFragment.cancelDialog();
                            mCurrentDialogFragment = null;
                        }

                        mMainView.onHomeButtonPressed(isLauncherInFocus);
                    }
                }
            });
        }
    }

    public void onDialogButtonClicked(int actionCode, Bundle data) {
        if (mDialogActionHandler != null) {
            mDialogActionHandler.handleDialogAction(actionCode, data);
        }
    }

    public void onDialogFragmentCreated(HomeDialogFragment homeDialogFragment) {
        mCurrentDialogFragment = homeDialogFragment;
    }

    public void onDialogFragmentDestroyed(HomeDialogFragment homeDialogFragment) {
        mCurrentDialogFragment = null;
    }

    @Override
    public void launchActivityForResult(Intent intent, int requestCode, String errorMessage) {
        launchActivityForResult(intent, requestCode, errorMessage, null);
    }

    @Override
    public void launchActivityForResult(
            Intent intent, int requestCode, String errorMessage, Bundle options) {
        // Nothing is launched while detached. The counter goes up only after a successful start,
        // and handleActivityResult brings it down.
        if (isAdded()) {
            try {
                getActivity().startActivityForResult(intent, requestCode, options);
                mRequestCounter++;
            } catch (ActivityNotFoundException | SecurityException e) {
                // An empty error message means the failure is silent; otherwise a short toast
                // shows it.
                if (!errorMessage.isEmpty()) {
                    Toast.makeText(getActivity().getApplicationContext(), errorMessage,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void launchActivity(Intent intent) {
        if (isAdded()) {
            try {
                getActivity().startActivity(intent);
            } catch (ActivityNotFoundException | SecurityException e) {
                // Failures here always show the same app-permission error message.
                Toast.makeText(mContext, R.string.app_perm_missing_error_message,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void launchAppWidgetConfigureActivityForResult(int appWidgetId, int intentFlags,
                                                          int requestCode, Bundle options,
                                                          String errorMessage) {
        if (isAdded()) {
            HomeAppWidgetManager appWidgetManager =
                    HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
            // Uses the app widget host to start the widget's configuration activity; as above, the
            // counter rises only on success, and an empty message suppresses the toast.
            if (appWidgetManager != null) {
                HomeAppWidgetHost appWidgetHost = appWidgetManager.getHomeAppWidgetHost();
                try {
                    appWidgetHost.startAppWidgetConfigureActivityForResult(getActivity(), appWidgetId,
                            intentFlags, requestCode, options);
                    mRequestCounter++;
                } catch (ActivityNotFoundException | SecurityException e) {
                    if (!errorMessage.isEmpty()) {
                        Toast.makeText(getActivity().getApplicationContext(), errorMessage,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Clamped at zero: a result arriving while the counter is 0 leaves it at 0 instead of -1,
        // so isRequestPending never sees a negative count.
        mRequestCounter = Math.max(mRequestCounter - 1, 0);
        mActivityResultHandler.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void addActivityResultListener(int requestCode, ActivityResultHandler.ActivityResultListener listener) {
        mActivityResultHandler.addListener(requestCode, listener);
    }

    @Override
    public boolean isRequestPending() {
        return mRequestCounter != 0;
    }

    @Override
    public int generateUniqueRequestCode() {
        // Thread-safe hand-out from the shared counter.
        return sIdCounter.getAndIncrement();
    }

    @Override
    public Activity getActivityContext() {
        return getActivity();
    }

    @Override
    public void showStatusBar(boolean isShowing) {
        // Only a real change is stored and applied; with no activity attached, the new value is
        // applied later by onActivityCreated.
        if (isShowing != mShowStatusBar) {
            mShowStatusBar = isShowing;
            Activity activity = getActivity();
            if (activity != null) {
                showStatusBar(activity, isShowing);
            }
        }
    }

    @Override
    public boolean isStatusBarShown() {
        return mShowStatusBar;
    }

    /**
     * FLAG_FULLSCREEN hides the status bar, so showing it means clearing the flag.
     */
    private void showStatusBar(Activity activity, boolean isShowing) {
        Window window = activity.getWindow();
        if (isShowing) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public MainView getMainView() {
        return mMainView;
    }

    public void setFocused(boolean focused) {
        mFocused = focused;
    }

    @Override
    public void onTrimMemory(int level) {
        // Lets the adv widget manager, when present, trim its memory at the same level before the
        // fragment's default handling.
        HomeAdvWidgetManager advWidgetManager =
                HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance();
        if (advWidgetManager != null) {
            advWidgetManager.onTrimMemory(level);
        }
        super.onTrimMemory(level);
    }

    public void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData) {
        // Ignored once MainView is gone after onDestroy.
        if (mMainView != null) {
            mMainView.startSearch(initialQuery, selectInitialQuery, appSearchData);
        }
    }

    private void dismissAllDialogFragments() {
        FragmentManager fragmentManager = getFragmentManager();
        // Looks up each dialog by the tag of every DialogFactory.Action and dismisses it unless it
        // is already being removed or its activity is finishing. State loss is allowed because
        // this runs from onDestroy, possibly after state was saved; an IllegalStateException is
        // only logged.
        for (DialogFactory.Action code : DialogFactory.Action.values()) {
            Fragment dialogFragment = fragmentManager.findFragmentByTag(code.getTag());
            if (dialogFragment instanceof DialogFragment && !dialogFragment.isRemoving()
                    && (dialogFragment.getActivity() == null
                    || !dialogFragment.getActivity().isFinishing())) {
                try {
                    ((DialogFragment) dialogFragment).dismissAllowingStateLoss();
                } catch (IllegalStateException e) {
                    Log.w(TAG, "Unexpected failure when dismissing dialog", e);
                }
            }
        }
        // Cleared unconditionally, so hasOpenDialog is false afterwards even if a dismissal
        // failed.
        mCurrentDialogFragment = null;
    }

    private void showMainView() {
        // Runs from the customization callback. The app widget manager starts listening, and
        // MainView becomes content only once per attachment, guarded by mIsShowing.
        if (isAdded()) {
            HomeAppWidgetManager appWidgetManager =
                    HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
            appWidgetManager.startListening();

            if (!mIsShowing && mMainView != null) {
                getActivity().setContentView(mMainView);
                mIsShowing = true;
            }

            // A new portrait or landscape value forces a full layout; anything else refreshes the
            // content. Example: the first call after creation has mCurrentOrientation -1 and a
            // portrait screen, so it records portrait and forces layout; a later call still in
            // portrait only refreshes.
            int newOrientation = getResources().getConfiguration().orientation;
            if (mCurrentOrientation != newOrientation && (newOrientation == Configuration.ORIENTATION_LANDSCAPE ||
                    newOrientation == Configuration.ORIENTATION_PORTRAIT)) {
                mCurrentOrientation = newOrientation;
                if (mMainView != null) {
                    // Force layout since the screen orientation has changed
                    mMainView.forceLayoutInNextLayoutPass();
                }
            } else if (mMainView != null) {
                mMainView.refreshViewContent();
            }
        }
    }

    public static void setTestMode() {
        sTestMode = true;
    }

    public boolean canShowDialogs() {
        return mCanShowDialogs;
    }

    @Override
    public boolean hasOpenDialog() {
        return mCurrentDialogFragment != null;
    }

    public class TestModeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // TEST_MODE switches static test mode on and sets up proxy view testing once;
            // PRINT_SCENE prints MainView's scene tree when a scene exists; other actions are
            // ignored.
            switch (intent.getAction()) {
                case "com.midevo.home.action.TEST_MODE":
                    setTestMode();
                    if (mMainView != null && !mMainView.isProxyViewTestingSetup()) {
                        mMainView.setupProxyViewTesting();
                    }
                    break;
                case "com.midevo.home.action.PRINT_SCENE":
                    if (mMainView != null) {
                        Scene scene = mMainView.getScene();
                        if (scene != null) {
                            ComponentDebug.printTree(scene, true);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Exposes the inherited listener registry through the DialogHandler interface, keyed by dialog
     * action code. onDialogButtonClicked feeds actions into it.
     */
    private static class DialogActionHandler extends DialogActionResultHandler implements DialogHandler {

        @Override
        public void addDialogActionListener(int actionCode, DialogActionListener listener) {
            addListener(actionCode, listener);
        }

        @Override
        public void removeDialogActionListener(int actionCode) {
            removeListener(actionCode);
        }
    }

    private class OrientationRequestReceiver extends BroadcastReceiver {
        /**
         * mOrientation is the orientation last stored for onUserSettingsLoaded to reuse. The
         * display state starts at -1 and the accessory state at 0 until broadcasts report
         * otherwise.
         */
        private int mOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        private int mWifiDisplayState = -1;
        private int mAccessoryConnectionState = 0;
        private boolean mIsOrientationUpdateAllowed = true;

        public void register() {
            // Registered on the activity, not the application context, so registration follows the
            // activity's start and stop; a failed registration is only logged.
            if (getActivity() != null) {
                IntentFilter intentFilter = new IntentFilter("com.sonyericssonm.extras.liveware"
                        + ".ACCESSORY_CONFIGURATION_CHANGE");
                intentFilter.addAction("com.midevo.tvout.wifidisplay.intent.action.WIFI_DISPLAY_STATE_CHANGED");
                try {
                    getActivity().registerReceiver(this, intentFilter);
                } catch (IllegalArgumentException e) {
                    Logx.w("Could not register fragment as broadcastreceiver for activity, " +
                            "this implies serious problems");
                }
            }
        }

        public void unregister() {
            // Skipped when no activity is attached, and an unregister that the platform rejects is
            // only logged.
            if (getActivity() != null) {
                try {
                    getActivity().unregisterReceiver(this);
                } catch (IllegalArgumentException e) {
                    Logx.w("Could not unregister fragment as broadcastreceiver from activity");
                }
            }
        }

        public int getOrientation() {
            return mOrientation;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Activity activity = getActivity();
            if (activity != null && mIsOrientationUpdateAllowed) {
                updateDefaultOrientation(activity);
                int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                if ("com.sonyericssonm.extras.liveware.ACCESSORY_CONFIGURATION_CHANGE".equals(intent.getAction())) {

                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        int configTypes =
                                extras.getInt("com.sonyericssonm.extras.liveware.extra.EXTRA_ACCESSORY_CONFIGURATION_TYPES", 0);
                        // Only a broadcast with the lowest bit of the configuration types set
                        // updates the accessory state.
                        if ((1 & configTypes) != 0) {
                            mAccessoryConnectionState = extras.getInt("com.sonyericssonm.extras.liveware.extra.EXTRA_ACCESSORY_CONNECTION_STATE", 0);

                            // Accessory state 1 requests SENSOR. State 0 requests USER while the
                            // remembered display state is 5, otherwise the default; other values
                            // request nothing.
                            if (mAccessoryConnectionState == 1) {
                                orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                            } else if (mAccessoryConnectionState == 0) {
                                if (mWifiDisplayState == 5) {
                                    orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
                                } else {
                                    orientation = mDefaultOrientation;
                                }
                            }
                        }
                    }
                } else if ("com.midevo.tvout.wifidisplay.intent.action.WIFI_DISPLAY_STATE_CHANGED".equals(intent.getAction())) {
                    // A missing extra reads as -1. The new display state only drives orientation
                    // while the accessory state is 0: state 5 gives USER, anything else gives the
                    // default.
                    mWifiDisplayState = intent.getIntExtra("com.midevo.tvout.wifidisplay.intent.extra.WIFI_DISPLAY_STATE", -1);
                    if (mAccessoryConnectionState == 0) {
                        if (mWifiDisplayState == 5) {
                            orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
                        } else {
                            orientation = mDefaultOrientation;
                        }
                    }
                }

                if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                    setRequestedOrientationIfChanged(activity, orientation);
                    mOrientation = orientation;
                }
                // Unless the accessory state is 1 or the display state is 5, the stored value
                // falls back to the default. Example: an accessory at state 1 stores SENSOR; a
                // later state 0 with display state -1 requests and stores the default.
                if (mAccessoryConnectionState != 1 && mWifiDisplayState != 5) {
                    mOrientation = mDefaultOrientation;
                }
            }
        }

    }

    /**
     * Skips setRequestedOrientation when the activity already requests this value.
     */
    private static void setRequestedOrientationIfChanged(Activity activity, int orientation) {
        if (activity.getRequestedOrientation() != orientation) {
            activity.setRequestedOrientation(orientation);
        }
    }

    private class ScreenOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Passes screen-off to MainView while it exists; other actions are ignored.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                if (mMainView != null) {
                    mMainView.onScreenOff();
                }
            }
        }
    }

    /**
     * Stored here and read back through getShouldRecreateFragment.
     */
    public void setShouldRecreateFragment(boolean flag) {
        mShouldRecreateFragment = flag;
    }

    public boolean getShouldRecreateFragment() {
        return mShouldRecreateFragment;
    }

    /**
     * Null when no fragment is active; otherwise the active fragment's activity, which is itself
     * null while that fragment is detached.
     */
    public static Activity getActiveActivity() {
        return sActiveInstance != null ? sActiveInstance.getActivity() : null;
    }
}

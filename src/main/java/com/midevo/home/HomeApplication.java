/*
 * Application subclass that builds Home's shared objects once per process and hands them out to
 * activities and services. onCreate sets up a main-thread handler, a background worker, user
 * settings, the resource manager, the package handler and preferences, in an order where each
 * later object is built from earlier ones. Stage and desktop models are created lazily on first
 * request. Stage models come first because the automatic desktop reads the dynamic stage's items.
 * A customization pass is started by customize once preferences load, and models are expected to
 * be built only after it. Listeners queued while it runs are told when it completes, and
 * mStageAddedDuringUpgrade is set from its result.
 */
package com.midevo.home;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LauncherApps;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.midevo.flix.debug.Logx;
import com.midevo.flix.util.Worker;
import com.midevo.home.HomeConfigStateHandler.ConfigState;
import com.midevo.home.badge.BadgeManager;
import com.midevo.home.configuration.HomePreferences;
import com.midevo.home.customization.CustomizationProcess;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemCreator;
import com.midevo.home.desktop.AutomaticDesktopModel;
import com.midevo.home.desktop.DesktopModel;
import com.midevo.home.desktop.ManualDesktopModel;
import com.midevo.home.folder.FolderManager;
import com.midevo.home.ga.HomeGtmContainerLoadHelper;
import com.midevo.home.model.EnsureSearchIconExists;
import com.midevo.home.model.HomeLauncherApps;
import com.midevo.home.model.ItemCreatorImpl;
import com.midevo.home.model.Model;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.model.ProfileReceiver;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.search.SearchSuggestionsModel;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.shortcut.ShortcutManager;
import com.midevo.home.stage.StageModel;
import com.midevo.home.stage.dynamic.DynamicStageModel;
import com.midevo.home.stage.fixed.FixedStageModel;
import com.midevo.home.statistics.TrackingUtil;
import com.midevo.home.statistics.periodicevents.GoogleAnalyticsPreferences;
import com.midevo.home.stk.StkManager;
import com.midevo.home.storage.Storage;
import com.midevo.home.storage.StorageManager;
import com.midevo.home.storage.UpgradePreferenceManager;
import com.midevo.home.tip.TipManager;
import com.midevo.home.ui.widget.AdvWidgetExceptionHandler;
import com.midevo.home.ui.widget.AdvWidgetProviderHelper;
import com.midevo.home.ui.widget.HomeAdvWidgetManager;
import com.midevo.home.ui.widget.HomeAppWidgetManager;
import com.midevo.home.ui.widget.HomeAppWidgetProviderLoader;
import com.midevo.home.ui.widget.HomeWidgetManagerFactory;
import com.midevo.home.util.SoftwareUpgradeUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeApplication extends Application {

    /**
     * Callback for callers of customize; it runs immediately if customization has already
     * finished, otherwise when notifyCustomizationDone runs.
     */
    public interface CustomizationListener {
        void onCustomizationDone();
    }

    /**
     * Moves only forward: NONE to ONGOING on the first customize call, then to DONE in
     * notifyCustomizationDone; no code path resets it.
     */
    private int mCustomizationState = CUSTOMIZATION_NONE;
    private static final int CUSTOMIZATION_NONE = 0;
    private static final int CUSTOMIZATION_ONGOING = 1;
    private static final int CUSTOMIZATION_DONE = 2;

    /**
     * Listeners waiting for customization; the list is set to null once they have been notified,
     * after which customize calls listeners directly and never touches this list.
     */
    private ArrayList<CustomizationListener> mCustomizationListeners = new ArrayList<CustomizationListener>();

    private static final String LOG_TAG = HomeApplication.class.getSimpleName();
    private Worker mWorker;
    private Handler mHandler;
    private PackageHandler mPackageHandler;
    private StkManager mStkManager;
    private HomePreferences mHomePreferences;
    private StageModel mStageFixedModel;
    private StageModel mStageDynamicModel;
    private DesktopModel mManualDesktopModel;
    private DesktopModel mAutomaticDesktopModel;
    private SearchSuggestionsModel mSearchSuggestionsModel;
    private ResourceManager mResourceManager;
    private UserSettings mUserSettings;
    /**
     * Read once from resources in onCreate; it is static so useTabletLayout can be called without
     * an application instance.
     */
    private static boolean sUseTabletLayout;
    /**
     * Copied from the customization result; when true, models created afterwards are registered
     * with SoftwareUpgradeUtils, so it only affects models built after customization completes.
     */
    private boolean mStageAddedDuringUpgrade;

    static {
        // Runs at class load, before onCreate, so every Logx call in the process uses this tag and
        // prefix.
        Logx.setLogTag("Home");
        Logx.setPrefix("<<>>");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HomeGtmContainerLoadHelper.initGaGtmUtils(HomeApplication.this);
        initLayoutType(getResources());

        // This main-looper handler is the one handed to item creators, the advanced widget
        // exception handler and the customization process.
        mHandler = new Handler(Looper.getMainLooper());
        // A single background-priority worker, shared by the folder managers and widget managers
        // built later.
        mWorker = new Worker("MainWorker", Process.THREAD_PRIORITY_BACKGROUND);

        Context context = getApplicationContext();
        mUserSettings = new UserSettings(context, context.getResources());
        // Loaded before any model getter reads isAutomaticDesktopEnabled from it.
        mUserSettings.load();

        GoogleAnalyticsPreferences.preloadPreferences(getApplicationContext());
        // Must run before the PackageHandler is built, because AdvWidgetProviderHelper receives
        // mResourceManager, which would still be null otherwise.
        createResourceManager();
        HomeLauncherApps homeLauncherApp = new HomeLauncherApps((LauncherApps) context
                .getSystemService(Context.LAUNCHER_APPS_SERVICE));
        HomeAppWidgetProviderLoader homeAppWidgetProviderLoader = new HomeAppWidgetProviderLoader(getApplicationContext());
        mPackageHandler = new PackageHandler(context, context.getPackageManager(),
                homeLauncherApp, new AdvWidgetProviderHelper(mResourceManager),
                homeAppWidgetProviderLoader);
        // Needs mPackageHandler, so it comes after the package handler is assigned.
        createAndRegisterProfileReceiver();

        mHomePreferences = new HomePreferences(context);
        // customize hooks its start onto this object's loaded callback, so customize must not be
        // called before onCreate has assigned mHomePreferences.
        mHomePreferences.load();
    }

    @SuppressWarnings("boxing")
    private static void initLayoutType(Resources resources) {
        // A single resource boolean chooses the tablet layout for the whole process.
        sUseTabletLayout = resources.getBoolean(R.bool.use_tablet_layout);
    }

    public static boolean useTabletLayout() {
        return sUseTabletLayout;
    }

    public PackageHandler getPackageHandler() {
        return mPackageHandler;
    }

    /**
     * Static helper for any context of this app; the cast of getApplicationContext to
     * HomeApplication throws ClassCastException if the application class is a different one.
     */
    public static PackageHandler getPackageHandler(Context context) {
        HomeApplication app = (HomeApplication) context.getApplicationContext();
        return app.getPackageHandler();
    }

    /**
     * Built lazily on the first call; synchronized so that concurrent first calls create a single
     * StkManager.
     */
    public synchronized StkManager getStkManager() {
        if (mStkManager == null) {
            mStkManager = new StkManager(getApplicationContext(), getPackageHandler());
        }
        return mStkManager;
    }

    public static ResourceManager getResourceManager(Context context) {
        HomeApplication homeApplication = (HomeApplication) context.getApplicationContext();
        return homeApplication.mResourceManager;
    }

    public Worker getWorker() {
        return mWorker;
    }

    @Override
    public Handler getMainThreadHandler() {
        return mHandler;
    }

    public HomePreferences getPreferences() {
        return mHomePreferences;
    }

    /**
     * Builds all four models on first use, then returns the automatic desktop when the user
     * setting enables it and the manual desktop otherwise. Both stay in memory, so changing the
     * setting only changes which one is returned.
     */
    public DesktopModel getDesktopModel() {
        createDesktopAndStageModels();

        return mUserSettings.isAutomaticDesktopEnabled() ?
                mAutomaticDesktopModel : mManualDesktopModel;
    }

    public UserSettings getUserSettings() {
        return mUserSettings;
    }

    /**
     * Only ensures the stage models exist and does not build desktop models; the dynamic stage
     * pairs with the automatic desktop and the fixed stage with the manual one.
     */
    public StageModel getStageModel() {
        createStageModels();

        return mUserSettings.isAutomaticDesktopEnabled() ? mStageDynamicModel : mStageFixedModel;
    }

    /**
     * The order is manual then automatic, and both are returned regardless of the user setting.
     */
    public List<DesktopModel> getDesktopModels() {
        createDesktopAndStageModels();

        ArrayList<DesktopModel> desktopModels = new ArrayList<DesktopModel>(2);
        desktopModels.add(mManualDesktopModel);
        desktopModels.add(mAutomaticDesktopModel);

        return desktopModels;
    }

    /**
     * Triggers creation of every model. The order is dynamic stage, fixed stage, manual desktop,
     * automatic desktop, which decides which model getModel returns when page view names repeat.
     */
    public List<Model> getModels() {
        createDesktopAndStageModels();

        ArrayList<Model> models = new ArrayList<Model>(4);

        models.add(mStageDynamicModel);
        models.add(mStageFixedModel);
        models.add(mManualDesktopModel);
        models.add(mAutomaticDesktopModel);

        return models;
    }

    /**
     * Peeks at whatever models that are currently loaded. Does not trigger
     * models to load.
     *
     * @return A list of the models that are loaded.
     */
    public List<Model> peekModels() {
        ArrayList<Model> models = new ArrayList<Model>(4);
        if (mStageDynamicModel != null) {
            models.add(mStageDynamicModel);
        }
        if (mStageFixedModel != null) {
            models.add(mStageFixedModel);
        }
        if (mManualDesktopModel != null) {
            models.add(mManualDesktopModel);
        }
        if (mAutomaticDesktopModel != null) {
            models.add(mAutomaticDesktopModel);
        }
        return models;
    }

    /**
     * Linear search over getModels, so calling it also creates and loads all models. It returns
     * the first model whose getPageViewName equals the argument, or null for a null name or no
     * match.
     */
    public Model getModel(String pageViewName) {
        if (pageViewName == null) {
            return null;
        }
        Model model = null;
        List<Model> models = getModels();
        // The model == null condition stops the loop at the first match.
        for (int i = 0; model == null && i < models.size(); i++) {
            Model modelCandidate = models.get(i);
            if (pageViewName.equals(modelCandidate.getPageViewName())) {
                model = modelCandidate;
            }
        }
        return model;
    }

    /**
     * Gets the model
     * @param context any context of this application
     * @return the model, created and loaded if it doesn't exist yet
     */
    public static SearchSuggestionsModel getSearchSuggestionsModel(Context context) {
        HomeApplication app = (HomeApplication) context.getApplicationContext();
        return app.getSearchSuggestionsModel();
    }

    /**
     * Creates the model on the first call and reuses it afterwards.
     */
    private SearchSuggestionsModel getSearchSuggestionsModel() {
        if (mSearchSuggestionsModel ==  null) {
            mSearchSuggestionsModel = createSearchSuggestionsModel();
        }
        return mSearchSuggestionsModel;
    }

    /**
     * Assigns mSearchSuggestionsModel itself before returning it. The package handler is loaded
     * before the model is constructed, and the model is loaded before it is handed out.
     */
    private SearchSuggestionsModel createSearchSuggestionsModel() {
        Context context = getApplicationContext();
        Storage storage = StorageManager.getStorage(context);
        FolderManager folderManager = StorageManager.getFolderManager(context, mPackageHandler,
                mWorker);
        BadgeManager badgeManager = StorageManager.getBadgeManager(context);
        ShortcutManager shortcutManager = StorageManager.getShortcutManager(context);

        mPackageHandler.load();
        ItemCreator itemCreator = new ItemCreatorImpl(context, mHandler, shortcutManager,
                folderManager);
        mSearchSuggestionsModel = new SearchSuggestionsModel(context, storage, mPackageHandler,
                badgeManager, folderManager, itemCreator, mUserSettings);
        mSearchSuggestionsModel.load();
        return mSearchSuggestionsModel;
    }

    /**
     * Creates the app widget manager only if the factory holds none yet, so repeated calls from
     * model creation and from customization reuse the first instance.
     */
    public void initAppWidgetManager() {
        HomeAppWidgetManager manager = HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
        if (manager == null) {
            manager = new HomeAppWidgetManager(getApplicationContext(), mWorker, mResourceManager);
            HomeWidgetManagerFactory.setHomeAppWidgetManagerInstance(manager, mPackageHandler);
        }
    }

    /**
     * Same once-only pattern as initAppWidgetManager, except that an exception handler bound to
     * mHandler is built first and passed to the manager.
     */
    public void initAdvWidgetManager() {
        HomeAdvWidgetManager manager = HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance();
        if (manager == null) {
            Context context = getApplicationContext();
            AdvWidgetExceptionHandler exceptionHandler = new AdvWidgetExceptionHandler(mHandler);
            // Installed inside the null check, so the default uncaught exception handler is
            // replaced only when the advanced widget manager is first created.
            exceptionHandler.setDefaultUncaughtExceptionHandler();
            manager = new HomeAdvWidgetManager(context,
                    new AdvWidgetProviderHelper(getResourceManager(context)),
                    mWorker, exceptionHandler);
            HomeWidgetManagerFactory.setHomeAdvWidgetManagerInstance(manager);
        }
    }

    /**
     * Forwards managed-profile added and removed broadcasts to ProfileReceiver, which holds the
     * package handler.
     */
    private void createAndRegisterProfileReceiver() {
        ProfileReceiver profileReceiver = new ProfileReceiver(mPackageHandler);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MANAGED_PROFILE_ADDED);
        intentFilter.addAction(Intent.ACTION_MANAGED_PROFILE_REMOVED);
        registerReceiver(profileReceiver, intentFilter);
    }

    /**
     * Decides the grid configuration state before any model exists. When resource change is off,
     * HomeConfigStateHandler is disabled, so getState reports UNCHANGED and no configuration is
     * loaded. When it is on, a missing saved grid with a zero customization bitmask means first
     * launch. A missing grid with a nonzero bitmask, or a saved "6x6", is UNCHANGED. Any other
     * saved grid, such as "5x5", forces desktop items to be compressed and resets both grids to
     * "6x6". Every enabled case then loads "6x6".
     */
    private void createResourceManager() {
        Context context = getApplicationContext();
        ResourceManager resourceManager = new ResourceManager(context);
        Resources resources = context.getResources();
        boolean resourceChangeEnabled = resources.getBoolean(R.bool.resource_change_active);
        HomeConfigStateHandler.setEnabled(resourceChangeEnabled);
        if (resourceChangeEnabled) {
            ConfigPreferenceManager configPreferenceManager = new ConfigPreferenceManager(context);
            ConfigState configState;
            String currentGrid = configPreferenceManager.getCurrentGrid();
            if (currentGrid == null) {
                int custCompletedBitmask = CustomizationProcess.readCustomization(context);
                if (custCompletedBitmask == 0) {
                    // Customization data does not exist, which means that Home is started for the
                    // first time.
                    configState = ConfigState.ONGOING_FIRST_INITIALIZATION;
                } else {
                    // Customization data exsists in Home DB, which means that Home has been used
                    // before and therefore the old config, default grid in this case (6x6), should
                    // be set.
                    configState = ConfigState.UNCHANGED;
                    configPreferenceManager.setWantedGrid("6x6");
                    configPreferenceManager.setCurrentGrid("6x6");
                }
            } else {
                if ("6x6".equals(currentGrid)) {
                    configState = ConfigState.UNCHANGED;
                } else {
                    UpgradePreferenceManager upgradePreferenceManager
                            = UpgradePreferenceManager.getInstance(context);
                    // This is the only path that compresses desktop items; both grid preferences
                    // are then rewritten, so the next start takes the "6x6" branch.
                    upgradePreferenceManager.forceCompressDesktopItems();
                    // Reset desktop config back to 6x6 as part of this migration.
                    configState = ConfigState.UNCHANGED;
                    configPreferenceManager.setWantedGrid("6x6");
                    configPreferenceManager.setCurrentGrid("6x6");
                }
            }
            HomeConfigStateHandler.setState(configState);
            resourceManager.loadConfiguration("6x6");
        }
        mResourceManager = resourceManager;
    }

    /**
     * Enters when either the stage pair or the desktop pair is missing. Inside, stage models are
     * created only if absent, while both desktop models are built and loaded again on every entry.
     */
    private void createDesktopAndStageModels() {
        if (!areDesktopModelsCreated() || !areStageModelsCreated()) {

            // Models are expected to be built after customization. If they are not, this reports
            // an error through the log and TrackingUtil, but building continues anyway.
            trackCustomizationNotDoneError("Models created before customization done!");

            Context context = getApplicationContext();
            Storage storage = StorageManager.getStorage(context);
            FolderManager folderManager = StorageManager.getFolderManager(context, mPackageHandler,
                    mWorker);
            BadgeManager badgeManager = StorageManager.getBadgeManager(context);
            ShortcutManager shortcutManager = StorageManager.getShortcutManager(context);

            // The widget manager singletons are ensured before the desktop models are constructed.
            initAppWidgetManager();
            initAdvWidgetManager();

            mPackageHandler.load();
            TipManager tipManager = TipManager.getInstance();
            ItemCreator itemCreator = new ItemCreatorImpl(context, mHandler, shortcutManager,
                    folderManager);

            // The automatic desktop's stage callback reads mStageDynamicModel, so that field must
            // be set before the desktop models are created and loaded.
            createStageModels();

            // Make sure the stage models have been created before the desktop models
            mAutomaticDesktopModel = new AutomaticDesktopModel(getApplicationContext(),
                    storage, mPackageHandler, null, badgeManager, folderManager, shortcutManager,
                    tipManager, mResourceManager, itemCreator, mUserSettings,
                    new AutomaticDesktopModel.CallbackForStageItems() {
                        @Override
                        public List<Item> getItems() {
                            // Gives the automatic desktop access to the items of the dynamic
                            // stage model.
                            return mStageDynamicModel.getItems();
                        }
                    });
            mAutomaticDesktopModel.load();
            mManualDesktopModel = new ManualDesktopModel(getApplicationContext(), storage,
                    mPackageHandler, null, badgeManager, folderManager, shortcutManager, tipManager,
                    mResourceManager, itemCreator, mStageAddedDuringUpgrade, mUserSettings);
            mManualDesktopModel.load();

            // Upgrade registration pairs each desktop model with its matching stage model:
            // automatic with dynamic, and manual with fixed.
            if (mStageAddedDuringUpgrade) {
                SoftwareUpgradeUtils.registerForUpgrades(getApplicationContext(),
                        mAutomaticDesktopModel, mAutomaticDesktopModel, mStageDynamicModel);
                SoftwareUpgradeUtils.registerForUpgrades(getApplicationContext(), mManualDesktopModel,
                        mManualDesktopModel, mStageFixedModel);
            }
            // Make sure models exist and then make sure the search icons are there.
            EnsureSearchIconExists.ensureExistOnceModelsAreLoaded(this);
        }
    }

    /**
     * Reports only while customization is not done; after notifyCustomizationDone it does nothing.
     */
    private void trackCustomizationNotDoneError(String warningMessage) {
        if (!isCustomizationDone()) {
            Log.e(LOG_TAG, warningMessage);
            TrackingUtil.trackException(new IllegalStateException(warningMessage));
        }
    }

    /**
     * Creates the dynamic and fixed stage models together, only when either is missing, so
     * getStageModel can build them without the desktop models.
     */
    private void createStageModels() {
        if (!areStageModelsCreated()) {
            Context context = getApplicationContext();
            Storage storage = StorageManager.getStorage(context);
            FolderManager folderManager = StorageManager.getFolderManager(context, mPackageHandler,
                    mWorker);
            BadgeManager badgeManager = StorageManager.getBadgeManager(context);
            ShortcutManager shortcutManager = StorageManager.getShortcutManager(context);

            mPackageHandler.load();
            ItemCreator itemCreator = new ItemCreatorImpl(context, mHandler, shortcutManager,
                    folderManager);
            mStageDynamicModel = new DynamicStageModel(storage, mPackageHandler, null,
                    badgeManager, folderManager, itemCreator, context);
            mStageDynamicModel.load();
            mStageFixedModel = new FixedStageModel(storage, mPackageHandler, null, badgeManager,
                    folderManager, itemCreator, context);
            mStageFixedModel.load();

            // Registers each stage model with the desktop model of the same kind, dynamic with
            // automatic and fixed with manual, using whatever those fields currently hold.
            if (mStageAddedDuringUpgrade) {
                SoftwareUpgradeUtils.registerForUpgrades(getApplicationContext(),
                        mStageDynamicModel, mAutomaticDesktopModel, mStageDynamicModel);
                SoftwareUpgradeUtils.registerForUpgrades(getApplicationContext(), mStageFixedModel,
                        mManualDesktopModel, mStageFixedModel);
            }
        }
    }

    private boolean areDesktopModelsCreated() {
        return mAutomaticDesktopModel != null && mManualDesktopModel != null;
    }

    private boolean areStageModelsCreated() {
        return mStageDynamicModel != null && mStageFixedModel != null;
    }

    public boolean isCustomizationDone() {
        return mCustomizationState == CUSTOMIZATION_DONE;
    }

    /**
     * Handles three cases. If already DONE, it calls the listener at once. If ONGOING, it only
     * queues the listener. If NONE, it queues the listener, marks ONGOING and starts customization
     * once preferences have loaded. A null listener is skipped, so customize(null) only starts the
     * process.
     */
    public void customize(CustomizationListener listener) {
        if (mCustomizationState == CUSTOMIZATION_DONE) {
            if (listener != null) {
                listener.onCustomizationDone();
            }
        } else {
            if (listener != null) {
                mCustomizationListeners.add(listener);
            }
            if (mCustomizationState != CUSTOMIZATION_ONGOING) {
                mCustomizationState = CUSTOMIZATION_ONGOING;

                mHomePreferences.addOnLoadedListener(
                        new HomePreferences.OnPreferencesLoadedListener() {
                            @Override
                            public void onPreferencesLoaded(HomePreferences homePreferences) {

                                // A pending restore request turns the config handler on and marks
                                // a change in progress, then clears the flag so the request
                                // applies to one run only.
                                if (homePreferences.getRestoreCustomization()) {
                                    // Cancel flag for restoring old customization
                                    // Force to replace existing customization
                                    // Force skip of resource migration test
                                    HomeConfigStateHandler.setEnabled(true);
                                    HomeConfigStateHandler.setState(
                                            HomeConfigStateHandler.ConfigState.ONGOING_CHANGE);
                                    homePreferences.setRestoreCustomization(false);
                                }
                                doCustomizationIfNeeded();
                            }
                        });

            }
        }
    }

    /**
     * The null check covers calls made after notifyCustomizationDone has cleared the list;
     * removing an unknown listener does nothing.
     */
    public void removeCustomizationListener(CustomizationListener listener) {
        if (mCustomizationListeners != null) {
            mCustomizationListeners.remove(listener);
        }
    }

    /**
     * Runs the customization process with a factory built from the app's shared objects. The
     * completion callback records the upgrade flag, and it finalizes and broadcasts only when
     * customization succeeded and actually ran. It then destroys the process and notifies
     * listeners whatever the outcome.
     */
    private void doCustomizationIfNeeded() {
        Context context = getApplicationContext();

        Storage storage = StorageManager.getStorage(context);
        FolderManager folderManager = StorageManager.getFolderManager(context, mPackageHandler,
                mWorker);
        initAppWidgetManager();
        initAdvWidgetManager();
        final CustomizationProcess custProcess = new CustomizationProcess();
        ApplicationCustomizationFactory customizationFactory =
                new ApplicationCustomizationFactory(context, mPackageHandler, folderManager, storage,
                        mResourceManager, mUserSettings);
        // initialize comes before listener registration and customize, and destroy is called from
        // the completion callback, so each process object serves one run.
        custProcess.initialize();
        custProcess.addCustomizationListener(new CustomizationProcess.CustomizeListener() {

            @Override
            public void onCustomizationStarted() {
                Log.i(LOG_TAG, "onCustomizationStarted");
            }

            @Override
            public void onCustomizationCompleted(boolean success,
                                                 boolean customizationExecuted,
                                                 boolean stageAddedDuringUpgrade) {
                Log.i(LOG_TAG, "onCustomizationCompleted: success=" + success
                        + ", executed=" + customizationExecuted);
                mStageAddedDuringUpgrade = stageAddedDuringUpgrade;
                if (success && customizationExecuted) {
                    custProcess.finalizeCustomization();
                    // Sent only when customization both succeeded and executed; a skipped or
                    // failed run sends nothing.
                    Intent intent = new Intent("com.sonyericssonm.home.CUSTOMIZATION_DONE");
                    getApplicationContext().sendBroadcast(intent);
                }
                custProcess.destroy();
                // Called on every completion, failure included, so waiting callers are released
                // and can go on to build models.
                notifyCustomizationDone();
            }
        }, mHandler);
        custProcess.customize(context, mPackageHandler, customizationFactory);
    }

    /**
     * Sets DONE before iterating, so a listener that calls isCustomizationDone or customize sees
     * the finished state; the list is then dropped because customize no longer queues once DONE.
     */
    private void notifyCustomizationDone() {
        mCustomizationState = CUSTOMIZATION_DONE;
        for (CustomizationListener listener : mCustomizationListeners) {
            listener.onCustomizationDone();
        }
        mCustomizationListeners = null;
    }
}

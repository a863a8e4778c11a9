/*
 * Hosts the home screen's scene graph. When the scene is created it builds a 3D container holding
 * the background gradient, the desktop, the app tray, an open-folder layer, a removed-items layer
 * and the transfer view, then registers the desktop and app tray as residents. MainViewSwitcher
 * picks the current resident, and showDesktop and showApptray swap it while fading the gradient.
 * Host lifecycle calls go to the current resident or to every resident and are recorded in
 * mLifeCycleState, so residents built later can catch up on start and resume. Size changes are
 * checked against the configured orientation and retried by posting until they agree, then scene
 * margins and resident layouts are refreshed.
 */
package com.midevo.home;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.FocusFinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.midevo.flix.SceneView;
import com.midevo.flix.components.Component;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.viewwrapper.ViewWrapper;
import com.midevo.flix.components.viewwrapper.ViewWrappersRoot;
import com.midevo.grid.Grid;
import com.midevo.home.apptray.AppTray;
import com.midevo.home.apptray.AppTrayDropZoneView;
import com.midevo.home.apptray.AppTrayListener;
import com.midevo.home.apptray.AppTrayPresenter;
import com.midevo.home.badge.BadgeManager;
import com.midevo.home.data.ItemCreator;
import com.midevo.home.desktop.Desktop;
import com.midevo.home.desktop.DesktopListener;
import com.midevo.home.desktop.DesktopPresenter;
import com.midevo.home.folder.FolderManager;
import com.midevo.home.folder.FolderOpener;
import com.midevo.home.mainview.AccessibleTransferHandlerListener;
import com.midevo.home.mainview.MainViewResident;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.model.ResourceHandler;
import com.midevo.home.presenter.view.BackgroundGradient;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.search.SearchableModelsWrapper;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.statistics.StatisticsManager;
import com.midevo.home.storage.Storage;
import com.midevo.home.storage.StorageManager;
import com.midevo.home.tip.TipManager;
import com.midevo.home.transfer.TransferView;
import com.midevo.home.ui.widget.AdvWidgetExceptionHandler;

import java.util.HashSet;
import java.util.Set;

/**
 * This view forms the root of all drawable contents, switching between the desktop and app tray
 * views whenever necessary.
 */

public class MainView extends SceneView
        implements ViewWrappersRoot.ViewWrapperFocusListener,
        HomeKeyboardFocusManager.ViewInteractionConnector, AppTrayListener, DesktopListener {

    private static final String TAG = MainView.class.getSimpleName();

    /**
     * Read once in the constructor. When true, the gradient stays hidden and is never shown or
     * hidden by view switches, and onAttachedToWindow always picks translucent bars.
     */
    private final boolean mEnableTranslucentSystemBars;

    /**
     * Camera perspective of the 3D container, read as a float from a dimension resource.
     */
    private final float mPerspectiveFactor;

    /**
     * Application context used for storage, statistics, resource manager and window service
     * lookups; onSceneCreated casts it to HomeApplication, so the application object must be one.
     */
    protected final Context mApplicationContext;

    protected final IntentHandler mIntentHandler;

    protected final FragmentHandler mFragmentHandler;

    protected final PackageHandler mPackageHandler;

    protected final ResourceHandler mResourceHandler;

    protected final FolderManager mFolderManager;

    protected final BadgeManager mBadgeManager;

    protected final DialogHandler mDialogHandler;

    /**
     * Null until onSceneCreated, which is why startSearch checks it.
     */
    protected MainViewSwitcher mViewSwitcher;

    /**
     * Created in onSceneCreated; the touch-mode listener and the home-button handler null-check
     * it, but other methods use it directly and rely on the scene already existing.
     */
    protected HomeKeyboardFocusManager mKeyboardFocusManager;

    /**
     * Orientation seen by the previous onSceneSizeChanged pass, compared there to decide whether
     * the gradient bitmap must be reloaded.
     */
    protected boolean mLandscape;

    /**
     * Full-screen gradient shown with the desktop and hidden with the app tray, unless translucent
     * system bars are configured.
     */
    private BackgroundGradient mBgGradient;

    /**
     * Resident that receives back, home, search, start, stop, pause, resume and multi-touch calls;
     * null until onSceneCreated sets it to the desktop, then replaced on each view switch.
     */
    private MainViewResident mCurrentMainViewResident;

    private Scene mScene;

    private boolean mDebugFirstDraw = true;

    /**
     * Retry posted by onSizeChanged when size and orientation disagree; kept so a newer size
     * change or onDestroy can remove it, leaving at most one retry queued.
     */
    private Runnable mOnSizeChangedRunnable;

    /**
     * Filled with the desktop and app tray in onSceneCreated. onCreate, onDetach, onDestroy,
     * refreshViewContent, reloadResources and size changes reach every member, while start, stop,
     * pause and resume reach only the current resident.
     */
    private final Set<MainViewResident> mMainViewResidents = new HashSet<>();

    // Lifecycle states: 1 created, 2 destroyed, 3 detached, 4 stopped, 5 paused,
    // 6 started, 7 resumed.
    private int mLifeCycleState = 0;

    private final AdvWidgetExceptionHandler mAdvWidgetExceptionHandler;

    /**
     * True from a primary pointer going down until it goes up or is cancelled; back and home
     * presses are ignored while it is set.
     */
    private boolean mTouching;

    /** Initially true but set to false during the first onSceneSizeChanged(). */
    private boolean mIsInitialSetup = true;

    /**
     * Added last to the container so it stays above the other layers; the desktop, app tray and
     * folder opener all share this one instance.
     */
    protected TransferView mTransferView = null;

    private ItemCreator mItemCreator = null;

    /**
     * Destroyed, resumed and refreshed alongside the residents.
     */
    protected FolderOpener mFolderOpener;

    /**
     * Switching from keyboard navigation to touch drops keyboard focus and stops the focus manager
     * from taking it again.
     */
    private final ViewTreeObserver.OnTouchModeChangeListener mOnTouchModeChangeListener =
            new ViewTreeObserver.OnTouchModeChangeListener() {
        @Override
        public void onTouchModeChanged(boolean isInTouchMode) {
            // The null check covers touch-mode changes that arrive before onSceneCreated has built
            // the focus manager.
            if (isInTouchMode && mKeyboardFocusManager != null) {
                mKeyboardFocusManager.clearFocus();
                mKeyboardFocusManager.setAllowFocus(false);
            }
        }
    };

    /**
     * Only stores collaborators and reads configuration; all scene content is built later in
     * onSceneCreated. The view is made focusable so key events can reach the focus manager
     * installed there as key listener.
     */
    public MainView(Context context,
            IntentHandler intentHandler,
            FragmentHandler fragmentHandler,
            PackageHandler packageHandler,
            ResourceHandler resourceHandler,
            FolderManager folderManager,
            BadgeManager badgeManager,
            DialogHandler dialogHandler,
            ItemCreator itemCreator,
            AdvWidgetExceptionHandler advWidgetExceptionHandler) {
        super(context);
        mApplicationContext = context.getApplicationContext();
        mIntentHandler = intentHandler;
        mFragmentHandler = fragmentHandler;
        mPackageHandler = packageHandler;
        mResourceHandler = resourceHandler;
        mFolderManager = folderManager;
        mBadgeManager = badgeManager;
        mDialogHandler = dialogHandler;
        Resources resources = context.getResources();
        mEnableTranslucentSystemBars = resources.getBoolean(
                R.bool.config_main_screen_uses_translucent_system_bars);
        mItemCreator = itemCreator;
        mAdvWidgetExceptionHandler = advWidgetExceptionHandler;
        TypedValue perspectiveValueTyped = new TypedValue();
        // With resolveRefs true, resource references are followed so getFloat reads the final
        // float value.
        resources.getValue(R.dimen.config_3d_perspective_factor, perspectiveValueTyped, true);
        mPerspectiveFactor = perspectiveValueTyped.getFloat();
        enableFullscreenDrawing();
        setFocusable(true);
        setContentDescription(context.getResources().getString(R.string.home_screen_name));
    }

    /**
     * Delegates to the current resident, so it relies on onSceneCreated having set one.
     */
    @Override
    public boolean focusView() {
        return mCurrentMainViewResident.focusView();
    }

    @Override
    public Component getSpecialCaseFocusComponent(int direction) {
        return mCurrentMainViewResident.getSpecialCaseFocusComponent(direction);
    }

    /**
     * Builds the whole component tree for a new scene. Collaborators are created in dependency
     * order: the focus manager, transfer view and folder opener exist before the desktop and app
     * tray that receive them, and the search wrapper is filled only after both residents exist.
     */
    @Override
    protected void onSceneCreated(final Scene scene, int w, int h) {
        mScene = scene;
        mScene.setAutoInvalidation(0);
        // Applies the DisplayData offsets as scene margins before any child is sized to the scene.
        updateSceneMargins();

        // Create the container view, the only child of scene.
        // Apply a projection to make inner views 3D.
        Component containerView = new Component(scene);
        containerView.setId(R.id.desktop_container_3D);
        containerView.setName("Container3D");
        containerView.setCameraProjection(3);
        containerView.setCameraPerspective(mPerspectiveFactor);
        // With sorting enabled, the order value set on the gradient below decides its draw
        // position among the container's children.
        containerView.setSortingEnabled(true);
        scene.addChild(containerView);
        containerView.setSizeToParent();

        mBgGradient = new BackgroundGradient(scene);
        // SRC mode makes the gradient overwrite the pixels beneath it rather than blend with them.
        mBgGradient.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        mBgGradient.setOrder(-100f);
        containerView.addChild(mBgGradient);
        if (mEnableTranslucentSystemBars) {
            mBgGradient.setVisible(false);
        }

        mKeyboardFocusManager = new HomeKeyboardFocusManager(scene, this);
        mKeyboardFocusManager.setAllowedAngle(160.f);
        mKeyboardFocusManager.setAnglePenalty(0.35f);
        mKeyboardFocusManager.enableAutoAddFocusables(scene);
        Storage storage = StorageManager.getStorage(mApplicationContext);
        // The focus manager becomes this view's focus-change and key listener, so key presses
        // reaching this view drive focus among scene components.
        setOnFocusChangeListener(mKeyboardFocusManager);
        setOnKeyListener(mKeyboardFocusManager);

        // Make sure that scene will always get touches handled.
        scene.setConsumeTouchEvents(true);

        // Transfer view for showing and handling icon transfers between different views
        // (i.e. from desktop to apptray)
        mTransferView = new TransferView(scene);
        mTransferView.addTransferListener(new AccessibleTransferHandlerListener(scene));

        // UI layer handed to the desktop.
        Component cuiLayer = new Component(scene);
        cuiLayer.setName("CuiLayer");
        containerView.addChild(cuiLayer);
        cuiLayer.setSizeTo(scene);

        Resources resources = mApplicationContext.getResources();
        ResourceManager rm = HomeApplication.getResourceManager(mApplicationContext);
        TipManager tipManager = TipManager.getInstance();

        Grid desktopGrid = DesktopPresenter.createDesktopGrid(rm);

        StatisticsManager statisticsManager =
                StorageManager.getStatistics(mApplicationContext, mPackageHandler);
        final UserSettings userSettings =
                ((HomeApplication)mApplicationContext).getUserSettings();

        // Built before the desktop and app tray because both take it as a constructor argument.
        mFolderOpener = new FolderOpener(mScene, storage, mPackageHandler, mBadgeManager,
                mFolderManager, mResourceHandler, statisticsManager, mDialogHandler, mTransferView,
                mKeyboardFocusManager, resources, mItemCreator, userSettings);

        // Shared by the desktop and app tray; their models are added at the end of this method.
        final SearchableModelsWrapper searchableModelsWrapper = new SearchableModelsWrapper();
        final Desktop desktop = new Desktop(scene, mApplicationContext, mPackageHandler,
                mResourceHandler, rm, tipManager, statisticsManager, mTransferView, desktopGrid,
                cuiLayer, mDialogHandler, mItemCreator, mKeyboardFocusManager, mFolderOpener,
                this, containerView, mAdvWidgetExceptionHandler, mIntentHandler, mFragmentHandler,
                searchableModelsWrapper);
        containerView.addChildFirst(desktop.getView()); // Desktop is always behind other layers
        desktop.onAttachedToScene();
        desktop.setVisible(true);

        final Grid appTrayGrid = AppTrayPresenter.createAppTrayGrid(rm);
        // The app tray drop zone accepts a drop when the transferred item can go into a folder or
        // the desktop presenter reports space for a 1 by 1 item.
        final AppTrayDropZoneView.AppTrayDropZoneSpaceCallback appTrayDropZoneSpaceCallback =
                new AppTrayDropZoneView.AppTrayDropZoneSpaceCallback() {
            @Override
            public boolean isSpaceAvailable() {
                return mTransferView.canBePutIntoAFolder()
                        || desktop.getPresenter().isSpaceAvailable(1, 1);
            }
        };
        final AppTray appTray = new AppTray(scene, mApplicationContext, rm,
                appTrayDropZoneSpaceCallback,
                getWidth(), mResourceHandler, mPackageHandler, mFolderManager,
                mBadgeManager, storage, statisticsManager, appTrayGrid,
                mTransferView, mIntentHandler, mFragmentHandler, mDialogHandler, mItemCreator,
                mTransferView, mFolderOpener, mKeyboardFocusManager, this,
                searchableModelsWrapper);
        appTray.attachToContainer(containerView);
        // Starts hidden; the setDesktop call below also hides it, and only showApptray makes it
        // visible.
        appTray.setVisible(false);

        // Layer for holding the opened folder.
        Component openFolderLayer = new Component(scene);
        openFolderLayer.setId(R.id.open_folder_layer);
        containerView.addChild(openFolderLayer);

        // Layer for removed items.
        RemovedItemsLayer removedItems = new RemovedItemsLayer(mScene);
        removedItems.setName("RemovedItems");
        containerView.addChild(removedItems);
        // Negates the scene's position so the layer is not shifted by the scene's offset.
        removedItems.setPosition(-mScene.getX(), -mScene.getY());

        // Ensure that transfer view stays on top.
        containerView.addChild(mTransferView);

        // The scene can be created after the host has already started (6) or resumed (7), so those
        // calls are replayed on the desktop. For example, state 7 makes the desktop get both
        // onStart and onResume; states 1 to 5 replay nothing.
        if (mLifeCycleState == 6 || mLifeCycleState == 7) {
            desktop.onStart();
        }

        if (mLifeCycleState == 7) {
            desktop.onResume();
        }

        // Add desktops and apptray
        mMainViewResidents.add(desktop);
        mMainViewResidents.add(appTray);
        // setDesktop(false) hides the app tray, shows the desktop without animation and returns
        // the desktop as the current resident.
        mViewSwitcher = new MainViewSwitcher(desktop, appTray);
        mCurrentMainViewResident = mViewSwitcher.setDesktop(false);

        searchableModelsWrapper.addModel(appTray.getModel(), 1);
        // Both desktop and stage models are related to the desktop screen. As such, they are
        // grouped into a one screen object.
        searchableModelsWrapper.addModel(desktop.getModel(), 2);
        searchableModelsWrapper.addModel(desktop.getStage().getModel(), 2);

        // Runs the size handler with an old size of 0 by 0 so the new residents get laid out;
        // mIsInitialSetup is still true here, so this first pass skips updateConfiguration.
        onSceneSizeChanged(scene, 0, 0, w, h);
    }

    /**
     * For event 0 it asks the focus manager for the next scene component in the given direction;
     * if there is one, this view takes Android focus and the manager focuses that component.
     * Otherwise FocusFinder searches the whole window, and focus goes to a view found outside the
     * wrapper root, or back to the wrapper when no view is found or the view belongs to the root.
     * Events 1 and 2 change nothing, 3 clears scene focus, and any other value throws.
     */
    @Override
    public void onViewWrapperFocusEvent(ViewWrappersRoot source, int event,
            ViewWrapper component, View viewWrapper, int direction) {

        switch (event) {
            case 0: {
                Component nextComponent = mKeyboardFocusManager.getNext(direction);
                if(nextComponent != null) {
                    // Android focus has to be on this view so that later key events reach its key
                    // listener, the focus manager.
                    requestFocus();
                    // Pass focus to focus manager.
                    mKeyboardFocusManager.focus(nextComponent, direction);
                } else {
                    View nextView = null;
                    // If next component is not in this view tree, let focus manager handle it.
                    View viewRoot = getRootView();
                    if(viewRoot instanceof ViewGroup) {
                        nextView = FocusFinder.getInstance().findNextFocus((ViewGroup)viewRoot,
                                this, direction);
                    }
                    // A view inside the wrapper root would only lead back into the scene's wrapped
                    // views, so that case falls through to returnFocus.
                    if(nextView != null && source.findViewWrapper(nextView) == null) {
                        nextView.requestFocus();
                        // Clears scene focus so no component stays focused while an outside view
                        // holds Android focus.
                        mKeyboardFocusManager.clearFocus();
                    } else {
                        source.returnFocus();
                    }
                }
                break;
            }
            case 1:
                // Keep view wrapper focus.
                break;
            case 2:
                // Keep view wrapper focus.
                break;
            case 3:
                mKeyboardFocusManager.clearFocus();
                break;
            default:
                throw new IllegalArgumentException("Unknown event " + event);
        }
    }

    @Override
    public void closeAppTray(boolean animate) {
        showDesktop(animate);
    }

    /**
     * When touch is enabled, events with more than one pointer also go straight to the current
     * resident. Only events whose action index is 0 update the touching flag and reach the scene;
     * events for other pointers return false without reaching super.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        if(mScene.isTouchEnabled()) {
            // Forward multi-touch events to the current resident.
            if(event.getPointerCount() > 1) {
                mCurrentMainViewResident.onTouchEvent(event);
            }
        }
        int index = event.getActionIndex();
        if (index == 0) {
            // With index 0 the pointer-index bits of getAction are zero, so it equals the masked
            // action and these cases match.
            switch (event.getAction()) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    mTouching = false;
                    break;
                case MotionEvent.ACTION_DOWN:
                    mTouching = true;
                    // A new touch makes the focus manager forget the last keyboard-focused
                    // component.
                    mKeyboardFocusManager.setLastFocused(null);
                    break;
                // The primary pointer lifting while others stay down is passed on as ACTION_UP, so
                // the scene receives it as the end of the gesture.
                case MotionEvent.ACTION_POINTER_UP:
                    // Convert ACTION_POINTER_UP into ACTION_UP.
                    event.setAction(MotionEvent.ACTION_UP);
                    mTouching = false;
                    break;
                default:
            }

            handled = super.onTouchEvent(event);
        }
        return handled;
    }

    /**
     * Returns false before any resident exists or while a finger is down; otherwise the current
     * resident decides whether the press is consumed.
     */
    public boolean onBackButtonPressed() {
        boolean consumed = false;
        if (mCurrentMainViewResident != null && !mTouching) {
            consumed = mCurrentMainViewResident.onBackButtonPressed();
        }
        return consumed;
    }

    /**
     * Ignored while touching. Keyboard focus is cleared even when the resident is not told, and
     * the resident is skipped during an icon transfer or before the transfer view exists.
     */
    public void onHomeButtonPressed(boolean isHomeScreenInFront) {
        if (!mTouching) {
            if (mKeyboardFocusManager != null) {
                mKeyboardFocusManager.clearFocus();
            }
            if (mCurrentMainViewResident != null) {
                if (mTransferView != null && !mTransferView.isInTransfer()) {
                    mCurrentMainViewResident.onHomeButtonPressed(isHomeScreenInFront);
                }
            }
        }
    }

    public void onScreenOff() {
        if (mCurrentMainViewResident != null) {
            mCurrentMainViewResident.onScreenOff();
        }
    }

    /**
     * Reaches only residents already registered; onSceneCreated replays start and resume for the
     * desktop but never this call.
     */
    public void onCreate() {
        for (MainViewResident mainViewResident : mMainViewResidents) {
            mainViewResident.onCreate();
        }
        mLifeCycleState = 1;
    }

    public void onDetach() {
        for (MainViewResident mainViewResident : mMainViewResidents) {
            mainViewResident.onDetach();
        }
        mLifeCycleState = 3;
    }

    /**
     * Touch is disabled before the residents are torn down, a queued size retry is removed, and
     * the draw listener is dropped. Setting state 2 makes any later onSizeChanged return early.
     */
    public void onDestroy() {
        if(mScene != null) {
            mScene.disableTouch();
        }
        for (MainViewResident mainViewResident : mMainViewResidents) {
            mainViewResident.onDestroy();
        }
        if(mTransferView != null) {
            mTransferView.cancelTransfer();
            mTransferView.removeAllListeners();
        }
        if (mFolderOpener != null) {
            mFolderOpener.onDestroy();
        }
        if (mOnSizeChangedRunnable != null) {
            removeCallbacks(mOnSizeChangedRunnable);
            mOnSizeChangedRunnable = null;
        }
        destroyAccessibility();
        mOnDrawListener = null;
        mLifeCycleState = 2;
    }

    /**
     * Only the current resident is started; the recorded state lets onSceneCreated replay the call
     * if the scene does not exist yet.
     */
    public void onStart() {
        if (mCurrentMainViewResident != null) {
            mCurrentMainViewResident.onStart();
        }
        mLifeCycleState = 6;
    }

    public void onStop() {
        if (mCurrentMainViewResident != null) {
            mCurrentMainViewResident.onStop();
        }
        mLifeCycleState = 4;
    }

    /**
     * Touch stays disabled until onResume. An icon transfer in progress is cancelled unless the
     * intent handler reports a pending request.
     */
    public void onPause() {
        // Disable touch input during the pause.
        if (mScene != null) {
            mScene.disableTouch();
        }
        if (mCurrentMainViewResident != null) {
            mCurrentMainViewResident.onPause();
        }
        if (mTransferView != null && !mIntentHandler.isRequestPending()) {
            mTransferView.cancelTransfer();
        }
        mLifeCycleState = 5;
    }

    /**
     * requestLayout queues a fresh layout pass once the view is resumed.
     */
    public void onResume() {
        // Enable touch input. Disabled previously when paused.
        if (mScene != null) {
            mScene.enableTouch();
        }
        if (mCurrentMainViewResident != null) {
            mCurrentMainViewResident.onResume();
        }
        if (mFolderOpener != null) {
            mFolderOpener.onResume();
        }
        mLifeCycleState = 7;
        requestLayout();
    }

    /**
     * Unlike the lifecycle calls, this goes to every resident, not just the current one, and then
     * to the folder opener.
     */
    public void refreshViewContent() {
        for (MainViewResident mainViewResident : mMainViewResidents) {
            mainViewResident.refreshViewContent();
        }
        if (mFolderOpener != null) {
            mFolderOpener.refreshViewContent();
        }
    }

    public void forceLayoutInNextLayoutPass() {
        requestLayout();
    }

    /**
     * Ignored until onSceneCreated has created the switcher and set a current resident.
     */
    public void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData) {
        if (mViewSwitcher != null && mCurrentMainViewResident != null) {
            mCurrentMainViewResident.startSearch(initialQuery, selectInitialQuery, appSearchData);
        }
    }

    /**
     * A retry queued by an earlier call is removed first, so only the latest size is retried.
     * Sizes with a zero side are ignored. If the configured orientation disagrees with the shape,
     * for example 1080x1920 while the configuration says landscape, the same call is posted to run
     * later and repeats until they agree. Otherwise DisplayData is refreshed before super, so
     * anything super triggers reads the new offsets.
     */
    @Override
    protected void onSizeChanged(final int width, final int height, int oldw, int oldh) {
        if(mOnSizeChangedRunnable != null) {
            removeCallbacks(mOnSizeChangedRunnable);
            mOnSizeChangedRunnable = null;
        }
        if (mLifeCycleState == 2) {
            // onDestroy has already been called. Aborting onSizeChanged call.
            return;
        }
        if (width != 0 && height != 0) { // both dims may not be zeroes
            // Configuration configuration is sometimes updated a little after the orientation
            // change has occurred.
            // h > w == portrait
            // w > h == landscape
            Configuration configuration = getResources().getConfiguration();
            int orientation = configuration.orientation;

            // Sanity check - do not enable this runnable if the size and orientation already match
            if ((orientation == Configuration.ORIENTATION_LANDSCAPE && width < height)
                    || (orientation == Configuration.ORIENTATION_PORTRAIT && width > height)) {
                Log.w(TAG, "onSizeChanged failed due to incorrect orientation. " +
                        "Retrying later. " + width + "x" + height + ", orientation=" + orientation);
                mOnSizeChangedRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the nested call, which would otherwise try to remove this
                        // already-running runnable.
                        mOnSizeChangedRunnable = null;
                        Log.w(TAG, "Delayed onSizeChanged: " + width + "x" + height);
                        onSizeChanged(width, height, oldw, oldh);
                    }
                };
                // Retry on the thread that hosts the View.
                post(mOnSizeChangedRunnable);
                return;
            }

            WindowManager wm = (WindowManager)mApplicationContext.getSystemService(
                    Context.WINDOW_SERVICE);
            DisplayData.updateConfiguration(mApplicationContext.getResources(),
                    wm.getDefaultDisplay());
            DisplayData.updateOffsets(width, height);
            super.onSizeChanged(width, height, oldw, oldh);
        }
    }

    /**
     * Width greater than height counts as landscape, so a square size counts as portrait. The
     * gradient bitmap is reloaded only on the first pass or when orientation flips, and only while
     * the gradient is in use. Every pass except the first sends updateConfiguration to all
     * residents; then the current resident is placed at 0,0 and every resident lays itself out
     * relative to it.
     */
    @Override
    protected void onSceneSizeChanged(Scene scene, int oldw, int oldh, int w, int h) {
        if (w == 0 || h == 0) {
            // Both dims may not be zeroes.
            return;
        }
        // Margins are recomputed from DisplayData, which onSizeChanged updates before this runs.
        updateSceneMargins();
        boolean landscape;
        if(w > h) {
            landscape = true;
        } else {
            landscape = false;
        }

        Component containerView = getContainerView();
        containerView.setSizeToParent();

        if (!mEnableTranslucentSystemBars) {
            if (mIsInitialSetup || landscape != mLandscape) {
                mBgGradient.setNinePatchBitmap(R.drawable.background_gradient);
            }
        }
        mBgGradient.setSizeToParent();

        mLandscape = landscape;
        // Keeps the focus manager's orientation in step with the scene's.
        mKeyboardFocusManager.setLandscape(mLandscape);

        if (!mIsInitialSetup) {
            // Tell all attached views about configuration update.
            for (MainViewResident mainViewResident : mMainViewResidents) {
                mainViewResident.updateConfiguration();
            }
        }
        mIsInitialSetup = false;

        // Reset the position of the current resident and lay out all residents.
        mCurrentMainViewResident.setPosition(0, 0);
        for (MainViewResident mainViewResident : mMainViewResidents) {
            mainViewResident.layout(mCurrentMainViewResident);
        }
    }

    /**
     * Asks the system to lay out this view behind the status and navigation bars; OR-ing keeps any
     * flags already set.
     */
    private void enableFullscreenDrawing() {
        setSystemUiVisibility(getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /**
     * Used only when translucent bars are off in both configuration values checked in
     * onAttachedToWindow; the window then draws the bar backgrounds itself instead of using
     * translucent bars.
     */
    private void enableTransparentSystemBars() {
        // Make status/navigation bar transparent
        Window hostWindow = mFragmentHandler.getActivityContext().getWindow();
        hostWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        hostWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    }

    /**
     * Opposite of enableTransparentSystemBars: clears drawn bar backgrounds and sets both
     * translucent flags.
     */
    private void enableTranslucentSystemBars() {
        Window hostWindow = mFragmentHandler.getActivityContext().getWindow();
        hostWindow.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        hostWindow.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }

    /**
     * Listener to call when drawing of this view begins.
     */
    private OnDrawListener mOnDrawListener;

    /**
     * The listener runs before the scene draws and receives the same canvas.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (mOnDrawListener != null) {
            mOnDrawListener.onDrawStart(canvas);
        }
        super.onDraw(canvas);
    }

    /**
     * Top, right and bottom offsets from DisplayData become the scene's inner margins; the left
     * margin is always 0.
     */
    private void updateSceneMargins() {
        getScene().setInnerMargin(0, DisplayData.getTopOffset(), DisplayData.getRightOffset(),
                DisplayData.getBottomOffset());
    }

    /**
     * Finds the container by the id assigned to it in onSceneCreated.
     */
    protected Component getContainerView() {
        return getScene().findById(R.id.desktop_container_3D);
    }

    /**
     * Uses the switcher, gradient and scene without checks, so it relies on onSceneCreated having
     * run. Invalidating the scene makes the switch get drawn.
     */
    public void showDesktop(boolean animate) {
        mCurrentMainViewResident = mViewSwitcher.setDesktop(animate);

        if (!mEnableTranslucentSystemBars) {
            mBgGradient.show(animate);
        }

        mScene.invalidate();
    }

    @Override
    public void showApptray(boolean animate, boolean animateBackground) {
        // animateBackground takes effect only when animate is also true, since the switcher
        // combines them.
        mCurrentMainViewResident = mViewSwitcher.setAppTray(animate, animateBackground);

        if (!mEnableTranslucentSystemBars) {
            mBgGradient.hide(animate);
        }

        mScene.invalidate();
    }

    /**
     * Every resident is asked to reload resources, not only the current one.
     */
    public void reloadResources() {
        for (MainViewResident mainViewResident : mMainViewResidents) {
            mainViewResident.updateResources();
        }
    }

    /**
     * Bars become translucent when configured or when the disable resource is false, and
     * transparent otherwise. The touch-mode listener is added here and removed in
     * onDetachedFromWindow, so each attach has a matching removal.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mEnableTranslucentSystemBars || !getResources().getBoolean(
                R.bool.config_disable_translucent_system_bars) ) {
            enableTranslucentSystemBars();
        } else {
            enableTransparentSystemBars();
        }
        if (mCurrentMainViewResident != null) {
            mCurrentMainViewResident.onAttachedToWindow();
        }
        getViewTreeObserver().addOnTouchModeChangeListener(mOnTouchModeChangeListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnTouchModeChangeListener(mOnTouchModeChangeListener);
        super.onDetachedFromWindow();
    }

    /**
     * The result of super is discarded and true returned, so hover events count as handled even if
     * no component took them.
     */
    @Override
    protected boolean dispatchHoverEvent(MotionEvent ev) {
        // Scene supports hover events.
        super.dispatchHoverEvent(ev);
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Always report touch events as handled.
        super.dispatchTouchEvent(ev);
        return true;
    }

    /**
     * Sets a listener to notify about redrawing.
     * @param listener the listener to notify, or {@code NULL} to disable notification
     */
    public void setOnDrawListener(OnDrawListener listener) {
        mOnDrawListener = listener;
    }

    /**
     * Layer for removed items. It does not dispatch touch or hover events.
     */
    private static class RemovedItemsLayer extends Component
            implements Scene.Touchable.Dispatcher {

        public RemovedItemsLayer(Scene scene) {
            super(scene);
        }

        @Override
        public boolean onDispatchTouchEvent(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onDispatchHoverEvent(MotionEvent event) {
            return false;
        }
    }

}

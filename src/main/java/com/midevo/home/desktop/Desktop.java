/*
 * Builds and wires the home screen: a stage (dock) with its own grid, the shared desktop model
 * with a presenter, adapter and view, an app tray button centred on the stage, a delete drop zone
 * and a floating CUI button. The constructor creates these parts in dependency order, and
 * onAttachedToScene later connects the adapter. Presenter state changes (NORMAL, EDIT, the CUI
 * menus) and transfer start and end decide what is visible, and keep the stage's edit and transfer
 * modes in step with the desktop. show and hide run slide-and-fade animations that also drive the
 * onStart/onResume and onPause/onStop callbacks. layout places every part relative to the scene
 * and the stage, and onDestroy removes the listeners added during construction.
 */
package com.midevo.home.desktop;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.accessibility.KeyboardFocusManager;
import com.midevo.flix.components.util.ComponentAnimation;
import com.midevo.flix.components.util.Layouter;
import com.midevo.flix.components.viewwrapper.ViewWrapper;
import com.midevo.flix.util.Animation;
import com.midevo.grid.Grid;
import com.midevo.home.DialogHandler;
import com.midevo.home.DisplayData;
import com.midevo.home.FragmentHandler;
import com.midevo.home.HomeApplication;
import com.midevo.home.IntentHandler;
import com.midevo.home.LifeCycleBase;
import com.midevo.home.R;
import com.midevo.home.cui.CuiGridHandler;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemCreator;
import com.midevo.home.deletearea.screenwrapper.DeleteDropZoneScreenWrapper;
import com.midevo.home.deletearea.screenwrapper.DeleteDropZoneWrapper;
import com.midevo.home.desktop.cui.CuiPresenterListener;
import com.midevo.home.folder.FolderOpener;
import com.midevo.home.mainview.MainViewResident;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.model.ResourceHandler;
import com.midevo.home.model.ResourceItem;
import com.midevo.home.presenter.view.IconLabelView;
import com.midevo.home.presenter.view.ItemViewCreatorBase;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.search.DesktopAndStageSearchHandler;
import com.midevo.home.search.SearchableModelsWrapper;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.stage.Stage;
import com.midevo.home.stage.StagePresenter;
import com.midevo.home.statistics.StatisticsManager;
import com.midevo.home.tip.TipManager;
import com.midevo.home.transfer.TransferHandler;
import com.midevo.home.transfer.TransferView;
import com.midevo.home.transfer.Transferable;
import com.midevo.home.tutorial.Tutorial;
import com.midevo.home.tutorial.tutorials.UpgradeStageTutorial;
import com.midevo.home.ui.pageview.PageItemView;
import com.midevo.home.ui.pageview.PageItemViewListener;
import com.midevo.home.ui.widget.AdvWidgetExceptionHandler;
import com.midevo.home.util.LayoutUtils;
import com.midevo.home.util.SoftwareUpgradeUtils;

public class Desktop extends LifeCycleBase implements MainViewResident, TransferView.TransferViewListener {

    private final Scene mScene;
    private final Context mApplicationContext;
    private final DesktopModel mDesktopModel;
    private final FolderOpener mFolderOpener;
    private final TransferView mTransferView;
    private final KeyboardFocusManager mKeyboardFocusManager;
    private final DesktopListener mDesktopListener;
    private final UserSettings mUserSettings;
    private final FragmentHandler mFragmentHandler;
    private final DeleteDropZoneScreenWrapper mDeleteDropZoneScreenWrapper;
    private final SoftwareUpgradeUtils.SoftwareUpgradeListener mSoftwareUpgradeListener;

    private DesktopAdapter mDesktopAdapter;
    private DesktopPresenter mDesktopPresenter;
    private DesktopView mDesktopView;
    private Stage mStage;
    private StagePresenter.StagePresenterListener mStagePresenterListener;
    /**
     * Non-null only from the time an upgrade tutorial is started until its onTutorialFinished
     * callback clears it, so isStageUpgradeTutorialInProgress reads false when it is null.
     */
    private Tutorial mStageUpgradeTutorial;
    private ScaleGestureDetector mScaleGestureDetector;

    private IconLabelView mAppTrayButtonView;
    private ItemViewCreatorBase mAppTrayButtonViewCreator;
    private CuiFocusComponent mCuiFocusComponent;

    protected ComponentAnimation mAppTrayButtonAnimation;
    /**
     * Replaced on every show and hide. The previous instance is removed from the scene first, so
     * two slide animations never run at once.
     */
    protected ComponentAnimation mDesktopAnim;

    private ViewWrapper mCuiFabView;
    private ComponentAnimation mCuiFabAnimation;
    /**
     * Starts true so that the first setCuiFabVisible(false, false) in createCuiFab really runs the
     * hide path; hideCuiFab acts only while this flag is true.
     */
    private boolean mCuiFabIsVisible = true;

    /**
     * The stronger deceleration (factor 1.5) is used for the desktop slide in show and hide. The
     * factor 1 curve is used for the scale-and-fade of the app tray button and the CUI button.
     */
    private static final Interpolator DESKTOP_APPTRAY_ANIM_MOVE_INTERPOLATOR = new DecelerateInterpolator(
            1.5f);
    private static final Interpolator MOVE_ITEM_ANIM_INTERPOLATOR = new DecelerateInterpolator(1f);

    /**
     * Construction order matters. mUserSettings is read by createStage, and the presenter must
     * exist before createDesktopView registers it as a listener. The delete drop zone needs
     * mDesktopView, and createAppTrayButton reads the stage model.
     */
    public Desktop(Scene scene, Context applicationContext,
            PackageHandler packageHandler, ResourceHandler resourceHandler,
            ResourceManager resourceManager, TipManager tipManager,
            StatisticsManager statManager, TransferView transferView,
            Grid desktopGrid, Component cuiLayer, DialogHandler dialogHandler,
            ItemCreator itemCreator, KeyboardFocusManager keyboardFocusManager,
            FolderOpener folderOpener, DesktopListener desktopListener,
            Component containerView,
            AdvWidgetExceptionHandler advWidgetExceptionHandler,
            IntentHandler intentHandler, FragmentHandler fragmentHandler,
            SearchableModelsWrapper searchableModelsWrapper) {
        mScene = scene;
        mApplicationContext = applicationContext;
        mTransferView = transferView;
        mDesktopListener = desktopListener;
        mFolderOpener = folderOpener;
        mKeyboardFocusManager = keyboardFocusManager;
        mFragmentHandler = fragmentHandler;
        // Registered with the shared SoftwareUpgradeUtils instance here and removed again in
        // onDestroy.
        mSoftwareUpgradeListener = createUpgradeListener();
        SoftwareUpgradeUtils.getInstance().setSoftwareUpgradeListener(
                mSoftwareUpgradeListener);

        // The application context must be a HomeApplication, otherwise this cast throws
        // ClassCastException.
        HomeApplication homeApplication = (HomeApplication) applicationContext;
        // One handler instance is passed to both the adapter (through createPresenter) and the
        // view (through createDesktopView), so both use the same touch-consumption object.
        DesktopTouchConsumedHandler touchConsumedHandler = new DesktopTouchConsumedHandler();

        mUserSettings = homeApplication.getUserSettings();

        createStage(scene, resourceManager, packageHandler, resourceHandler,
                statManager, itemCreator, containerView, intentHandler,
                dialogHandler, fragmentHandler, searchableModelsWrapper);

        // The model comes from the application object rather than being created here. It gets the
        // resource handler before activateModel is called.
        mDesktopModel = homeApplication.getDesktopModel();
        mDesktopModel.setResourceHandler(resourceHandler);
        mDesktopModel.activateModel();
        // The return value is not used; createPresenter assigns mDesktopPresenter and
        // mDesktopAdapter itself.
        createPresenter(packageHandler, resourceHandler, statManager,
                transferView, desktopGrid, cuiLayer, dialogHandler,
                itemCreator, keyboardFocusManager, tipManager, folderOpener,
                advWidgetExceptionHandler, intentHandler, fragmentHandler,
                searchableModelsWrapper, touchConsumedHandler);
        createDesktopView(resourceManager, mDesktopModel.getPreferences(),
                touchConsumedHandler);

        mDesktopPresenter.setStageView(mStage.getView());

        // One search handler, built over the stage model and both presenters, is given to the
        // desktop presenter and the stage presenter, so the two share it.
        DesktopAndStageSearchHandler desktopAndStageSearchHandler = new DesktopAndStageSearchHandler(
                mStage.getModel(), mDesktopPresenter, mStage.getPresenter());
        mDesktopPresenter.setSearchHandler(desktopAndStageSearchHandler);
        mStage.getPresenter().setSearchHandler(desktopAndStageSearchHandler);

        createAppTrayButton(scene, resourceManager, containerView);

        // Needs mDesktopView, so it can only be built after createDesktopView.
        mDeleteDropZoneScreenWrapper = new DeleteDropZoneWrapper(scene,
                mDesktopView, dialogHandler, fragmentHandler);
        mDesktopPresenter
                .setDeleteAreaScreenWrapper(mDeleteDropZoneScreenWrapper);

        // Created last. createCuiFab builds nothing when the fragment handler has no activity
        // context.
        createCuiFab(containerView);
    }

    /**
     * onStageAdded starts an UpgradeStageTutorial only when none is active, so repeated events
     * during a running tutorial are ignored. When the tutorial finishes, its listener detaches
     * itself and clears the field, so a later event can start a new tutorial.
     */
    private SoftwareUpgradeUtils.SoftwareUpgradeListener createUpgradeListener() {
        return new SoftwareUpgradeUtils.SoftwareUpgradeListener() {
            @Override
            public void onStageAdded() {
                if (mStageUpgradeTutorial == null) {
                    mStageUpgradeTutorial = new UpgradeStageTutorial(mScene,
                            mStage, mDesktopView);
                    mStageUpgradeTutorial
                            .setTutorialListener(new Tutorial.TutorialListener() {
                                @Override
                                public void onTutorialStart() {
                                }

                                @Override
                                public void onTutorialFinished() {
                                    mStageUpgradeTutorial.setTutorialListener(null);
                                    mStageUpgradeTutorial = null;
                                }
                            });
                    mStageUpgradeTutorial.start();
                }
            }
        };
    }

    /**
     * Builds the stage with its own grid and registers a listener that turns stage events into
     * desktop presenter calls. The listener reads mDesktopModel, mDesktopPresenter and
     * mDeleteDropZoneScreenWrapper, which are assigned later in the constructor; it only reads
     * them when a callback runs.
     */
    private void createStage(Scene scene, ResourceManager resourceManager,
            PackageHandler packageHandler, ResourceHandler resourceHandler,
            StatisticsManager statisticsManager, ItemCreator itemCreator,
            Component containerView, IntentHandler intentHandler,
            DialogHandler dialogHandler, FragmentHandler fragmentHandler,
            SearchableModelsWrapper searchableModelsWrapper) {
        Grid stageGrid = StagePresenter.createStageGrid(resourceManager);
        mStage = new Stage(scene, mApplicationContext, packageHandler,
                resourceHandler, statisticsManager, stageGrid, mTransferView,
                itemCreator, mFolderOpener, mUserSettings, intentHandler,
                dialogHandler, fragmentHandler, searchableModelsWrapper);
        mStagePresenterListener = new StagePresenter.StagePresenterListener() {
            @Override
            public void onLongPressItem(Item item) {
                // The drop zone is shown only for items the desktop model reports as removable.
                // Whether it can be cancelled comes from the current transfer.
                if (mDesktopModel.isItemRemovable(item)) {
                    mDeleteDropZoneScreenWrapper.show(mTransferView
                            .isCancellable());
                }
            }

            @Override
            public void onEditModeEnter() {
                // Switches to EDIT only from NORMAL, so a CUI menu state is not overwritten.
                // isItemRemovable is asked with no item. The first flag is true only when that
                // check passes and a transfer is running, and cancellation is always reported as
                // false here.
                if (mDesktopPresenter.isInNormalState()) {
                    mDesktopPresenter.setState(DesktopPresenter.DesktopState.EDIT);
                    boolean isItemRemovable = mDesktopModel
                            .isItemRemovable(null);
                    mDesktopPresenter.updateTopComponentsVisibility(
                            isItemRemovable && mTransferView.isInTransfer(),
                            false);
                }
            }

            @Override
            public void onEditModeExit() {
                // Any state other than NORMAL, including a CUI menu state, is reset to NORMAL when
                // the stage leaves edit mode.
                if (!mDesktopPresenter.isInNormalState()) {
                    mDesktopPresenter.setState(DesktopPresenter.DesktopState.NORMAL);
                }
            }

            @Override
            public void onTransferModeEnter() {
                mDesktopPresenter.enterTransferMode();
            }

            @Override
            public void onTransferModeExit() {
                mDesktopPresenter.exitTransferMode();
            }
        };
        mStage.addStagePresenterListener(mStagePresenterListener);
        containerView.addChild(mStage.getView());
    }

    private void createAppTrayButton(Scene scene,
            ResourceManager resourceManager, Component containerView) {
        // Builds the button view from fixed resources (icon, label, id, content description) and
        // ignores the item arguments, which is why it can be called with null. The label's line
        // count follows the stage model's page view name, so a configuration update refreshes it
        // and lays the button out again.
        mAppTrayButtonViewCreator = new ItemViewCreatorBase(resourceManager,
                mUserSettings) {
            @Override
            public PageItemView createPageItemView(Item item,
                    ResourceItem resourceItem, Scene scene,
                    PageItemViewListener listener) {
                Resources res = mResourceManager.getResources();
                Bitmap appTrayIcon = mResourceManager
                        .getBitmap(R.drawable.ic_apptray_button);
                String appTrayLabel = res.getString(R.string.apptray_button_label);
                String pageViewName = mStage.getModel().getPageViewName();
                IconLabelView view = new IconLabelView(scene, null,
                        appTrayIcon, appTrayLabel, true,
                        getItemViewTextLines(pageViewName), listener);
                view.setName("AppTrayButton");
                view.setId(R.id.app_tray);
                view.setContentDescription(res
                        .getString(R.string.apptray_button_content_description));
                view.setCameraProjection(2);
                view.setAnimateClick(false);
                updatePageItemView(view, item, resourceItem);
                return view;
            }

            @Override
            public void updateConfiguration(ResourceManager rm) {
                super.updateConfiguration(rm);
                // Guards against a configuration update arriving before createAppTrayButton has
                // assigned the button view.
                if (mAppTrayButtonView != null) {
                    updatePageItemView(mAppTrayButtonView, null, null);
                    layoutAppTrayButton();
                }
            }

            @Override
            public void updatePageItemView(PageItemView pageItemView,
                    Item item, ResourceItem resourceItem) {
                IconLabelView iconLabelView = (IconLabelView) pageItemView;
                String pageViewName = mStage.getModel().getPageViewName();
                updateViewParameters(pageViewName, iconLabelView);
                iconLabelView
                        .setNumberOfTextLines(getItemViewTextLines(pageViewName));
            }
        };

        // Called with a null item and resource item; the overridden creator above ignores both.
        mAppTrayButtonView = (IconLabelView) mAppTrayButtonViewCreator
                .createPageItemView(null, null, scene,
                        new PageItemViewListener() {

                            @Override
                            public void onLongPress(PageItemView pressedView,
                                    float absoluteX, float absoluteY) {
                                // ignored
                            }

                            @Override
                            public void onClicked(PageItemView clickedView) {
                                // The second argument is true when the desktop is in NORMAL state
                                // or its view has dimming disabled.
                                mDesktopListener.showApptray(
                                        true,
                                        mDesktopPresenter.isInNormalState()
                                                || !mDesktopView.isDimmingEnabled());
                            }
                        });
        // The finish listener resets alpha and scaling to 1. A hide animation ends at scale 1.3
        // and alpha 0, and without this reset the next show done without animation would start
        // from those values.
        mAppTrayButtonAnimation = new ComponentAnimation(mAppTrayButtonView);
        mAppTrayButtonAnimation.addListener(new Animation.Listener() {

            @Override
            public void onStart(Animation animation) {
                // do nothing
            }

            @Override
            public void onFinish(Animation animation) {
                mAppTrayButtonView.setDescendantAlpha(1f);
                mAppTrayButtonView.setScaling(1f);
            }
        });
        containerView.addChild(mAppTrayButtonView);
    }

    /**
     * Inflates the FAB from an Android layout, wraps it in a ViewWrapper for the scene and makes a
     * tap open the CUI main menu. Without an activity context nothing is created.
     */
    private void createCuiFab(Component containerView) {
        Context activityContext = mFragmentHandler.getActivityContext();
        if (activityContext != null) {
            LayoutInflater layoutInflater = LayoutInflater
                    .from(activityContext);
            View cuiFabLayout = layoutInflater.inflate(R.layout.cui_fab, null);
            FloatingActionButton cuiFab = (FloatingActionButton) cuiFabLayout
                    .findViewById(R.id.fab);
            cuiFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDesktopPresenter
                            .openCuiMenu(CuiGridHandler.CuiGridType.GRID_MAIN_MENU);
                }
            });
            mCuiFabView = new ViewWrapper(mScene, cuiFabLayout);
            mCuiFabView.setId(R.id.cui_fab);
            mCuiFabView.setAutoUpdateViewBounds(true);
            // Starts hidden. The call passes anim false because mCuiFabAnimation is only created
            // below, and hideCuiFab touches the animation only when asked to animate.
            setCuiFabVisible(false, false);
            containerView.addChild(mCuiFabView);

            mCuiFabAnimation = new ComponentAnimation(mCuiFabView);
            mCuiFabAnimation.addListener(new Animation.Listener() {

                @Override
                public void onStart(Animation animation) {
                    // do nothing
                }

                @Override
                public void onFinish(Animation animation) {
                    // Restores full alpha and scale after each show or hide run, matching the app
                    // tray button's listener.
                    mCuiFabView.setDescendantAlpha(1f);
                    mCuiFabView.setScaling(1f);
                }
            });
        }
    }

    @Override
    public Component getView() {
        return mDesktopView;
    }

    public DesktopPresenter getPresenter() {
        return mDesktopPresenter;
    }

    public DesktopModel getModel() {
        return mDesktopModel;
    }

    public Stage getStage() {
        return mStage;
    }

    /**
     * Uses the application-wide WallpaperWorker instance. The adapter observes the model and the
     * presenter listens for widget id updates; onDestroy removes both registrations.
     */
    private DesktopPresenter createPresenter(PackageHandler packageHandler,
            ResourceHandler resourceHandler, StatisticsManager statManager,
            TransferHandler transferHandler, Grid grid, Component cuiLayer,
            DialogHandler dialogHandler, ItemCreator creator,
            KeyboardFocusManager keyboardFocusManager, TipManager tipManager,
            FolderOpener folderOpener,
            AdvWidgetExceptionHandler advWidgetExceptionHandler,
            IntentHandler intentHandler, FragmentHandler fragmentHandler,
            SearchableModelsWrapper searchableModelsWrapper,
            DesktopTouchConsumedHandler touchConsumedHandler) {
        WallpaperWorker wallpaperWorker = WallpaperWorker
                .getInstance(mApplicationContext);
        mDesktopPresenter = new DesktopPresenter(mScene, wallpaperWorker,
                mDesktopModel, statManager, resourceHandler, transferHandler,
                packageHandler, grid, cuiLayer, dialogHandler, creator,
                keyboardFocusManager, tipManager, advWidgetExceptionHandler,
                mUserSettings, intentHandler, fragmentHandler, searchableModelsWrapper);
        mDesktopAdapter = new DesktopAdapter(mScene, mDesktopModel,
                mDesktopPresenter, touchConsumedHandler);
        mDesktopModel.addModelObserver(mDesktopAdapter);
        mDesktopModel.addUpdateWidgetIdsListener(mDesktopPresenter);
        mDesktopPresenter.setFolderOpener(folderOpener);
        return mDesktopPresenter;
    }

    /**
     * The view gets its own desktop grid, and the presenter is registered for every kind of view
     * event; onDestroy undoes each of these registrations. setView is called at the end, after all
     * listeners on the view are in place.
     */
    private void createDesktopView(ResourceManager res,
            DesktopPreferences desktopPreferences,
            DesktopTouchConsumedHandler touchConsumedHandler) {
        Grid grid = DesktopPresenter.createDesktopGrid(res);
        mDesktopView = new DesktopView(mScene, grid, mUserSettings,
                desktopPreferences, touchConsumedHandler);
        mDesktopView.addItemClickListener(mDesktopPresenter);
        mDesktopView.addInteractionListener(mDesktopPresenter);
        mDesktopView.addPageViewGroupListener(mDesktopPresenter);
        mDesktopView.addTouchListener(mDesktopPresenter);
        mDesktopView.addSelectionListener(mDesktopPresenter);
        mDesktopView.setSelectHomePageListener(mDesktopPresenter);
        mDesktopView.setDeletePageListener(mDesktopPresenter);
        mDesktopView.setResizableFrameListener(mDesktopPresenter);

        // Applies the top, right and bottom system bar insets from DisplayData as inner margins;
        // the left margin is always 0.
        updateStatusAndNavBarMargins();

        // Invisible focus target laid out over the desktop; it opens the CUI main menu when it
        // gains keyboard focus.
        mCuiFocusComponent = new CuiFocusComponent(mScene);
        mCuiFocusComponent.setName("CuiFocusComponent");
        mDesktopView.addChild(mCuiFocusComponent);

        // The presenter acts as the scale gesture listener. Touch events reach this detector only
        // through onTouchEvent.
        mScaleGestureDetector = new ScaleGestureDetector(mApplicationContext,
                mDesktopPresenter);

        mDesktopPresenter.addCuiListener(new CuiPresenterListener() {
            @Override
            public void onLongPressItem() {
                // A long press inside the CUI brings the stage back with animation.
                showStage(true);
            }
        });

        mDesktopPresenter
                .addDesktopPresenterListener(new DesktopPresenter.DesktopPresenterListener() {
                    @Override
                    public void onLongPressItem(Item item) {
                        // A long press while a CUI menu is open closes the menu and shows the
                        // stage again.
                        if (mDesktopPresenter.isCuiMenuOpen()) {
                            mDesktopPresenter.hideCuiMenu();
                            showStage(true);
                        }
                    }

                    // The first switch handles the state being left and the second the state being
                    // entered. For example, EDIT to CUI_MAIN_MENU first hides the FAB, then hides
                    // the focus layer, delete zone, stage and app tray button and puts the stage
                    // into edit mode. CUI_MAIN_MENU to CUI_SUB_MENU changes nothing, because both
                    // guards see a CUI state on each side.
                    @Override
                    public void onStateChanged(DesktopPresenter.DesktopState oldState,
                            DesktopPresenter.DesktopState newState) {
                        switch (oldState) {
                            case CUI_MAIN_MENU:
                            case CUI_SUB_MENU:
                                // Restores the stage, the app tray button and the focus layer only
                                // when the CUI menus are left for a state outside them.
                                if (!(newState == DesktopPresenter.DesktopState.CUI_MAIN_MENU
                                        || newState == DesktopPresenter.DesktopState.CUI_SUB_MENU)) {
                                    showStage(true);
                                    setAppTrayButtonVisible(true, true);
                                    mCuiFocusComponent.setVisible(true);
                                }
                                // Going from a CUI menu straight to EDIT also needs the FAB,
                                // because the entering EDIT branch below may skip it during a
                                // transfer.
                                if (newState == DesktopPresenter.DesktopState.EDIT) {
                                    setCuiFabVisible(true, true);
                                }
                                break;
                            case EDIT:
                                setCuiFabVisible(false, true);
                                break;
                            default:
                                break;
                        }

                        StagePresenter stagePresenter = mStage.getPresenter();
                        switch (newState) {
                            case CUI_MAIN_MENU:
                            case CUI_SUB_MENU:
                                if (!(oldState == DesktopPresenter.DesktopState.CUI_MAIN_MENU
                                        || oldState == DesktopPresenter.DesktopState.CUI_SUB_MENU)) {
                                    mCuiFocusComponent.setVisible(false);
                                    mDeleteDropZoneScreenWrapper.hide();
                                    hideStage(true);
                                    setAppTrayButtonVisible(false, true);
                                    if (!stagePresenter.isInEditMode()) {
                                        stagePresenter.enterEditMode();
                                    }
                                }
                                break;
                            case NORMAL:
                                if (stagePresenter.isInEditMode()) {
                                    stagePresenter.exitEditMode();
                                }
                                break;
                            case EDIT:
                                // During a transfer the FAB stays hidden; onTransferEnd shows it
                                // once the transfer ends in edit mode.
                                if (!mTransferView.isInTransfer()) {
                                    setCuiFabVisible(true, true);
                                }
                                if (!stagePresenter.isInEditMode()) {
                                    stagePresenter.enterEditMode();
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onTransferModeEnter() {
                        StagePresenter stagePresenter = mStage.getPresenter();
                        stagePresenter.enterTransferMode();
                    }

                    @Override
                    public void onTransferModeExit() {
                        StagePresenter stagePresenter = mStage.getPresenter();
                        stagePresenter.exitTransferMode();
                    }
                });

        mDesktopPresenter.setView(mDesktopView);
    }

    @Override
    public void updateConfiguration() {
        // Builds a fresh desktop grid from the current resources and pushes it to both presenter
        // and view, then refreshes the drop zone, the stage, the app tray button and any running
        // tutorial.
        ResourceManager rm = HomeApplication.getResourceManager(mScene
                .getContext());
        Grid grid = DesktopPresenter.createDesktopGrid(rm);
        mDesktopPresenter.updateConfiguration(grid);
        mDesktopView.updateConfiguration(grid);
        mDeleteDropZoneScreenWrapper.updateConfiguration();
        mStage.updateConfiguration();
        if (mAppTrayButtonView != null) {
            mAppTrayButtonViewCreator.updateConfiguration(rm);
        }
        if (isStageUpgradeTutorialInProgress()) {
            mStageUpgradeTutorial.updateConfiguration();
        }
    }

    /**
     * Dispatches to showCuiFab or hideCuiFab, which both do nothing when the FAB is already in the
     * requested state.
     */
    public void setCuiFabVisible(boolean cuiFabVisible, boolean anim) {
        if (cuiFabVisible) {
            showCuiFab(anim);
        } else {
            hideCuiFab(anim);
        }
    }

    public void setAppTrayButtonVisible(boolean appTrayButtonVisible, boolean anim) {
        // The desktop preferences can veto the button. When they do, it is hidden without
        // animation, whatever was requested.
        if (mDesktopModel.getPreferences().allowAppTrayKeyToBeVisible()) {
            if (appTrayButtonVisible) {
                showAppTrayButton(anim);
            } else {
                hideAppTrayButton(anim);
            }
        } else {
            hideAppTrayButton(false);
        }
    }

    /**
     * False when the view does not exist or is hidden, before the view's own home page check is
     * asked.
     */
    public boolean isOnHomePage() {
        return mDesktopView != null && mDesktopView.isVisible()
                && mDesktopView.isOnHomePage();
    }

    private boolean isStageUpgradeTutorialInProgress() {
        return mStageUpgradeTutorial != null
                && mStageUpgradeTutorial.isInProgress();
    }

    /**
     * Returns false only when no folder is open and the focus manager finds no component near the
     * centre of the scene.
     */
    @Override
    public boolean focusView() {
        boolean result = true;
        if (mFolderOpener.hasFolderOpen()) {
            // focus on folder
            mKeyboardFocusManager.focus(mFolderOpener.getOpenFolderView());
        } else {
            // focus on screen center
            Component focusComponent = mKeyboardFocusManager.findClosest(
                    0.5f * mScene.getWidth(), 0.5f * mScene.getHeight());
            if (focusComponent != null) {
                mKeyboardFocusManager.focus(focusComponent);
            } else {
                result = false;
            }
        }
        return result;
    }

    @Override
    public void onHomeButtonPressed(boolean dispatched) {
        if (mFolderOpener.hasFolderOpen()) {
            // The folder's close call gets true only when the press was dispatched and the desktop
            // is on its home page.
            mFolderOpener.close(dispatched && isOnHomePage());
        }
        if (dispatched) {
            // The presenter is told about the press only when it was dispatched.
            mDesktopPresenter.homeButtonPressed();
        }
    }

    @Override
    public void onScreenOff() {
        mDesktopPresenter.onScreenOff();
    }

    @Override
    public void setPosition(float x, float y) {
        mDesktopView.setPosition(x, y);
    }

    /**
     * The view is sized to its parent before anything is placed on it. When another resident is
     * the reference, this view's top centre is anchored to the reference's bottom centre. The app
     * tray button and the FAB are placed relative to the stage, so layoutStage must run before
     * them.
     */
    @Override
    public void layout(MainViewResident reference) {
        mDesktopView.setSizeToParent();
        updateStatusAndNavBarMargins();
        if (reference != this) {
            Layouter.place(getView(), 0.5f, 0f, reference.getView(), 0.5f, 1f);
        }
        layoutStage();
        mDesktopView.layoutDesktop();
        Layouter.place(mCuiFocusComponent, mDesktopView, 101f, 101f);
        layoutAppTrayButton();
        if (isStageUpgradeTutorialInProgress()) {
            mStageUpgradeTutorial.layout();
        }
        mDeleteDropZoneScreenWrapper.layout();
        layoutCuiFab();
    }

    private void updateStatusAndNavBarMargins() {
        mDesktopView.setInnerMargin(0, DisplayData.getTopOffset(),
                DisplayData.getRightOffset(), DisplayData.getBottomOffset());
    }

    @Override
    public void updateResources() {
        mDesktopModel.updateResources();
    }

    @Override
    public Component getSpecialCaseFocusComponent(int direction) {
        // Only upward focus moves have a special target, the app tray button; every other
        // direction returns null.
        return direction == View.FOCUS_UP ? mAppTrayButtonView : null;
    }

    @Override
    public void startSearch(String initialQuery, boolean selectInitialQuery,
            Bundle appSearchData) {
        mDesktopPresenter.startSearch(initialQuery, selectInitialQuery,
                appSearchData);
    }

    @Override
    public void refreshViewContent() {
        mDesktopPresenter.refreshViewContent();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While the upgrade tutorial runs, touches are not passed to the scale detector and are
        // reported as unhandled.
        if (isStageUpgradeTutorialInProgress()) {
            return false;
        }
        return mScaleGestureDetector.onTouchEvent(event);
    }

    public void setVisible(boolean visible) {
        mDesktopView.setVisible(visible);
    }

    @Override
    public void onAttachedToWindow() {
        mDesktopPresenter.updateWallpaperOffsets();
    }

    /**
     * The status bar is shown unless a transfer is running. With animation, the view slides over
     * 300 ms from 30% of the scene height above its place down to 0 while fading in over 200 ms;
     * for a scene 1920 px high it starts at y = -576. Without animation, the lifecycle calls,
     * position and button visibility are applied at once. Both paths show the stage and register
     * for transfer events, which hide removes again.
     */
    public void show(boolean animation) {
        if (!mTransferView.isInTransfer()) {
            mFragmentHandler.showStatusBar(true);
        }

        if (animation) {
            mDesktopView.setTouchEnabled(true);
            // Cancels any show or hide slide still running before a new one is built.
            mScene.removeTask(mDesktopAnim);

            if (mTransferView.isInTransfer()) {
                mFragmentHandler.showStatusBar(false);
            }

            mDesktopAnim = new ComponentAnimation(mDesktopView, 300);
            mDesktopAnim.setY(-(mScene.getHeight() * 0.3f), 0f);
            mDesktopAnim.setDescendantAlpha(0f, 1f);
            mDesktopAnim.setInterpolator(DESKTOP_APPTRAY_ANIM_MOVE_INTERPOLATOR);
            mDesktopAnim.getDescendantAlpha().setDuration(200);
            mDesktopAnim.setVisibleOnStart(true);
            mDesktopAnim.addListener(new Animation.Listener() {

                {
                    // This instance initializer runs when the listener is constructed, so the
                    // presenter's onStart is called right away, before the animation is scheduled,
                    // while onResume waits for onFinish.
                    Desktop.this.onStart();
                }

                @Override
                public void onStart(Animation anim) {
                    // When the slide begins during a transfer, the top components reflect the
                    // removability check and cancellability. Otherwise transfer mode is left and
                    // they are hidden.
                    boolean transferStarted = mTransferView.isInTransfer();
                    setAppTrayButtonVisible(true, true);
                    if (transferStarted) {
                        boolean isItemRemovable = mDesktopModel.isItemRemovable(null);
                        boolean transferIsCancelable = mTransferView.isCancellable();
                        mDesktopPresenter.updateTopComponentsVisibility(isItemRemovable, transferIsCancelable);
                    } else {
                        mDesktopPresenter.exitTransferMode();
                        mDesktopPresenter.updateTopComponentsVisibility(false, false);
                    }
                }

                @Override
                public void onFinish(Animation anim) {
                    Desktop.this.onResume();
                    focusView();
                }
            });
            mScene.addTask(mDesktopAnim);

        } else {
            onStart();
            onResume();
            mDesktopView.setVisible(true);
            mDesktopView.setPosition(0, 0);
            mDeleteDropZoneScreenWrapper.layout();
            setAppTrayButtonVisible(true, false);
            // The app tray view is looked up in the scene by id and hidden, as it is not held by
            // this class.
            mScene.findById(R.id.apptray_view).setVisible(false);
            focusView();
        }

        // Always show stage
        showStage(animation);
        mTransferView.addTransferListener(this);
    }

    /**
     * Mirrors show. With animation, the view slides up by 30% of the scene height and fades out
     * over 200 ms, becomes invisible at the end, and the presenter is paused as soon as the
     * listener is built and stopped on finish. Both paths reset the presenter to NORMAL, clear the
     * background alpha, hide the stage and stop listening for transfers.
     */
    public void hide(final boolean animate) {
        if (animate) {
            mDesktopView.setTouchEnabled(false);
            mScene.removeTask(mDesktopAnim);
            mDesktopAnim = new ComponentAnimation(mDesktopView, 300);
            mDesktopAnim.setY(0, -(mScene.getHeight() * 0.3f));
            mDesktopAnim.setDescendantAlpha(1f, 0f);
            mDesktopAnim.setInterpolator(DESKTOP_APPTRAY_ANIM_MOVE_INTERPOLATOR);
            mDesktopAnim.getDescendantAlpha().setDuration(200);
            mDesktopAnim.setInvisibleOnEnd(true);
            mDesktopAnim.addListener(new Animation.Listener() {
                {
                    onPause();
                }

                @Override
                public void onStart(Animation animation) {
                    // do nothing
                }

                @Override
                public void onFinish(Animation animation) {
                    onStop();
                    // Touch and alpha are restored after the view has become invisible, so the
                    // next show starts from a usable view.
                    mDesktopView.setTouchEnabled(true);
                    mDesktopView.setDescendantAlpha(1f);
                    mDesktopPresenter.setState(DesktopPresenter.DesktopState.NORMAL);
                }
            });
            mScene.addTask(mDesktopAnim);
        } else {
            mAppTrayButtonView.setVisible(false);
            onPause();
            onStop();
            mDesktopView.setVisible(false);
            mDesktopPresenter.setState(DesktopPresenter.DesktopState.NORMAL);
        }

        setBackgroundAlpha(0f);
        // Called with animation on both paths, even when animate is false.
        hideAppTrayButton(true);
        hideStage(animate);
        // The FAB is only faded out when it is currently set to visible.
        if (mCuiFabView.isSetToVisible()) {
            hideCuiFab(true);
        }
        mTransferView.removeTransferListener(this);
    }

    /**
     * The flag makes repeated calls no-ops. The view is set invisible at once; the hide animation
     * sets it visible on start so the fade-out can be seen and invisible again at the end.
     */
    public void hideCuiFab(boolean animation) {
        if (mCuiFabIsVisible) {
            mCuiFabIsVisible = false;
            mCuiFabView.setTouchEnabled(false);
            mCuiFabView.setVisible(false);
            if (animation) {
                mScene.removeTask(mCuiFabAnimation);
                runHideComponentAnimation(mCuiFabAnimation, true);
            }
        }
    }

    public void showCuiFab(boolean animation) {
        if (!mCuiFabIsVisible) {
            mCuiFabIsVisible = true;
            mCuiFabView.setTouchEnabled(true);
            mCuiFabView.setVisible(true);
            if (animation) {
                mScene.removeTask(mCuiFabAnimation);
                runShowComponentAnimation(mCuiFabAnimation, true);
            }
        }
    }

    /**
     * Unlike the FAB, there is no state flag here, so every call lays the button out again and
     * restarts the animation.
     */
    public void hideAppTrayButton(boolean animation) {
        mAppTrayButtonView.setTouchEnabled(false);
        mAppTrayButtonView.setVisible(false);
        layoutAppTrayButton();
        if (animation) {
            mScene.removeTask(mAppTrayButtonAnimation);
            runHideComponentAnimation(mAppTrayButtonAnimation, true);
        }
    }

    public void showAppTrayButton(boolean animation) {
        mAppTrayButtonView.setTouchEnabled(true);
        mAppTrayButtonView.setVisible(true);
        layoutAppTrayButton();
        if (animation) {
            mScene.removeTask(mAppTrayButtonAnimation);
            runShowComponentAnimation(mAppTrayButtonAnimation, true);
        }
    }

    /**
     * Visibility is switched before the stage and the button are laid out again, because the
     * button is centred on the stage view. The stage presenter runs the animation itself.
     */
    public void hideStage(boolean animation) {
        mStage.getView().setVisible(false);
        layoutStage();
        layoutAppTrayButton();
        if (animation) {
            StagePresenter stagePresenter = mStage.getPresenter();
            stagePresenter.startHideAnimation();
        }
    }

    public void showStage(boolean animation) {
        mStage.getView().setVisible(true);
        layoutStage();
        layoutAppTrayButton();
        if (animation) {
            StagePresenter stagePresenter = mStage.getPresenter();
            stagePresenter.startShowAnimation();
        }
    }

    /**
     * In landscape the stage's right-centre point is anchored to the scene's right-centre, then
     * shifted left by the right system bar inset. In portrait its bottom centre is anchored to the
     * scene's bottom centre.
     */
    private void layoutStage() {
        Component stageView = mStage.getView();
        if (LayoutUtils.useLandscapeLayout(mScene)) {
            Layouter.place(stageView, 1.0f, 0.5f, mScene, 1.0f, 0.5f);
            stageView.move(-DisplayData.getRightOffset(), 0f);
        } else {
            Layouter.place(stageView, 0.5f, 1.0f, mScene, 0.5f, 1.0f, 2);
        }
    }

    private void layoutAppTrayButton() {
        // The button is sized to one stage grid cell and centred on the stage view.
        final Grid stageGrid = mStage.getPresenter().getGrid();
        mAppTrayButtonView.layout(stageGrid.getCellWidth(),
                stageGrid.getCellHeight());
        Layouter.place(mAppTrayButtonView, 0.5f, 0.5f, mStage.getView(), 0.5f,
                0.5f);
    }

    /**
     * In landscape the FAB's bottom-right corner is anchored to the stage's bottom-left corner. In
     * portrait it sits above the stage, at the top-right corner, or at the top-left under a
     * right-to-left layout direction. The horizontal padding is negated there so the offset
     * mirrors too; a padding of 16 becomes -16.
     */
    private void layoutCuiFab() {
        Component stageView = mStage.getView();
        ResourceManager rm = HomeApplication.getResourceManager(mScene
                .getContext());
        float padding_y = rm.getDimension(R.dimen.cui_fab_padding_y);
        float padding_x = rm.getDimension(R.dimen.cui_fab_padding_x);
        if (LayoutUtils.useLandscapeLayout(mScene)) {
            Layouter.place(mCuiFabView, 1.0f, 1.0f, stageView, 0.0f, 1.0f);
        } else {
            int direction = rm.getResources().getConfiguration()
                    .getLayoutDirection();
            if (direction == View.LAYOUT_DIRECTION_RTL) {
                Layouter.place(mCuiFabView, 0.0f, 1.0f, stageView, 0.0f, 0.0f);
                padding_x *= -1.0f;
            } else {
                Layouter.place(mCuiFabView, 1.0f, 1.0f, stageView, 1.0f, 0.0f);
            }
        }
        mCuiFabView.move(padding_x, padding_y);
    }

    /**
     * Resets the shared animation and sets it to 300 ms, scaling from 1.3 (front) or 10/13, about
     * 0.77 and the inverse of 1.3, down or up to 1 while alpha goes from 0 to 1. The view is
     * visible from the start and stays visible. Every caller in this class passes front as true.
     */
    public void runShowComponentAnimation(
            final ComponentAnimation componentAnimation, boolean front) {
        componentAnimation.reset();
        componentAnimation.setDuration(300);
        componentAnimation.setScaling(front ? 1.3f : (10.0f / 13.0f), 1.0f);
        componentAnimation.setDescendantAlpha(0f, 1f);
        componentAnimation.setInterpolator(MOVE_ITEM_ANIM_INTERPOLATOR);
        componentAnimation.setVisibleOnStart(true);
        componentAnimation.setInvisibleOnEnd(false);
        mScene.addTask(componentAnimation);
    }

    /**
     * The reverse of the show animation: scale runs from 1 to 1.3 (front) or 10/13 and alpha from
     * 1 to 0 over 300 ms, and the component becomes invisible when it ends.
     */
    public void runHideComponentAnimation(
            final ComponentAnimation componentAnimation, boolean front) {
        componentAnimation.reset();
        componentAnimation.setDuration(300);
        componentAnimation.setScaling(1f, front ? 1.3f
                : (10f / 13f));
        componentAnimation.setDescendantAlpha(1f, 0f);
        componentAnimation.setInterpolator(MOVE_ITEM_ANIM_INTERPOLATOR);
        componentAnimation.setVisibleOnStart(true);
        componentAnimation.setInvisibleOnEnd(true);
        mScene.addTask(componentAnimation);
    }

    /**
     * Undoes the registrations made in createPresenter, createDesktopView, createStage and the
     * constructor, and clears the view's adapter set in onAttachedToScene.
     */
    @Override
    public void onDestroy() {
        mDesktopModel.removeModelObserver(mDesktopAdapter);
        mDesktopModel.removeUpdateWidgetIdsListener(mDesktopPresenter);
        mDesktopPresenter.onDestroy();
        mAppTrayButtonViewCreator.onDestroy();
        mDesktopView.setResizableFrameListener(null);
        mDesktopView.setSelectHomePageListener(null);
        mDesktopView.setDeletePageListener(null);
        mDesktopView.setAdapter(null);
        mDesktopView.removeItemClickLister(mDesktopPresenter);
        mDesktopView.removeInteractionListener(mDesktopPresenter);
        mDesktopView.removePageViewGroupListener(mDesktopPresenter);
        mDesktopView.removeTouchListener(mDesktopPresenter);
        mDesktopView.removeSelectionListener(mDesktopPresenter);

        // The stage and its presenter are null-checked before the stage listener is removed and
        // the stage destroyed.
        if (mStage != null) {
            StagePresenter stagePresenter = mStage.getPresenter();
            if (stagePresenter != null) {
                if (mStagePresenterListener != null) {
                    stagePresenter.removeStagePresenterListener(mStagePresenterListener);
                }
            }
            mStage.onDestroy();
        }

        SoftwareUpgradeUtils.getInstance().removeSoftwareUpgradeListener(
                mSoftwareUpgradeListener);
    }

    @Override
    public void onStart() {
        mDesktopPresenter.onStart();
    }

    @Override
    public void onStop() {
        mDesktopPresenter.onStop();
    }

    @Override
    public void onPause() {
        mDesktopPresenter.onPause();
    }

    /**
     * Only resume also reaches the stage presenter; start, stop and pause go to the desktop
     * presenter alone.
     */
    @Override
    public void onResume() {
        mDesktopPresenter.onResume();
        mStage.getPresenter().onResume();
    }

    @Override
    public boolean onBackButtonPressed() {
        // A running upgrade tutorial handles back presses before the desktop presenter does.
        return isStageUpgradeTutorialInProgress() ? mStageUpgradeTutorial.onBackButtonPressed()
                : mDesktopPresenter.backButtonPressed();
    }

    @Override
    public void onDetach() {
        if (mDesktopView != null) {
            mDesktopView.onDetach();
        }
        if (mStage != null) {
            mStage.onDetach();
        }
    }

    /**
     * Transfer mode is entered only when no folder is open. The app tray button is shown without
     * animation, the top components follow the dragged item's removability and cancellability, and
     * the FAB is hidden while in edit mode.
     */
    @Override
    public void onTransferStart(Transferable transferable) {
        if (!mFolderOpener.hasFolderOpen()) {
            mDesktopPresenter.enterTransferMode();
        }
        setAppTrayButtonVisible(true, false);
        mDesktopPresenter.updateTopComponentsVisibility(
                mDesktopModel.isItemRemovable(transferable.getItem()),
                transferable.isCancellable());
        if (mDesktopPresenter.isInEditMode()) {
            hideCuiFab(true);
        }
    }

    @Override
    public void onTransferEnd() {
        // If a CUI menu was open, the CUI layout returns: stage and app tray button hidden, menu
        // shown again. Otherwise transfer mode is left and the stage is shown without animation.
        if (mDesktopPresenter.isCuiMenuOpen()) {
            hideStage(true);
            setAppTrayButtonVisible(false, false);
            mDesktopPresenter.showCuiMenu();
        } else {
            mDesktopPresenter.exitTransferMode();
            showStage(false);
        }
        // Brings back the FAB that onTransferStart, or entering EDIT during a transfer, left
        // hidden.
        if (mDesktopPresenter.isInEditMode()) {
            showCuiFab(true);
        }
        mDesktopPresenter.updateTopComponentsVisibility(false, false);
        mDesktopPresenter.deleteEmptyPagesAddedOnPageSwitchIfNeeded();
    }

    /**
     * The adapter is attached to presenter and view only here, not in the constructor; onDestroy
     * clears the view's adapter again.
     */
    public void onAttachedToScene() {
        mDesktopPresenter.setAdapter(mDesktopAdapter);
        mDesktopView.setAdapter(mDesktopAdapter);
    }

    private void setBackgroundAlpha(float alpha) {
        mDesktopView.setBackgroundAlpha(alpha);
    }

    /**
     * An invisible focusable layer on the desktop. It consumes every keyboard focus event and
     * opens the CUI main menu when the event type is KEY_EVENT_GAIN_FOCUS.
     */
    private class CuiFocusComponent extends Component implements
            KeyboardFocusManager.Focusable {
        public CuiFocusComponent(Scene scene) {
            super(scene);
        }

        @Override
        public boolean onKeyboardFocusEvent(KeyboardFocusManager manager,
                int eventType, Component sender, int direction) {
            // getPresenter is the enclosing Desktop's accessor, so this opens the menu on the
            // desktop presenter. Every event is still reported as handled.
            if (eventType == KeyboardFocusManager.KEY_EVENT_GAIN_FOCUS) {
                getPresenter().openCuiMenu(CuiGridHandler.CuiGridType.GRID_MAIN_MENU);
            }
            return true;
        }
    }
}

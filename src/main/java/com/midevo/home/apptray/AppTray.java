/*
 * Builds the app drawer from a model, presenter, adapter, view, sorter and drop zone, then
 * forwards lifecycle, input, layout and configuration events to them. The constructor creates the
 * parts in a fixed order: drop zone, model, presenter, adapter, then view. Each later part takes
 * an earlier one as an argument. show and hide run 300 ms slide-and-fade animations over 30% of
 * the scene height, and they call the lifecycle methods in a set order around the animation. While
 * the tray is shown it listens for transfers. A drag that starts outside a folder either closes
 * the tray or puts the presenter into transfer mode.
 */
package com.midevo.home.apptray;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.accessibility.KeyboardFocusManager;
import com.midevo.flix.components.util.ComponentAnimation;
import com.midevo.flix.components.util.Layouter;
import com.midevo.flix.util.Animation;
import com.midevo.grid.Grid;
import com.midevo.home.DialogHandler;
import com.midevo.home.DisplayData;
import com.midevo.home.FragmentHandler;
import com.midevo.home.HomeApplication;
import com.midevo.home.IntentHandler;
import com.midevo.home.LifeCycleBase;
import com.midevo.home.R;
import com.midevo.home.badge.BadgeManager;
import com.midevo.home.data.ItemCreator;
import com.midevo.home.folder.FolderManager;
import com.midevo.home.folder.FolderOpener;
import com.midevo.home.mainview.MainViewResident;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.model.ResourceHandler;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.search.SearchableModelsWrapper;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.statistics.StatisticsManager;
import com.midevo.home.storage.Storage;
import com.midevo.home.storage.StorageManager;
import com.midevo.home.transfer.TransferHandler;
import com.midevo.home.transfer.TransferView;
import com.midevo.home.transfer.Transferable;

public class AppTray extends LifeCycleBase implements MainViewResident, TransferView.TransferViewListener {

    /**
     * Shared by the show and hide animations so both moves ease out the same way; the factor 1.5
     * gives a stronger slowdown than the default of 1.
     */
    private static final Interpolator DESKTOP_APPTRAY_ANIM_MOVE_INTERPOLATOR = new DecelerateInterpolator(1.5f);

    private final Scene mScene;
    private final Context mApplicationContext;
    private final TransferView mTransferView;
    private final FolderOpener mFolderOpener;
    private final KeyboardFocusManager mKeyboardFocusManager;
    private final AppTrayListener mAppTrayListener;
    private final UserSettings mUserSettings;
    private AppTrayView mAppTrayView;
    private ComponentAnimation mAppTrayAnim;
    private AppTrayAdapter mAppTrayAdapter;
    private AppTrayModel mAppTrayModel;
    private AppTrayPresenter mAppTrayPresenter;
    private AppTrayDropZoneView mDropZoneView;
    private ResourceManager mResourceManager;
    /**
     * Cached from a resource fraction by updateResourceValues and read only through
     * getPageIndicatorVerticalOffset during layout.
     */
    private float mAppTrayPageIndicatorVerticalOffset;
    private Component mAppTrayPageIndicatorView;
    private final FragmentHandler mFragmentHandler;
    private ScaleGestureDetector mScaleGestureDetector;
    private AppTrayActionBar mAppTrayActionBar;
    private AppTraySorter mAppTraySorter;
    private final AppTrayDropZonePresenter mDropZonePresenter;

    public AppTray(final Scene scene, Context applicationContext,
            ResourceManager resourceManager,
            AppTrayDropZoneView.AppTrayDropZoneSpaceCallback dropzone, int dropZoneAnimationWidth,
            ResourceHandler resourceHandler, PackageHandler packageHandler,
            FolderManager folderManager, BadgeManager badgeManager, Storage storage,
            StatisticsManager statManager, Grid grid, TransferHandler transferHandler,
            IntentHandler intentHandler, FragmentHandler fragmentHandler, DialogHandler dialogHandler,
            ItemCreator itemCreator,
            TransferView transferView, FolderOpener folderOpener,
            KeyboardFocusManager keyboardFocusManager,
            AppTrayListener appTrayListener, SearchableModelsWrapper searchableModelsWrapper) {
        mScene = scene;
        mApplicationContext = applicationContext;
        mTransferView = transferView;
        mFolderOpener = folderOpener;
        mKeyboardFocusManager = keyboardFocusManager;
        mAppTrayListener = appTrayListener;
        // Must run before createAppTrayPresenter, because the drop zone presenter built from this
        // view is passed into the AppTrayPresenter constructor; reordering would hand it a null
        // field.
        createAppTrayDropZoneView();
        mDropZoneView.setAppTrayDropZoneSpaceCallback(dropzone);
        mDropZoneView.setSize(dropZoneAnimationWidth,
                resourceManager.getDimension(R.dimen.apptray_dropzone_height));
        // The drop zone starts hidden; show and hide also hide it again by looking up its id in
        // the scene.
        mDropZoneView.setVisible(false);
        mDropZonePresenter = new AppTrayDropZonePresenter(mScene, mDropZoneView);
        // A drag that enters the drop zone takes the same path as a straight-to-desktop transfer:
        // the tray stops being a transfer target and closes.
        mDropZonePresenter.setDropZoneListener(new AppTrayDropZonePresenter.AppTrayDropZoneListener() {

            @Override
            public void onEnterDropZone() {
                closeAppTrayAndMoveTransferable();
            }

        });
        // The cast requires the passed context to be the HomeApplication instance; any other
        // Context throws ClassCastException here.
        HomeApplication homeApplication = (HomeApplication) mApplicationContext;
        mUserSettings = homeApplication.getUserSettings();
        mFragmentHandler = fragmentHandler;
        // The model must exist before the presenter, the presenter before the adapter, and both
        // before the view, since each factory reads the fields set by the one before it.
        createModel(resourceHandler, packageHandler, folderManager, badgeManager, storage,
                statManager, grid, itemCreator);
        createAppTrayPresenter(transferHandler, folderManager, packageHandler, intentHandler,
                fragmentHandler, grid, dialogHandler, itemCreator, folderOpener, searchableModelsWrapper);
        createAppTrayAdapter(grid);
        createAppTrayView(resourceHandler, packageHandler, grid, resourceManager);
    }

    /**
     * Relies on mAppTrayPresenter and mAppTrayAdapter already being set, and it creates the sorter
     * here because the sorter needs both the model and the adapter. The presenter is registered as
     * item-click listener, page listener and pinch-gesture listener, and it supplies the page
     * indicator and action bar that become children of the view.
     */
    public void createAppTrayView(ResourceHandler resourceHandler, PackageHandler packageHandler,
            Grid grid, ResourceManager resourceManager) {
        mAppTrayView = new AppTrayView(mScene, grid, mUserSettings);
        createAppTraySorter(resourceHandler, packageHandler);
        mAppTrayView.addItemClickListener(mAppTrayPresenter);
        mAppTrayView.setAdapter(mAppTrayAdapter);
        mAppTrayPresenter.setView(mAppTrayView);
        mAppTrayPresenter.setAdapter(mAppTrayAdapter);
        mAppTrayView.addPageViewGroupListener(mAppTrayPresenter);
        // Every touch given to onTouchEvent goes to this detector, so pinch handling lives
        // entirely in the presenter.
        mScaleGestureDetector = new ScaleGestureDetector(mApplicationContext, mAppTrayPresenter);

        mAppTrayPageIndicatorView = mAppTrayPresenter.getPageIndicatorView();
        mAppTrayView.addChild(mAppTrayPageIndicatorView);

        mResourceManager = resourceManager;
        // mResourceManager has to be assigned before updateResourceValues, which reads through it.
        updateResourceValues();

        mAppTrayActionBar = mAppTrayPresenter.getActionBarView();
        mAppTrayView.addChild(mAppTrayActionBar);
    }

    /**
     * Called at construction and again from updateConfiguration so the indicator offset follows
     * resource changes such as a new orientation.
     */
    private void updateResourceValues() {
        TypedValue typedValue = new TypedValue();
        mResourceManager.getValue(R.fraction.apptray_page_indicator_vertical_offset, typedValue, true);
        mAppTrayPageIndicatorVerticalOffset = typedValue.getFloat();
    }

    public void attachToContainer(Component attachTo) {
        attachTo.addChild(mAppTrayView);
        attachTo.addChild(mDropZoneView);
    }

    /**
     * Rebuilds the grid from the scene's current resources and resets the page capacity to columns
     * times rows, e.g. 5 × 4 gives 20 items per page. It then passes the same grid to the
     * presenter, adapter and view so all three agree on it.
     */
    @Override
    public void updateConfiguration() {
        ResourceManager resourceManager = HomeApplication.getResourceManager(mScene.getContext());
        Grid grid = AppTrayPresenter.createAppTrayGrid(resourceManager);
        mAppTrayModel.setMaxPageItemCount(grid.getNumCols() * grid.getNumRows());
        mAppTrayPresenter.updateConfiguration(grid);
        mAppTrayAdapter.updateConfiguration(grid);
        mAppTrayView.updateConfiguration(grid);
        mDropZoneView.updateConfiguration();

        updateResourceValues();
    }

    @Override
    public void updateResources() {
        mAppTrayModel.updateResources();
    }

    @Override
    public Component getSpecialCaseFocusComponent(int direction) {
        return null;
    }

    @Override
    public void startSearch(String query, boolean selectInitialQuery, Bundle appSearchData) {
        // Not supported in AppTray
    }

    public AppTrayModel createModel(ResourceHandler resourceHandler, PackageHandler packageHandler,
            FolderManager folderManager, BadgeManager badgeManager, Storage storage,
            StatisticsManager statManager, Grid grid, ItemCreator itemCreator) {
        mAppTrayModel = new AppTrayModel(mApplicationContext, storage, packageHandler,
                resourceHandler, statManager, badgeManager, folderManager, itemCreator);
        // Page capacity is set before load(), using the same columns-times-rows rule as
        // updateConfiguration.
        mAppTrayModel.setMaxPageItemCount(grid.getNumCols() * grid.getNumRows());
        mAppTrayModel.load();
        return mAppTrayModel;
    }

    public AppTrayPresenter createAppTrayPresenter(TransferHandler transferHandler,
            FolderManager folderManager, PackageHandler packageHandler,
            IntentHandler intentHandler, FragmentHandler fragmentHandler, Grid grid,
            DialogHandler dialogHandler, ItemCreator itemCreator,
            FolderOpener folderOpener, SearchableModelsWrapper searchableModelsWrapper) {
        // Bound to the main looper so work the presenter posts through it runs on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        mAppTrayPresenter = new AppTrayPresenter(mScene, mAppTrayModel, StorageManager
                .getStatistics(mApplicationContext, packageHandler), transferHandler, folderManager,
                packageHandler, intentHandler, fragmentHandler, grid, mDropZonePresenter,
                dialogHandler, itemCreator, handler, mUserSettings, searchableModelsWrapper);
        mAppTrayPresenter.setFolderOpener(folderOpener);
        return mAppTrayPresenter;
    }

    public AppTrayDropZoneView createAppTrayDropZoneView() {
        mDropZoneView = new AppTrayDropZoneView(mScene, R.id.apptray_dropzone,
                R.id.apptray_dropzone_drop_area);
        return mDropZoneView;
    }

    public AppTrayAdapter createAppTrayAdapter(Grid grid) {
        mAppTrayAdapter = new AppTrayAdapter(mScene, mAppTrayModel, grid, mAppTrayPresenter);
        return mAppTrayAdapter;
    }

    @Override
    public boolean onBackButtonPressed() {
        // The back press is always reported as consumed. If the presenter does not handle it, the
        // tray is closed through the listener instead.
        boolean consumed = mAppTrayPresenter.onBackButtonPressed();
        if (!consumed) {
            mAppTrayListener.closeAppTray(true);
        }
        return true;
    }

    @Override
    public AppTrayView getView() {
        return mAppTrayView;
    }

    public AppTrayModel getModel() {
        return mAppTrayModel;
    }

    public void onPrepareClose() {
        mAppTrayPresenter.closeFolders();
    }

    public void setAnimateBackgroundDim(boolean animate) {
        mAppTrayView.setAnimateBackgroundDim(animate);
    }

    public void onClose() {
        mAppTrayPresenter.close();
    }

    private void createAppTraySorter(ResourceHandler resourceHandler,
            PackageHandler packageHandler) {
        mAppTraySorter = new AppTraySorter(mApplicationContext, mAppTrayModel, mAppTrayAdapter,
                resourceHandler, packageHandler);
        mAppTrayPresenter.setSorter(mAppTraySorter);
        // Registered as a model observer so the sorter hears model changes; onDestroy calls the
        // sorter's onDestroy.
        mAppTrayModel.addModelObserver(mAppTraySorter);
    }

    public void setVisible(boolean visible) {
        mAppTrayView.setVisible(visible);
    }

    private float getPageIndicatorVerticalOffset() {
        // Returns 0 when DisplayData reports a positive Y offset, otherwise the cached fraction.
        return DisplayData.getYoffset() > 0 ? 0f : mAppTrayPageIndicatorVerticalOffset;
    }

    @Override
    public void layout(MainViewResident sibling) {
        mAppTrayView.setSizeToParent();
        // Puts the indicator's bottom-centre at the tray's horizontal centre, raised by the offset
        // fraction; with an offset of 0.05 it sits at 95% of the tray height, and with a display Y
        // offset it sits on the bottom edge.
        Layouter.place(mAppTrayPageIndicatorView, 0.5f, 1.0f, mAppTrayView, 0.5f, 1.0f
                - getPageIndicatorVerticalOffset());
        mAppTrayPresenter.zoomToFitSearchState(false);
        // When another resident is the sibling, the tray's top-centre is pinned to that sibling's
        // bottom-centre, stacking the tray directly below it.
        if (sibling != this) {
            Layouter.place(mAppTrayView, 0.5f, 0f, sibling.getView(), 0.5f, 1.0f);
        }

        // The bottom inner margin matches the display's bottom offset, so content stays clear of
        // that area.
        mAppTrayView.setInnerMargin(0f, 0f, 0f, DisplayData.getBottomOffset());

        // The drop zone shares the tray's top-centre anchor, and the action bar is laid out first
        // and then pinned to the tray's top-left corner.
        Layouter.place(mDropZoneView, 0.5f, 0.0f, mAppTrayView, 0.5f, 0.0f);

        mAppTrayActionBar.layout();
        Layouter.place(mAppTrayActionBar, 0f, 0f, mAppTrayView, 0f, 0f);
    }

    @Override
    public void onDestroy() {
        // Aborting first stops a running show or hide from calling lifecycle methods on parts that
        // are destroyed below.
        abortAnimation();
        mAppTrayModel.onDestroy();
        mAppTrayPresenter.onDestroy();
        mAppTraySorter.onDestroy();
        mAppTrayView.setAdapter(null);
        mAppTrayView.removeItemClickLister(mAppTrayPresenter);
        mAppTrayView.removePageViewGroupListener(mAppTrayPresenter);
        mDropZonePresenter.onDestroy();
        mDropZoneView.onDestroy();
    }

    /**
     * Listeners are cleared before removal so a pending onFinish cannot run; when no animation has
     * been created yet, nothing happens.
     */
    private void abortAnimation() {
        if (mAppTrayAnim != null) {
            mAppTrayAnim.clearListeners();
            mScene.removeTask(mAppTrayAnim);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The return value is whatever the scale detector reports, so non-pinch touches are not
        // handled here.
        return mScaleGestureDetector.onTouchEvent(ev);
    }

    @Override
    public void onStart() {
        mAppTrayPresenter.onStart();
    }

    @Override
    public void onStop() {
        mAppTrayPresenter.onStop();
    }

    @Override
    public void onPause() {
        mAppTrayPresenter.onPause();
    }

    @Override
    public void onResume() {
        mAppTrayPresenter.onResume();
    }

    @Override
    public void onDetach() {
        if (mAppTrayView != null) {
            mAppTrayView.onDetach();
        }
    }

    @Override
    public void setPosition(float x, float y) {
        mAppTrayView.setPosition(x, y);
    }

    @Override
    public boolean focusView() {
        if (mFolderOpener.hasFolderOpen()) {
            mKeyboardFocusManager.focus(mFolderOpener.getOpenFolderView());
        } else {
            mKeyboardFocusManager.focus(getView());
        }
        return true;
    }

    /**
     * The status bar is hidden in both branches. When animated, the view slides up from 30% of the
     * scene height to 0, e.g. from 576 px on a 1920 px scene, over 300 ms while its descendants
     * fade in over 200 ms, and touch stays off until the move finishes.
     */
    public void show(boolean animate) {
        mFragmentHandler.showStatusBar(false);
        if (animate) {
            mAppTrayView.setTouchEnabled(false);
            // Removes a show or hide animation that may still be running, so two animations never
            // drive the view at once.
            mScene.removeTask(mAppTrayAnim);
            mAppTrayAnim = new ComponentAnimation(mAppTrayView, 300);
            mAppTrayAnim.setY(mScene.getHeight() * 0.3f, 0f);
            mAppTrayAnim.setDescendantAlpha(1e-9f, 1f);
            mAppTrayAnim.setInterpolator(DESKTOP_APPTRAY_ANIM_MOVE_INTERPOLATOR);
            mAppTrayAnim.getDescendantAlpha().setDuration(200);
            mAppTrayAnim.setVisibleOnStart(true);
            mAppTrayAnim.getY().addListener(new Animation.Listener() {
                @Override
                public void onFinish(Animation animation) {
                    mAppTrayView.setTouchEnabled(true);
                }

                @Override
                public void onStart(Animation animation) {
                }
            });
            // The initializer block runs when this listener is created, so onStart fires at once,
            // before the animation is queued; onResume and focus wait for the animation to finish.
            mAppTrayAnim.addListener(new Animation.Listener() {
                {
                    AppTray.this.onStart();
                }

                @Override
                public void onFinish(Animation animation) {
                    AppTray.this.onResume();
                    focusView();
                }

                @Override
                public void onStart(Animation animation) {
                    // At animation start the tray resets to its default page and takes keyboard
                    // focus, before the move is visible.
                    mAppTrayView.gotoDefaultPage();
                    mKeyboardFocusManager.focus(mAppTrayView);
                }
            });
            mScene.addTask(mAppTrayAnim);
        } else {
            // Without animation the calls keep the same order as the animated path: start and
            // resume, then show the view at the origin on its default page.
            this.onStart();
            this.onResume();
            mScene.findById(R.id.apptray_dropzone).setVisible(false);
            mAppTrayView.setVisible(true);
            mAppTrayView.setPosition(0, 0);
            mAppTrayView.gotoDefaultPage();
            focusView();
        }
        // Transfer callbacks are wanted only while the tray is shown; hide removes the listener in
        // both of its branches.
        mTransferView.addTransferListener(this);
    }

    public void hide(boolean animate) {
        setAnimateBackgroundDim(animate);
        if (animate) {
            mAppTrayView.setTouchEnabled(false);
            mScene.removeTask(mAppTrayAnim);
            // A drag in progress is ended before the close animation, passing false here, whereas
            // a normal transfer end passes true.
            if (mTransferView.isInTransfer()) {
                mAppTrayPresenter.exitTransferMode(false);
            }
            mAppTrayAnim = new ComponentAnimation(mAppTrayView, 300);
            mAppTrayAnim.setY(0f, mScene.getHeight() * 0.3f);
            mAppTrayAnim.setDescendantAlpha(1f, 0f);
            mAppTrayAnim.setInterpolator(DESKTOP_APPTRAY_ANIM_MOVE_INTERPOLATOR);
            mAppTrayAnim.getDescendantAlpha().setDuration(200);
            mAppTrayAnim.setInvisibleOnEnd(true);
            // The initializer pauses the tray and closes folders as soon as hide begins. onFinish
            // then stops and closes the tray and restores touch and full descendant alpha, so the
            // next show starts from a touchable, opaque view.
            mAppTrayAnim.addListener(new Animation.Listener() {
                {
                    AppTray.this.onPause();
                    AppTray.this.onPrepareClose();
                }

                @Override
                public void onFinish(Animation animation) {
                    AppTray.this.onStop();
                    AppTray.this.onClose();
                    getView().setTouchEnabled(true);
                    getView().setDescendantAlpha(1.0f);
                }

                @Override
                public void onStart(Animation animation) {
                    mScene.findById(R.id.apptray_dropzone).setVisible(false);
                }
            });
            mScene.addTask(mAppTrayAnim);
        } else {
            // Without animation, pause and stop come before the view is hidden, and close runs
            // last.
            this.onPause();
            this.onStop();
            mAppTrayView.setVisible(false);
            this.onClose();
        }
        mTransferView.removeTransferListener(this);
    }

    @Override
    public void onAttachedToWindow() {
        // Nothing to do here
    }

    @Override
    public void onHomeButtonPressed(boolean isHomeScreenInFront) {
        // An open folder is closed first, passing false. The tray is then closed with true only
        // when the home screen is in front and the presenter reports that search was not
        // cancelled.
        if (mFolderOpener.hasFolderOpen()) {
            mFolderOpener.close(false);
        }
        mAppTrayPresenter.homeButtonPressed();
        mAppTrayListener.closeAppTray(isHomeScreenInFront && !mAppTrayPresenter.wasSearchCancelled());
    }

    @Override
    public void onScreenOff() {
        mAppTrayPresenter.onScreenOff();
    }

    @Override
    public void refreshViewContent() {
        mAppTrayPresenter.refreshViewContent();
    }

    @Override
    public void onTransferStart(Transferable transferable) {
        // Transfers that start while a folder is open are ignored here. In straight-to-desktop
        // mode, unless the presenter was in its edit state when the drag began, the item is made
        // cancellable and the tray closes. Otherwise the presenter enters transfer mode and the
        // tray stays open.
        if (!mFolderOpener.hasFolderOpen()) {
            if (mUserSettings.isInStraightToDesktopMode() && !mAppTrayPresenter
                    .wasInEditStateAtTransferStart()) {
                transferable.setIsCancellable(true);
                closeAppTrayAndMoveTransferable();
            } else {
                mAppTrayPresenter.enterTransferMode();
            }
        }
    }

    @Override
    public void onTransferEnd() {
        mAppTrayPresenter.exitTransferMode(true);
    }

    private void closeAppTrayAndMoveTransferable() {
        // Removing the tray view as a transfer target before closing keeps the ongoing drag from
        // aiming at the closing tray.
        mTransferView.removeTarget(R.id.apptray_view);
        mAppTrayListener.closeAppTray(true);
    }

}

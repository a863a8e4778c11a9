/*
 * Presents the home-screen desktop: it turns touch, gesture, drag-and-drop, resize-frame and
 * lifecycle callbacks into calls on DesktopModel, DesktopView, DesktopAdapter, the customization
 * presenter (mCuiPresenter) and the wallpaper worker. A small state machine (NORMAL, EDIT and two
 * CUI menu states) decides how each gesture is read, and setState applies each change to the zoom
 * level, edit mode, status bar and page indicator. Items picked up by a long press leave the model
 * and go to the transfer handler. The inner DesktopDropTarget then tracks hover location, folder
 * hints, auto-move of neighbours and edge page switching until drop or exit, and DesktopDragSource
 * puts items back or deletes them. The constructor builds the drop target, page indicator and
 * auto-move manager, and setView and setAdapter must run before most handlers, which use
 * mDesktopView and mAdapter without null checks.
 */
package com.midevo.home.desktop;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.OnScaleGestureListener;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.ComponentTransform;
import com.midevo.flix.components.Image;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.accessibility.Accessibility;
import com.midevo.flix.components.accessibility.KeyboardFocusManager;
import com.midevo.flix.util.Animation;
import com.midevo.flix.util.Dynamics;
import com.midevo.flix.util.DynamicsTask;
import com.midevo.flix.util.Utils;
import com.midevo.grid.Grid;
import com.midevo.grid.GridRect;
import com.midevo.home.DeletePageDialogFragment;
import com.midevo.home.DialogActionResultHandler.DialogActionListener;
import com.midevo.home.DialogFactory;
import com.midevo.home.DialogHandler;
import com.midevo.home.FragmentHandler;
import com.midevo.home.IntentHandler;
import com.midevo.home.ItemViewOptionChecker;
import com.midevo.home.R;
import com.midevo.home.cui.CuiGridHandler.CuiGridType;
import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.AdvWidgetItem;
import com.midevo.home.data.FolderItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemCreator;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.data.ShortcutItem;
import com.midevo.home.data.TipItem;
import com.midevo.home.data.WidgetItem;
import com.midevo.home.deletearea.screenwrapper.DeleteDropZoneScreenWrapper;
import com.midevo.home.desktop.DesktopModel.UpdateAppWidgetIdsListener;
import com.midevo.home.desktop.DesktopView.DeletePageAnimationFinishedListener;
import com.midevo.home.desktop.DesktopView.DesktopItemViewChangeListener;
import com.midevo.home.desktop.DesktopView.DesktopZoomLevel;
import com.midevo.home.desktop.cui.CuiCallbackHandler;
import com.midevo.home.desktop.cui.CuiPresenter;
import com.midevo.home.desktop.cui.CuiPresenterListener;
import com.midevo.home.desktop.search.ClosestVacantAreaSearcher;
import com.midevo.home.desktop.search.DistanceBasedPageIterator;
import com.midevo.home.desktop.search.PageIterator;
import com.midevo.home.desktop.search.SearchUtil;
import com.midevo.home.folder.FolderHintManager;
import com.midevo.home.folder.FolderOpener;
import com.midevo.home.folder.FolderOpener.OpenFolderListener;
import com.midevo.home.itemorganizer.GroupItemMoveManager;
import com.midevo.home.itemorganizer.ItemMoveManager;
import com.midevo.home.itemorganizer.ItemMoveManager.AutoMoveEventListener;
import com.midevo.home.itemorganizer.ItemOverlap;
import com.midevo.home.model.Model;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.model.ResourceHandler;
import com.midevo.home.model.ResourceHandler.OnResourceBatchLoadedCallback;
import com.midevo.home.presenter.DropHintHelper;
import com.midevo.home.presenter.view.TipItemView;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.search.DesktopAndStageSearchHandler;
import com.midevo.home.search.HomeSearchManager;
import com.midevo.home.search.SearchableModelsWrapper;
import com.midevo.home.search.SearchablePageViewPresenter;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.settings.UserSettings.UserSettingsListener;
import com.midevo.home.shortcut.ShortcutManager;
import com.midevo.home.stage.StageView;
import com.midevo.home.statistics.StatisticsManager;
import com.midevo.home.statistics.TrackingUtil;
import com.midevo.home.storage.OnWriteCompletedCallback;
import com.midevo.home.storage.StorageManager;
import com.midevo.home.tip.TipManager;
import com.midevo.home.transfer.DragSource;
import com.midevo.home.transfer.DropEvent;
import com.midevo.home.transfer.DropTarget;
import com.midevo.home.transfer.TransferHandler;
import com.midevo.home.transfer.TransferView;
import com.midevo.home.transfer.Transferable;
import com.midevo.home.ui.pageview.PageItemView;
import com.midevo.home.ui.pageview.PageItemViewFactory;
import com.midevo.home.ui.pageview.PageItemViewListener;
import com.midevo.home.ui.pageview.PageItemViewTransferable;
import com.midevo.home.ui.pageview.PageView;
import com.midevo.home.ui.pageview.PageViewGroup;
import com.midevo.home.ui.pageview.PageViewGroupListener;
import com.midevo.home.ui.pageview.PageViewInteractionListener;
import com.midevo.home.ui.pageview.PageViewSelectionListener;
import com.midevo.home.ui.widget.AdvWidgetException;
import com.midevo.home.ui.widget.AdvWidgetExceptionHandler;
import com.midevo.home.ui.widget.AdvWidgetExceptionObserver;
import com.midevo.home.ui.widget.HomeAdvWidgetManager;
import com.midevo.home.ui.widget.HomeAppWidgetManager;
import com.midevo.home.ui.widget.HomeWidgetManagerFactory;
import com.midevo.home.util.LayoutUtils;
import com.midevo.home.util.MathUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One presenter object is registered as listener for view, model, gesture, CUI and
 * widget-exception callbacks, so every handler below shares the same mState, mDesktopView and
 * mAdapter; most of them first branch on mState.
 */
public class DesktopPresenter extends SearchablePageViewPresenter implements OnScaleGestureListener, DeletePageListener,
        UpdateAppWidgetIdsListener, DesktopViewTouchListener, ResizableFrameListener, SelectHomePageListener,
        CuiCallbackHandler, PageItemViewListener, PageViewGroupListener, PageViewInteractionListener,
        PageViewSelectionListener, AdvWidgetExceptionObserver {

    /**
     * NORMAL maps to no zoom, while EDIT and the two CUI states zoom out through
     * getZoomLevelFromState, turn on edit mode and make item views untouchable in setState.
     */
    public static enum DesktopState {
        NORMAL, EDIT, CUI_MAIN_MENU, CUI_SUB_MENU,
    }

    /**
     * Wraps a Handler and keeps a flag saying whether a delayed post was made, so
     * switchPageIfNeeded does not queue a second page switch while one is pending. The flag is set
     * by postDelayed and cleared only by removeCallbacks, not when the runnable runs, and it is
     * shared by every runnable posted through the same Postman.
     */
    private static class Postman {

        private final Handler mHandler;
        private boolean mHasCallbacks = false;

        private Postman(Handler handler) {
            mHandler = handler;
        }

        /**
         * Clears the flag no matter which runnable is removed, so removing any one runnable lets
         * the next postDelayed through.
         */
        private void removeCallbacks(Runnable action) {
            mHasCallbacks = false;
            mHandler.removeCallbacks(action);
        }

        private boolean postDelayed(Runnable action, long delayMillis) {
            mHasCallbacks = true;
            return mHandler.postDelayed(action, delayMillis);
        }

        private boolean hasCallback() {
            return mHasCallbacks;
        }

    }

    /**
     * Process-wide counter shared by every presenter instance; incrementTrackSessionAppStartCount
     * pre-increments it, so the first call returns 1.
     */
    private static int sSessionAppStartCount;
    /**
     * Set in setView to the presenter that most recently received a view and handed out by
     * getInstance; onDestroy does not reset it.
     */
    private static DesktopPresenter sInstance;

    private final DesktopModel mDesktopModel;
    private final TipManager mTipManager;
    private final AdvWidgetExceptionHandler mAdvWidgetExceptionHandler;
    private final DesktopDropTarget mDropTarget;
    private Grid mGrid;
    private ItemCreator mItemCreator;
    private DesktopAdapter mAdapter;
    private DesktopView mDesktopView;
    private DesktopState mState = DesktopState.NORMAL;
    /**
     * Float.MAX_VALUE marks "not yet recorded"; updateWallpaperOffsets fills these on its first
     * run and afterwards keeps the last settled scroll bounds, so adding or removing pages does
     * not make the wallpaper jump.
     */
    private float mPreviousMinScrollPosition = Float.MAX_VALUE;
    private float mPreviousMaxScrollPosition = Float.MAX_VALUE;
    /**
     * Starts at Integer.MAX_VALUE so the first onNbrPagesChanged always differs and updates the
     * indicator, layout and wallpaper steps.
     */
    private int mNumberOfPages = Integer.MAX_VALUE;
    /**
     * Recomputed in updateOrientation from the scene size; a square scene counts as portrait.
     */
    private boolean mIsPortrait = true;
    /**
     * Mode entered before moving to the CUI mode
     */
    private DesktopState mCuiExitState = DesktopState.EDIT;
    /**
     * The item view picked up by onLongPress. Non-null means the current drag started on this
     * desktop, which is how drop decides isLocal; both DesktopDragSource callbacks set it back to
     * null.
     */
    private PageItemView mDragItem;
    private final DragSource mDragSource;
    private final WallpaperWorker mWallpaperWorker;
    private Vibrator mVibrator;

    private final CuiPresenter mCuiPresenter;
    private final TransferHandler mTransferHandler;
    private final HomeSearchManager mHomeSearchManager;
    /**
     * Makes enterTransferMode and exitTransferMode idempotent, so listeners get each enter and
     * exit only once per transfer.
     */
    private boolean mInTransferMode;
    private final ArrayList<DesktopPresenterListener> mListeners = new ArrayList<DesktopPresenterListener>();
    private DesktopPageIndicatorView mPageIndicatorView;
    private boolean mAutoHidePageIndicator;
    private DeleteDropZoneScreenWrapper mDeleteDropZoneScreenWrapper;
    private final Handler mMainThreadHandler;

    /**
     * Cell bounds captured when a resize frame is pressed; onResizableFrameReleased compares
     * against them to decide whether the model must be written.
     */
    private final GridRect mResizedItemOriginalCellBounds = new GridRect();
    /**
     * True between onResume and onPause; status bar changes, pinch gestures and the down swipe are
     * ignored while false.
     */
    private boolean mIsOpen;

    /**
     * Replaced, not reconfigured, by setupAutoMoveManager whenever the auto-arrange setting
     * changes, so code must read this field at use time rather than cache it.
     */
    private ItemMoveManager mAutoMoveManager;

    /**
     * Called after the auto-move manager shifts neighbours out of the way; each moved item is
     * announced to the adapter by unique id so its view follows the new location.
     */
    private final AutoMoveEventListener mAutoMoveEventListener = new AutoMoveEventListener() {

        @Override
        public void onItemsAutoMoved(List<Item> items) {
            for (Item item : items) {
                mAdapter.notifyPageItemChanged(item.getUniqueId());
            }
        }
    };
    private final UserSettingsListener mUserSettingsListener;
    private DesktopAndStageSearchHandler mSearchHandler;
    /**
     * Read once from resources in setupProgressBar; when false no progress bar is shown and no
     * batch-loaded callback is registered.
     */
    private boolean mShowLoadingProgress;
    /**
     * Non-null only while waiting for the first resource batch; set back to null once that batch
     * arrives, so onDestroy knows whether it still has to unregister it.
     */
    private OnResourceBatchLoadedCallback mOnResourceBatchLoadedCallback;

    /**
     * Auto-packing needs both the model preference and the user setting; if either is off, items
     * are placed freely and drags use the plain DesktopAutoMoveManager.
     */
    private boolean isAutoPackEnabled() {
        return mDesktopModel.getPreferences().allowAutoPackingOfItems()
                && mUserSettings.isAutoPackItemsEnabled();
    }

    /**
     * Order of steps matters: mCuiPresenter and mDropTarget must exist before updateConfiguration,
     * because it calls updateOrientation and mDropTarget.updateConfiguration; mGrid is set there
     * and setupAutoMoveManager needs it. The updateWallpaperOffsets call inside
     * updateConfiguration does nothing yet, since mDesktopView is still null.
     */
    public DesktopPresenter(Scene scene, WallpaperWorker wallpaperWorker, DesktopModel model,
            StatisticsManager statisticsManager, ResourceHandler resourceManager, TransferHandler transferHandler,
            PackageHandler packageHandler, Grid grid, Component cuiLayer, DialogHandler dialogHandler,
            ItemCreator itemCreator, KeyboardFocusManager keyboardFocusManager, TipManager tipManager,
            AdvWidgetExceptionHandler advWidgetExceptionHandler, UserSettings userSettings, IntentHandler intentHandler,
            FragmentHandler fragmentHandler, SearchableModelsWrapper searchableModelsWrapper) {
        super(scene, model, intentHandler, dialogHandler, fragmentHandler, packageHandler, statisticsManager,
                searchableModelsWrapper, userSettings);
        mDesktopModel = model;
        mWallpaperWorker = wallpaperWorker;
        ShortcutManager shortcutManager = StorageManager.getShortcutManager(mContext);

        mTipManager = tipManager;
        mAdvWidgetExceptionHandler = advWidgetExceptionHandler;
        // Paired with removeAdvWidgetExceptionObserver in onDestroy; widget crashes reach
        // onCaughtException and onUncaughtException through this registration.
        mAdvWidgetExceptionHandler.addAdvWidgetExceptionObserver(this);
        mHomeSearchManager = new HomeSearchManager(mContext);
        mDragSource = new DesktopDragSource();

        // Toggling auto-arrange swaps the whole auto-move strategy, see setupAutoMoveManager.
        mUserSettingsListener = new UserSettingsListener.Adapter() {
            @Override
            public void onAutoArrangeItemsChanged(boolean newValue) {
                setupAutoMoveManager();
            }
        };
        mUserSettings.addUserSettingsListener(mUserSettingsListener);

        // Confirmation path for deleting a non-empty page started in onDeletePageClicked. The page
        // index travels in the bundle under "pageIndex", with Integer.MIN_VALUE meaning "missing";
        // the page view is looked up again when the dialog is confirmed, so if that page no longer
        // exists nothing is deleted.
        dialogHandler.addDialogActionListener(DialogFactory.Action.DELETE_PAGE.getActionCode(),
                new DialogActionListener() {

                    @Override
                    public void onDialogActionPerformed(int actionCode, Bundle data) {
                        if (actionCode == DialogFactory.Action.DELETE_PAGE.getActionCode() && data != null) {
                            final int pageIndex = data.getInt("pageIndex", Integer.MIN_VALUE);
                            if (pageIndex != Integer.MIN_VALUE) {
                                final PageView pageView = mDesktopView.findPage(pageIndex);
                                if (pageView != null) {
                                    deletePage(pageView);
                                }
                            }
                        }
                    }
                });

        // Handles folder close, uninstall and drop events for folders opened from the desktop, see
        // DesktopOpenFolderListener.
        setOpenFolderListener(new DesktopOpenFolderListener());
        // Main-looper handler used for posted UI work and passed to ItemCreator so its result
        // callbacks arrive on the main thread.
        mMainThreadHandler = new Handler(Looper.getMainLooper());
        mCuiPresenter = new CuiPresenter(mContext, mScene, this, resourceManager, packageHandler, transferHandler,
                cuiLayer, keyboardFocusManager, shortcutManager, mMainThreadHandler, userSettings, intentHandler,
                mDesktopModel.getPreferences(), mDesktopModel.getPageViewName());
        // When an item in the CUI menu is long-pressed a drag follows, so the menu is hidden first
        // to uncover the desktop as a drop area.
        mCuiPresenter.addListener(new CuiPresenterListener() {

            @Override
            public void onLongPressItem() {
                if (!mIsPortrait) {
                    // In landscape, wait the long duration before the first page switch
                    // of the upcoming drag.
                    mDropTarget.enableLongWaitDurationOnFirstPageSwitch();
                }
                mCuiPresenter.hide();
            }
        });
        mTransferHandler = transferHandler;
        // Created before updateConfiguration, which reads its resource-based page-switch margins
        // and durations.
        mDropTarget = new DesktopDropTarget(scene);
        updateConfiguration(grid);
        createPageIndicatorView();
        setupAutoMoveManager();
        mItemCreator = itemCreator;
        mVibrator = (Vibrator) mScene.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        setupProgressBar();
    }

    /**
     * Destroys any previous manager before building a new one so it stops sending events. With
     * auto-pack on, the free-placement manager is wrapped in a GroupItemMoveManager; the event
     * listener is registered on whichever manager ends up outermost.
     */
    private void setupAutoMoveManager() {
        if (mAutoMoveManager != null) {
            mAutoMoveManager.onDestroy();
        }
        ItemMoveManager freePlacementAutoMoveManager = new DesktopAutoMoveManager(mContext, mGrid, mDesktopModel);
        if (isAutoPackEnabled()) {
            mAutoMoveManager = new GroupItemMoveManager(mContext, mDesktopModel, freePlacementAutoMoveManager);
        } else {
            mAutoMoveManager = freePlacementAutoMoveManager;
        }
        mAutoMoveManager.registerListener(mAutoMoveEventListener);
    }

    /**
     * The callback hides the progress bar when the first resource batch loads and then unregisters
     * itself; the removal is posted to the main thread so it runs after the current callback
     * returns, not while the model is still delivering it.
     */
    private void setupProgressBar() {
        mShowLoadingProgress = mContext.getResources().getBoolean(R.bool.desktop_show_loading_progress);
        if (mShowLoadingProgress) {
            mOnResourceBatchLoadedCallback = new OnResourceBatchLoadedCallback() {

                @Override
                public void onResourceBatchLoaded() {
                    if (mDesktopView != null) {
                        mDesktopView.hideProgressBar();
                    }
                    mMainThreadHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            mDesktopModel.removeOnResourceBatchLoadedListener(mOnResourceBatchLoadedCallback);
                            mOnResourceBatchLoadedCallback = null;
                        }
                    });
                }

            };
            mDesktopModel.addOnResourceBatchLoadedListener(mOnResourceBatchLoadedCallback);
        }
    }

    public void addDesktopPresenterListener(DesktopPresenterListener listener) {
        mListeners.add(listener);
    }

    public void setAdapter(DesktopAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * Registers the inner drop target on the view through view properties so transfers find it,
     * and attaches the page indicator; must run before any call that uses mDesktopView.
     */
    public void setView(DesktopView desktopView) {
        setPageViewGroup(desktopView);
        mDesktopView = desktopView;
        mDesktopView.setProperty("DropTarget.DropTarget", mDropTarget);
        mDesktopView.setProperty("DropTarget.IsBackgroundDropTarget");
        mDesktopView.setPageIndicatorView(mPageIndicatorView);
        if (mShowLoadingProgress) {
            mDesktopView.showProgressBar();
        }
        sInstance = this;
    }

    public void setStageView(StageView stageView) {
        mDesktopView.setStageView(stageView);
    }

    /**
     * Makes the adapter reread the whole model, used when many items may have changed at once.
     */
    public void refreshViewContent() {
        mAdapter.onModelChanged();
    }

    public static DesktopPresenter getInstance() {
        return sInstance;
    }

    public boolean addItemToDesktop(Item item, int spanX, int spanY) {
        return addItemToDesktop(item, spanX, spanY, false);
    }

    /**
     * Returns false and logs when the item is null or the model is not loaded yet. The search
     * starts on the current page, moved one step inward off an expand-bounds page (for example
     * current page -1 with left page 0 starts at page 0). If no page has room, a page is added on
     * the side closest to startPage, and Integer.MAX_VALUE from prepend or append means no page
     * could be added. When the found page is not the current one, the item is only added after the
     * scroll animation, so a true result means a place was found, not that the model has accepted
     * the item yet.
     */
    public boolean addItemToDesktop(Item item, int spanX, int spanY, boolean allowResize) {
        if (item != null && mDesktopModel.isLoaded()) {
            boolean result = true;
            int startPage = mDesktopView.getCurrentPage();
            if (isLeftExpandBoundsPage(startPage)) {
                startPage++;
            } else if (isRightExpandBoundsPage(startPage)) {
                startPage--;
            }
            int[] pages = mDesktopModel.getPages();
            ItemLocation location = null;
            if (pages != null) {
                location = SearchUtil.getFirstVacantLocation(spanX, spanY, mDesktopModel.getItems(), startPage, pages,
                        mGrid);
            }
            if (location == null && pages != null) {
                if (isPageClosestToLeftBound(startPage)) {
                    startPage = prependPage();
                } else {
                    startPage = appendPage();
                }
                if (startPage != Integer.MAX_VALUE) {
                    pages = mDesktopModel.getPages();
                    if (pages != null) {
                        location = SearchUtil.getFirstVacantLocation(spanX, spanY,
                                mDesktopModel.getItems(), startPage, pages, mGrid);
                    }
                }
            }
            if (location != null) {
                item.setLocation(location);
                item.setPageViewName(mDesktopModel.getPageViewName());
                if (location.page != mDesktopView.getCurrentPage()) {
                    // Touch stays disabled until the scroll finishes, so the user cannot move to
                    // another page before the item is placed on this one.
                    mScene.disableTouch();
                    mDesktopView.setCurrentPage(location.page, new Animation.Listener.Adapter() {

                        @Override
                        public void onFinish(Animation animation) {
                            addItemToDesktop(item, allowResize);
                            // The add may have reached the page limit, in which case the
                            // expand-bounds pages must go away.
                            removeExpandBoundsPagesIfNeeded();
                            mScene.enableTouch();
                            Accessibility accessibility = mScene.getAccessibility();
                            if (accessibility.isEnabled()) {
                                accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                                        mContext.getString(R.string.tts_page_view_content_description));
                            }
                        }
                    });
                } else {
                    addItemToDesktop(item, allowResize);
                    removeExpandBoundsPagesIfNeeded();
                    Accessibility accessibility = mScene.getAccessibility();
                    if (accessibility.isEnabled()) {
                        accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                                mContext.getString(R.string.tts_page_view_content_description));
                    }
                }
            } else {
                // Shown only when no existing or new page had room, for example once the page
                // limit is reached and every page is full.
                Toast.makeText(mContext, R.string.home_there_is_no_more_space_available, Toast.LENGTH_SHORT).show();
                result = false;
            }

            return result;
        }

        Log.e("DesktopPresenter", "Adding item " + item + " with spanX " + spanX + " spanY " + spanY
                + " to the desktop failed due to model loaded is " + mDesktopModel.isLoaded());
        return false;
    }

    /**
     * The resize-frame listener is set before the model add so it catches the item view's
     * creation; if the model refuses the item, the listener is removed again so it does not wait
     * for a view that will never come.
     */
    public void addItemToDesktop(Item item, boolean allowResize) {
        if (allowResize) {
            mDesktopView.setPageItemViewListener(item.getUniqueId(), new DesktopResizeFrameHandler(item.getUniqueId()));
        }
        boolean added = mDesktopModel.addItemToDesktop(item);
        if (!added) {
            mDesktopView.removePageItemViewListener();
        }
    }

    public void deleteEmptyPagesAddedOnPageSwitchIfNeeded() {
        mDropTarget.deleteEmptyPagesAddedOnPageSwitchIfNeeded();
    }

    /**
     * Looks up the tip by id; an unknown id (already dismissed or never registered) does nothing.
     */
    private void removeTipItem(int tipId) {
        TipItem tipItem = mTipManager.getTipItem(tipId);
        if (tipItem != null) {
            removeTipItem(tipItem);
        }
    }

    /**
     * Removes the tip from the model and from the tip manager, so it is neither shown nor tracked
     * again.
     */
    private void removeTipItem(TipItem tipItem) {
        mDesktopModel.removeItemAndUpdate(tipItem);
        mTipManager.unregisterTipItem(tipItem);
    }

    /**
     * Tip views are dismissed by a click. Other items open normally in NORMAL; in the other states
     * the base edit-mode handling runs, and a click it does not handle returns the desktop to
     * NORMAL.
     */
    @Override
    public void onClicked(PageItemView clickedView) {
        if (clickedView instanceof TipItemView) {
            Item item = clickedView.getItem();
            if (item instanceof TipItem) {
                removeTipItem((TipItem) item);
            }
        } else {
            final Item clickedItem = clickedView.getItem();
            if (clickedItem != null) {
                if (isInNormalState()) {
                    handleItemViewClickInNormalMode(clickedView, clickedItem);
                } else {
                    boolean isUninstallOptionEnabled = mAdapter.isUninstallOptionEnabled(clickedItem);
                    boolean handled = handleItemViewClickInEditMode(clickedView, isUninstallOptionEnabled);
                    if (!handled) {
                        setState(DesktopState.NORMAL);
                    }
                }
            }
        }
    }

    /**
     * When the base class does not handle the click, a resizable item gets a resize frame on its
     * own page and the click counts as handled, so the desktop stays in edit mode.
     */
    @Override
    protected boolean handleItemViewClickInEditMode(PageItemView clickedView, boolean isUninstallOptionEnabled) {
        boolean handled = super.handleItemViewClickInEditMode(clickedView, isUninstallOptionEnabled);
        if (!handled && clickedView.supportResizing()) {
            addResizeFrameToItemViewIfNeeded(clickedView, clickedView.getItem().getLocation().page);
            handled = true;
        }
        return handled;
    }

    @Override
    protected int incrementTrackSessionAppStartCount() {
        return doIncrementTrackSessionAppStartCount();
    }

    /**
     * Static so the count spans every presenter in the process, see sSessionAppStartCount.
     */
    private static int doIncrementTrackSessionAppStartCount() {
        return ++sSessionAppStartCount;
    }

    /**
     * Ignored while any transfer is running. Long-pressing a tip in NORMAL opens the CUI main menu
     * and sets the exit state to NORMAL, so back returns straight to the desktop. A draggable item
     * is removed from the model before the transfer starts; from then on only DesktopDragSource or
     * DesktopDropTarget puts it back, and a non-local drop deletes it.
     */
    @Override
    public void onLongPress(PageItemView pressedView, float keyX, float keyY) {
        if (!mTransferHandler.isInTransfer()) {
            if (mDesktopView.isInteracting()) {
                // The pages are still moving, so snap to the closest page first.
                mDesktopView.snapToClosestPage();
            }
            if (pressedView.getItem() instanceof TipItem) {
                if (isInNormalState()) {
                    mVibrator.vibrate(50);
                    mCuiExitState = DesktopState.NORMAL;
                    openCuiMenu(CuiGridType.GRID_MAIN_MENU);
                }
                return;
            }
            if (pressedView.isDraggable()) {
                // Cancels the ongoing touch on the desktop view so the same gesture does not also
                // scroll pages or fire a click once the drag begins.
                mScene.cancelTouch(mDesktopView);
                // The original view is hidden instead of removed; onTransferCanceled and a local
                // free-slot drop make it visible again.
                pressedView.setVisible(false);

                Item item = pressedView.getItem();
                mDesktopModel.removeItemWithId(item.getUniqueId());
                mAdapter.pickup(item);
                mDragItem = pressedView;
                mTransferHandler.startTransfer(mDragSource, 6, new PageItemViewTransferable(pressedView),
                        keyX, keyY);
                for (DesktopPresenterListener listener : mListeners) {
                    listener.onLongPressItem(pressedView.getItem());
                }
            }
        }
    }

    /**
     * Keeps the wallpaper parallax and the indicator dot in step with every scroll frame.
     */
    @Override
    public void onScroll(float currentPosition, float minScrollPosition, float maxScrollPosition) {
        updateWallpaperOffsets();
        handlePageIndicatorViewUpdate(currentPosition, minScrollPosition, maxScrollPosition);
    }

    /**
     * Leaving a CUI menu state for a state that is not a CUI menu exits customization mode; moving
     * between the two menu states keeps it. mState is assigned only after the view work, so code
     * it calls still sees the old state through isInNormalState. Both orientation zoom levels are
     * stored so a rotation lands on the zoom that matches the new state.
     */
    public void setState(DesktopState state) {
        DesktopState oldState = mState;
        if (state != oldState) {
            switch (oldState) {
                case CUI_MAIN_MENU:
                case CUI_SUB_MENU:
                    if (state != DesktopState.CUI_MAIN_MENU && state != DesktopState.CUI_SUB_MENU) {
                        mCuiPresenter.exitCustomizationMode();
                    }
                    break;
                default:
            }

            DesktopZoomLevel zoomLevel = getZoomLevelFromState(state, LayoutUtils.isLandscape(mScene));
            switch (state) {
                case CUI_MAIN_MENU:
                case CUI_SUB_MENU:
                case EDIT:
                    if (mIsOpen) {
                        mFragmentHandler.showStatusBar(false);
                    }
                    if (!mDesktopView.isEditModeEnabled()) {
                        // Page edits are offered only while the page count is below the maximum,
                        // for example 4 pages with a maximum of 5 allows it and 5 of 5 does not.
                        boolean allowPageEdits = mDesktopModel.getPageCount() < mDesktopModel.getMaxNumberOfPages();
                        mDesktopView.enableEditMode(allowPageEdits);
                        if (!mAdapter.hasItemViewOptionChecker()) {
                            mAdapter.setItemViewOptionChecker(new ItemViewOptionChecker(mPackageHandler));
                        }
                        // Starts the uninstall count for this edit session; it is sent with the
                        // "EditMode" event once the zoom-back animation ends.
                        mTrackUninstallCount = 0;
                    }
                    // Entering any edit-like state removes the tip that invites the user to enter
                    // it.
                    removeTipItem(mDesktopModel.getPreferences().getDesktopEnterTipId());
                    mDesktopView.updateEditButtonsVisibility();
                    mDesktopView.setItemViewsTouchable(false);
                    updatePageIndicatorVisibility(shouldShowPageIndicator(state));
                    mDesktopView.setZoomLevel(zoomLevel, true);
                    break;
                default:
                    // Back in NORMAL the exit state goes back to its default of EDIT; only a long
                    // press that opens the menu sets it to NORMAL again.
                    mCuiExitState = DesktopState.EDIT;
                    if (mIsOpen) {
                        mFragmentHandler.showStatusBar(true);
                    }
                    mDesktopView.setItemViewsTouchable(true);
                    mAdapter.setItemViewOptionChecker(null);
                    updatePageIndicatorVisibility(shouldShowPageIndicator(state));
                    // Edit mode is turned off only after the zoom-in animation has finished, so
                    // edit decorations stay visible while the desktop zooms back.
                    DynamicsTask.Listener listener = new DynamicsTask.Listener.Adapter() {

                        @Override
                        public void onFinish(DynamicsTask task, Dynamics animation) {
                            mDesktopView.disableEditMode();
                            TrackingUtil.sendEvent(getTrackingCategory(), "EditMode", "", mTrackUninstallCount);
                        }
                    };
                    mDesktopView.setZoomLevel(zoomLevel, true, listener);
                    break;
            }

            mDesktopView.setDesiredLandscapeZoomLevel(getZoomLevelFromState(state, true));
            mDesktopView.setDesiredPortraitZoomLevel(getZoomLevelFromState(state, false));
            TrackingUtil.setScreen(TrackingUtil.getDesktopScreen(state));

            mState = state;
            notifyDesktopStateChanged(oldState, state);
        }
    }

    /**
     * CUI_SUB_MENU always zooms HIGH. CUI_MAIN_MENU zooms HIGH only in landscape when the portrait
     * layout is used there, otherwise LOW. EDIT is LOW and NORMAL is NONE.
     */
    private DesktopZoomLevel getZoomLevelFromState(DesktopState state, boolean isLandscape) {
        DesktopZoomLevel zoomLevel;
        switch (state) {
            case CUI_SUB_MENU:
                zoomLevel = DesktopZoomLevel.HIGH;
                break;
            case CUI_MAIN_MENU:
                if (isLandscape && LayoutUtils.usePortraitLayoutInLandscapeOrientation(mScene)) {
                    zoomLevel = DesktopZoomLevel.HIGH;
                } else {
                    zoomLevel = DesktopZoomLevel.LOW;
                }
                break;
            case EDIT:
                zoomLevel = DesktopZoomLevel.LOW;
                break;
            case NORMAL:
            default:
                zoomLevel = DesktopZoomLevel.NONE;
                break;
        }
        return zoomLevel;
    }

    /**
     * Only asks the CUI presenter to enter customization mode; mState changes later when it calls
     * back onMenuChanged.
     */
    public void openCuiMenu(CuiGridType gridType) {
        mCuiPresenter.enterCustomizationMode(gridType);
    }

    public boolean isInCuiMainMenuState() {
        return mState == DesktopState.CUI_MAIN_MENU;
    }

    public boolean isInCuiSubMenuState() {
        return mState == DesktopState.CUI_SUB_MENU;
    }

    public boolean isInEditMode() {
        return mState == DesktopState.EDIT;
    }

    /**
     * Covers EDIT as well as both menu states, that is every state that is not NORMAL.
     */
    private boolean isInCuiState() {
        return isInCuiSubMenuState() || isInEditMode() || isInCuiMainMenuState();
    }

    public boolean isCuiMenuOpen() {
        return isInCuiMainMenuState() || isInCuiSubMenuState();
    }

    public boolean isInNormalState() {
        return mState == DesktopState.NORMAL;
    }

    /**
     * True while a dialog is shown or an intent request awaits its result; onScreenOff then keeps
     * the current state so the action can finish in it.
     */
    private boolean isActionOngoing() {
        return mFragmentHandler.hasOpenDialog() || mIntentHandler.isRequestPending();
    }

    private void notifyDesktopStateChanged(DesktopState oldState, DesktopState newState) {
        for (DesktopPresenterListener listener : mListeners) {
            listener.onStateChanged(oldState, newState);
        }
    }

    /**
     * Does nothing until the scene has a window token and the view is set. With expand-bounds
     * pages the leftmost and rightmost view pages are those extra pages, so the range shrinks by
     * one on each side: views -1 to 5 give bounds 0 to 4. Equal bounds mean a single page, which
     * is centered at 0.5 and also avoids dividing by zero.
     */
    public void updateWallpaperOffsets() {
        View sceneView = mScene != null ? mScene.getView() : null;
        IBinder windowToken = sceneView != null ? sceneView.getWindowToken() : null;
        if (windowToken != null && mDesktopView != null) {
            boolean hasExpandBoundPages = mDesktopView.isExpandBoundsPagesEnabled();
            float minScrollPosition = mDesktopView.getLeftmostPage();
            float maxScrollPosition = mDesktopView.getRightmostPage();
            if (hasExpandBoundPages) {
                minScrollPosition++;
            }
            if (hasExpandBoundPages) {
                maxScrollPosition--;
            }
            float currentPosition = mDesktopView.getScrollPosition();
            if (mPreviousMinScrollPosition == Float.MAX_VALUE) {
                mPreviousMinScrollPosition = minScrollPosition;
            }
            if (mPreviousMaxScrollPosition == Float.MAX_VALUE) {
                mPreviousMaxScrollPosition = maxScrollPosition;
            }

            float xOffset = 0.5f;
            if (Utils.equals(minScrollPosition, maxScrollPosition)) {
                xOffset = 0.5f;
            } else if (Utils.equals(mPreviousMinScrollPosition, minScrollPosition)
                    && Utils.equals(mPreviousMaxScrollPosition, maxScrollPosition)) {
                /*
                 * We do the calculation each time we move between pages. One source of noise is
                 * adding/removing pages. Let's say that we are at page #3, everything is
                 * fine. If we add a page at index 0, the min scroll position changes, although we
                 * have not yet moved out our initial position. Therefore we keep track of the
                 * previous min/max scroll positions and will ignore changes in them, until we
                 * settle on a new position. Only then can we update the previous min/max scroll
                 * positions.
                 */
                xOffset = calculateWallpaperOffset(currentPosition, minScrollPosition, maxScrollPosition);

            } else {
                // Bounds have changed: keep using the old ones until the offset they give reaches
                // 0 or 1. Example: old bounds 0 to 4 at position 2 give 0.5 even after a page is
                // added at -1; scrolling to position 0 gives 0, so the new bounds -1 to 4 are
                // adopted and the offset becomes (0+1)/5 = 0.2.
                xOffset = calculateWallpaperOffset(currentPosition, mPreviousMinScrollPosition,
                        mPreviousMaxScrollPosition);
                if (xOffset <= 0.f || xOffset >= 1.f) {
                    xOffset = calculateWallpaperOffset(currentPosition, minScrollPosition, maxScrollPosition);
                    mPreviousMinScrollPosition = minScrollPosition;
                    mPreviousMaxScrollPosition = maxScrollPosition;
                }
            }

            float yOffset = 0.0f;
            if (!mIsPortrait) {
                // In landscape, center the wallpaper vertically.
                yOffset = 0.5f;
            }
            // The worker applies offsets asynchronously, so this can run on every scroll frame
            // without blocking.
            mWallpaperWorker.setOffsetsAsync(windowToken, xOffset, yOffset);
        }
    }

    /**
     * Linear position inside the bounds, clamped to [0, 1]: position 2 with bounds 0 and 4 gives
     * 0.5, and position 5 gives 1.25 clamped to 1. Callers must make sure min and max differ.
     */
    private float calculateWallpaperOffset(float currentPosition, float min, float max) {
        float xOffset = (currentPosition - min) / (max - min);
        xOffset = Utils.clamp(xOffset, 0f, 1f);
        return xOffset;
    }

    @Override
    public void onInteractionStart() {
        // Drops focus while pages move and shows an auto-hiding indicator for the duration of the
        // swipe.
        mDesktopView.onDefocus();
        mPageIndicatorView.showPageIndicatorIfAutoHidingIsEnabled();
    }

    @Override
    public void onInteractionEnd() {
        // Focus comes back only if the desktop is still visible and the presenter is resumed, so a
        // swipe ending after onPause does not refocus a hidden desktop.
        if (mDesktopView.isVisible() && mIsOpen) {
            mDesktopView.onFocus();
            mScene.invalidate();
        }
        mPageIndicatorView.hidePageIndicatorIfAutoHidingIsEnabled();
    }

    /**
     * Background long press. It always vibrates for 50 ms and always consumes the event. In NORMAL
     * it opens the CUI main menu with NORMAL as exit state; in any other state it returns to
     * NORMAL.
     */
    @Override
    public boolean onLongPress(float keyX, float keyY) {
        mVibrator.vibrate(50);

        switch (mState) {
            case NORMAL:
                mCuiExitState = DesktopState.NORMAL;
                openCuiMenu(CuiGridType.GRID_MAIN_MENU);
                TrackingUtil.sendEvent("CUI", "EnteredByLongPress", "", 0);
                break;
            default:
                setState(DesktopState.NORMAL);
                break;
        }
        return true;
    }

    /**
     * In NORMAL a background tap goes to the wallpaper as a tap command with coordinates cut to
     * whole pixels; in any other state it returns to NORMAL.
     */
    @Override
    public void onClick(float keyX, float keyY) {
        switch (mState) {
            case NORMAL:
                sendWallpaperCommand(WallpaperManager.COMMAND_TAP, (int) keyX, (int) keyY, 0);
                break;
            default:
                setState(DesktopState.NORMAL);
                break;
        }
    }

    @Override
    public void onSecondaryClick(float keyX, float keyY) {
        if (isInNormalState()) {
            sendWallpaperCommand(WallpaperManager.COMMAND_SECONDARY_TAP, (int) keyX, (int) keyY, 0);
        }
    }

    /**
     * Search opens only from the normal, resumed desktop, so a swipe in edit or CUI states does
     * nothing.
     */
    @Override
    public void onDownSwipe() {
        if (isInNormalState() && mIsOpen) {
            startSearchActivity();
            trackSearchStarted("SearchSwipeDesktop");
        }
    }

    /**
     * In edit or CUI states, tapping the current page when it is an expand-bounds page creates a
     * real page there; tapping any other page leaves for NORMAL. In NORMAL the selection is
     * ignored.
     */
    @Override
    public void onPageViewSelected(int pageIndex) {
        if (isInCuiState()) {
            if (mDesktopView.getCurrentPage() == pageIndex && isExpandBoundsPage(pageIndex)) {
                handleExpandBoundsPageClicked(pageIndex);
            } else {
                setState(DesktopState.NORMAL);
            }
        }
    }

    /**
     * The button acts only on the page being shown; pressing it on a neighbouring page just
     * returns to NORMAL. Choosing the page that is already home changes nothing and sends no
     * tracking event.
     */
    @Override
    public void onSelectAsHomePageClicked(int pageIndex) {
        if (mDesktopView.getCurrentPage() != pageIndex) {
            setState(DesktopState.NORMAL);
        } else {
            int oldHomePage = mDesktopModel.getHomePageId();
            if (oldHomePage != pageIndex) {
                mDesktopModel.setHomePageId(pageIndex);
                mPageIndicatorView.setHomepageIndex(getIndicatorHomepagePosition());
                mDesktopView.setHomePageIndex(pageIndex);
                TrackingUtil.sendEvent("CUI", "HomePageChanged", "", pageIndex);
            }
        }
    }

    /**
     * Acts only on the current page and only while the page count is above the minimum. A page
     * with items asks for confirmation first, and the dialog listener set up in the constructor
     * finishes the delete; an empty page is deleted at once.
     */
    @Override
    public void onDeletePageClicked(PageView pageView) {
        final int pageIndex = pageView.getPageIndex();
        if (mDesktopView.getCurrentPage() != pageIndex) {
            setState(DesktopState.NORMAL);
        } else if (mDesktopModel.getPageCount() > DesktopModel.getMinimumNumberOfPages()) {
            // Delete the page
            if (!mDesktopModel.isPageEmpty(pageIndex)) {
                DialogFactory.showDialog(
                        DialogFactory.Action.DELETE_PAGE.getTag(),
                        DeletePageDialogFragment.newInstance(DialogFactory.Action.DELETE_PAGE.getActionCode(),
                                pageIndex));
            } else {
                deletePage(pageView);
            }
        }
    }

    /**
     * Returning false here stops the detector from delivering onScale, so pinches are ignored
     * while closed, while dragging and while a folder is open.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Disabled while in transfer mode and while a folder is open.
        return mIsOpen &&  !mTransferHandler.isInTransfer() && !mFolderOpener.hasFolderOpen();
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // The two thresholds are reciprocals (1/0.99 is about 1.0101), so a pinch of equal size in
        // either direction is needed to enter or leave edit mode.
        final float pinchOutDetectionThreshold = 0.99f;
        final float pinchInDetectionThreshold = 1.010101f;
        // Fingers moving together (factor below 0.99) snap to a page and enter EDIT from NORMAL;
        // fingers moving apart (above about 1.0101) return to NORMAL. Touch is cancelled either
        // way so the pinch does not also scroll or click.
        if (detector.getScaleFactor() < pinchOutDetectionThreshold) {
            mDesktopView.snapToClosestPage();
            if (isInNormalState()) {
                setState(DesktopState.EDIT);
            }
            mScene.cancelTouch();

            TrackingUtil.sendEvent("CUI", "EnteredByPinch", "", 0);
        } else if (detector.getScaleFactor() > pinchInDetectionThreshold) {
            mDesktopView.snapToClosestPage();
            setState(DesktopState.NORMAL);
            mScene.cancelTouch();
        }
        // Returning false tells ScaleGestureDetector not to reset its reference span, so small
        // moves add up until one threshold is crossed.
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // empty implementation
    }

    public void showCuiMenu() {
        mCuiPresenter.show();
    }

    /**
     * Hides the CUI menu.
     *
     * @return true if the desktop is in the CUI sub menu state, false otherwise.
     */
    public boolean hideCuiMenu() {
        mCuiPresenter.hide();
        return isInCuiSubMenuState();
    }

    /**
     * Item animations are turned off while widget ids are remapped so items do not visibly slide
     * to their reloaded positions.
     */
    @Override
    public void onUpdateWidgetIdsStarted() {
        mDesktopView.enableItemAnimations(false);
    }

    private void deletePage(final PageView pageView) {
        deletePage(pageView, null);
    }

    /**
     * The model page is deleted only once the view animation finishes, and its index is read from
     * the page view then, not when deletion was requested. The extra listener lets
     * deleteEmptyPagesAddedOnPageSwitchIfNeeded chain a second deletion after the first.
     */
    private void deletePage(final PageView pageView, final DeletePageAnimationFinishedListener listener) {
        mDesktopView.runDeletePageAnimation(pageView, new DeletePageAnimationFinishedListener() {

            @Override
            public void onAnimationFinished() {
                int pageIndex = pageView.getPageIndex();
                mDesktopModel.deletePage(pageIndex);
                if (listener != null) {
                    listener.onAnimationFinished();
                }
                TrackingUtil.sendEvent("CUI", "PageRemoved", "", pageIndex);
            }
        }, !isInNormalState());
    }

    /**
     * Only resizable PageItemViews get a frame; other components and non-resizable items are
     * ignored.
     */
    private void addResizeFrameToItemViewIfNeeded(Component itemView, int page) {
        if (itemView instanceof PageItemView) {
            PageItemView pageItemView = (PageItemView) itemView;
            if (pageItemView.isResizable()) {
                mDesktopView.showResizableFrame(pageItemView, page);
            }
        }
    }

    /**
     * Runs only when the count really changes. The wallpaper step is the offset distance between
     * neighbouring pages: 5 pages give 1/(5-1) = 0.25, and a single page gives 1 so there is no
     * division by zero.
     */
    @Override
    public void onNbrPagesChanged(int nbrOfPages, float indicatorPosition) {
        if (nbrOfPages != mNumberOfPages) {
            mNumberOfPages = nbrOfPages;
            mPageIndicatorView.setHomepageIndex(getIndicatorHomepagePosition());
            mPageIndicatorView.setNbrPages(nbrOfPages);
            mPageIndicatorView.setIndicatorPosition(indicatorPosition);
            mDesktopView.layoutDesktop();

            float xStep = (nbrOfPages == 1) ? 1.0f : 1.0f / (nbrOfPages - 1);
            mWallpaperWorker.setOffsetStepsAsync(xStep, 1.0f);
        }
    }

    /**
     * Records the item's starting cells and tells the auto-move manager which item and page the
     * resize applies to, so neighbours can be pushed aside while it grows.
     */
    @Override
    public void onResizableFramePressed(ResizableFrame resizableFrame, PageItemView itemView) {
        int currentPage = mDesktopView.getCurrentPage();
        Item item = itemView.getItem();
        mAutoMoveManager.onResizeFramePressed(item, currentPage);
        mResizedItemOriginalCellBounds.set(item.getLocation().grid);
    }

    /**
     * The manager is asked whether it moved anything before reset clears that information; the
     * model is stored only if neighbours moved or the resized item's cells changed, so a press and
     * release with no change writes nothing.
     */
    @Override
    public void onResizableFrameReleased(ResizableFrame resizableFrame, PageItemView itemView) {
        boolean movedItems = mAutoMoveManager.hasMovedItems();
        mAutoMoveManager.reset();
        resizeItemViewIfNeeded(itemView, resizableFrame);
        boolean cellBoundsUpdated = !itemView.getItem().getLocation().grid.equals(mResizedItemOriginalCellBounds);
        if (movedItems || cellBoundsUpdated) {
            mDesktopModel.writeModelToStorage();
        }
    }

    @Override
    public void onResizableFrameCellBoundsChanged(ResizableFrame resizableFrame, PageItemView itemView,
            GridRect frameCellBounds) {
        // Page id -1 is how ItemLocation is built for an unplaced location here; only the page and
        // grid rectangle are used by the auto-move manager.
        ItemLocation frameLocation = new ItemLocation(mDesktopView.getCurrentPage(), -1);
        frameLocation.grid.set(frameCellBounds);

        mAutoMoveManager.onResizeFrameResized(frameLocation);

        resizeItemViewIfNeeded(itemView, resizableFrame);
    }

    @Override
    public void onResizableFrameExited(ResizableFrame resizableFrame, PageItemView itemView) {
        mScene.invalidate();
    }

    /**
     * The item is removed from the list of other items so its own old cells do not count as taken
     * when the frame overlaps them. The change is applied only if the frame lies inside the grid
     * and no other item on the current page occupies it; otherwise the item keeps its last size.
     * Animations are off during the update so the item snaps to its new size.
     */
    private void resizeItemViewIfNeeded(PageItemView itemView, ResizableFrame resizableFrame) {
        int currentPage = mDesktopView.getCurrentPage();

        final List<Item> others = new ArrayList<Item>(mDesktopModel.getItemsOnPage(currentPage));
        Item item = itemView.getItem();
        others.remove(item);

        ItemLocation frameLocation = new ItemLocation(currentPage, -1);
        frameLocation.grid.set(resizableFrame.getCellBounds());
        if (isLocationInsideGrid(frameLocation, mGrid)) {
            if (Model.isVacant(frameLocation, others)) {
                mDesktopView.enableItemAnimations(false);
                resizableFrame.updateAllowedCellBounds();
                itemView.onResizeLayout(frameLocation.grid.colSpan, frameLocation.grid.rowSpan);
                // Update the item's grid rect to match the new frame
                item.getLocation().grid.set(frameLocation.grid);
                mAdapter.notifyPageItemChanged(item.getUniqueId());
                mDesktopView.enableItemAnimations(true);
            }
        }
    }

    /**
     * Example: with 4 columns and a colSpan of 2 the top-left column may be 0 to 2, so column 3
     * would overflow the grid and is rejected; rows are checked the same way.
     */
    private static boolean isLocationInsideGrid(ItemLocation location, Grid grid) {
        // Ensure the frameLocation is within the desktop grid
        int MAX_CELL_X = grid.getNumCols() - location.grid.colSpan;
        int MAX_CELL_Y = grid.getNumRows() - location.grid.rowSpan;
        return location.grid.col >= 0 && location.grid.col <= MAX_CELL_X
                && location.grid.row >= 0 && location.grid.row <= MAX_CELL_Y;
    }

    /**
     * Grid and orientation are set first because the CUI presenter, drop target, indicator and
     * wallpaper updates that follow read them.
     */
    public void updateConfiguration(Grid grid) {
        Resources res = mContext.getResources();

        updateGrid(grid);
        updateOrientation(res);
        boolean cuiMenuOpen = isCuiMenuOpen();
        mCuiPresenter.updateConfiguration(cuiMenuOpen);
        mDropTarget.updateConfiguration(res);
        updatePageIndicatorView();
        updateWallpaperOffsets();
    }

    /**
     * Asks the model whether any page of the current grid has room for the given spans.
     */
    public boolean isSpaceAvailable(int colSpan, int rowSpan) {
        return mDesktopModel.isSpaceAvailable(mGrid, colSpan, rowSpan);
    }

    /**
     * Clears mIsOpen first so callbacks fired by the view's pause see the desktop as closed;
     * widget auto-advance is stopped while the desktop is not shown.
     */
    public void onPause() {
        mIsOpen = false;
        mDesktopView.onDefocus();
        mDesktopView.onPause();
        enableWidgetAutoAdvance(false);
    }

    /**
     * The status bar and touchable item views come back only in NORMAL with no transfer running,
     * because edit states and drags keep them hidden or untouchable.
     */
    @Override
    public void onResume() {
        super.onResume();
        mIsOpen = true;
        mDesktopView.onResume();
        mDesktopView.onFocus();
        TrackingUtil.setScreen(TrackingUtil.getDesktopScreen(mState));

        enableWidgetAutoAdvance(true);

        if (isInNormalState() && !mTransferHandler.isInTransfer()) {
            mFragmentHandler.showStatusBar(true);
            mDesktopView.setItemViewsTouchable(true);
        }
    }

    public void onStop() {
        mDesktopView.onStop();
    }

    public void onStart() {
        mDesktopView.onStart();
        // Starting the view also asks the model to prepare widgets before the desktop is shown.
        mDesktopModel.warmUpWidgets();
    }

    /**
     * Undoes every registration made in the constructor, setView and setupProgressBar before the
     * base class tears down; the batch-loaded callback is unregistered only if the first batch
     * never arrived.
     */
    @Override
    public void onDestroy() {
        mDesktopView.removeProperty("DropTarget.DropTarget");
        mDesktopView.onDestroy();
        mDesktopView.removePageItemViewListener();
        mCuiPresenter.removeAllListener();
        mCuiPresenter.onDestroy();
        mListeners.clear();

        mAutoMoveManager.onDestroy();
        mVibrator = null;

        mAdvWidgetExceptionHandler.removeAdvWidgetExceptionObserver(this);

        if (mOnResourceBatchLoadedCallback != null) {
            mDesktopModel.removeOnResourceBatchLoadedListener(mOnResourceBatchLoadedCallback);
        }
        mUserSettings.removeUserSettingsListener(mUserSettingsListener);

        super.onDestroy();
    }

    /**
     * The app widget manager instance may be null, in which case auto-advance is left unchanged.
     */
    private void enableWidgetAutoAdvance(boolean enable) {
        HomeAppWidgetManager appWidgetManager = HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
        if (appWidgetManager != null) {
            appWidgetManager.enableAutoAdvance(enable);
        }
    }

    /**
     * Any resize frame and pending resize listener are removed first. Outside NORMAL the press is
     * always consumed: an open folder closes first, then an open CUI menu steps back, otherwise
     * the desktop returns to NORMAL. In NORMAL the result depends on whether a folder consumed it.
     */
    public boolean backButtonPressed() {
        mDesktopView.hideResizableFrame();
        mDesktopView.removePageItemViewListener();
        boolean handled = true;
        if (!isInNormalState()) {
            if (mFolderOpener.hasFolderOpen()) {
                mFolderOpener.onBackButtonPressed();
            } else if (isCuiMenuOpen()) {
                backCustomizeMode();
            } else {
                setState(DesktopState.NORMAL);
            }
        } else {
            handled = mFolderOpener.onBackButtonPressed();
        }
        return handled;
    }

    /**
     * Closes any open folder without animation. Outside NORMAL it only returns to NORMAL; in
     * NORMAL it scrolls to the home page, with dragging disabled during the scroll so the user
     * cannot fight it.
     */
    public void homeButtonPressed() {
        mDesktopView.hideResizableFrame();
        mDesktopView.removePageItemViewListener();
        if (mFolderOpener.hasFolderOpen()) {
            mFolderOpener.close(false);
        }

        if (!isInNormalState()) {
            setState(DesktopState.NORMAL);
        } else {
            int homePage = mDesktopModel.getHomePageId();
            if (homePage != mDesktopView.getCurrentPage()) {
                mDesktopView.setCurrentPage(homePage, new Animation.Listener() {

                    @Override
                    public void onStart(Animation animation) {
                        mDesktopView.setDragEnabled(false);
                    }

                    @Override
                    public void onFinish(Animation animation) {
                        mDesktopView.setDragEnabled(true);
                    }
                });
            }
        }
    }

    /**
     * Screen off leaves edit or CUI states and closes folders, unless a dialog or intent request
     * is still pending, in which case the user comes back to the same state.
     */
    public void onScreenOff() {
        if (isInCuiState() && !isActionOngoing()) {
            mFolderOpener.close(false);
            setState(DesktopState.NORMAL);
        }
    }

    private void updateGrid(Grid grid) {
        mGrid = grid;
    }

    private void updateOrientation(Resources res) {
        // Derived from the scene size, not the device orientation, so a square scene counts as
        // portrait.
        mIsPortrait = mScene.getHeight() >= mScene.getWidth();
        mCuiPresenter.updateOrientation(mIsPortrait);
    }

    public void addCuiListener(CuiPresenterListener listener) {
        mCuiPresenter.addListener(listener);
    }

    /**
     * Converts the home page id into its position in the adapter's page list: pages [-1, 0, 1]
     * with home 0 give 1. Integer.MIN_VALUE is returned when there are no pages or the home page
     * is not in the list.
     */
    private int getIndicatorHomepagePosition() {
        int[] pages = mAdapter.getPages();
        int indicatorHomePage = Integer.MIN_VALUE;
        if (pages != null) {
            int homePage = mAdapter.getHomePage();
            for (int i = 0; i < pages.length; ++i) {
                if (pages[i] == homePage) {
                    indicatorHomePage = i;
                    break;
                }
            }
        }
        return indicatorHomePage;
    }

    /**
     * Listeners are notified only in NORMAL, and only then is the status bar hidden, and only when
     * the delete area is visible; in edit states the status bar is already hidden.
     */
    public void enterTransferMode() {
        if (!mInTransferMode) {
            mInTransferMode = true;
            if (isInNormalState()) {
                if (mDeleteDropZoneScreenWrapper.isVisible()) {
                    mFragmentHandler.showStatusBar(false);
                }

                for (DesktopPresenterListener listener : mListeners) {
                    listener.onTransferModeEnter();
                }
            }
        }
    }

    /**
     * Only the flag is cleared outside NORMAL; listeners hear of the exit only in NORMAL, matching
     * enterTransferMode.
     */
    public void exitTransferMode() {
        if (mInTransferMode) {
            mInTransferMode = false;
            if (isInNormalState()) {
                for (DesktopPresenterListener listener : mListeners) {
                    listener.onTransferModeExit();
                }
            }
        }
    }

    /**
     * When the CUI presenter reports that its back press leaves the menus, the desktop goes to
     * mCuiExitState: NORMAL if the menu was opened by a long press, EDIT otherwise.
     */
    private void backCustomizeMode() {
        if (mCuiPresenter.onBackButtonPressed()) {
            setState(mCuiExitState);
        }
    }

    /**
     * Expand-bounds pages only offer adding a page, so they are removed once the model reaches its
     * page limit.
     */
    private void removeExpandBoundsPagesIfNeeded() {
        if (mDesktopModel.getPageCount() >= mDesktopModel.getMaxNumberOfPages()) {
            mDesktopView.removeExpandBoundsPages();
        }
    }

    private boolean isExpandBoundsPage(int page) {
        return isLeftExpandBoundsPage(page) || isRightExpandBoundsPage(page);
    }

    /**
     * The expand-bounds pages sit just outside the real pages: with left page 0 the left one is
     * -1, and with right page 4 the right one is 5.
     */
    private boolean isLeftExpandBoundsPage(int page) {
        return page == mDesktopModel.getLeftPageId() - 1;
    }

    private boolean isRightExpandBoundsPage(int page) {
        return page == mDesktopModel.getRightPageId() + 1;
    }

    /**
     * Compares the distance to each edge: left 0, right 4 and page 1 give 1 < 3, so a page is
     * prepended; a tie (page 2) appends.
     */
    private boolean isPageClosestToLeftBound(int page) {
        int index = mDesktopModel.getLeftPageId();
        int remainingIndex = mDesktopModel.getRightPageId();
        return (page - index < remainingIndex - page);
    }

    /**
     * Touch is blocked from the start of the add-page animation until the page exists. If neither
     * prepend nor append gives a page (Integer.MAX_VALUE), nothing is scrolled or tracked, but
     * touch is still enabled again.
     */
    private void handleExpandBoundsPageClicked(final int clickedPage) {
        mScene.disableTouch();
        mDesktopView.runAddPageAnimation(clickedPage, new Animation.Listener.Adapter() {

            @Override
            public void onFinish(Animation animation) {
                int pageIndex = Integer.MAX_VALUE;
                if (isLeftExpandBoundsPage(clickedPage)) {
                    pageIndex = prependPage();
                } else if (isRightExpandBoundsPage(clickedPage)) {
                    pageIndex = appendPage();
                }
                if (pageIndex != Integer.MAX_VALUE) {
                    if (pageIndex != mDesktopView.getCurrentPage()) {
                        mDesktopView.setCurrentPage(pageIndex, new Animation.Listener.Adapter() {

                            @Override
                            public void onFinish(Animation animation) {
                                removeExpandBoundsPagesIfNeeded();
                            }
                        });
                    } else {
                        removeExpandBoundsPagesIfNeeded();
                    }
                    TrackingUtil.sendEvent("CUI", "PageAdded", "", pageIndex);
                }
                mScene.enableTouch();
            }
        });
    }

    private int appendPage() {
        return mDesktopModel.appendPage();
    }

    private int prependPage() {
        return mDesktopModel.prependPage();
    }

    /**
     * The window token is null while the scene view is missing; it is passed to the worker as is.
     */
    private void sendWallpaperCommand(String action, int x, int y, int z) {
        IBinder binder = null;
        final View view = mScene.getView();
        if (view != null) {
            binder = view.getWindowToken();
        }
        mWallpaperWorker.sendCommandAsync(binder, action, x, y, z, null);
    }

    /**
     * Built once in the constructor with separate drawables for normal and home dots; setView then
     * attaches it to the desktop view.
     */
    private void createPageIndicatorView() {
        mPageIndicatorView = new DesktopPageIndicatorView(mScene, R.drawable.desktop_page_indicator_dot,
                R.drawable.desktop_page_home_indicator_dot);
        mPageIndicatorView.setName("DesktopPageIndicatorView");
        updatePageIndicatorView();
    }

    /**
     * Auto-hiding is only applied while in a state that shows the indicator, so a configuration
     * change during a CUI menu does not make the hidden indicator reappear.
     */
    private void updatePageIndicatorView() {
        mAutoHidePageIndicator = mContext.getResources().getBoolean(R.bool.desktop_page_indicator_auto_hide);
        if (mPageIndicatorView != null && shouldShowPageIndicator(mState)) {
            mPageIndicatorView.setAutoHide(mAutoHidePageIndicator);
        }
    }

    /**
     * Updates the visibility of the page indicator.
     *
     * @param visible if true the page indicator will be shown. If false it will be hidden.
     */
    public void updatePageIndicatorVisibility(boolean visible) {
        // Hiding also turns auto-hide off so a later interaction does not bring the indicator back
        // while it must stay hidden.
        if (visible) {
            mPageIndicatorView.setAutoHide(mAutoHidePageIndicator);
            mPageIndicatorView.showPageIndicator();
        } else {
            mPageIndicatorView.setAutoHide(false);
            mPageIndicatorView.hidePageIndicator();
        }
    }

    /**
     * The indicator is shown in NORMAL and EDIT and hidden in both CUI menu states.
     */
    private static boolean shouldShowPageIndicator(DesktopState state) {
        return state == DesktopState.NORMAL || state == DesktopState.EDIT;
    }

    /**
     * With expand-bounds pages the leftmost scroll position belongs to the extra page, so one more
     * is subtracted: position 2 with min -1 gives indicator position 2.
     */
    private void handlePageIndicatorViewUpdate(float scrollPos, float minScrollPos, float maxScrollPos) {
        if (mDesktopView.isExpandBoundsPagesEnabled()) {
            mPageIndicatorView.setIndicatorPosition(scrollPos - minScrollPos - 1);
        } else {
            mPageIndicatorView.setIndicatorPosition(scrollPos - minScrollPos);
        }
    }

    /**
     * Grid takes rows before columns, while the resource reads come columns first.
     */
    public static Grid createDesktopGrid(ResourceManager resourceManager) {
        int numCols = resourceManager.getInteger(R.integer.grid_desktop_cols);
        int numRows = resourceManager.getInteger(R.integer.grid_desktop_rows);
        int cellWidth = resourceManager.getDimensionPixelSize(R.dimen.grid_desktop_cell_width);
        int cellHeight = resourceManager.getDimensionPixelSize(R.dimen.grid_desktop_cell_height);
        Grid grid = new Grid(numRows, numCols, cellWidth, cellHeight);
        return grid;
    }

    public void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData) {
        mHomeSearchManager.startSearch(initialQuery, selectInitialQuery, appSearchData);
    }

    public void setDeleteAreaScreenWrapper(DeleteDropZoneScreenWrapper deleteDropZoneScreenWrapper) {
        mDeleteDropZoneScreenWrapper = deleteDropZoneScreenWrapper;
    }

    /**
     * After hiding the delete area in NORMAL, the status bar is shown again after 200 ms on the
     * main thread rather than at once.
     */
    public void updateTopComponentsVisibility(boolean showDeleteAreaComponent, boolean cancellable) {
        if (showDeleteAreaComponent) {
            mDeleteDropZoneScreenWrapper.show(cancellable);
        } else {
            mDeleteDropZoneScreenWrapper.hide();
            if (isInNormalState()) {
                mMainThreadHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mFragmentHandler.showStatusBar(true);
                    }
                }, 200);
            }
        }
    }

    /**
     * Only exceptions from widgets still on the desktop are handled. The user sees a toast, the
     * exception is logged and tracked, and the widget is deleted; an AdvWidgetException is thrown
     * from the write-completed callback, so it is raised only after the deletion has been stored.
     */
    @Override
    public void onCaughtException(Exception e, UUID id) {
        AdvWidgetItem item = mDesktopModel.findAdvWidgetItemWithUuid(id);
        if (item != null) {
            showErrorRunningWidgetToast(id);
            AdvWidgetExceptionHandler.logTrackAndPushExceptionToGA("AdvWidget", mContext, item.getPackageName(),
                    item.getClassName(), "Caught exception due to ", e);

            // Throw a custom exception once the item has been deleted
            mDesktopModel.deleteItem(item, new OnWriteCompletedCallback() {

                @Override
                public void onWriteCompleted() {
                    throw new AdvWidgetException("AdvWidget");
                }
            });
        }
    }

    @Override
    public void onExceptionUpdateState(UUID id) {
        // doesn't do anything
    }

    /**
     * Uses the widget's label when the widget manager knows it, otherwise the generic
     * unknown-widget text.
     */
    private void showErrorRunningWidgetToast(UUID id) {
        String labelUnknownWidget = mContext.getString(R.string.error_running_widget_unknown);
        HomeAdvWidgetManager homeAdvWidgetManager = HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance();
        if (homeAdvWidgetManager != null) {
            String label = homeAdvWidgetManager.getLabel(id);
            if (label != null) {
                Toast.makeText(mContext, mContext.getString(R.string.error_running_widget, label), Toast.LENGTH_LONG)
                        .show();
            } else {
                Toast.makeText(mContext, labelUnknownWidget, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(mContext, labelUnknownWidget, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onUncaughtException(Exception e) {
        // Finds every widget item whose package appears in the stack trace; with no match the
        // exception is left alone here.
        List<Item> items = getAllAdvWidgetItemsInPackageCausingException(e);

        if (!items.isEmpty()) {
            String className = null;
            String packageName = null;
            UUID id = null;
            // Only the first matching item supplies the name and ids for the toast and the log,
            // but every matching item is deleted below.
            Item itemToBeRemoved = items.get(0);

            if (itemToBeRemoved instanceof AdvWidgetItem) {
                AdvWidgetItem item = (AdvWidgetItem) itemToBeRemoved;
                className = item.getClassName();
                packageName = item.getPackageName();
                id = item.getId();
            }
            showErrorRunningWidgetToast(id);
            AdvWidgetExceptionHandler.logTrackAndPushExceptionToGA("AdvWidget", mContext, packageName, className,
                    "UncaughtException due to ", e);

            // Throw a custom exception once the items have been deleted
            mDesktopModel.deleteItems(items, new OnWriteCompletedCallback() {

                @Override
                public void onWriteCompleted() {
                    throw new AdvWidgetException("AdvWidget");
                }
            });
        }
    }

    /**
     * Returns all the adv widget items on the desktop whose package appears in the stack trace of
     * the given throwable
     *
     * @param t
     *            Throwable
     * @return list of all the items which has to be deleted else an empty list.
     */

    public List<Item> getAllAdvWidgetItemsInPackageCausingException(Throwable t) {
        List<Item> items = new ArrayList<Item>();
        StackTraceElement[] stackTraceElements = t.getStackTrace();
        for (Item item : mDesktopModel.getItems()) {
            if (item instanceof AdvWidgetItem) {
                AdvWidgetItem advWidgetItem = (AdvWidgetItem) item;
                String packageName = item.getPackageName();
                for (StackTraceElement stackTraceElement : stackTraceElements) {
                    String className = stackTraceElement.getClassName();
                    // Matching is a plain prefix test on the class name, so a package a.b also
                    // matches classes of a.bc; each item is added at most once because of the
                    // break.
                    if (className != null && className.startsWith(packageName)) {
                        items.add(advWidgetItem);
                        break;
                    }
                }
            }
        }
        return items;
    }

    /**
     * Adding from the CUI grid uses the same search as addItemToDesktop, with no resize frame
     * afterwards.
     */
    @Override
    public void onItemClicked(Item item, int spanX, int spanY) {
        addItemToDesktop(item, spanX, spanY);
    }

    @Override
    public boolean onItemClicked(Item item, int spanX, int spanY, boolean allowResize) {
        return addItemToDesktop(item, spanX, spanY, allowResize);
    }

    @Override
    public void onGridHeaderClicked() {
        // The grid header acts as a back button, so it steps back through CUI menus the same way.
        backButtonPressed();
    }

    @Override
    public float getZTransferCoordinate() {
        // Dragged items are placed at the depth of the scrolling content so they stay in the same
        // visual plane as the pages.
        return mDesktopView.getScrollableContent().getWorldZ();
    }

    /**
     * The CUI presenter reports menu changes here; the main grid maps to CUI_MAIN_MENU and every
     * other grid type to CUI_SUB_MENU.
     */
    @Override
    public void onMenuChanged(CuiGridType gridType) {
        switch (gridType) {
            case GRID_MAIN_MENU:
                setState(DesktopState.CUI_MAIN_MENU);
                break;
            default:
                setState(DesktopState.CUI_SUB_MENU);
                break;
        }
    }

    /**
     * Called when an item that left this desktop by a long press finishes its transfer; the item
     * is already absent from the model at that point.
     */
    private class DesktopDragSource implements DragSource {

        /**
         * Puts the item back: first its reserved original place, packing others if needed,
         * otherwise the first free spot of its size starting at its original page. The view is
         * made visible again before that, and the pickup state is cleared so the adapter stops
         * treating the item as being dragged.
         */
        @Override
        public void onTransferCanceled(Transferable transferable) {
            transferable.getComponent().setVisible(true);
            Item itemToPutBack = transferable.getItem();

            GridRect location = mDesktopModel.reserveLocationAndPackItems(itemToPutBack);
            if (location != null) {
                itemToPutBack.getLocation().grid.set(location);
                mDesktopModel.addItemToDesktop(itemToPutBack);
            } else {
                GridRect gridRect = itemToPutBack.getLocation().grid;
                mDesktopModel.addItemAtFirstVacantLocation(itemToPutBack, gridRect.colSpan, gridRect.rowSpan,
                        itemToPutBack.getLocation().page);
            }
            mDragItem = null;
            mAdapter.clearPickup();
        }

        /**
         * Local drops are handled by the drop target, so only a drop on another target deletes the
         * item here; the item is removed from the model, its view is removed and a removal event
         * is tracked by item type. The drag references are cleared in every case.
         */
        @Override
        public void onTransferCompleted(Transferable transferable, DropEvent dropEvent) {
            if (!dropEvent.isLocal && transferable != null) {
                Item removedItem = transferable.getItem();
                ArrayList<Item> itemToUpdate = new ArrayList<Item>();
                if (transferable.getComponent() instanceof PageItemView) {
                    PageItemView transferableItemView = (PageItemView) transferable.getComponent();
                    transferableItemView.remove();
                }
                mDesktopModel.deleteItem(removedItem);
                itemToUpdate.add(removedItem);
                mDesktopModel.updateModel(itemToUpdate);
                if (removedItem instanceof ActivityItem || removedItem instanceof ShortcutItem
                        || removedItem instanceof FolderItem) {
                    TrackingUtil.sendEvent(getTrackingCategory(), "ItemRemoved",
                            TrackingUtil.getTrackingName(removedItem), 0);
                } else if (removedItem instanceof AdvWidgetItem || removedItem instanceof WidgetItem) {
                    TrackingUtil.sendEvent(getTrackingCategory(), "WidgetRemoved",
                            TrackingUtil.getTrackingName(removedItem), 0);
                }

            }
            mDragItem = null;
            mAdapter.clearPickup();
        }

    }

    /**
     * Keeps per-drag state across enter, over, drop and exit. mLocation is null outside a drag and
     * has page Integer.MAX_VALUE while no valid drop cell is known. Every drag ends through drop
     * or exit, and both lead to cleanup, which resets this state.
     */
    private class DesktopDropTarget implements DropTarget {

        /**
         * Pixel margins from the screen edges: within the margin a page switch is posted, within
         * margin plus nudge offset the neighbouring page is highlighted. The CUI margin applies on
         * the right when zoom is HIGH.
         */
        private int mPageSwitchMarginLeft;
        private int mPageSwitchMarginRight;
        private int mPageSwitchMarginRightCui;
        private int mPageSwitchNudgeOffset;
        /**
         * Waits in milliseconds before a posted page switch runs: the first switch of a run waits
         * the short or long first duration, later ones the minimum duration.
         */
        private int mMinPageSwitchDuration;
        private int mCurrentPageSwitchDuration;
        private int mFirstPageSwitchShortWaitDuration;
        private int mFirstPageSwitchLongWaitDuration;
        /**
         * Direction read by mPageSwitcher when it runs; set by switchPageIfNeeded from the side of
         * the screen the touch is on.
         */
        private boolean mLatestPageSwitchForward;
        private ItemLocation mLocation = null;
        /**
         * Ids of pages created by edge switching during this drag; Integer.MAX_VALUE means none.
         * They stop further switching past those pages and let empty ones be removed later.
         */
        private int mLeftMostPageAddedOnPageSwitch = Integer.MAX_VALUE;
        private int mRightMostPageAddedOnPageSwitch = Integer.MAX_VALUE;
        /**
         * Id of the folder the drag currently hovers over, so the announcement and folder
         * animation run once per folder; Long.MIN_VALUE means none.
         */
        private long mOverlappedFolderId = Long.MIN_VALUE;

        Image mFolderHintView = null;
        PageItemView mHiddenView = null;
        /**
         * Long.MIN_VALUE + 1 means no item is hidden behind a folder-creation hint; drop creates a
         * folder only when this id equals the hovered item.
         */
        long mHiddenItemId = Long.MIN_VALUE + 1;
        /**
         * Whether the next first page switch should wait the long duration.
         */
        private boolean mUseLongDurationOnFirstPageSwitch = false;
        private final DesktopFolderHintManager mFolderHintManager;

        /**
         * Reused buffers to avoid allocating on every over event: screen point projected onto the
         * page, the last closest-free-cell result, and the cell under the touch.
         */
        private final float[] mCoordsOver = new float[2];
        /**
         * Cached search over the current page; over rebuilds it when the page changes or the
         * model's item count changes.
         */
        private ClosestVacantAreaSearcher mSearcher = null;
        private final ItemLocation mSearchLocation = new ItemLocation(Integer.MAX_VALUE, -1);
        private final ItemLocation mTouchLocation = new ItemLocation(Integer.MAX_VALUE, -1);

        /**
         * Set once the touch cell differs from the item's original location; a local drop back in
         * place without it switches NORMAL to EDIT.
         */
        private boolean mIsItemDraggedOutsideOriginalLocation;

        /**
         * Runs after the wait posted by switchPageIfNeeded, and only if a transfer that this
         * target owns is still going. It moves one page in mLatestPageSwitchForward's direction,
         * adding a page when already at the edge.
         */
        private final Runnable mPageSwitcher = new Runnable() {

            @Override
            public void run() {
                boolean inTransfer = mTransferHandler.isInTransfer()
                        && mTransferHandler.isOurTransfer(DesktopDropTarget.this);
                if (inTransfer) {
                    final int currentPage = mDesktopView.getCurrentPage();

                    final Animation.Listener listener = new Animation.Listener.Adapter() {

                        @Override
                        public void onStart(Animation animation) {
                            if (isInNormalState()) {
                                mDesktopView.showScrollBackplate();
                            }
                            hideNudge();
                        }

                        // Landing on an expand-bounds page makes it a real page at once, so the
                        // dragged item can be dropped there.
                        @Override
                        public void onFinish(Animation animation) {
                            mDesktopView.hideScrollBackplate(400);
                            if (mDesktopView.isExpandBoundsPagesEnabled()) {
                                int switchedPage = mDesktopView.getCurrentPage();
                                if (isLeftExpandBoundsPage(switchedPage)) {
                                    prependPageOnPageSwitch();

                                } else if (isRightExpandBoundsPage(switchedPage)) {
                                    appendPageOnPageSwitch();
                                }
                                removeExpandBoundsPagesIfNeeded();
                            }
                            // Reset the page switch duration to the minimum value
                            mCurrentPageSwitchDuration = mMinPageSwitchDuration;
                        }
                    };

                    if (mLatestPageSwitchForward) {
                        if (currentPage < mDesktopView.getRightmostPage()) {
                            mDesktopView.setCurrentPage(currentPage + 1, listener);
                        } else if (currentPage == mDesktopView.getRightmostPage()) {
                            int newPageIndex = appendPageOnPageSwitch();
                            if (newPageIndex != Integer.MAX_VALUE) {
                                mDesktopView.setCurrentPage(newPageIndex, listener);
                            }
                        }
                    } else {
                        if (currentPage > mDesktopView.getLeftmostPage()) {
                            mDesktopView.setCurrentPage(currentPage - 1, listener);
                        } else if (currentPage == mDesktopView.getLeftmostPage()) {
                            int newPageIndex = prependPageOnPageSwitch();
                            if (newPageIndex != Integer.MAX_VALUE) {
                                mDesktopView.setCurrentPage(newPageIndex, listener);
                            }
                        }
                    }
                    // Clears the Postman flag so the next over event near the edge can post
                    // another switch.
                    mPostman.removeCallbacks(this);
                }
            }

            // The page ids are remembered so isPageSwitchAllowed stops at them and
            // deleteEmptyPagesAddedOnPageSwitchIfNeeded can remove them if they stay empty.
            private int appendPageOnPageSwitch() {
                int pageId = appendPage();
                if (pageId != Integer.MAX_VALUE) {
                    mRightMostPageAddedOnPageSwitch = pageId;
                }
                return pageId;
            }

            private int prependPageOnPageSwitch() {
                int pageId = prependPage();
                if (pageId != Integer.MAX_VALUE) {
                    mLeftMostPageAddedOnPageSwitch = pageId;
                }
                return pageId;
            }
        };

        /**
         * One Postman is shared by the page switcher and the folder hint manager, so their posts
         * share one pending flag.
         */
        private final Postman mPostman = new Postman(new Handler(Looper.getMainLooper()));
        /**
         * Draws the placement hint for the dragged item on the desktop's pages and hides it when
         * the location becomes invalid.
         */
        private final DropHintHelper mDropHintHelper = new DropHintHelper(mDesktopModel,
                PageItemViewFactory.getFactory(), mDesktopModel.getPageViewName());

        public DesktopDropTarget(Scene scene) {
            mFolderHintManager = new DesktopFolderHintManager(scene);
        }

        /**
         * Called from the presenter's updateConfiguration on creation and on each configuration
         * change; the current wait goes back to the short first duration.
         */
        public void updateConfiguration(Resources res) {
            mPageSwitchMarginLeft = res.getDimensionPixelOffset(R.dimen.desktop_page_slide_margin_left);
            mPageSwitchMarginRight = res.getDimensionPixelOffset(R.dimen.desktop_page_slide_margin_right);
            mPageSwitchMarginRightCui = res.getDimensionPixelOffset(R.dimen.desktop_page_slide_margin_right_cui);
            mPageSwitchNudgeOffset = res.getDimensionPixelOffset(R.dimen.desktop_page_slide_nudge_offset);
            mMinPageSwitchDuration = res.getInteger(R.integer.desktop_page_slide_duration);
            mFirstPageSwitchShortWaitDuration = res.getInteger(R.integer.desktop_page_slide_first_wait_duration);
            mFirstPageSwitchLongWaitDuration = res.getInteger(R.integer.desktop_page_jump_first_page_delay);
            mCurrentPageSwitchDuration = mFirstPageSwitchShortWaitDuration;
        }

        /**
         * Makes the next first page switch wait the long duration.
         */
        public void enableLongWaitDurationOnFirstPageSwitch() {
            mCurrentPageSwitchDuration = mFirstPageSwitchLongWaitDuration;
            mUseLongDurationOnFirstPageSwitch = true;
        }

        /**
         * Decides what the drop does, checked in this order: create a folder with the hovered item
         * (only when its folder hint is visible), add to a hovered folder, place in a free cell,
         * otherwise reject. Item creation may be asynchronous, so dropFinished is called from the
         * result or failure callbacks; the hint is stopped in every case once this method returns.
         */
        @Override
        public void drop(Transferable transferable, int actionSet, Image draggedImage, DropCallback dropCallback) {
            // Base for the ItemCreator callbacks: a failure shows the error text when its id is
            // non-zero, restores locations, and reports an unsuccessful drop.
            class ResultBase implements ItemCreator.ResultListener {

                @Override
                public void onResult(Item result) {
                }

                @Override
                public void onFailure(int errorTextResourceId) {
                    if (errorTextResourceId != 0) {
                        Toast.makeText(mContext, errorTextResourceId, Toast.LENGTH_SHORT).show();
                    }
                    cleanup(true, true);
                    dropCallback.dropFinished(0, null);
                }
            }

            mDesktopView.enableItemAnimations(false);
            final Item item = transferable.getItem();

            // The hovered item is taken from mLocation, the last cell over settled on, not from
            // the final touch point.
            Item overlappedItem = null;
            if (mLocation != null && mLocation.page != Integer.MAX_VALUE) {
                overlappedItem = mDesktopModel.getItemAtLocation(mLocation);
            }

            // Folder creation also requires the hint, that is, the hovered item is the one hidden
            // behind the folder-creation hint.
            boolean visibleHint = false;
            if (overlappedItem != null && overlappedItem.getUniqueId() == mHiddenItemId) {
                visibleHint = true;
            }
            boolean canCreateFolder = false;
            if (visibleHint && overlappedItem != null
                    && mDesktopModel.canCreateContainer(item, overlappedItem)) {
                canCreateFolder = true;
            }
            boolean canPutInFolder = false;
            if (overlappedItem != null && mDesktopModel.acceptItem(overlappedItem, item)) {
                canPutInFolder = true;
            }
            boolean canPutInFreeSlot = false;
            // A free cell is used only when neither folder action applies and the remembered
            // location is still vacant in the model.
            if (!canCreateFolder && !canPutInFolder && mLocation != null && mLocation.page != Integer.MAX_VALUE
                    && mDesktopModel.isVacant(mLocation)) {
                canPutInFreeSlot = true;
            }

            // True when the drag started on this desktop; the item is then already out of the
            // model, see onLongPress.
            final boolean isLocal = mDragItem != null;

            mAdapter.dropItem(item);
            // A null item with no valid location finishes the drop at once without creating
            // anything.
            if (item == null && (mLocation == null || mLocation.page == Integer.MAX_VALUE)) {
                dropCallback.dropFinished(1, new DropEvent(false, 1));
            } else if (canCreateFolder) {
                final DropEvent dropEvent = new DropEvent(false, 16, isLocal);
                final Item overlappedItemForFolder = overlappedItem;
                ItemCreator.ResultListener resultCallback = new ResultBase() {

                    @Override
                    public void onResult(Item result) {
                        ArrayList<Item> itemsToUpdate = new ArrayList<Item>(2);
                        result.setPageViewName(mDesktopModel.getPageViewName());
                        result.setLocation(ItemLocation.copy(overlappedItemForFolder.getLocation()));

                        if (isLocal) {
                            itemsToUpdate.add(item);
                        }
                        itemsToUpdate.add(overlappedItemForFolder);
                        if (isLocal) {
                            mDesktopModel.removeItemWithId(item.getUniqueId());
                        }
                        mDesktopModel.removeItemWithId(overlappedItemForFolder.getUniqueId());

                        mDesktopModel.addItem(result);

                        cleanup(isAutoPackEnabled(), false);
                        mDesktopView.enableItemAnimations(true);
                        mDesktopModel.updateModel(itemsToUpdate);
                        dropCallback.dropFinished(1, dropEvent);
                        TrackingUtil.sendEvent(getTrackingCategory(), "FolderCreated", "",
                                result.getLocation().page);
                    }
                };
                // With action set 16 the dragged item is first built through create and the folder
                // is made from that result; otherwise the folder is made from the dragged item as
                // is.
                if (actionSet == 16) {
                    mItemCreator.create(item, new ResultBase() {

                        @Override
                        public void onResult(Item result) {
                            ArrayList<Item> items = new ArrayList<Item>(2);
                            items.add(overlappedItemForFolder);
                            items.add(result);
                            mItemCreator.createFolder(items, resultCallback,
                                    mMainThreadHandler);
                        }
                    }, mMainThreadHandler);
                } else {
                    ArrayList<Item> items = new ArrayList<Item>(2);
                    items.add(overlappedItem);
                    items.add(item);
                    mItemCreator.createFolder(items, resultCallback, mMainThreadHandler);
                }

                Accessibility accessibility = mScene.getAccessibility();
                if (accessibility.isEnabled()) {
                    accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                            mContext.getString(R.string.tts_desktop_folder_created));
                }
            } else if (canPutInFolder) {
                // Adds the item to the hovered folder. A local drag removes the item from the
                // desktop model and updates the model; an item from elsewhere just refreshes the
                // adapter. Both restore auto-moved neighbours.
                final DropEvent dropEvent = new DropEvent(false, 8, isLocal);
                ItemCreator.ResultListener resultCallback = new ResultBase() {

                    @Override
                    public void onResult(Item result) {
                        ArrayList<Item> itemsToUpdate = new ArrayList<Item>(1);
                        if (isLocal) {
                            itemsToUpdate.add(item);
                            mDesktopModel.removeItemWithId(item.getUniqueId());
                            cleanup(isAutoPackEnabled(), true);
                            mDesktopModel.updateModel(itemsToUpdate);
                            dropCallback.dropFinished(1, dropEvent);
                        } else {
                            cleanup(isAutoPackEnabled(), true);
                            mAdapter.notifyContentChanged();
                            dropCallback.dropFinished(1, dropEvent);
                        }
                        // Tracks the folder's new item count, for example 3 after adding to a
                        // folder of 2.
                        if (result instanceof FolderItem) {
                            FolderItem toFolderItem = (FolderItem) result;
                            int numOfItems = mDesktopModel.getNumberOfItemsInFolder(toFolderItem);
                            TrackingUtil.sendEvent(getTrackingCategory(), "AppAddedToFolder",
                                    "",
                                    numOfItems);
                        }
                    }
                };
                if (actionSet == 16) {
                    final Item overlappedItemForFolder = overlappedItem;
                    mItemCreator.create(item, new ResultBase() {

                        @Override
                        public void onResult(Item result) {
                            mItemCreator.addItemToFolder(overlappedItemForFolder,
                                    result, resultCallback, mMainThreadHandler);
                        }

                    }, mMainThreadHandler);
                } else {
                    mItemCreator.addItemToFolder(overlappedItem, item, resultCallback, mMainThreadHandler);
                }
            } else if (canPutInFreeSlot) {
                // The location is copied so the item keeps it after cleanup sets mLocation to
                // null.
                final DropEvent dropEvent = new DropEvent(false, 4, isLocal);
                final ItemLocation newLocation = ItemLocation.copy(mLocation);
                if (isLocal) {
                    mDragItem.setVisible(true);
                    boolean locationChanged = !item.getLocation().equals(newLocation);
                    // A long press released on its original cell without ever leaving it switches
                    // NORMAL to EDIT rather than moving the item.
                    if (!locationChanged && !mIsItemDraggedOutsideOriginalLocation && isInNormalState()) {
                        setState(DesktopState.EDIT);
                    }
                    mDesktopView.enableItemAnimations(false);
                    item.setLocation(newLocation);
                    // Passing true registers the resize-frame listener, so a resizable item shows
                    // its frame after the drop.
                    addItemToDesktop(item, true);
                    // Auto-moving may have pushed items past the page edge; if the manager placed
                    // any of them elsewhere the view is told its content changed.
                    if (mAutoMoveManager.handleItemOverflow()) {
                        mDesktopView.onContentChanged();
                    }
                    // updateView is false here so the neighbours moved aside during the drag keep
                    // their new positions and get stored.
                    cleanup(false, true);
                    dropCallback.dropFinished(1, dropEvent);
                    if (locationChanged) {
                        // Only track items if position has changed
                        TrackingUtil.sendEvent(getTrackingCategory(), "ItemMoved",
                                TrackingUtil.getTrackingName(item), newLocation.page);
                    }
                } else {
                    ItemCreator.ResultListener resultCallback = new ResultBase() {

                        @Override
                        public void onResult(Item result) {
                            result.setPageViewName(mDesktopModel.getPageViewName());
                            result.setLocation(newLocation);
                            addItemToDesktop(result, true);
                            if (mAutoMoveManager.handleItemOverflow()) {
                                mDesktopView.onContentChanged();
                            }
                            if (result instanceof ActivityItem || result instanceof ShortcutItem
                                    || result instanceof FolderItem) {
                                TrackingUtil.sendEvent(getTrackingCategory(), "ItemAdded",
                                        TrackingUtil.getTrackingName(item), newLocation.page);
                            }
                            cleanup(false, true);
                            dropCallback.dropFinished(1, dropEvent);
                        }
                    };
                    // Items from elsewhere become desktop items through create when the action set
                    // is 16 and through copy otherwise, then go to the remembered cell.
                    if (actionSet == 16) {
                        mItemCreator.create(item, resultCallback, mMainThreadHandler);
                    } else {
                        mItemCreator.copy(item, resultCallback, mMainThreadHandler);
                    }
                }
            } else {
                // No valid target: neighbours go back to their places and the drop is reported as
                // unsuccessful, so the drag source restores the item.
                cleanup(true, true);
                dropCallback.dropFinished(0, null);
            }
            mDropHintHelper.stopHinting(true);
        }

        /**
         * Only transferables that support hinting set up drag state; the others are still
         * accepted. Each entry resets the location to "none", the folder hover and any pending
         * page switch, and picks the long or short first wait; the long wait is used once and then
         * turned off.
         */
        @Override
        public boolean enter(Transferable transferable, Image draggedImage, TransferEvent event) {
            if (transferable.supportsHinting()) {
                int hintWidth = transferable.getColSpan() * mGrid.getCellWidth();
                int hintHeight = transferable.getRowSpan() * mGrid.getCellHeight();
                mDropHintHelper.setView(mDesktopView);
                mDropHintHelper.setupHint(transferable, hintWidth, hintHeight);

                mLocation = new ItemLocation(Integer.MAX_VALUE, -1);
                mIsItemDraggedOutsideOriginalLocation = false;
                hideNudge();

                if (mUseLongDurationOnFirstPageSwitch) {
                    mCurrentPageSwitchDuration = mFirstPageSwitchLongWaitDuration;
                    // No longer useful as it is only for one page switch
                    mUseLongDurationOnFirstPageSwitch = false;
                } else {
                    mCurrentPageSwitchDuration = mFirstPageSwitchShortWaitDuration;
                }
                mPostman.removeCallbacks(mPageSwitcher);

                final int currentPage = mDesktopView.getCurrentPage();
                final int x = (int) event.xLocalItemPosition;
                final int y = (int) event.yLocalItemPosition;
                // Tells the auto-move manager where the drag begins and which item moves so it can
                // push neighbours aside.
                mAutoMoveManager.onItemDragStarted(x, y, currentPage, transferable.getItem());
                mOverlappedFolderId = Long.MIN_VALUE;
            }
            return true;
        }

        @Override
        public void over(Transferable transferable, TransferView transferView, TransferEvent event) {
            Item item = transferable.getItem();
            // Items that cannot go on the desktop are ignored silently; the hint and location stay
            // as they were.
            if (!transferable.supportsHinting() || item == null || !mDesktopModel.acceptItem(item)) {
                return;
            }
            // While the pages scroll under the finger, no switch is posted and the hint is hidden
            // until scrolling stops.
            if (mDesktopView.isInteracting()) {
                // Stop page switching and hide the hint while the pages are being moved.
                mPostman.removeCallbacks(mPageSwitcher);
                mDropHintHelper.hideHint(mLocation);
                return;
            }

            int currentPage = mDesktopView.getCurrentPage();
            // Hovering on an expand-bounds page makes it real so the item can be placed there.
            if (mDesktopView.isExpandBoundsPagesEnabled()) {
                if (isLeftExpandBoundsPage(currentPage)) {
                    prependPage();
                } else if (isRightExpandBoundsPage(currentPage)) {
                    appendPage();
                }
                removeExpandBoundsPagesIfNeeded();
            }

            PageView pageView = mDesktopView.findPage(currentPage);
            if (pageView == null) {
                return;
            }
            PageItemView pageItemView;
            final float keyX = event.xScreenItemPosition;
            final float keyY = event.yScreenItemPosition;
            // Projects the dragged item's screen position onto the page plane; the result is in
            // page pixel coordinates.
            ComponentTransform.projectScreenPointOnComponent(pageView, keyX, keyY, mCoordsOver);

            final int colSpan = transferable.getColSpan();
            final int rowSpan = transferable.getRowSpan();
            // Moves from the item's center to the center of its top-left cell: with colSpan 3 and
            // cells 100 wide, x 250 becomes 150, giving column 1.5, cut to 1 below.
            final float x = mCoordsOver[0] - (colSpan - 1) * mGrid.getCellWidth() * .5f;
            final float y = mCoordsOver[1] - (rowSpan - 1) * mGrid.getCellHeight() * .5f;
            final float col = MathUtil.clamp(getCol(x), 0, mGrid.getNumCols());
            final float row = MathUtil.clamp(getRow(y), 0, mGrid.getNumRows());

            // The touch location uses the item's own span, so the hovered item is whichever one
            // this rectangle hits.
            mTouchLocation.set(currentPage, -1, (int) col, (int) row, colSpan, rowSpan);
            Item overlappedItem = mDesktopModel.getItemAtLocation(mTouchLocation);

            if (!mIsItemDraggedOutsideOriginalLocation && !mTouchLocation.equals(transferable.getItem().getLocation())) {
                mIsItemDraggedOutsideOriginalLocation = true;
            }

            // Check if item over for folder creation
            boolean canCreateFolder = false;
            boolean canPutInFolder = false;
            pageItemView = pageView.getItem(overlappedItem);
            boolean considerForFolderCreation;
            final int itemOverlap = ItemOverlap.intersectWithItemOverlap(overlappedItem, col, row);
            final boolean isAutoPackEnabled = isAutoPackEnabled();
            // With pushing around allowed, a hovered item counts for folders only when the overlap
            // value says the drag is deep enough into it; otherwise it is pushed aside instead.
            if (overlappedItem == null
                    || (mDesktopModel.getPreferences().allowPushingAroundItems()
                    && !ItemOverlap.isItemOverlapValidForFolderCreation(itemOverlap, isAutoPackEnabled))) {
                considerForFolderCreation = false;
            } else {
                considerForFolderCreation = true;
                canCreateFolder = mDesktopModel.canCreateContainer(item, overlappedItem);
                canPutInFolder = mDesktopModel.acceptItem(overlappedItem, item);
            }
            boolean inCircle = false;
            // No folder action: clear any folder hint and let the auto-move manager handle the
            // hover, possibly moving neighbours.
            if (!canCreateFolder && !canPutInFolder || !considerForFolderCreation) {
                resetFolderHint(true);
                mOverlappedFolderId = Long.MIN_VALUE;
                mAutoMoveManager.onItemDragged((int) event.xLocalItemPosition, (int) event.yLocalItemPosition,
                        mTouchLocation, itemOverlap);
            } else {
                // Folder action: stop pushing neighbours, move the hint to the hovered cell and
                // show the folder-creation hint or animate the existing folder.
                mAutoMoveManager.cancelAutoMove();
                if (!mLocation.equals(mTouchLocation)) {
                    mDropHintHelper.hideHint(mLocation);
                }

                mLocation.set(mTouchLocation);
                inCircle = true;
                mAutoMoveManager.onItemFolderOverlapped();
                if (canCreateFolder) {
                    mFolderHintManager.createHint(pageItemView, transferView);
                } else {
                    final long id = overlappedItem.getUniqueId();
                    // Announce and animate only when a different folder is reached, not on every
                    // move over the same one.
                    if (mOverlappedFolderId != id) {
                        resetFolderHint(true);

                        Accessibility accessibility = mScene.getAccessibility();
                        if (accessibility.isEnabled()) {
                            PageItemView overlappedFolder = mDesktopView.getPageItem(id);
                            if (overlappedFolder != null) {
                                accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                                        overlappedFolder.getButton().getDescription());
                            }
                        }

                        mOverlappedFolderId = id;
                        if (pageItemView != null) {
                            mFolderHintManager.animateFolder(pageItemView, transferView);
                        }
                    }
                }
            }

            // Free-cell search runs only when no folder action is shown.
            if (!inCircle) {
                // Space available?
                if (mSearcher == null || !mSearcher.searchPage(currentPage)
                        || mSearcher.getItemCount() != mDesktopModel.getCount()) {
                    final PageIterator pageIterator = new DistanceBasedPageIterator(0, new int[] { currentPage }, -1);
                    mSearcher = new ClosestVacantAreaSearcher(mGrid, mDesktopModel.getItems(), colSpan, rowSpan,
                            pageIterator);
                }
                boolean foundLocation = false;

                boolean autoPack = isAutoPackEnabled();
                // Auto-pack with a one-cell item that overlaps something searches linearly from
                // the touch cell by overlap; every other case searches for the cell closest to the
                // projected point.
                if (autoPack && (mTouchLocation.grid.colSpan == 1) && (mTouchLocation.grid.rowSpan == 1)
                        && (itemOverlap != 0)) {
                    foundLocation = mSearcher.getVacantLocationLinearSearch(mTouchLocation, mSearchLocation,
                            itemOverlap);
                } else {
                    foundLocation = mSearcher.getClosestVacantLocation((int) mCoordsOver[0], (int) mCoordsOver[1],
                        mSearchLocation);
                }
                if (foundLocation) {
                    if (!mSearchLocation.equals(mLocation)) {
                        // The hint position is relative to the grid center: with cells 100 wide, 4
                        // columns and column 1, x is 100 * (1 - 2) = -100.
                        float coordX = mGrid.getCellWidth()
                                * (mSearchLocation.grid.col - mGrid.getNumCols() * 0.5f);
                        float coordY = mGrid.getCellHeight()
                                * (mSearchLocation.grid.row - mGrid.getNumRows() * 0.5f);
                        mDropHintHelper.hint(mSearchLocation, coordX, coordY, 0, 0);
                        mLocation.set(mSearchLocation);
                    }
                } else {
                    // No free cell: the hint is hidden and the location marked invalid, so a drop
                    // now is rejected.
                    mDropHintHelper.hideHint(mLocation);
                    mLocation.set(Integer.MAX_VALUE, -1, -1, -1, -1, -1);
                }
            }
            // Edge switching uses the raw touch point, not the item position.
            final int xKey = (int) event.xScreenTouchPosition;
            boolean switchPages = false;

            boolean showLeftNudgeThresholdExceeded = isThresholdForShowingLeftSideNudgeExceeded(xKey);
            boolean showRightNudgeThresholdExceeded = isThresholdForShowingRightSideNudgeExceeded(xKey);
            boolean pageSwitchAllowed = isPageSwitchAllowed(showLeftNudgeThresholdExceeded,
                    showRightNudgeThresholdExceeded, currentPage);
            if (pageSwitchAllowed) {
                if (showLeftNudgeThresholdExceeded) {
                    showLeftAreaNudgeIfNeeded();
                } else {
                    showRightAreaNudgeIfNeeded();
                }
                // Posts a switch if the touch is inside the switch margin; when a new post was
                // made, later switches wait only the minimum duration, otherwise the wait goes
                // back to the short first duration.
                switchPages = switchPageIfNeeded(xKey);
                mCurrentPageSwitchDuration = switchPages ? mMinPageSwitchDuration : mFirstPageSwitchShortWaitDuration;
            } else {
                mCurrentPageSwitchDuration = mFirstPageSwitchShortWaitDuration;
                hideNudge();
            }

            // Near either edge the indicator is shown even when no switch is allowed.
            if (showLeftNudgeThresholdExceeded || showRightNudgeThresholdExceeded) {
                mPageIndicatorView.showPageIndicatorIfAutoHidingIsEnabled();
            }
        }

        /**
         * No switch across a page created earlier in this drag, so one drag adds at most one page
         * on each side. At the outer page a switch is allowed only if the model can add a page,
         * and no edge means no switch.
         */
        private boolean isPageSwitchAllowed(boolean showLeftNudgeThresholdExceeded,
                boolean showRightNudgeThresholdExceeded, int currentPage) {
            boolean returnValue = false;
            if (showLeftNudgeThresholdExceeded) {
                if (currentPage == mLeftMostPageAddedOnPageSwitch) {
                    returnValue = false;
                } else if (currentPage == mDesktopView.getLeftmostPage()) {
                    // Switch page only when a page can be added
                    returnValue = mDesktopModel.canAddNewPage();
                } else {
                    returnValue = true;
                }
            } else if (showRightNudgeThresholdExceeded) {
                if (currentPage == mRightMostPageAddedOnPageSwitch) {
                    returnValue = false;
                } else if (currentPage == mDesktopView.getRightmostPage()) {
                    // Switch page only when a page can be added
                    returnValue = mDesktopModel.canAddNewPage();
                } else {
                    returnValue = true;
                }
            } else {
                returnValue = false;
            }
            return returnValue;
        }

        /**
         * Throws when there is no current page view. The hint image is moved to the current page
         * when its parent differs from the hidden item's parent, so it shows on the page being
         * hovered.
         */
        private void moveHintViewToCurrentPage() {
            PageView currentPageView = mDesktopView.getCurrentPageView();
            if (currentPageView == null) {
                throw new IllegalStateException();
            }

            Component hintParent = mFolderHintView.getParent();
            if (hintParent != mHiddenView.getParent()) {
                if (hintParent != null) {
                    hintParent.removeChild(mFolderHintView);
                }
                currentPageView.addChild(mFolderHintView);
            }
        }

        /**
         * Leaving the desktop during a drag restores moved neighbours and removes every hint, as a
         * rejected drop does.
         */
        @Override
        public void exit(Transferable transferable, Image draggedImage) {
            cleanup(true, true);
        }

        /**
         * Runs only when an item is hidden; the hint image is hidden and released, and the hidden
         * item is shown again only when restoreHidden is true.
         */
        private void resetFolderHint(boolean restoreHidden) {
            mFolderHintManager.cancel();
            if (mHiddenItemId != Long.MIN_VALUE + 1) {
                if (mFolderHintView != null) {
                    mFolderHintView.setVisible(false);
                    mFolderHintView = null;
                }
                if (mHiddenView != null) {
                    mHiddenView.setVisible(restoreHidden);
                }
                mHiddenItemId = Long.MIN_VALUE + 1;
            }
        }

        /**
         * Highlights the page on the left when there is one; at the leftmost page nothing is
         * highlighted.
         */
        private void showLeftAreaNudgeIfNeeded() {
            int currentPageIndex = mDesktopView.getCurrentPage();
            int leftMostPageIndex = mDesktopView.getLeftmostPage();
            if (currentPageIndex > leftMostPageIndex) {
                showNudge(currentPageIndex - 1);
            }
        }

        private void showRightAreaNudgeIfNeeded() {
            int currentPageIndex = mDesktopView.getCurrentPage();
            int rightMostPageIndex = mDesktopView.getRightmostPage();
            if (currentPageIndex < rightMostPageIndex) {
                showNudge(currentPageIndex + 1);
            }
        }

        private void showNudge(int nudgePage) {
            PageView pageView = mDesktopView.findPage(nudgePage);
            if (pageView != null) {
                // Every page view of the desktop is expected to be a BackplatePageView, so the
                // cast is made without checking.
                BackplatePageView backplatePageView = (BackplatePageView) pageView;
                backplatePageView.setNudgeColor();
            }
        }

        /**
         * Resets every page, since a switch may have left a highlight on a page other than the
         * current neighbour.
         */
        private void hideNudge() {
            // We hide all nudge in case more than one has been set
            for (int index = mDesktopView.getLeftmostPage(); index <= mDesktopView.getRightmostPage(); ++index) {
                PageView pageView = mDesktopView.findPage(index);
                if (pageView != null) {
                    BackplatePageView backplatePageView = (BackplatePageView) pageView;
                    backplatePageView.resetNudgeColor();
                }
            }
            mPageIndicatorView.hidePageIndicatorIfAutoHidingIsEnabled();
        }

        /**
         * Example: left margin 40 and nudge offset 20 highlight at x below 60 and switch pages at
         * x below 40.
         */
        private boolean isThresholdForShowingLeftSideNudgeExceeded(final int x) {
            return x < mPageSwitchMarginLeft + mPageSwitchNudgeOffset;
        }

        /**
         * With HIGH zoom the CUI margin is used: width 1080, CUI margin 100 and offset 20
         * highlight at x above 960.
         */
        private boolean isThresholdForShowingRightSideNudgeExceeded(final int x) {
            int showNudgeThresholdRight;
            if (mDesktopView.getZoomLevel() == DesktopZoomLevel.HIGH) {
                showNudgeThresholdRight = (int) mDesktopView.getWidth()
                        - (mPageSwitchMarginRightCui + mPageSwitchNudgeOffset);
            } else {
                showNudgeThresholdRight = (int) mDesktopView.getWidth()
                        - (mPageSwitchMarginRight + mPageSwitchNudgeOffset);
            }
            return x > showNudgeThresholdRight;
        }

        /**
         * Returns true only when a new switch was posted now; a pending switch or a touch outside
         * both margins gives false, and moving away from the edges cancels the pending switch.
         */
        private boolean switchPageIfNeeded(final int x) {
            boolean switchPages = false;
            boolean didPost = true;
            int switchThresholdLeft = mPageSwitchMarginLeft;
            int switchThresholdRight;
            if (mDesktopView.getZoomLevel() == DesktopZoomLevel.HIGH) {
                switchThresholdRight = (int) mDesktopView.getWidth() - mPageSwitchMarginRightCui;
            } else {
                switchThresholdRight = (int) mDesktopView.getWidth() - mPageSwitchMarginRight;
            }
            if (x < switchThresholdLeft) {
                mLatestPageSwitchForward = false;
                switchPages = true;
            } else if (x > switchThresholdRight) {
                mLatestPageSwitchForward = true;
                switchPages = true;
            }
            if (switchPages) {
                if (!mPostman.hasCallback()) {
                    mPostman.postDelayed(mPageSwitcher, mCurrentPageSwitchDuration);
                } else {
                    didPost = false;
                }
            } else {
                mPostman.removeCallbacks(mPageSwitcher);
                didPost = false;
            }
            return didPost;
        }

        /**
         * The ids are read before the fields are reset, so the deletions still use them. The right
         * page is deleted first and the left one after its animation, posted to the main thread;
         * pages that gained items are kept.
         */
        private void deleteEmptyPagesAddedOnPageSwitchIfNeeded() {
            final int leftPage = mLeftMostPageAddedOnPageSwitch;
            final int rightPage = mRightMostPageAddedOnPageSwitch;

            PageView rightPageView = getEmptyPageViewAddedOnPageSwitch(rightPage);
            if (rightPageView != null) {
                // Delete the right page first, then the left one
                deletePage(rightPageView, new DeletePageAnimationFinishedListener() {

                    @Override
                    public void onAnimationFinished() {
                        PageView leftPageView = getEmptyPageViewAddedOnPageSwitch(leftPage);
                        if (leftPageView != null) {
                            mMainThreadHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    deletePage(leftPageView);
                                }

                            });
                        }
                    }
                });
            } else {
                PageView leftPageView = getEmptyPageViewAddedOnPageSwitch(leftPage);
                if (leftPageView != null) {
                    deletePage(leftPageView);
                }
            }
            mLeftMostPageAddedOnPageSwitch = Integer.MAX_VALUE;
            mRightMostPageAddedOnPageSwitch = Integer.MAX_VALUE;
        }

        /**
         * Returns null for "no page added" or a page that is no longer empty.
         */
        private PageView getEmptyPageViewAddedOnPageSwitch(int pageIndex) {
            PageView pageView = null;
            if (pageIndex != Integer.MAX_VALUE && mDesktopModel.isPageEmpty(pageIndex)) {
                pageView = mDesktopView.findPage(pageIndex);
            }
            return pageView;
        }

        /**
         * Fractional cell index: y 250 with cells 100 high gives row 2.5.
         */
        private float getRow(float y) {
            return y / mGrid.getCellHeight();
        }

        private float getCol(float x) {
            return x / mGrid.getCellWidth();
        }

        /**
         * updateView true puts auto-moved neighbours back where they were; false keeps them. Any
         * moves that remain are written to storage, then page switching, hints and search state
         * are reset for the next drag.
         */
        private void cleanup(boolean updateView, boolean animateResetHint) {

            // if we have moved items, ensure the changes are stored
            if (updateView) {
                mAutoMoveManager.restoreLocationsIfNeeded(true);
            }
            if (mAutoMoveManager.hasMovedItems()) {
                mDesktopModel.writeModelToStorage();
            }

            mAutoMoveManager.reset();

            hideNudge();
            if (mPostman != null) {
                mPostman.removeCallbacks(mPageSwitcher);
            }
            mDropHintHelper.stopHinting(true);

            mLocation = null;
            mCurrentPageSwitchDuration = mFirstPageSwitchShortWaitDuration;
            mUseLongDurationOnFirstPageSwitch = false;
            mSearcher = null;
            mOverlappedFolderId = Long.MIN_VALUE;
            resetFolderHint(animateResetHint);
        }

        /**
         * Manages Visuals related to hinting for folder creation
         */
        private final class DesktopFolderHintManager extends FolderHintManager {

            /**
             * Posts its delayed steps through the drop target's shared Postman and writes its hint
             * view, hidden view and ids straight into the drop target's fields, so resetFolderHint
             * and drop see its state.
             */
            public DesktopFolderHintManager(Scene scene) {
                super(scene, 1.30f, DesktopPresenter.this.mUserSettings);
            }

            @Override
            protected void removeCallbacks(Runnable runnable) {
                mPostman.removeCallbacks(runnable);
            }

            @Override
            protected boolean postDelayed(Runnable runnable, long delayMillis) {
                return mPostman.postDelayed(runnable, delayMillis);
            }

            @Override
            protected void reset() {
                resetFolderHint(true);
            }

            @Override
            protected void setFolderHintView(Image folderHintView) {
                DesktopDropTarget.this.mFolderHintView = folderHintView;
            }

            @Override
            protected void setHiddenView(PageItemView hiddenView) {
                DesktopDropTarget.this.mHiddenView = hiddenView;
            }

            @Override
            protected void setHiddenItemId(long hiddenItemId) {
                DesktopDropTarget.this.mHiddenItemId = hiddenItemId;
            }

            @Override
            protected long getHiddenItemId() {
                return DesktopDropTarget.this.mHiddenItemId;
            }

            @Override
            protected void setOverlappedFolderId(long overlappedFolderId) {
                DesktopDropTarget.this.mOverlappedFolderId = overlappedFolderId;
            }

            @Override
            protected void moveToCurrentPage() {
                DesktopDropTarget.this.moveHintViewToCurrentPage();
            }
        }

    }

    private final class DesktopOpenFolderListener implements OpenFolderListener {

        /**
         * Removes the listener after the folder closes. When a folder closes because an item is
         * dragged out and the desktop is visible, the presenter enters transfer mode for that
         * drag.
         */
        @Override
        public void onFolderClosed(boolean dragging) {
            mFolderOpener.removeOpenFolderListener(mOpenFolderListener);
            if (dragging && mDesktopView.isVisible()) {
                enterTransferMode();
            }
        }

        @Override
        public void onFolderDeletePressed() {
        }

        @Override
        public void onUninstall(Item item) {
            handleUninstall(item);
        }

        @Override
        public void onCannotUninstall(Item item) {
            showCannotUninstallDialog(item);
        }

        @Override
        public void onFolderItemLongPressed(Item item) {
            // The delete area is shown only for items the model allows to be removed, and the drag
            // cannot be cancelled from it.
            boolean showDeleteBar = mDesktopModel.isItemRemovable(item);
            updateTopComponentsVisibility(showDeleteBar, false);
        }

        @Override
        public void onFolderItemDropped(Item item, boolean addedToTheOpenFolder) {
            // An item dropped outside the open folder switches the folder to the uninstall mode
            // for this page view, unless it is already in uninstall mode.
            if (!addedToTheOpenFolder) {
                if (!mFolderOpener.isInUninstallmode()) {
                    final int uninstallMode = FolderOpener
                            .getOpenFolderUninstallMode(mDesktopModel.getPageViewName());
                    mFolderOpener.setMode(uninstallMode);
                }
            }
        }
    }

    /**
     * Observers of the desktop; notified of state changes, item long presses and transfer mode
     * changes in registration order.
     */
    public interface DesktopPresenterListener {
        public void onStateChanged(DesktopState oldState, DesktopState newState);

        public void onLongPressItem(Item longPressedItem);

        public void onTransferModeEnter();

        public void onTransferModeExit();
    }

    /**
     * One-shot listener that shows a resize frame on a newly added item. It removes itself after
     * the matching view is added or updated, or removed; a view that supports resizing but is not
     * yet resizable keeps it waiting for an update.
     */
    private final class DesktopResizeFrameHandler implements DesktopItemViewChangeListener {
        private final long mProviderItemId;

        private DesktopResizeFrameHandler(long providerItemId) {
            super();
            mProviderItemId = providerItemId;
        }

        @Override
        public void onPageItemViewAdded(PageItemView pageItemView) {
            long id = getUniqueId(pageItemView);
            if (id == mProviderItemId) {
                if (pageItemView.supportResizing()) {
                    if (pageItemView.isResizable()) {
                        addResizeFrameToItemViewIfNeeded(pageItemView, pageItemView.getItem().getLocation().page);
                        mDesktopView.removePageItemViewListener();
                    }
                } else {
                    mDesktopView.removePageItemViewListener();
                }
            }
        }

        @Override
        public void onPageItemViewRemoved(PageItemView pageItemView) {
            long id = getUniqueId(pageItemView);
            if (id == mProviderItemId) {
                mDesktopView.removePageItemViewListener();
            }
        }

        @Override
        public void onPageItemViewUpdated(PageItemView pageItemView) {
            long id = getUniqueId(pageItemView);
            if (id == mProviderItemId) {
                if (pageItemView.supportResizing() && pageItemView.isResizable()) {
                    addResizeFrameToItemViewIfNeeded(pageItemView, pageItemView.getItem().getLocation().page);
                }
                mDesktopView.removePageItemViewListener();
            }
        }

        private long getUniqueId(PageItemView pageItemView) {
            Item item = pageItemView.getItem();
            // Views without an item give Integer.MIN_VALUE so they never match a real item id.
            return item != null ? item.getUniqueId() : Integer.MIN_VALUE;
        }
    }

    @Override
    protected PageViewGroup getPageViewGroupToOpenFolderOn(FolderItem item) {
        // Uses the search handler, which must be set through setSearchHandler before folders are
        // opened from search.
        return mSearchHandler.getPageViewGroupToOpenFolderOn(item);
    }

    @Override
    protected void locateSearchItem(Item item, Intent intent) {
        mSearchHandler.locateSearchItem(item, intent);
    }

    public void setSearchHandler(DesktopAndStageSearchHandler searchHandler) {
        mSearchHandler = searchHandler;
    }

}

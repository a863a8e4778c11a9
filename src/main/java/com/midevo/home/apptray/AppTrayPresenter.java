/*
 * Runs the app tray grid: it switches between normal and edit state, changes sort order, launches
 * and returns from app search, drives the page indicator, and handles pinch and long-press
 * gestures. Drag and drop goes in two halves. A long press on an item starts a transfer with
 * mDragSource and parks the item in the adapter's pickup slot. The nested AppTrayDropTarget then
 * gets enter, over, drop and exit calls, moves a hole through the adapter, builds folder hints,
 * and finally writes the new order back with updateModelAndItems. mDraggedView, the adapter's
 * pickup position and mState are shared between both halves. setView, setAdapter and setSorter
 * must run before any callback arrives, because the constructor leaves those fields unset.
 */
package com.midevo.home.apptray;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.midevo.flix.components.Button;
import com.midevo.flix.components.ButtonListener;
import com.midevo.flix.components.Component;
import com.midevo.flix.components.ComponentTransform;
import com.midevo.flix.components.Image;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.accessibility.Accessibility;
import com.midevo.flix.util.Animation;
import com.midevo.flix.util.Utils;
import com.midevo.grid.Grid;
import com.midevo.home.DialogActionResultHandler.DialogActionListener;
import com.midevo.home.DialogFactory;
import com.midevo.home.DialogFactory.Action;
import com.midevo.home.DialogHandler;
import com.midevo.home.FragmentHandler;
import com.midevo.home.IntentHandler;
import com.midevo.home.ItemViewOptionChecker;
import com.midevo.home.R;
import com.midevo.home.apptray.AppTrayPreferenceManager.SortMode;
import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.FolderItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemCreator;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.folder.FolderHintManager;
import com.midevo.home.folder.FolderManager;
import com.midevo.home.folder.FolderOpener;
import com.midevo.home.folder.FolderOpener.OpenFolderListener;
import com.midevo.home.model.ModelObserver;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.presenter.HomeActionBar.ActionButtonListener;
import com.midevo.home.presenter.view.PageIndicatorView;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.search.SearchableModelsWrapper;
import com.midevo.home.search.SearchablePageViewPresenter;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.settings.UserSettings.IconType;
import com.midevo.home.statistics.StatisticsManager;
import com.midevo.home.statistics.TrackingUtil;
import com.midevo.home.transfer.DragSource;
import com.midevo.home.transfer.DropEvent;
import com.midevo.home.transfer.DropTarget;
import com.midevo.home.transfer.TransferHandler;
import com.midevo.home.transfer.TransferView;
import com.midevo.home.transfer.Transferable;
import com.midevo.home.ui.pageview.PageItemView;
import com.midevo.home.ui.pageview.PageItemViewListener;
import com.midevo.home.ui.pageview.PageItemViewTransferable;
import com.midevo.home.ui.pageview.PageView;
import com.midevo.home.ui.pageview.PageViewGroup.ItemAnimationType;
import com.midevo.home.ui.pageview.PageViewGroupListener;
import com.midevo.home.util.LayoutUtils;
import com.midevo.home.util.MathUtil;

import java.util.ArrayList;
import java.util.List;

public class AppTrayPresenter extends SearchablePageViewPresenter
        implements ScaleGestureDetector.OnScaleGestureListener, PopupMenu.OnMenuItemClickListener,
        AppTrayView.AppTrayViewTouchListener, PageIndicatorView.Listener, PageItemViewListener,
        PageViewGroupListener {

  public enum AppTrayState {
    APPTRAY_STATE_EDIT, APPTRAY_STATE_NORMAL
  }

  /**
   * Static, so one launch counter is shared by every presenter instance in the process;
   * doIncrementTrackSessionAppStartCount is the only writer.
   */
  private static int sSessionAppStartCount;

  private AppTrayActionBar mAppTrayActionBar;

  /**
   * Changed only through setState, which runs the leave and enter side effects; assigning it
   * directly would leave the backplate, option checker and action bar out of step.
   */
  private AppTrayState mState = AppTrayState.APPTRAY_STATE_NORMAL;

  private final AppTrayModel mAppTrayModel;

  private AppTrayView mView;

  private AppTrayAdapter mAdapter;

  private AppTraySorter mAppTraySorter;

  private final AppTrayDropTarget mDropTarget;

  private final AppTrayDropZonePresenter mDropZonePresenter;

  private FolderManager mFolderManager;

  private Grid mGrid;

  private float mSearchZoomPosition;

  private final TransferHandler mTransferHandler;

  private final String mAlphabeticalSortModeTitle;

  private final String mMostUsedSortModeTitle;

  private final String mDownloadedSortModeTitle;

  private final String mOwnOrderSortModeTitle;

  /**
   * Read from resources in updateConfiguration and pushed into the folder hint manager, which also
   * reads it once when it is constructed.
   */
  private float mFolderHintScaleFactor;

  /**
   * Non-null only from a long-press pickup in this tray until the transfer ends; the drop target
   * treats a non-null value as a local drag.
   */
  private PageItemView mDraggedView = null;

  private final Handler mMainThreadHandler;

  /**
   * Set by handleFailedSearch and cleared in onPause, so the flag describes only the latest search
   * since the last pause.
   */
  private boolean mSearchCancelled = false;

  private PageIndicatorView mPageIndicatorView;

  private final ItemCreator mCreator;

  private final Vibrator mVibrator;

  /**
   * Gets the end-of-transfer callbacks for drags that started in this tray, because
   * handleOnLongPressEvent passes it to startTransfer.
   */
  private final DragSource mDragSource = new DragSource() {

    @Override
    public void onTransferCanceled(Transferable transferable) {
      // The view was hidden at pickup in own-order mode, so it must be shown again whatever
      // happens next.
      Component comp = transferable.getComponent();
      comp.setVisible(true);
      // Clears the adapter's pickup placeholder before the item is put back, so the dropped item
      // does not end up beside an empty slot.
      mAdapter.clearPickup();
      if (mDraggedView != null && itemExists(mDraggedView.getItem())) {
        // Check if AppTray received notification about item removed or about model changed after
        // pickup had started (AppTray doesn't remove item from model immediately when
        // drag starts because the pickup can be cancelled).
        if (mAdapter.hasOriginalPickupPosition()) {
          mAdapter.dropItem(mDraggedView.getItem());
        }
      }
      // The original position is cleared only after the item has been restored from it;
      // onTransferCompleted uses the same field to tell whether the drag came from this tray.
      mAdapter.clearOriginalPickupPosition();
      mDraggedView = null;
      // Undoes the transfer chrome: the drop zone closes, the indicator and action bar come back
      // and the zoom is released, matching enterTransferMode.
      mDropZonePresenter.close(true);
      mPageIndicatorView.setVisible(true);
      mAppTrayActionBar.show(true);
      mAdapter.notifyContentChanged();
      mView.endTransferZoom(true);
    }

    @Override
    public void onTransferCompleted(Transferable transferable, DropEvent event) {
      // With no original pickup position the drag either came from elsewhere or started outside
      // own-order mode, so there is nothing in the adapter to restore.
      if (!mAdapter.hasOriginalPickupPosition()) {
        // Drop was made when there was no item dragged from AppTray.
        mDraggedView = null;
      } else {
        // A local drop has already been placed by AppTrayDropTarget.drop, so only drops onto
        // another target are settled here.
        if (!event.isLocal) {
          // A persistent target keeps the item, so it is taken out of the tray model; a
          // non-persistent target leaves it, so it goes back to its pickup position.
          if (event.targetPersistent) {
            ArrayList<Item> removeItem = new ArrayList<Item>(1);
            removeItem.add(transferable.getItem());
            mAdapter.clearPickup();
            mDraggedView = null;

            mAppTrayModel.updateModel(removeItem);
          } else if (mDraggedView != null) {
            mAdapter.dropItem(mDraggedView.getItem());
            mAdapter.notifyContentChanged();
          }
        }
        mAdapter.clearOriginalPickupPosition();
        mDraggedView = null;
      }
    }

    // Uses the model's list and not the adapter, because the model may have dropped the item while
    // the drag was running.
    private boolean itemExists(Item item) {
      return mAppTrayModel.getItems().contains(item);
    }
  };

  /**
   * Recorded at each pickup so callers can tell, through wasInEditStateAtTransferStart, which
   * state the tray was in when the drag began.
   */
  private AppTrayState mStateAtTransferStart;

  /**
   * True from the start of a search until prepareCloseSearch; zoomToFitSearchState picks its
   * target zoom from this flag.
   */
  private boolean mSearchActivityVisible;


  public AppTrayPresenter(Scene scene, AppTrayModel model, StatisticsManager statisticsManager,
      TransferHandler transferHandler, FolderManager folderManager,
      PackageHandler packageHandler, IntentHandler intentHandler, FragmentHandler fragmentHandler,
      Grid grid, AppTrayDropZonePresenter dropZonePresenter, DialogHandler dialogHandler,
      ItemCreator creator, Handler mainThreadHandler, UserSettings userSettings,
      SearchableModelsWrapper searchableModelsWrapper) {
    super(scene, model, intentHandler, dialogHandler, fragmentHandler, packageHandler,
        statisticsManager, searchableModelsWrapper, userSettings);

    // The sort mode titles are resolved once here and later read for accessibility announcements
    // in getCategoryTitleFromSortMode.
    Resources res = mContext.getResources();
    mAlphabeticalSortModeTitle = res.getString(R.string.home_apptray_sorting_mode_alphabetical);
    mMostUsedSortModeTitle = res.getString(R.string.home_apptray_sorting_mode_most_used);
    mDownloadedSortModeTitle = res.getString(R.string.home_apptray_sorting_mode_recently_installed);
    mOwnOrderSortModeTitle = res.getString(R.string.home_apptray_sorting_mode_my_own_order);

    mAppTrayModel = model;
    mTransferHandler = transferHandler;
    mFolderManager = folderManager;
    // createActionBarView and the mDropTarget assignment must come before updateConfiguration,
    // which calls into both the action bar and the drop target's folder hint manager.
    setOpenFolderListener(new AppTrayOpenFolderListener());
    createActionBarView();
    mDropTarget = new AppTrayDropTarget(scene, mContext.getResources());
    // The hint manager was built with the field's default scale factor, because the drop target is
    // constructed before this call; updateConfiguration then pushes the resource value into it.
    updateConfiguration(grid);

    mDropZonePresenter = dropZonePresenter;
    // Dialog results arrive by action code, so each listener only gets the outcome of the dialog
    // it belongs to.
    dialogHandler.addDialogActionListener(Action.UNINSTALL_FOLDER.getActionCode(),
        new FolderUninstallDialogActionListener());
    dialogHandler.addDialogActionListener(Action.SET_SORT_MODE.getActionCode(),
        new AppTraySortModeDialogActionListener());
    createPageIndicatorView();

    mCreator = creator;
    mMainThreadHandler = mainThreadHandler;
    // Used only for the short haptic pulse in the background long-press handler.
    mVibrator = (Vibrator) mScene.getContext().getSystemService(Context.VIBRATOR_SERVICE);
  }

  public void setView(AppTrayView view) {
    setPageViewGroup(view);
    mView = view;
    // Registers this view as a drop target for the whole tray background, so transfers anywhere
    // over the tray reach mDropTarget.
    mView.setProperty("DropTarget.DropTarget", mDropTarget);
    mView.setProperty("DropTarget.IsBackgroundDropTarget");
    mView.addTouchListener(this);
  }

  /**
   * Asks the adapter to rebuild from the model, just as a model change notification would.
   */
  public void refreshViewContent() {
    mAdapter.onModelChanged();
  }

  public void setAdapter(AppTrayAdapter adapter) {
    mAdapter = adapter;
  }

  public void setSorter(AppTraySorter appTraySorter) {
    mAppTraySorter = appTraySorter;
  }

  /**
   * Can be called again after a layout change to swap the grid and re-read the scale and search
   * zoom values.
   */
  public void updateConfiguration(Grid grid) {
    mGrid = grid;
    TypedValue folderHintScaleValue = new TypedValue();
    // Resolves the resource, following references, into a TypedValue and keeps its float form.
    mContext.getResources().getValue(R.fraction.apptray_folder_hint_scale_factor, folderHintScaleValue, true);
    mFolderHintScaleFactor = folderHintScaleValue.getFloat();
    mDropTarget.mFolderHintManager.setFolderHintScaleFactor(mFolderHintScaleFactor);

    TypedValue searchZoomValue = new TypedValue();
    mContext.getResources().getValue(R.fraction.apptray_search_zoom_position, searchZoomValue, true);
    mSearchZoomPosition = searchZoomValue.getFloat();
    mAppTrayActionBar.updateConfiguration(grid);
  }

  public void onStart() {
    // Undoes the freeze that onClicked sets after a launch in most-used mode, so later reordering
    // is shown again.
    mView.setContentChangeEnabled(true);
    mView.enableItemAnimations(true);
  }

  @Override
  public void onResume() {
    super.onResume();
    TrackingUtil.setScreen("Apptray");
    mView.setContentChangeEnabled(true);
    mView.enableItemAnimations(true);
  }

  public void onPause() {
    mView.onPause();
    // Resets the flag so a cancel from an earlier search is not reported after the tray comes
    // back.
    mSearchCancelled = false;
  }

  public void onStop() {
    // Item animations are switched off while stopped, but content changes stay enabled so the view
    // can still follow model updates.
    mView.enableItemAnimations(false);
    mView.setContentChangeEnabled(true);
    mView.onStop();
  }

  @Override
  public void onDestroy() {
    mView.onDestroy();
    mFolderManager = null;
    super.onDestroy();
  }

  public void closeFolders() {
    if (mFolderOpener.hasFolderOpen()) {
      mFolderOpener.close(true);
    }
  }

  public boolean wasSearchCancelled() {
    return mSearchCancelled;
  }

  public void exitTransferMode(boolean animate) {
    mDropZonePresenter.close(animate);
    mPageIndicatorView.setVisible(true);
    mAppTrayActionBar.show(true);
    mView.endTransferZoom(animate);
  }

  public void enterTransferMode() {
    // In straight-to-desktop mode the drop zone is not shown and the action bar stays visible;
    // only the zoom changes.
    if (!mUserSettings.isInStraightToDesktopMode()) {
      mDropZonePresenter.show(true);
      mAppTrayActionBar.hide(false);
    }
    mView.startTransferZoom();
  }

  /**
   * Gives the back key to an open folder first, then to the view, and only then uses it to leave
   * edit mode; in normal state with nothing open it returns false so the caller can handle it.
   */
  public boolean onBackButtonPressed() {
    boolean consumed = false;
    if (mFolderOpener != null) {
      consumed = mFolderOpener.onBackButtonPressed();
    }
    if (!consumed) {
      consumed = mView.onBackButtonPressed();
    }
    if (!consumed) {
      switch (mState) {
        case APPTRAY_STATE_EDIT:
          setState(AppTrayState.APPTRAY_STATE_NORMAL);
          consumed = true;
          break;
        default:
          break;
      }
    }
    return consumed;
  }

  public void homeButtonPressed() {
    mAppTrayActionBar.hide(false);
    mView.onHomeButtonPressed();
  }

  /**
   * The screen was turned off, so close any open folder and leave edit mode.
   */
  public void onScreenOff() {
    // Leaves edit mode only when no dialog is open and no intent request is pending, so a dialog
    // or pending result keeps its edit context after the screen comes back.
    boolean cancelPickup =
        !isInNormalState() && !mFragmentHandler.hasOpenDialog() && !mIntentHandler.isRequestPending();
    if (cancelPickup) {
      mFolderOpener.close(false);
      setState(AppTrayState.APPTRAY_STATE_NORMAL);
    }
  }

  public void close() {
    mAppTrayActionBar.show(true);
    mPageIndicatorView.setVisible(true);
    mView.endTransferZoom(false);
    setState(AppTrayState.APPTRAY_STATE_NORMAL);
  }

  /**
   * Builds the tray grid from integer and dimension resources; rows and columns fix how many cells
   * each page holds.
   */
  public static Grid createAppTrayGrid(ResourceManager rm) {
    int cols = rm.getInteger(R.integer.apptray_grid_columns);
    int rows = rm.getInteger(R.integer.apptray_grid_rows);
    int cellWidth = rm.getDimensionPixelSize(R.dimen.apptray_cell_width);
    int cellHeight = rm.getDimensionPixelSize(R.dimen.apptray_cell_height);

    return new Grid(rows, cols, cellWidth, cellHeight);
  }

  // ---- Overridden methods inherited from presenters. --------------------------------- //

  @Override
  public void onClicked(PageItemView clickedView) {
    Item clickedItem = clickedView.getItem();
    boolean launchSucceeded;
    // In edit mode a click goes to the edit handler with the uninstall flag for that item;
    // otherwise it launches the item.
    switch (mState) {
      case APPTRAY_STATE_EDIT:
        boolean isUninstallOptionEnabled = mAdapter.isUninstallOptionEnabled(clickedItem);
        handleItemViewClickInEditMode(clickedView, isUninstallOptionEnabled);
        break;

      default:
        launchSucceeded = handleItemViewClickInNormalMode(clickedView, clickedItem);
        if (launchSucceeded) {
          // Content changes are turned back on in onStart and onResume.
          if (mAppTraySorter.getSortMode() == SortMode.MOST_USED) {
            // Freeze content changes after a launch in most used mode
            mView.setContentChangeEnabled(false);
          }
        }
        break;
    }
  }

  @Override
  protected int incrementTrackSessionAppStartCount() {
    return doIncrementTrackSessionAppStartCount();
  }

  /**
   * Pre-increments and returns the new count, so the first launch in a process returns 1 and the
   * next returns 2.
   */
  private static int doIncrementTrackSessionAppStartCount() {
    sSessionAppStartCount++;
    return sSessionAppStartCount;
  }

  @Override
  public void onLongPress(PageItemView pressedView, float x, float y) {
    // A settled page is needed before the drag starts, so a running scroll is first snapped to the
    // nearest page.
    if (mView.isInteracting()) {
      mView.snapToClosestPage();
    }
    handleOnLongPressEvent(pressedView, x, y);
  }

  private void handleOnLongPressEvent(PageItemView pressedView, float x, float y) {
    // Ignores the press when any transfer is already running or the view cannot be dragged, so
    // only one drag is active at a time.
    if (!mTransferHandler.isInTransfer() && pressedView.isDraggable()) {
      // Mark all touches as cancelled to prevent the release of a
      // touch that started on the pressed view from activating the
      // pressed view.
      mScene.cancelTouch(mView.getScrollableContent());

      mDraggedView = pressedView;
      // Only own-order mode hides the source view, because only there does the adapter hold a
      // pickup slot; in the sorted modes the icon stays visible where it is.
      if (isOwnOrder()) {
        mDraggedView.setVisible(false);
      }

      // Stored before startTransfer, so the value is in place before any transfer callback can
      // arrive.
      mStateAtTransferStart = mState;

      // Passes mDragSource so the cancel and completion callbacks come back to this presenter.
      mTransferHandler.startTransfer(mDragSource, 12, new AppTrayTransferable(mDraggedView), x, y);

      // Outside own-order mode the original position is cleared, so onTransferCompleted treats the
      // drag as having no tray position to restore.
      if (isOwnOrder()) {
        mAdapter.pickup(mDraggedView.getItem());
      } else {
        mAdapter.clearOriginalPickupPosition();
      }
    }
  }

  public boolean wasInEditStateAtTransferStart() {
    return mStateAtTransferStart == AppTrayState.APPTRAY_STATE_EDIT;
  }

  /**
   * Does nothing when the state does not change. Otherwise it runs the leave step for the old
   * state and then the enter step for the new one, and assigns mState last.
   */
  private void setState(AppTrayState newState) {
    if (newState != mState) {
      switch (mState) {
        case APPTRAY_STATE_EDIT:
          mView.enableEditModeBackplate(false);
          mAdapter.setItemViewOptionChecker(null);
          // The uninstall count gathered during the edit session is sent when edit mode ends;
          // entering edit mode resets it to zero.
          TrackingUtil.sendEvent("Apptray", "EditMode", "", mTrackUninstallCount);
          break;
        default:
          // Do nothing.
          break;
      }
      switch (newState) {
        case APPTRAY_STATE_EDIT:
          mView.enableEditModeBackplate(true);
          mTrackUninstallCount = 0;
          // The option checker drives the per-item edit options, such as the uninstall badge;
          // setting it to null on leave switches them off.
          mAdapter.setItemViewOptionChecker(new ItemViewOptionChecker(mPackageHandler));
          mAppTrayActionBar.enterEditMode();
          mView.forceZoomOut(true);
          break;
        default:
          mAppTrayActionBar.exitEditMode();
          mView.forceZoomOut(false);
          break;
      }
      mState = newState;
    }
  }

  /**
   * Shows a toast if no item can be uninstalled.
   */
  private void displayUninstallableToastIfNeeded() {
    // Stops at the first item whose uninstall option is on; with no items at all the loop never
    // runs and the toast is shown.
    boolean hasDeleteBadges = false;
    int itemCount = mAdapter.getItemCount();
    for (int i = 0; i < itemCount; i++) {
      if (mAdapter.isUninstallOptionEnabled(i)) {
        hasDeleteBadges = true;
        break;
      }
    }

    if (!hasDeleteBadges) {
      Toast.makeText(mContext, R.string.apptray_no_uninstallable_apps, Toast.LENGTH_SHORT).show();
    }
  }


  public boolean isInNormalState() {
    return (mState == AppTrayState.APPTRAY_STATE_NORMAL);
  }

  private void showCannotCustomizeDialog() {
    CannotCustomizeDialogFragment dialogFragment =
        CannotCustomizeDialogFragment.newInstance();
    DialogFactory.showDialog(Action.CANNOT_CUSTOMIZE.getTag(), dialogFragment);
  }

  // ---- Overridden interface callback methods. --------------------------------- //
  @Override
  public void onScroll(float position, float earliestScrollPosition, float latestScrollPosition) {
    handlePageIndicatorViewUpdate(position, earliestScrollPosition);
  }

  private boolean isOwnOrder() {
    // False while no sorter is set, so the drag code treats the tray as not editable until
    // setSorter has been called.
    return ((mAppTraySorter != null) && (mAppTraySorter.getSortMode() == SortMode.OWN_ORDER));
  }

  // ---- Update callback methods. --------------------------------- //
  public PageIndicatorView getPageIndicatorView() {
    return mPageIndicatorView;
  }

  private void handleSortModeItemClicked(SortMode newSortMode) {
    // Tracking and the accessibility announcement happen only when the mode really changed, so
    // choosing the current mode again is silent.
    if (setSortMode(newSortMode, true)) {
      TrackingUtil.sendEvent("ApptrayDrawer", "SortMode", newSortMode.getString(), 0);
      Accessibility accessibility = mScene.getAccessibility();
      if (accessibility.isEnabled()) {
        accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
            getCategoryTitleFromSortMode(newSortMode));
      }
    }
  }

  /**
   * Sets the specified sort mode.
   *
   * @param newSortMode
   *          the desired sort mode.
   * @param animate
   *          should apply animations for the changes caused by the new sort mode.
   * @return true if sort mode was changed, false otherwise.
   */
  private boolean setSortMode(SortMode newSortMode, boolean animate) {
    // Saves the view's three animation types and its animation switch, sets the popup or
    // no-animation types for the change, applies the new mode, then restores everything. Returns
    // false when the mode is already the requested one.
    SortMode oldSortMode = mAppTraySorter.getSortMode();
    boolean changed;

    if (oldSortMode != newSortMode) {
      // Set animations.
      ItemAnimationType oldUpdateAnimType = mView.getUpdateItemAnimationType();
      ItemAnimationType oldAddAnimType = mView.getAddItemAnimationType();
      ItemAnimationType oldDeleteAnimType = mView.getDeleteItemAnimationType();
      boolean prevAnimationsEnabled = mView.isItemAnimationsEnabled();

      // The previous enabled flag is restored right after the sorter call, so only the changes
      // made by setSortMode use the temporary setting.
      mView.enableItemAnimations(animate);
      if (animate) {
        mView.setUpdateItemAnimationType(ItemAnimationType.ITEM_RANDOM_POPUP_ANIMATION);
        mView.setAddItemAnimationType(ItemAnimationType.ITEM_RANDOM_POPUP_ANIMATION);
        mView.setDeleteItemAnimationType(ItemAnimationType.ITEM_NO_ANIMATION);
      }

      mAppTraySorter.setSortMode(newSortMode);
      mView.enableItemAnimations(prevAnimationsEnabled);

      // Revert to old animations.
      if (animate) {
        mView.setUpdateItemAnimationType(oldUpdateAnimType);
        mView.setAddItemAnimationType(oldAddAnimType);
        mView.setDeleteItemAnimationType(oldDeleteAnimType);
      }

      changed = true;
    } else {
      changed = false;
    }

    return changed;
  }

  /**
   * OWN_ORDER and any mode not listed fall back to the own-order title.
   */
  private String getCategoryTitleFromSortMode(SortMode sortMode) {
    String title;

    switch (sortMode) {
      case ALPHABETICAL:
        title = mAlphabeticalSortModeTitle;
        break;

      case MOST_USED:
        title = mMostUsedSortModeTitle;
        break;

      case RECENTLY_INSTALLED:
        title = mDownloadedSortModeTitle;
        break;

      case OWN_ORDER:
      default:
        title = mOwnOrderSortModeTitle;
        break;
    }

    return title;
  }

  // ---- App search methods. --------------------------------- //

  private void startAppSearch() {
    // Does nothing without an intent handler. Touch is disabled first, and the search activity
    // starts only when the action bar's search animation finishes.
    if (mIntentHandler != null) {
      mScene.disableTouch();
      customizeGuiForSearch();
      mAppTrayActionBar.enterSearchMode(new Animation.Listener.Adapter() {
        @Override
        public void onFinish(Animation animation) {
          startSearchActivity();
        }
      });
    }
  }

  @Override
  protected void handleFailedSearch(boolean cancelled) {
    // A failed or cancelled search closes the search look with animation; the cancel flag stays
    // readable through wasSearchCancelled.
    mSearchCancelled = cancelled;
    prepareCloseSearch(true);
  }

  @Override
  protected void locateSearchItem(Item orgItem, Intent intent) {
    FolderItem folderItem = null;
    // Identity comparison: getSearchItem returns the same object only when it could not map the
    // item to a model instance.
    Item guiItem = getSearchItem(orgItem);
    if (guiItem == orgItem) {
      // This means had to use OWN ORDER model for locating item,
      // so folder is not known from mapped item. Calculate folder from
      // intent.
      folderItem = getFolderInWhichItemIsLocatedFromIntent(intent);
    }
    // A null folder means the item is taken to be on a page directly.
    handleIntentActionLocate(guiItem, folderItem);
    trackSearchItemLocated(guiItem);
  }

  @Override
  protected void prepareForSearchActivityLaunch() {
    prepareCloseSearch(false);
  }

  /**
   * Hides the page indicator and zooms to the search position while the search activity is on
   * screen.
   */
  private void customizeGuiForSearch() {
    mSearchActivityVisible = true;
    mPageIndicatorView.setVisible(false);
    zoomToFitSearchState(true);
  }

  /**
   * Transform AppTray back to normal state and put it to its new place.
   *
   * @param animate should the transition be animated
   */
  private void prepareCloseSearch(final boolean animate) {
    // Clears the flag before zooming, so zoomToFitSearchState targets zoom 0 instead of the search
    // position.
    mSearchActivityVisible = false;
    mPageIndicatorView.setVisible(true);
    if (animate) {
      // With animation, the zoom-back waits until the action bar has left search mode, so the two
      // animations run one after the other.
      mAppTrayActionBar.exitSearchMode(new Animation.Listener.Adapter() {
        @Override
        public void onFinish(Animation animation) {
          zoomToFitSearchState(animate);
        }
      });

    } else {
      mAppTrayActionBar.exitSearchMode();
      zoomToFitSearchState(animate);
    }
  }

  /**
   * Chooses a target zoom from mSearchActivityVisible and skips the call when no zoom is needed.
   * For example, with a search zoom of 0.5 and search visible it zooms to 0.5; after search, a
   * view at 0.5 zooms back to 0, and a view already at 0 is left alone.
   */
  public void zoomToFitSearchState(boolean animate) {
    boolean zoomNeeded = true;
    if (mView != null) {
      float zoomPosition;
      if (mSearchActivityVisible) {
        zoomNeeded = (Float.compare(mSearchZoomPosition, 0f) != 0);
        zoomPosition = mSearchZoomPosition;
      } else {
        zoomNeeded = (Float.compare(mView.getZoomPosition(), 0f) != 0);
        zoomPosition = 0.0f;
      }
      if (zoomNeeded) {
        mView.zoomTo(zoomPosition, animate);
      }
    }
  }

  /**
   * When page view's model is in OWN ORDER, items created for search
   * may not be found from model because order of model has been changed.
   * Map the item to own order item so that GUI can be found present it to
   * user. If mapping cannot be found the mapped item is same as original
   * search item.
   *
   * @param orgItem the item created for search
   * @return item from model when sort mode is changed, maps to 'item' from search or 'item'
   *         itself when sort mode is OWN_ORDER
   */
  private Item getSearchItem(Item orgItem) {
    if (mAppTraySorter.getSortMode() != SortMode.OWN_ORDER) {
      // indexOf matches by equals, so the search copy finds the equal instance the adapter holds,
      // which carries that instance's state.
      List<Item> currentModelItems = mAdapter.getModelItems();
      int index = currentModelItems.indexOf(orgItem);
      if (index != -1) {
        return currentModelItems.get(index);
      }
    }
    return orgItem;
  }

  private void handleIntentActionLocate(Item item, FolderItem folderItem) {
    // Integer.MAX_VALUE marks "page not known yet" throughout this method.
    int pageToLocate = Integer.MAX_VALUE;
    prepareCloseSearch(true);
    if (mAppTraySorter.getSortMode() != SortMode.OWN_ORDER) {
      // For example, if the sorter cannot place the item it returns the marker, the tray drops to
      // own order without animation, and the page comes from the stored location of the item or of
      // its folder.
      pageToLocate = mAppTraySorter.getPageFromItem(item);
      if (pageToLocate == Integer.MAX_VALUE) {
        setSortMode(SortMode.OWN_ORDER, false);
      }
    }

    if (pageToLocate == Integer.MAX_VALUE) {
      if (folderItem != null) {
        // An item inside a folder is found through the folder's page and not its own location.
        pageToLocate = folderItem.getLocation().page;
      } else {
        pageToLocate = item.getLocation().page;
      }
    }
    startJumpAnimation(pageToLocate, item, folderItem);
  }

  private void createPageIndicatorView() {
    // The pivot is at the bottom centre, so scaling keeps the indicator anchored to its lower
    // edge. It starts hidden in landscape.
    mPageIndicatorView = new PageIndicatorView(mScene, R.drawable.apptray_page_indicator_dot, R.drawable.apptray_page_indicator_dot_selected);
    mPageIndicatorView.setName("AppTrayPageIndicatorView");
    mPageIndicatorView.setPivotPoint(0.5f, 1.0f);
    mPageIndicatorView.setListener(this);
    mPageIndicatorView.setVisible(!LayoutUtils.isLandscape(mScene));
  }

  private void createActionBarView() {
    mAppTrayActionBar = new AppTrayActionBar(mScene);
    mAppTrayActionBar.setSearchButtonListener(new ButtonListener.Adapter() {
      @Override
      public void onClick(Button button, float localX, float localY) {
        // The search button does nothing while a dialog is open, so a dialog cannot be covered by
        // the search transition.
        if (!mFragmentHandler.hasOpenDialog()) {
          startAppSearch();
          trackSearchStarted("SearchButtonAppTray");
        }
      }
    });
    mAppTrayActionBar.setOptionsButtonListener(createOptionsButtonListener());

    mAppTrayActionBar.setBackButtonListener(new ActionButtonListener() {

      @Override
      public void onClick() {
        onBackButtonPressed();
      }
    });
  }

  private ActionButtonListener createOptionsButtonListener() {
    return new ActionButtonListener() {
      @Override
      public void onClick() {
        if (!mFragmentHandler.hasOpenDialog()) {
          // The popup menu is built on the activity context, and this presenter gets the menu
          // clicks through onMenuItemClick.
          Context activityContext = mFragmentHandler.getActivityContext();
          mAppTrayActionBar.showOptionsMenu(activityContext, AppTrayPresenter.this,
              isInNormalState());
        }
      }
    };
  }

  // ---- Menu handling methods. --------------------------------- //

  @Override
  public boolean onMenuItemClick(MenuItem menuItem) {
    // The main "edit" entry opens the sort mode dialog and the "move" entry enters edit state; any
    // other id is reported as not consumed.
    boolean consumed = true;
    int menuItemId = menuItem.getItemId();
    switch (menuItemId) {
      case R.id.apptray_menu_item_main_edit:
        AppTraySortModeDialogFragment dialogFragment =
            AppTraySortModeDialogFragment.newInstance(mAppTraySorter.getSortMode(), mContext);
        DialogFactory.showDialog(Action.SET_SORT_MODE.getTag(), dialogFragment);
        break;
      case R.id.apptray_menu_item_main_move:
        setState(AppTrayState.APPTRAY_STATE_EDIT);
        break;
      default:
        consumed = false;
        break;
    }
    return consumed;
  }

  public AppTrayActionBar getActionBarView() {
    return mAppTrayActionBar;
  }

  @Override
  public void onLongPress(float rawX, float rawY) {
    // A background long press toggles between normal and edit state after a short vibration;
    // entering edit mode also warns when nothing can be uninstalled.
    mVibrator.vibrate(50);
    switch (mState) {
      case APPTRAY_STATE_NORMAL:
        setState(AppTrayState.APPTRAY_STATE_EDIT);
        displayUninstallableToastIfNeeded();
        break;
      case APPTRAY_STATE_EDIT:
        setState(AppTrayState.APPTRAY_STATE_NORMAL);
        break;
      default:
        break;
    }
  }

  @Override
  public void onClick(float rawX, float rawY) {
    // A tap on the tray background only matters in edit state, where it returns to normal.
    switch (mState) {
      case APPTRAY_STATE_EDIT:
        setState(AppTrayState.APPTRAY_STATE_NORMAL);
        break;
      default:
        break;
    }
  }

  @Override
  public void onDownSwipe() {
    // The swipe-down search only starts in normal state, so edit mode is not left by accident.
    if (isInNormalState()) {
      startAppSearch();
      trackSearchStarted("SearchSwipeAppTray");
    }
  }

  // ------------------------------------------------------------------ //
  // ------------------------------------------------------------------ //
  // ------------- Page indicator view specific methods. -------------- //
  // ------------------------------------------------------------------ //
  // ------------------------------------------------------------------ //

  private void handlePageIndicatorViewUpdate(float position, float earliestScrollPosition) {
    // Shifts the position so the indicator counts from the earliest scroll position; for example
    // position 3.4 with an earliest position of 1 shows the dot at 2.4.
    mPageIndicatorView.setIndicatorPosition(position - earliestScrollPosition);
  }

  @Override
  public void onNbrPagesChanged(int nbrOfPages, float position) {
    mPageIndicatorView.setNbrPages(nbrOfPages);
    // Both the page count and the position are reset, so the indicator draws the new count at the
    // right dot.
    mPageIndicatorView.setIndicatorPosition(position);
  }

  @Override
  public void onIndicatorPressed(float indicatorPosition) {
    indicatorScroll(indicatorPosition, true);
  }

  @Override
  public void onIndicatorDragged(float indicatorPosition) {
    indicatorScroll(indicatorPosition, false);
  }

  @Override
  public void onIndicatorReleased(float indicatorPosition) {
    // Page dragging was turned off by indicatorScroll and comes back only here, so the pages do
    // not move under the finger while the indicator is in use.
    mView.setDragEnabled(true);
  }

  /**
   * Rounds the indicator to a page offset from the leftmost page and clamps it to the rightmost
   * page. For example, leftmost 0, rightmost 4 and indicator 5.6 round to 6, which is clamped to
   * page 4. A value that rounds below zero is ignored. A press always scrolls; a drag scrolls only
   * when the target page changes.
   */
  private void indicatorScroll(float indicatorPosition, boolean forced) {
    mView.setDragEnabled(false);
    int leftmost = mView.getLeftmostPage();
    int rightmost = mView.getRightmostPage();
    float page = Math.round(indicatorPosition) + leftmost;
    if (page < leftmost) {
      return;
    } else if (page > rightmost) {
      page = rightmost;
    }

    // Do not scroll if the dot is dragged on top of the same nav page.
    if (forced || !Utils.equals(page, mView.getScrollTarget())) {
      mView.scrollTo(page);
      TrackingUtil.sendEvent("Apptray", "PageIndicatorScroll", "", 0);
    }
  }

  private void moveFolderContentsToAppTray(FolderItem folderItem) {
    // A null list means no folder contents could be found, and then the model is left alone.
    List<Item> folderItems = mFolderManager.getFolderItems(folderItem);
    if (folderItems != null) {
      mAppTrayModel.deleteItem(folderItem);
      // Only activity items are copied out of the folder, each as a new item appended at the end
      // of the tray; other kinds of folder contents are not carried over.
      for (Item item : folderItems) {
        if (item instanceof ActivityItem) {
          Item newItem = new ActivityItem((ActivityItem) item);
          mAppTrayModel.addItemLast(newItem);
        }
      }
      // The folder is passed to updateModel as the removed item once its contents have been
      // re-added.
      ArrayList<Item> removedItems = new ArrayList<Item>();
      removedItems.add(folderItem);
      mAppTrayModel.updateModel(removedItems);
    }
  }

  @Override
  public boolean onScale(ScaleGestureDetector detector) {
    // A pinch below 0.99 enters edit state and a spread above 1/0.99 (about 1.0101) returns to
    // normal; both cancel touches so the gesture does not also scroll or click. Returning false
    // makes the detector keep measuring from the last accepted event, so a slow pinch adds up
    // until it crosses a threshold.
    if (detector.getScaleFactor() < 0.99f) {
      // Scale down to edit mode.
      mView.snapToClosestPage();
      if (isInNormalState()) {
        setState(AppTrayState.APPTRAY_STATE_EDIT);
      }
      mScene.cancelTouch();
    } else if (detector.getScaleFactor() > (1 / 0.99f)) {
      mView.snapToClosestPage();
      setState(AppTrayState.APPTRAY_STATE_NORMAL);
      mScene.cancelTouch();
    }
    return false;
  }

  @Override
  public boolean onScaleBegin(ScaleGestureDetector detector) {
    // Only scale when nothing is being transferred and no folder is open.
    return !mTransferHandler.isInTransfer() && !mFolderOpener.hasFolderOpen();
  }

  @Override
  public void onScaleEnd(ScaleGestureDetector detector) {}

  private class AppTrayOpenFolderListener implements OpenFolderListener {

    /**
     * Unregisters itself when the folder closes. If the folder closed because an item is being
     * dragged out and the tray is visible, the transfer UI is shown.
     */
    @Override
    public void onFolderClosed(boolean isDraggingItem) {
      mFolderOpener.removeOpenFolderListener(mOpenFolderListener);
      if (isDraggingItem) {
        if (mView.isVisible()) {
          enterTransferMode();
        }
      }
    }

    @Override
    public void onFolderDeletePressed() {
      // Asks for confirmation first; the result arrives in FolderUninstallDialogActionListener.
      FolderUninstallDialogFragment folderUninstallDialogFragment =
          FolderUninstallDialogFragment.newInstance();
      DialogFactory.showDialog(Action.UNINSTALL_FOLDER.getTag(),
          folderUninstallDialogFragment);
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
    public void onFolderItemLongPressed(Item item) {}

    @Override
    public void onFolderItemDropped(Item item, boolean moved) {
      // A drop inside the folder that did not move anything switches the open folder into this
      // page view's uninstall mode, unless it is already in that mode.
      if ((!moved) && (!mFolderOpener.isInUninstallmode())) {
        int mode = FolderOpener.getOpenFolderUninstallMode(mAppTrayModel.getPageViewName());
        mFolderOpener.setMode(mode);
      }
    }

  }

  private class FolderUninstallDialogActionListener implements DialogActionListener {

    @Override
    public void onDialogActionPerformed(int actionCode, Bundle data) {
      // The folder item is read before close, because it is needed after the folder has closed.
      if (actionCode == Action.UNINSTALL_FOLDER.getActionCode()) {
        if (mFolderOpener != null) {
          FolderItem closedFolderItem = mFolderOpener.getFolderItem();
          mFolderOpener.close(true);

          // Null means no folder was open, so there are no contents to move.
          if (closedFolderItem != null) {
            moveFolderContentsToAppTray(closedFolderItem);
          }
        }
      }
    }
  }

  private class AppTraySortModeDialogActionListener implements DialogActionListener {

    @Override
    public void onDialogActionPerformed(int actionCode, Bundle data) {
      if (actionCode == Action.SET_SORT_MODE.getActionCode()) {
        if (data != null) {
          // A missing index reads as -1 and is ignored, so a dismissed dialog does not change the
          // sort mode.
          int index = data.getInt("selectedRadioButtonIndex", -1);
          if (index != -1) {
            SortMode sortMode =
                AppTraySortModeDialogFragment.convertIndexToSortMode(index, mContext);
            handleSortModeItemClicked(sortMode);
          }
        }
      }
    }

  }

  /**
   * A dragged tray item always takes one grid cell, whatever the base transferable reports.
   */
  private static class AppTrayTransferable extends PageItemViewTransferable {

    public AppTrayTransferable(PageItemView pageItemView) {
      super(pageItemView);
    }

    @Override
    public int getRowSpan() {
      return 1;
    }

    @Override
    public int getColSpan() {
      return 1;
    }

  }

  /**
   * Drop target for App Tray
   */
  private class AppTrayDropTarget implements ModelObserver, DropTarget {

    /**
     * Screen-pixel widths of the left and right edge bands where a hovering drag starts turning
     * pages.
     */
    private final int mPageSwitchMarginLeft;

    private final int mPageSwitchMarginRight;

    /**
     * Extra width added to each edge band when deciding whether a drag is near enough to the edge
     * for the page-switch check; see isCloseToNextPage.
     */
    private final int mPageSwitchNudgeOffset;

    /**
     * Interval in milliseconds between repeated page turns after the first one.
     */
    private final int mMinPageSwitchDuration;

    /**
     * Delay in milliseconds before the first page turn once the drag enters an edge band.
     */
    private final int mFirstPageSwitchWaitDuration;

    /**
     * True while mPageSwitcher is scheduled; switchPageIfNeeded acts only when this flips.
     */
    private boolean mSwitchingPages = false;

    /**
     * Direction for mPageSwitcher: true turns forward, false backward.
     */
    private boolean mSwitchToNextPage;

    /**
     * The scene's view, used only to post and remove the delayed page-switch, hole and folder hint
     * runnables.
     */
    private final View mPostman;

    /**
     * Cell index on the current page under the drag, counted row by row; -1 until the first over
     * after enter.
     */
    private int mDragPosition = -1;

    /**
     * The item pushed out by the current hole and hidden from view; cleanup makes it visible
     * again.
     */
    private Item mSpillOverItem = null;

    /**
     * Computed once on the first own-order enter. For example, a 120 px cell with a 96 px icon
     * gives (120 - 72) / 2 = 24.
     */
    private int mMoveMargin = -1;

    /**
     * Set once the drag leaves its first cell; a drop that never left it counts as a tap-like drop
     * and may switch to edit state.
     */
    private boolean mIsItemDraggedOutsideOriginalPosition;

    /**
     * Long.MIN_VALUE means no folder is currently showing the add-to-folder animation.
     */
    private long mOverlappedFolderId = Long.MIN_VALUE;

    private final AppTrayFolderHintManager mFolderHintManager;

    private Image mHintView = null;

    private PageItemView mHiddenView = null;

    /**
     * Long.MIN_VALUE + 1 means no item is hidden behind a folder hint. It differs from the marker
     * in mOverlappedFolderId, so the two "none" values never compare equal.
     */
    private long mHiddenItemId = Long.MIN_VALUE + 1;

    /**
     * Places holes in the grid after a delay, so brief hovers do not reshuffle items.
     */
    private final HoleMaker mHoleMaker = new HoleMaker();

    private final Runnable mPageSwitcher = new Runnable() {

      // Turns one page per run and posts itself again while this target owns the transfer. Forward
      // stops at the last page unless own order allows adding a page after a non-empty last page.
      // Backward from an empty last page first cancels the pending hole.
      @Override
      public void run() {
        // Once the transfer ends or moves to another target, the runnable stops posting itself.
        boolean ourTransfer = inTransferMode();
        if (ourTransfer) {
          int currentPage = mView.getCurrentPage();
          int pageCount = mView.getPageCount();

          if (mSwitchToNextPage) {
            if (currentPage < pageCount - 1) {
              mView.setCurrentPage(mView.getCurrentPage() + 1, null);
            } else if (!mAdapter.isPageEmpty(currentPage) && isOwnOrder()) {
              int pageIndex = mAdapter.addPage();
              mAdapter.notifyContentChanged();
              mView.setCurrentPage(pageIndex, null);
            }
          } else {
            if (mAdapter.isPageEmpty(currentPage) && currentPage > 0 && currentPage == pageCount - 1) {
              mHoleMaker.cancel(true);
              mView.setCurrentPage(currentPage - 1, new Animation.Listener.Adapter() {
                @Override
                public void onFinish(Animation animation) {
                  // Refreshes content after the page turn only if the hole is not on the page just
                  // left; the captured currentPage is the page before the switch.
                  if (mAdapter.getHolePage() != currentPage) {
                    mAdapter.notifyContentChanged();
                  }
                }
              });
            } else if (currentPage > 0) {
              mView.setCurrentPage(currentPage - 1, null);
            }
          }
          // Keep sliding every mMinPageSwitchDuration milliseconds
          mPostman.postDelayed(this, mMinPageSwitchDuration);
        }
      }

    };

    public AppTrayDropTarget(Scene scene, Resources res) {
      mPageSwitchMarginLeft = res.getDimensionPixelOffset(R.dimen.apptray_page_slide_margin_left);
      mPageSwitchMarginRight = res.getDimensionPixelOffset(R.dimen.apptray_page_slide_margin_right);
      mPageSwitchNudgeOffset = res.getDimensionPixelOffset(R.dimen.apptray_page_slide_nudge_offset);

      mMinPageSwitchDuration = res.getInteger(R.integer.apptray_page_slide_duration);
      mFirstPageSwitchWaitDuration = res.getInteger(R.integer.apptray_page_slide_first_wait_duration);

      mSwitchingPages = false;

      mPostman = scene.getView();

      mFolderHintManager = new AppTrayFolderHintManager(scene);
    }

    private void setItemVisibility(Item item, boolean visible) {
      PageItemView itemView = getPageItemView(item);
      if (itemView != null) {
        itemView.setVisible(visible);
      }
    }

    /**
     * Returns null when the page is not built in the view, as well as when the item is not on it.
     */
    private PageItemView getPageItemView(int page, Item item) {
      PageView pageView = mView.findPage(page);
      return pageView != null ? pageView.getItem(item) : null;
    }

    /**
     * Scans pages in order and returns the first view for the item, or null if no built page has
     * it.
     */
    private PageItemView getPageItemView(Item item) {
      for (int page = 0; page < mView.getPageCount(); ++page) {
        PageItemView pageItemView = getPageItemView(page, item);
        if (pageItemView != null) {
          return pageItemView;
        }
      }
      return null;
    }

    /**
     * Requires both a running transfer and this target being the one the handler currently reports
     * as owner.
     */
    private boolean inTransferMode() {
      return mTransferHandler != null
          && mTransferHandler.isInTransfer() && mTransferHandler.isOurTransfer(this);
    }

    @Override
    public boolean enter(Transferable transferable, Image transferImage, TransferEvent event) {
      // Accepts the drag only in own-order mode, but registers the model observer in every case so
      // a removal during the drag can cancel it; cleanup unregisters it. The per-entry drag state
      // is reset so each entry starts fresh.
      boolean isEditable = isOwnOrder();
      mAppTrayModel.addModelObserver(this);
      if (isEditable) {
        if (mMoveMargin == -1) {
          int iconWidth = mUserSettings.getIconSize(IconType.APPTRAY_ICON);
          int cellWidth = mGrid.getCellWidth();
          mMoveMargin = (cellWidth - ((iconWidth * 3) / 4)) / 2;
        }
      }
      mOverlappedFolderId = Long.MIN_VALUE;
      mDragPosition = -1;
      mIsItemDraggedOutsideOriginalPosition = false;

      return isEditable;
    }

    @Override
    public void over(Transferable transferable, TransferView transferView, TransferEvent event) {
      // Page switching is checked before the cell math, so the drag is measured against whichever
      // page is current after any switch.
      if (isCloseToNextPage(event.xScreenTouchPosition)) {
        switchPageIfNeeded(event.xScreenTouchPosition);
      } else {
        // Stop page switching, the user has potentially switched direction.
        stopPageSwitching();
      }

      int currentPage = mView.getCurrentPage();
      PageView pageView = mView.findPage(currentPage);
      if (pageView != null) {

        // Converts the dragged item's screen position into page coordinates. Col and row keep
        // their fractions, and the clamp stops just below the count so the int cast never passes
        // the last cell. For example, with 4 columns, col 2.5 and row 1.2 give position 1 * 4 + 2
        // = 6.
        float[] coordsOver = new float[2];
        ComponentTransform.projectScreenPointOnComponent(pageView, event.xScreenItemPosition,
            event.yScreenItemPosition, coordsOver);

        float col = MathUtil.clamp(getCol(coordsOver[0]), 0, mGrid.getNumCols() -
            0.0001f);
        float row = MathUtil
            .clamp(getRow(coordsOver[1]), 0, mGrid.getNumRows() - 0.0001f);

        int oldDragPosition = mDragPosition;
        mDragPosition = (int) row * mGrid.getNumCols() + (int) col;

        // Latches: once set it stays true until the next enter.
        if (!mIsItemDraggedOutsideOriginalPosition) {
          if (oldDragPosition != -1
              && oldDragPosition != mDragPosition) {
            mIsItemDraggedOutsideOriginalPosition = true;
          }
        }

        // Sorted modes only track the position, which drop uses to spot a drop onto the item
        // itself.
        if (!isOwnOrder()) {
          return;
        }

        Item intersectedItem = getItemAtLocation((int) col, (int) row);
        PageItemView pageItemView = pageView.getItem(intersectedItem);

        // A cell counts as empty when it has no item, or when its item view is hidden and no
        // folder hint stands in for it.
        if (intersectedItem == null
            || !((pageItemView != null && pageItemView.isVisible()) || (mHintView != null && mHintView
                .isVisible()))) {
          // Cancel and clean up all
          resetFolderHint();
          mHoleMaker.cancel(false);
          mOverlappedFolderId = Long.MIN_VALUE;

          // For example, with 5 items on the page, drag position 3 does nothing here, while
          // position 7 asks the adapter for a hole.
          if (mDragPosition < mAdapter.getItemsOnPage(currentPage)) {
            // Only make room past the last item on the page.
            return;
          }

          if (mAdapter.setHole(currentPage, mDragPosition)) {
            Item oldSpillOverItem = mSpillOverItem;
            // makeRoom returns the item pushed off the page by the hole, if any; that item is
            // hidden while the hole stays.
            mSpillOverItem = mAdapter.makeRoom(currentPage, mDragPosition);

            // Make overlapping item visible if spill over item changed:
            if (oldSpillOverItem != null && oldSpillOverItem != mSpillOverItem) {
              setItemVisibility(oldSpillOverItem, true);
            }

            // Hide spill over item if present:
            if (mSpillOverItem != null) {
              setItemVisibility(mSpillOverItem, false);
            }

            mAdapter.notifyContentChanged();
          }

        } else {

          // Splits each cell into zones by the column fraction: below 0.3 moves the hole left,
          // above 0.7 moves it right, and the middle is for folders. For example, col 2.8 has
          // fraction 0.8 and goes to the right zone.
          float fraction = col - (int) col;

          if (fraction < 0.3f) {
            // Left move zone
            handleMoveLeftZone(currentPage, mDragPosition);
          } else if (fraction > 0.7f) {
            // Right move zone
            handleMoveRightZone(currentPage, mDragPosition);
          } else {
            // Cancel any pending hole
            mHoleMaker.cancel(false);
            Item transferItem = transferable.getItem();
            boolean createContainer = mAppTrayModel.canCreateContainer(transferItem, intersectedItem);
            boolean addToContainer = mAppTrayModel.acceptItem(intersectedItem, transferItem);
            // Folder creation has priority over adding to a folder. The add animation and
            // announcement run once per folder, guarded by mOverlappedFolderId, so hovering over
            // the same folder does not repeat them.
            if (createContainer) {
              mFolderHintManager.createHint(pageItemView, transferView);
            } else if (addToContainer && mOverlappedFolderId != intersectedItem.getUniqueId()) {
              resetFolderHint();
              if (pageItemView != null) {
                Accessibility accessibility = mScene.getAccessibility();
                if (accessibility.isEnabled()) {
                  accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                      pageItemView.getButton().getDescription());
                }
                mFolderHintManager.animateFolder(pageItemView, transferView);
              }
              // Last over
              mOverlappedFolderId = intersectedItem.getUniqueId();
            }
          }

        }

      }
    }

    @Override
    public void drop(final Transferable transferable, int actionSet, Image transferImage,
        final DropCallback dropCallback) {

      // Common failure handling for the item creator callbacks
      class ResultBase implements ItemCreator.ResultListener {
        /**
         * Success handling is left to each subclass. On failure a toast is shown only for a
         * non-zero message id, then the grid is cleaned up and the drop is reported with result 0.
         */
        @Override
        public void onResult(Item newItem) {}

        @Override
        public void onFailure(int errorTextResourceId) {
          if (errorTextResourceId != 0) {
            Toast.makeText(mContext, errorTextResourceId, Toast.LENGTH_SHORT).show();
          }
          mAdapter.removeEmptyPages();
          cleanup();
          mAdapter.notifyContentChanged();
          dropCallback.dropFinished(0, null);
        }
      }

      // Uses the last position set by over on the current page, so the outcome follows what the
      // user saw while hovering.
      final Item overlappedItem = mAdapter.getItemAtLocation(mView.getCurrentPage(), mDragPosition);
      // In sorted modes nothing is placed. A drop onto the item itself enters edit state, and any
      // other drop shows the cannot-customize dialog. Both report result 0.
      if (!isOwnOrder()) {
        if (overlappedItem != null
            && overlappedItem.getUniqueId() == transferable.getItem().getUniqueId()) {
          if (isInNormalState()) {
            setState(AppTrayState.APPTRAY_STATE_EDIT);
          }
        } else {
          showCannotCustomizeDialog();
        }
        dropCallback.dropFinished(0, null);
        cleanup();
        return;
      }

      // Disable hole making animation
      mView.enableItemAnimations(false);

      final Item item = transferable.getItem();
      // A folder is created only when a hint was showing for the overlapped item, meaning it is
      // the hidden item; a quick drop without a hint goes to the other branches.
      boolean hasVisibleHint =
          overlappedItem != null && overlappedItem.getUniqueId() == mHiddenItemId;
      final boolean createContainer =
          hasVisibleHint && mAppTrayModel.canCreateContainer(item, overlappedItem);
      final boolean intoContainer = (overlappedItem != null)
          && mAppTrayModel.acceptItem(overlappedItem, item);
      boolean intoFreeSlot = (overlappedItem == null);
      // A drag that started in this tray has mDraggedView set, and only then must the dragged item
      // leave its old tray position.
      final boolean isLocal = mDraggedView != null;
      if (createContainer) {
        List<Item> items = new ArrayList<Item>(2);

        final DropEvent dropEvent = new DropEvent(true, 16, isLocal);

        items.add(overlappedItem);
        items.add(item);

        // The creator answers on mMainThreadHandler. The new folder takes the overlapped item's
        // location, and both source items are swapped out of the hole-free order in a single model
        // update.
        mCreator.createFolder(items, new ResultBase() {
          @Override
          public void onResult(Item newItem) {
            mAdapter.removeEmptyPages();
            List<Item> newModel = mAdapter.removeHoles();
            List<Item> removedItems = new ArrayList<Item>(2);
            newItem.setPageViewName("apptray");
            newItem.setLocation(ItemLocation.copy(overlappedItem.getLocation()));

            // A foreign item was never in this model, so only a local drag adds it to the removed
            // list.
            if (isLocal) {
              removedItems.add(item);
            }
            removedItems.add(overlappedItem);

            if (isLocal) {
              newModel.remove(item);
            }
            newModel.remove(overlappedItem);
            newModel.add(newItem);
            cleanup();
            // Enable hole making animation
            mView.enableItemAnimations(true);
            mAppTrayModel.updateModelAndItems(newModel, removedItems);
            dropCallback.dropFinished(1, dropEvent);
            TrackingUtil.sendEvent("Apptray", "FolderCreated", "", 0);
          }

        }, mMainThreadHandler);
        Accessibility accessibility = mScene.getAccessibility();
        if (accessibility.isEnabled()) {
          accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
              mContext.getString(R.string.tts_folder_created));
        }
      } else if (intoContainer) {
        final DropEvent dropEvent = new DropEvent(true, 8, isLocal);
        // Adding to an existing folder removes a local item from the tray order; a foreign item
        // only needs the grid refreshed.
        mCreator.addItemToFolder(overlappedItem, item, new ResultBase() {
          @Override
          public void onResult(Item folder) {
            if (mDraggedView != null) {
              mAdapter.removeEmptyPages();
              List<Item> newModel = mAdapter.removeHoles();
              List<Item> removedItems = new ArrayList<Item>(1);
              newModel.remove(item);
              removedItems.add(item);
              cleanup();
              mAppTrayModel.updateModelAndItems(newModel, removedItems);
              dropCallback.dropFinished(1, dropEvent);
            } else {
              mAdapter.removeEmptyPages();
              cleanup();
              mAdapter.notifyContentChanged();
              dropCallback.dropFinished(1, dropEvent);
            }
            // Tracking reports the folder's new item count, and only when the result is a folder
            // item.
            if (folder instanceof FolderItem) {
              TrackingUtil.sendEvent("Apptray", "AppAddedToFolder", "",
                  mAppTrayModel.getNumberOfItemsInFolder((FolderItem) folder));
            }

          }
        }, mMainThreadHandler);
      } else if (intoFreeSlot) {

        final DropEvent dropEvent = new DropEvent(true, 4, isLocal);
        if (isLocal) {
          // A local item is placed at once in the hole. If it did not move and never left its
          // first cell, the drop acts like a tap and enters edit state.
          boolean moved = addItemInFreeSlot(item);
          if (!moved && !mIsItemDraggedOutsideOriginalPosition && isInNormalState()) {
            setState(AppTrayState.APPTRAY_STATE_EDIT);
          }
          dropCallback.dropFinished(1, dropEvent);
          if (moved && item != null) {
            TrackingUtil.sendEvent("Apptray", "ItemMoved", "", 0);
          }
        } else {
          // A foreign item is copied first and the copy is placed, so the source keeps its own
          // item.
          mCreator.copy(item, new ResultBase() {
            @Override
            public void onResult(Item newItem) {
              newItem.setPageViewName("apptray");
              addItemInFreeSlot(newItem);
              dropCallback.dropFinished(1, dropEvent);
            }
          }, mMainThreadHandler);
        }
      } else {
        // The cell holds an item that can neither make nor take a folder, so the drop is refused
        // and the grid is tidied.
        mAdapter.removeEmptyPages();
        cleanup();
        mAdapter.notifyContentChanged();
        dropCallback.dropFinished(0, null);
      }
    }

    @Override
    public void exit(Transferable transferable, Image transferImage) {
      // Cleanup always runs. The extra refresh for foreign drags clears any hole they left, since
      // no drag source callback will do it.
      cleanup();
      if (mDraggedView == null) {
        // Transfer is running from different view
        mAdapter.notifyContentChanged();
      }
    }

    // -- ModelObserver methods -------------------------- //

    @Override
    public void onModelChanged() {
      // Cancel the transfer if the item dragged from AppTray was removed from the model.
      if (inTransferMode() && mDraggedView != null) {
        // Cancels the transfer when the item being dragged from this tray disappears from the
        // model, for example through an uninstall.
        List<Item> newModel = mAppTrayModel.getItems();
        if (newModel != null && !newModel.contains(mDraggedView.getItem())) {
          mTransferHandler.cancelTransfer();
        }
      }
    }

    @Override
    public void onModelItemChanged(Item item) {
      // Not needed here
    }

    @Override
    public void onModelOrderChanged() {
      // Not needed here
    }

    /**
     * Safe to call when nothing is scheduled; removeCallbacks just finds nothing to remove.
     */
    public void stopPageSwitching() {
      if (mPostman != null) {
        mPostman.removeCallbacks(mPageSwitcher);
      }
      mSwitchingPages = false;
    }

    /**
     * Places the item in the hole, drops empty pages, takes the hole-free order, runs cleanup, and
     * writes the order with an empty removed list. It returns whether dropItem reports a move.
     */
    private boolean addItemInFreeSlot(Item item) {
      boolean moved = mAdapter.dropItem(item);
      mAdapter.removeEmptyPages();
      List<Item> items = mAdapter.removeHoles();
      cleanup();
      mAppTrayModel.updateModelAndItems(items, new ArrayList<Item>());
      return moved;
    }

    private boolean isRightEdge(int position) {
      // For example, with 4 columns, position 7 gives 7 % 4 = 3, the last column.
      return (position % mGrid.getNumCols()) == mGrid.getNumCols() - 1;
    }

    /**
     * The right zone wants the hole just after the hovered cell. A hole at this cell or the next
     * is already right. A hole earlier on the page moves to this cell, since the items between
     * shift back. Otherwise the hole goes to the next cell, but not from the last column. For
     * example, with 4 columns, hovering the right part of cell 5 with no hole schedules a hole at
     * 6.
     */
    private void handleMoveRightZone(int page, int position) {

      resetFolderHint();

      if (mAdapter.getHolePage() == page
          && (mAdapter.getHolePosition() == position + 1 || mAdapter.getHolePosition() == position)) {
        // Hole is already in place
        mHoleMaker.cancel(false);
      } else if (mAdapter.getHolePage() == page && mAdapter.getHolePosition() < position) {
        // Schedule hole update:
        mHoleMaker.updateHole(page, position);
      } else if (!isRightEdge(position)) {
        mHoleMaker.updateHole(page, position + 1);
      }
    }

    /**
     * Mirror of the right zone: a hole at this cell or the one before is kept, a hole earlier on
     * the page moves to the cell before, and any other case puts the hole at this cell.
     */
    private void handleMoveLeftZone(int page, int position) {

      resetFolderHint();

      if (mAdapter.getHolePage() == page
          && (mAdapter.getHolePosition() == position - 1 || mAdapter.getHolePosition() == position)) {
        // Hole is already in place
        mHoleMaker.cancel(false);
      } else if (mAdapter.getHolePage() == page && mAdapter.getHolePosition() < position) {
        // Schedule hole update:
        mHoleMaker.updateHole(page, position - 1);
      } else {
        // Schedule hole update:
        mHoleMaker.updateHole(page, position);
      }
    }

    private Item getItemAtLocation(int col, int row) {
      // Cells are counted row by row, as in over.
      int pos = mGrid.getNumCols() * row + col;

      return mAdapter.getItemAtLocation(mView.getCurrentPage(), pos);
    }

    private float getRow(float y) {
      return y / mGrid.getCellHeight();
    }

    private float getCol(float x) {
      return x / mGrid.getCellWidth();
    }

    /**
     * Acts only when the wanted state changes. Starting waits mFirstPageSwitchWaitDuration before
     * the first turn, and mPageSwitcher then repeats every mMinPageSwitchDuration. Returns true
     * only when switching has just started.
     */
    private boolean switchPageIfNeeded(float x) {
      boolean result = true;
      boolean switchPage = false;
      int switchThresholdLeft = mPageSwitchMarginLeft;
      int switchThresholdRight = (int) mView.getWidth() - mPageSwitchMarginRight;

      if (x < switchThresholdLeft) {
        mSwitchToNextPage = false;
        switchPage = true;
      } else if (x > switchThresholdRight) {
        mSwitchToNextPage = true;
        switchPage = true;
      }

      if (switchPage != mSwitchingPages) {
        mSwitchingPages = switchPage;
        mPostman.removeCallbacks(mPageSwitcher);
        if (switchPage) {
          mPostman.postDelayed(mPageSwitcher, mFirstPageSwitchWaitDuration);
        } else {
          result = false;
        }
      } else {
        result = false;
      }

      return result;
    }

    /**
     * Uses a band wider than the switch thresholds by the nudge offset. Inside the band but short
     * of a threshold, switchPageIfNeeded stops any running switch. The left band is ignored on the
     * first page.
     */
    private boolean isCloseToNextPage(float x) {
      boolean result = true;
      int currentPage = mView.getCurrentPage();
      int pageCount = mAdapter.getPageCount();

      if (x < (mPageSwitchMarginLeft + mPageSwitchNudgeOffset)) {
        if (currentPage <= 0) {
          result = false;
        }
      } else if (x > mView.getWidth() - (mPageSwitchMarginRight + mPageSwitchNudgeOffset)) {
        if (currentPage >= pageCount) {
          result = false;
        }
      } else {
        result = false;
      }
      return result;
    }

    /**
     * Shared by every drop outcome and by exit. It restores the hidden spill-over item, stops all
     * timers and hints, clears the pickup, and unregisters the model observer added in enter.
     */
    private void cleanup() {
      if (mSpillOverItem != null) {
        setItemVisibility(mSpillOverItem, true);
      }
      mSpillOverItem = null;
      stopPageSwitching();
      resetFolderHint();
      mHoleMaker.cancel(true);
      mAdapter.clearPickup();
      mAppTrayModel.removeModelObserver(this);
      mOverlappedFolderId = Long.MIN_VALUE;
    }

    /**
     * Throws when the current page is not built. The hint view is moved onto the current page only
     * when its parent differs from the hidden item's parent.
     */
    private void moveHintViewToCurrentPage() {
      // Move hidden item to current page, if needed:
      int currentPageIndex = mView.getCurrentPage();
      PageView currentPageView = mView.findPage(currentPageIndex);
      if (currentPageView == null) {
        throw new IllegalStateException();
      }
      Component hintViewParent = mHintView.getParent();
      if (hintViewParent != mHiddenView.getParent()) {
        if (hintViewParent != null) {
          hintViewParent.removeChild(mHintView);
        }
        currentPageView.addChild(mHintView);
      }
    }

    /**
     * Does nothing to views unless an item is hidden. Otherwise it hides and drops the hint view,
     * shows the hidden item again, and resets the id to its "none" marker.
     */
    private void resetFolderHint() {
      mFolderHintManager.cancel();
      if (mHiddenItemId != Long.MIN_VALUE + 1) {
        if (mHintView != null) {
          mHintView.setVisible(false);
          mHintView = null;
        }
        if (mHiddenView != null) {
          mHiddenView.setVisible(true);
        }
        mHiddenItemId = Long.MIN_VALUE + 1;
      }
    }

    /**
     * Gives the shared folder hint logic access to this target's hint fields and to mPostman for
     * its timers, so the hint state stays in one place with the drop logic.
     */
    private final class AppTrayFolderHintManager extends FolderHintManager {
      public AppTrayFolderHintManager(Scene scene) {
        super(scene,
            mFolderHintScaleFactor,
            mUserSettings);
      }

      @Override
      protected void removeCallbacks(Runnable task) {
        mPostman.removeCallbacks(task);
      }

      @Override
      protected boolean postDelayed(Runnable task, long delayInMillis) {
        return mPostman.postDelayed(task, delayInMillis);
      }

      @Override
      protected void reset() {
        resetFolderHint();
      }

      @Override
      protected void setFolderHintView(Image folderImage) {
        mHintView = folderImage;
      }

      @Override
      protected void setHiddenView(PageItemView view) {
        mHiddenView = view;
      }

      @Override
      protected void setHiddenItemId(long itemId) {
        mHiddenItemId = itemId;
      }

      @Override
      protected long getHiddenItemId() {
        return mHiddenItemId;
      }

      @Override
      protected void setOverlappedFolderId(long folderId) {
        mOverlappedFolderId = folderId;
      }

      @Override
      protected void moveToCurrentPage() {
        moveHintViewToCurrentPage();
      }
    }

    /**
     * Waits 200 ms before moving a hole, so only a settled hover changes the grid. When the hole
     * is made, the new spill-over item is hidden, the previous one is shown again, and
     * mDragPosition follows the hole.
     */
    private final class HoleMaker implements Runnable {
      private int mHolePage = -1;

      private int mHolePosition = -1;

      @Override
      public void run() {
        Item oldSpillOverItem = mSpillOverItem;
        mSpillOverItem = mAdapter.makeRoom(mHolePage, mHolePosition);

        // Make overlapping item visible if spill over item changed:
        if (oldSpillOverItem != null && oldSpillOverItem != mSpillOverItem) {
          setItemVisibility(oldSpillOverItem, true);
        }

        if (mSpillOverItem != null) {
          PageItemView viewItem = getPageItemView(mHolePage, mSpillOverItem);
          // Hide overlapping item
          if (viewItem != null) {
            viewItem.setVisible(false);
          }
        }

        mDragPosition = mHolePosition;
      }

      /**
       * A call with the same page and position as the pending one returns false and does not
       * restart the delay, so a steady hover still fires after 200 ms.
       */
      private boolean updateHole(int page, int location) {
        boolean changed = false;
        if (page != mHolePage || location != mHolePosition) {
          changed = true;
          mHolePage = page;
          mHolePosition = location;

          mPostman.removeCallbacks(this);
          mPostman.postDelayed(this, 200);
        }

        return changed;
      }

      /**
       * Clearing the target makes the next updateHole always schedule, even for the same cell.
       */
      private void cancel(boolean force) {
        mHolePage = -1;
        mHolePosition = -1;
        mPostman.removeCallbacks(this);
      }
    }

  }

}

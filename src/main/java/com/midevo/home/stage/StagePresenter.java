/*
 * Coordinates the stage by joining StageModel, StageView, StageAdapter and StageDropTarget. It
 * runs dragging, edit mode, transfer mode and the slide-in and slide-out animations. A long press
 * removes the item from the model and starts a transfer with mDragSource. If the drop is not local
 * the item is deleted and tracked; if the transfer is canceled the item goes back into the next
 * free slot. setView and setAdapter must run before onDestroy, edit-mode changes, long presses or
 * animations, because those dereference mStageView or mAdapter without checks.
 */
package com.midevo.home.stage;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.ComponentListeners;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.util.ComponentAnimation;
import com.midevo.flix.components.util.Layouter;
import com.midevo.grid.Grid;
import com.midevo.home.DialogHandler;
import com.midevo.home.DisplayData;
import com.midevo.home.FragmentHandler;
import com.midevo.home.IntentHandler;
import com.midevo.home.ItemViewOptionChecker;
import com.midevo.home.R;
import com.midevo.home.data.FolderItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemCreator;
import com.midevo.home.folder.FolderOpener;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.search.DesktopAndStageSearchHandler;
import com.midevo.home.search.SearchableModelsWrapper;
import com.midevo.home.search.SearchablePageViewPresenter;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.statistics.StatisticsManager;
import com.midevo.home.statistics.TrackingUtil;
import com.midevo.home.transfer.DragSource;
import com.midevo.home.transfer.DropEvent;
import com.midevo.home.transfer.TransferHandler;
import com.midevo.home.transfer.Transferable;
import com.midevo.home.ui.pageview.PageItemView;
import com.midevo.home.ui.pageview.PageItemViewListener;
import com.midevo.home.ui.pageview.PageItemViewTransferable;
import com.midevo.home.ui.pageview.PageViewGroup;
import com.midevo.home.util.LayoutUtils;

import java.util.ArrayList;

/**
 * The stage presenter handles all logic and user interaction that have
 * something to do with the stage. The individual items it displays are
 * handled by a StageAdapter.
 */
public class StagePresenter extends
        SearchablePageViewPresenter implements PageItemViewListener {

    /**
     * Callbacks for the stage's mode changes and long presses, fired to every registered listener
     * in the order they were added.
     */
    public interface StagePresenterListener {

        void onEditModeEnter();

        void onEditModeExit();

        void onTransferModeEnter();

        void onTransferModeExit();

        void onLongPressItem(Item item);

    }

    /**
     * Hiding accelerates out and showing decelerates in, both with the same factor of 2.5.
     */
    private static final Interpolator ANIM_HIDE_INTERPOLATOR = new AccelerateInterpolator(2.5f);

    private static final Interpolator ANIM_SHOW_INTERPOLATOR = new DecelerateInterpolator(2.5f);

    /**
     * This counter is static, so every presenter instance in the process shares it.
     */
    private static int sSessionAppStartCount;

    private StageAdapter mAdapter;

    private StageView mStageView;

    private final StageModel mStageModel;

    private final TransferHandler mTransferHandler;

    private Grid mGrid;

    private final StageDropTarget mDropTarget;

    /**
     * The view being dragged from this stage. It is set on long press and cleared when the
     * transfer completes or is canceled, so a non-null value means a drag began here.
     */
    private PageItemView mDragItem;

    private boolean mLandscape;

    private boolean mInTransferMode;

    private DesktopAndStageSearchHandler mSearchHandler;

    private boolean mIsInEditMode = false;

    private final ArrayList<StagePresenterListener> mListeners
            = new ArrayList<StagePresenterListener>();

    /**
     * The running animations are kept so that starting a new one can first remove them from the
     * scene.
     */
    private ComponentAnimation mShowAnimation;

    private ComponentAnimation mHideAnimation;

    /**
     * Reports a span of one row and one column, since each stage cell holds a single item.
     */
    private static class StageTransferable extends PageItemViewTransferable {
        public StageTransferable(PageItemView pageItemView) {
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
     * Listens for folder events on the stage. When a folder is closed while an
     * item is being dragged and the stage is visible, transfer mode is entered.
     */
    private class StageOpenFolderListener implements FolderOpener.OpenFolderListener {
        @Override
        public void onFolderClosed(boolean isItemDropped) {
            // The listener unregisters itself on close, so it handles at most one close per
            // registration.
            mFolderOpener.removeOpenFolderListener(mOpenFolderListener);
            if (isItemDropped && mStageView.isVisible()) {
                enterTransferMode();
            }
        }

        @Override
        public void onFolderDeletePressed() {
            // Ignore folder deletion on stage.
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
            // Ignore folder item long pressed on stage.
        }

        @Override
        public void onFolderItemDropped(Item item, boolean fromFolder) {
            // When an item dropped into the folder did not come from the folder, the folder
            // switches to the stage's uninstall mode, unless it is already in uninstall mode.
            if (!fromFolder && !mFolderOpener.isInUninstallmode()) {
                int mode = FolderOpener.getOpenFolderUninstallMode(mStageModel
                        .getPageViewName());
                mFolderOpener.setMode(mode);
            }
        }
    }

    private final DragSource mDragSource = new DragSource() {
        @Override
        public void onTransferCompleted(Transferable transferable,
                DropEvent event) {
            // Only drops that are not local lead to deletion. The item is deleted and then passed
            // to updateModel in a one-item list. A tracking event records its former position. A
            // local drop only clears mDragItem.
            if (!event.isLocal && transferable != null) {
                Item item = transferable.getItem();
                ArrayList<Item> itemDeleted = new ArrayList<Item>();
                mStageModel.deleteItem(item);

                itemDeleted.add(item);

                TrackingUtil.sendEvent(getTrackingCategory(), "ItemRemoved",
                        TrackingUtil.getTrackingName(item), item.getLocation().position);

                mStageModel.updateModel(itemDeleted);
            }
            mDragItem = null;
        }

        @Override
        public void onTransferCanceled(Transferable transferable) {
            // On cancel, the hidden view is shown again and the item is reinserted, starting from
            // its current position and wrapping if needed. If either the component or the item is
            // missing, the failure is only logged and the item stays out of the model.
            Component comp = transferable.getComponent();
            Item item = transferable.getItem();

            if(comp != null && item != null){
                comp.setVisible(true);
                mStageModel.addItemInNextAvailablePosition(item);
            }
            else{
                Log.e("StagePresenter", "Item + " + item + " couldn't be added back to the model " +
                        " due to " + " comp " + comp + " item " + item);
            }

            mDragItem = null;
        }
    };

    public StagePresenter(Scene scene, StageModel stageModel,
            StatisticsManager statisticsManager, Grid grid,
            TransferHandler transferHandler, ItemCreator itemCreator,
            PackageHandler packageHandler, IntentHandler intentHandler,
            DialogHandler dialogHandler, FragmentHandler fragmentHandler,
            SearchableModelsWrapper searchableModelsWrapper,
            UserSettings userSettings) {
        super(scene, stageModel, intentHandler, dialogHandler, fragmentHandler,
                packageHandler, statisticsManager,
                searchableModelsWrapper, userSettings);
        mStageModel = stageModel;
        mTransferHandler = transferHandler;
        // The drop target is created here. updateConfiguration runs before any adapter is set, so
        // its adapter refresh is skipped this time.
        mDropTarget = new StageDropTarget(scene, stageModel, itemCreator,
                this, userSettings);
        setOpenFolderListener(new StageOpenFolderListener());
        updateConfiguration(grid);
    }

    @Override
    public void onDestroy() {
        mStageView.onDestroy();
        mListeners.clear();
        super.onDestroy();
    }

    public void setSearchHandler(DesktopAndStageSearchHandler stageSearchHandler) {
        mSearchHandler = stageSearchHandler;
    }

    public PageItemView getCurrentDragItem() {
        return mDragItem;
    }

    /**
     * True while a drag that started on this stage is in progress.
     */
    public boolean isDragLocal() {
        return mDragItem != null;
    }

    /**
     * Column and row counts come from integer resources and cell sizes from pixel dimensions. Grid
     * takes rows before columns.
     */
    public static Grid createStageGrid(ResourceManager resourceManager) {
        int nbrOfColumns = resourceManager.getInteger(R.integer.stage_grid_columns);
        int nbrOfRows = resourceManager.getInteger(R.integer.stage_grid_rows);

        int cellWidth = resourceManager.getDimensionPixelSize(R.dimen.stage_cell_width);
        int cellHeight = resourceManager.getDimensionPixelSize(R.dimen.stage_cell_height);

        return new Grid(nbrOfRows, nbrOfColumns, cellWidth, cellHeight);
    }

    public Grid getGrid() {
        return mGrid;
    }

    public Context getContext() {
        return mContext;
    }

    public void setView(StageView stageView) {
        setPageViewGroup(stageView);
        mStageView = stageView;
        // The drop target is registered both as a view property and as a child. On every resize it
        // is set to the stage's width and twice its height, then placed again.
        mStageView.setProperty("DropTarget.DropTarget", mDropTarget);

        mStageView.getListeners().addListener(new ComponentListeners.BoundsChangeListener() {
            @Override
            public void onSizeChanged(Component component, float w, float h) {
                mDropTarget.setSize(w, h * 2);
                layoutDropTarget();
            }
        });
        mStageView.addChild(mDropTarget);
        layoutDropTarget();

        if (mDropTarget != null) {
            mDropTarget.setView(stageView);
        }
    }

    private void layoutDropTarget() {
        Layouter.place(mDropTarget, 0.5f, 0f, mStageView, 0.5f, 0);
    }

    public void enterEditMode() {
        // The guard makes repeated calls do nothing. Entering resets the uninstall count, and
        // exiting sends that count in a tracking event. The adapter gets an option checker only
        // while edit mode is on.
        if (!mIsInEditMode) {
            mTrackUninstallCount = 0;
            mAdapter.setItemViewOptionChecker(new ItemViewOptionChecker(mPackageHandler));
            mIsInEditMode = true;
            for (StagePresenterListener listener : mListeners) {
                listener.onEditModeEnter();
            }
        }
    }

    public void exitEditMode() {
        if (mIsInEditMode) {
            mAdapter.setItemViewOptionChecker(null);
            mIsInEditMode = false;
            for (StagePresenterListener listener : mListeners) {
                listener.onEditModeExit();
            }
            TrackingUtil.sendEvent(getTrackingCategory(), "EditMode", "", mTrackUninstallCount);
        }
    }

    public boolean isInEditMode() {
        return mIsInEditMode;
    }

    public void enterTransferMode() {
        // The flag always changes, but listeners hear about transfer mode only outside edit mode.
        // So if transfer mode starts during edit mode, listeners are never told about it.
        if (!mInTransferMode) {
            mInTransferMode = true;
            if (!mIsInEditMode) {
                for (StagePresenterListener listener : mListeners) {
                    listener.onTransferModeEnter();
                }
            }
        }
    }

    public void exitTransferMode() {
        if (mInTransferMode) {
            mInTransferMode = false;
            if (!mIsInEditMode) {
                for (StagePresenterListener listener : mListeners) {
                    listener.onTransferModeExit();
                }
            }
        }
    }

    @Override
    public void onClicked(PageItemView view) {
        if (view != null) {
            Item item = view.getItem();
            if (item != null) {
                // In edit mode the click handler receives whether the adapter has the uninstall
                // option enabled for this item.
                if (mIsInEditMode) {
                    boolean uninstallable = mAdapter.isUninstallOptionEnabled(item);
                    handleItemViewClickInEditMode(view, uninstallable);
                } else {
                    handleItemViewClickInNormalMode(view, item);
                }
            }
        }
    }

    @Override
    protected int incrementTrackSessionAppStartCount() {
        return doIncrementTrackSessionAppStartCount();
    }

    private static int doIncrementTrackSessionAppStartCount() {
        // Increments before returning, so the first call in a process returns 1.
        sSessionAppStartCount++;
        return sSessionAppStartCount;
    }

    @Override
    public void onLongPress(PageItemView view, float transferableAnchorX,
            float transferableAnchorY) {
        // Works only when no transfer is running and the view can be dragged. Touch on the
        // scrollable content is canceled, then the view is hidden and its item is removed from the
        // model by unique id. The view is then notified, the view is remembered as the drag item,
        // and the transfer is started with the anchor point. Finally, listeners are notified and
        // the drop target's outside-original-location flag is reset.
        if (!mTransferHandler.isInTransfer() && view.isDraggable()) {
            mScene.cancelTouch(mStageView.getScrollableContent());
            view.setVisible(false);
            mStageModel.removeItemWithId(view.getItem().getUniqueId());
            mStageView.notifyItemRemoved();
            mDragItem = view;
            mTransferHandler.startTransfer(mDragSource,
                    6, new StageTransferable(
                            view), transferableAnchorX, transferableAnchorY);
            for (StagePresenterListener listener : mListeners) {
                listener.onLongPressItem(view.getItem());
            }
            mDropTarget.setItemDraggedOutsideOriginalLocation(false);
        }
    }

    public void setAdapter(StageAdapter adapter) {
        // The adapter is also passed on to the drop target, which shares it.
        mAdapter = adapter;
        if (mDropTarget != null) {
            mDropTarget.setAdapter(adapter);
        }
    }

    public void setStageHintPositionCalculator(
            StageHintPositionCalculator stageHintPositionCalculator) {
        if (mDropTarget != null) {
            mDropTarget
                    .setStageHintPositionCalculator(stageHintPositionCalculator);
        }
    }

    public void addStagePresenterListener(StagePresenterListener listener) {
        mListeners.add(listener);
    }

    public void removeStagePresenterListener(StagePresenterListener listener) {
        mListeners.remove(listener);
    }

    public void updateConfiguration(Grid grid) {
        mGrid = grid;
        // Landscape is read again from the scene, and the adapter, once set, reloads its order for
        // the new grid.
        mLandscape = LayoutUtils.useLandscapeLayout(mScene);
        if (mAdapter != null) {
            mAdapter.onModelOrderChanged();
        }
    }

    /**
     * Returns the row that corresponds to the given y position on the stage.
     *
     * @param y the vertical position.
     * @return The stage row corresponding to the position.
     */
    public int getRow(float y) {
        // Casting truncates toward zero. Example: with an offset of 20 and a cell height of 100, y
        // = 270 gives 250 / 100 = 2.5, which becomes row 2. A y just above the offset, such as 10,
        // gives -0.1, which becomes row 0 rather than -1.
        return (int) ((y - mStageView.getVerticalOffset()) / mGrid
                .getCellHeight());
    }

    /**
     * Returns the column that corresponds to the given x position on the stage.
     *
     * @param x the horizontal position.
     * @return The stage column corresponding to the position.
     */
    public int getCol(float x) {
        // Works the same way horizontally. The x offset is subtracted and the result is divided by
        // the cell width, then truncated toward zero.
        return (int) ((x - mStageView.getHorizontalOffset()) / mGrid
                .getCellWidth());
    }

    public boolean isLandscape() {
        return mLandscape;
    }

    public void startShowAnimation() {
        // In landscape the stage slides on X; otherwise it slides on Y. Example: with a scene
        // width of 1000 and a stage width of 200, it moves from 600, just off-screen, to 400 minus
        // the right offset. The view becomes visible when the animation starts.
        stopAnimationsIfNeeded();
        mShowAnimation = new ComponentAnimation(mStageView, 100);
        if (mLandscape) {
            final float sceneWidth = mScene.getWidth();
            final float stageWidth = mStageView.getWidth();
            mShowAnimation.setX(sceneWidth / 2f + stageWidth / 2f, (sceneWidth / 2f - stageWidth
                    / 2f)
                    - DisplayData.getRightOffset());

        } else {
            final float sceneHeight = mScene.getHeight();
            final float stageHeight = mStageView.getHeight();
            mShowAnimation.setY(sceneHeight / 2f + stageHeight / 2f, (sceneHeight / 2f
                    - stageHeight / 2f)
                    - DisplayData.getBottomOffset());

        }
        mShowAnimation.setInterpolator(ANIM_SHOW_INTERPOLATOR);
        mShowAnimation.setVisibleOnStart(true);
        mScene.addTask(mShowAnimation);
    }

    public void startHideAnimation() {
        // This mirrors the show animation: it goes from the resting position back off-screen and
        // makes the view invisible at the end.
        stopAnimationsIfNeeded();
        mHideAnimation = new ComponentAnimation(mStageView, 100);
        if (mLandscape) {
            final float sceneWidth = mScene.getWidth();
            final float stageWidth = mStageView.getWidth();
            mHideAnimation.setX((sceneWidth / 2f - stageWidth / 2f)
                    - DisplayData.getRightOffset(), sceneWidth / 2f + stageWidth
                    / 2f);

        } else {
            final float sceneHeight = mScene.getHeight();
            final float stageHeight = mStageView.getHeight();
            mHideAnimation.setY((sceneHeight / 2f - stageHeight / 2f)
                    - DisplayData.getBottomOffset(), sceneHeight / 2f
                    + stageHeight / 2f);

        }
        mHideAnimation.setInterpolator(ANIM_HIDE_INTERPOLATOR);
        mHideAnimation.setInvisibleOnEnd(true);
        mScene.addTask(mHideAnimation);
    }

    /**
     * Both animations are removed first so that two animations never drive the stage view at the
     * same time.
     */
    private void stopAnimationsIfNeeded() {
        stopShowAnimationIfNeeded();
        stopHideAnimationIfNeeded();
    }

    private void stopShowAnimationIfNeeded() {
        if (mShowAnimation != null) {
            mScene.removeTask(mShowAnimation);
            mShowAnimation = null;
        }
    }

    private void stopHideAnimationIfNeeded() {
        if (mHideAnimation != null) {
            mScene.removeTask(mHideAnimation);
            mHideAnimation = null;
        }
    }

    @Override
    protected void locateSearchItem(Item item, Intent intent) {
        // setSearchHandler must have been called, since both search hooks pass straight through to
        // the handler.
        mSearchHandler.locateSearchItem(item, intent);
    }

    @Override
    protected PageViewGroup getPageViewGroupToOpenFolderOn(FolderItem folderItem) {
        return mSearchHandler.getPageViewGroupToOpenFolderOn(folderItem);
    }
}

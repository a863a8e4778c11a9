/*
 * Reacts to drags over the stage. enter projects the pointer onto the stage grid and shows a drop
 * hint. over keeps the hint, the shifting of neighbouring items and the folder hints in step with
 * each move. exit and drop clear that state again. The target cell lives in mLocation, which all
 * four callbacks share; drop copies it and then creates a folder, adds to a folder or places the
 * item, finishing through ItemCreator callbacks posted on a main-thread handler. setAdapter and
 * setView must be called before drags arrive, because enter, over and cleanup dereference both
 * without checks.
 */
package com.midevo.home.stage;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.ComponentTransform;
import com.midevo.flix.components.Image;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.accessibility.Accessibility;
import com.midevo.grid.Grid;
import com.midevo.home.R;
import com.midevo.home.data.FolderItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemCreator;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.folder.FolderHintManager;
import com.midevo.home.presenter.DropHintHelper;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.statistics.TrackingUtil;
import com.midevo.home.transfer.DropEvent;
import com.midevo.home.transfer.DropTarget;
import com.midevo.home.transfer.TransferView;
import com.midevo.home.transfer.Transferable;
import com.midevo.home.ui.pageview.PageItemView;
import com.midevo.home.ui.pageview.PageItemViewFactory;
import com.midevo.home.ui.pageview.PageView;
import com.midevo.home.util.MathUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop target for the stage. Handles hinting and dropping of items on the
 * {@link StageView} instance.
 */
public class StageDropTarget extends Component implements DropTarget {

    private static final String TAG = StageDropTarget.class.getSimpleName();

    /**
     * Current target cell of the drag: enter, over and displayHint write it, drop copies it, and
     * cleanup resets it to the same value enter starts from.
     */
    private final ItemLocation mLocation = new ItemLocation(Integer.MAX_VALUE, -1, -1, -1, 1, 1);

    private final ItemCreator mItemCreator;

    private final Handler mMainThreadHandler;

    private final StagePresenter mStagePresenter;

    private final StageModel mStageModel;

    private final DropHintHelper mDropHintHelper;

    private StageAdapter mAdapter;

    /**
     * Pointer position projected into stage view coordinates; over clones it before reprojecting
     * so handleItemMovement can compare the previous and the current position.
     */
    private final float[] mCoordsOver = new float[2];

    private final StageFolderHintManager mFolderHintManager;

    private StageHintPositionCalculator mStageHintPositionCalculator;

    /**
     * Becomes true once the drag leaves the dragged item's own cell, leaves every cell, or exits
     * the stage; drop reads it to tell a snap-back from a real move.
     */
    private boolean mIsItemDraggedOutsideOriginalLocation;

    /**
     * Folder hint image, written by the folder hint manager through setFolderHintView and cleared
     * in resetFolderHint.
     */
    private Image mFolderHintView = null;

    /**
     * Page item view hidden while its folder hint shows; resetFolderHint decides whether it
     * becomes visible again.
     */
    private PageItemView mHiddenView = null;

    /**
     * Id of the folder currently being animated; Long.MIN_VALUE means none, so the next hover over
     * any folder starts its animation afresh.
     */
    private long mOverlappedFolderId = Long.MIN_VALUE;

    /**
     * Id of the item hidden behind a folder hint, or this initial value when none is;
     * resetFolderHint only tears down hint views when it differs, and drop creates a folder only
     * if the overlapped item has this id.
     */
    private long mHiddenItemId = -9223372036854775807L;

    private StageView mStageView;

    private final MovementBoundsCalculator mMovementBoundsCalculator;

    /**
     * Binds the shared folder hint logic to this target: its timers run on mMainThreadHandler and
     * its setters write the outer fields, so resetFolderHint and drop see the state the manager
     * created.
     */
    private final class StageFolderHintManager extends FolderHintManager {

        public StageFolderHintManager(Scene scene, UserSettings userSettings) {
            super(scene, 1.15F, userSettings);
        }

        @Override
        protected void removeCallbacks(Runnable runnable) {
            mMainThreadHandler.removeCallbacks(runnable);
        }

        @Override
        protected boolean postDelayed(Runnable runnable, long delayMillis) {
            return mMainThreadHandler.postDelayed(runnable, delayMillis);
        }

        @Override
        protected void reset() {
            // Routes the manager's reset through resetFolderHint with true, which shows the hidden
            // item view again.
            resetFolderHint(true);
        }

        @Override
        protected void setFolderHintView(Image folderHintView) {
            mFolderHintView = folderHintView;
        }

        @Override
        protected void setHiddenView(PageItemView hiddenView) {
            mHiddenView = hiddenView;
        }

        @Override
        protected void setHiddenItemId(long hiddenItemId) {
            mHiddenItemId = hiddenItemId;
        }

        @Override
        protected long getHiddenItemId() {
            return mHiddenItemId;
        }

        @Override
        protected void setOverlappedFolderId(long overlappedFolderId) {
            mOverlappedFolderId = overlappedFolderId;
        }

        @Override
        protected void moveToCurrentPage() {
            moveFolderHintViewToCurrentPage();
        }

        @Override
        protected void positionFolderHint(Image folderHintView, long uniqueId) {
            // Tries the stage calculator first, using the overlapped item's grid cell; if no
            // calculator is set, the item or its location is missing, or the calculator returns
            // false, the superclass placement is used.
            boolean success = false;
            if (mStageHintPositionCalculator != null) {
                Item item = mStageModel.getItemWithId(uniqueId);
                ItemLocation location = item == null ? null : item.getLocation();
                if (location != null) {
                    success = mStageHintPositionCalculator.positionFolderHint(folderHintView,
                            mStagePresenter.getGrid(), location, mAdapter.getCol(location),
                            mAdapter.getRow(location), mStagePresenter.isLandscape());
                }
            }
            if (!success) {
                super.positionFolderHint(folderHintView, uniqueId);
            }
        }
    }

    /**
     * @param scene Scene for the stage.
     * @param stageModel Model for the stage (Contains stage info).
     * @param itemCreator Creator of new items and folders.
     * @param stagePresenter Presenter for the Stage
     * @param userSettings User settings used by the folder hinting.
     */
    public StageDropTarget(Scene scene, StageModel stageModel, ItemCreator itemCreator,
            StagePresenter stagePresenter, UserSettings userSettings) {
        super(scene);
        setId(R.id.stage_drop_target);
        mItemCreator = itemCreator;
        mStagePresenter = stagePresenter;
        mStageModel = stageModel;
        // The hint helper is bound to the stage model and its page view name; setView later gives
        // it the stage view to draw on.
        mDropHintHelper = new DropHintHelper(mStageModel, PageItemViewFactory.getFactory(),
                mStageModel.getPageViewName());
        // ItemCreator results and folder hint timers are delivered through this handler, so they
        // run on the main thread.
        mMainThreadHandler = new Handler(Looper.getMainLooper());
        mFolderHintManager = new StageFolderHintManager(scene, userSettings);
        mMovementBoundsCalculator = new MovementBoundsCalculator();
    }

    /**
     * @param adapter The adapter for the stage.
     */
    public void setAdapter(StageAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * Set the stage view.
     * 
     * @param stageView The stage view
     */
    public void setView(StageView stageView) {
        mStageView = stageView;
    }

    @Override
    public void drop(final Transferable transferable, final int actionSet, final Image transferImage,
            final DropCallback dropCallback) {
        // Shared failure path for every ItemCreator request made by drop: shows the string when
        // the id is not 0, clears hint state and reports a failed drop with code 0; subclasses
        // override onResult only.
        class ResultBase implements ItemCreator.ResultListener {
            @Override
            public void onResult(Item createdItem) {
                // Not used
            }

            @Override
            public void onFailure(int stringResId) {
                if (stringResId != 0) {
                    Toast.makeText(mStagePresenter.getContext(), stringResId, Toast.LENGTH_SHORT)
                            .show();
                }
                cleanup(true);
                dropCallback.dropFinished(0, null);
            }
        }

        // Copied because cleanup, which runs on several paths below including asynchronous
        // callbacks, resets mLocation while newLocation must stay valid.
        final ItemLocation newLocation = ItemLocation.copy(mLocation);
        // Rejects a drop when the stage does not accept the item or the target has no usable
        // position; the callback then reports 0 and all hint state is cleared.
        if (!mStageModel.acceptItem(transferable.getItem()) || newLocation == null
                || newLocation.position < 0) {
            dropCallback.dropFinished(0, null);
            cleanup(true);
            return;
        }
        // No item animations when drop.
        mStageView.enableItemAnimations(false);
        final Item item = transferable.getItem();

        // The overlapped item decides the branch, checked in this order: a folder is created only
        // when that item is the one the folder hint manager hid; otherwise it may accept the item
        // into itself; an empty cell means a move or a new item.
        final Item overlappedItem = mStageModel.getItemAtLocation(newLocation);
        boolean overlapIsHint = overlappedItem != null
                && overlappedItem.getUniqueId() == mHiddenItemId;
        boolean isCreateFolder = overlapIsHint && overlappedItem != null
                && mStageModel.canCreateContainer(item, overlappedItem);
        boolean isAddingToFolder = overlappedItem != null
                && mStageModel.acceptItem(overlappedItem, item);
        boolean isMovingOrDropping = overlappedItem == null;
        // Kept as a final local so the asynchronous callbacks below use the value read at drop
        // time.
        final boolean tmpLocal = mStagePresenter.isDragLocal();
        if (isCreateFolder) {
            final DropEvent finalDropEvent = new DropEvent(false, 16, tmpLocal);
            final ResultBase resultCallback = new ResultBase() {
                @Override
                public void onResult(Item createdItem) {
                    ArrayList<Item> updatedItems = new ArrayList<Item>(2);
                    // The new folder takes over the overlapped item's cell and the stage's page
                    // view name.
                    createdItem.setPageViewName(mStageModel.getPageViewName());
                    createdItem.setLocation(ItemLocation.copy(overlappedItem.getLocation()));
                    if (tmpLocal) {
                        // Only if is local item drop, add the first item to the
                        // update list,
                        updatedItems.add(item);
                    }
                    updatedItems.add(overlappedItem);
                    if (tmpLocal) {
                        // Both source items leave the stage model before the folder is added; a
                        // drag that is not local never removes the dragged item here.
                        mStageModel.removeItemWithId(item.getUniqueId());
                    }
                    mStageModel.removeItemWithId(overlappedItem.getUniqueId());
                    mStageModel.addItem(createdItem);
                    // With false, the overlapped item's hidden view stays invisible, since the
                    // folder now replaces that item.
                    cleanup(false);

                    // Enable item animations again.
                    mStageView.enableItemAnimations(true);
                    // Item animations are switched back on before the model publishes the removed
                    // items.
                    mStageModel.updateModel(updatedItems);
                    dropCallback.dropFinished(1, finalDropEvent);
                    TrackingUtil.sendEvent(mStagePresenter.getTrackingCategory(),
                            "FolderCreated", "", createdItem.getLocation().position);
                }
            };

            if (actionSet == 16) {
                // The item is being copied in to a new folder.
                // Copy the item, then create the folder.
                mItemCreator.create(item, new ResultBase() {
                    @Override
                    public void onResult(Item copiedItem) {
                        ArrayList<Item> items = new ArrayList<Item>(2);
                        // The copy goes after the overlapped item, the same order the direct path
                        // below uses.
                        items.add(overlappedItem);
                        items.add(copiedItem);
                        mItemCreator.createFolder(items, resultCallback, mMainThreadHandler);
                    }
                }, mMainThreadHandler);
            } else {
                List<Item> items = new ArrayList<Item>(2);
                items.add(overlappedItem);
                items.add(item);
                mItemCreator.createFolder(items, resultCallback, mMainThreadHandler);
            }

            // The announcement is sent as soon as the request is made, before the asynchronous
            // folder result arrives.
            Accessibility accessibility = mScene.getAccessibility();
            if (accessibility.isEnabled()) {
                accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT, mStagePresenter
                        .getContext().getString(R.string.tts_folder_created));
            }
        } else if (isAddingToFolder) {
            final DropEvent finalDropEvent = new DropEvent(false, 8, tmpLocal);
            final ResultBase resultCallback = new ResultBase() {
                @Override
                public void onResult(Item createdItem) {
                    ArrayList<Item> updatedItems = new ArrayList<Item>(1);
                    // The result is treated as a FolderItem, and its item count after the add is
                    // what gets tracked.
                    int numOfApps = mStageModel
                            .getNumberOfItemsInFolder((FolderItem) createdItem);
                    TrackingUtil.sendEvent(mStagePresenter.getTrackingCategory(),
                            "AppAddedToFolder", "", numOfApps);

                    // A local drag also takes the item off its old stage cell and publishes that
                    // change; otherwise the stage only notifies the adapter that its content
                    // changed.
                    if (tmpLocal) {
                        // Local move: remove the item from its old location.
                        updatedItems.add(item);
                        mStageModel.removeItemWithId(item.getUniqueId());
                        cleanup(false);
                        mStageModel.updateModel(updatedItems);
                        dropCallback.dropFinished(1, finalDropEvent);
                    } else {
                        cleanup(true);
                        mAdapter.notifyContentChanged();
                        dropCallback.dropFinished(1, finalDropEvent);
                    }

                }
            };
            if (actionSet == 16) {
                // The item is being copied in to a folder.
                // Copy the item, then add to folder.
                mItemCreator.create(item, new ResultBase() {
                    @Override
                    public void onResult(Item copiedItem) {
                        mItemCreator.addItemToFolder(overlappedItem, copiedItem, resultCallback,
                                mMainThreadHandler);
                    }
                }, mMainThreadHandler);
            } else {
                mItemCreator.addItemToFolder(overlappedItem, item, resultCallback,
                        mMainThreadHandler);
            }
        } else if (isMovingOrDropping) {
            final DropEvent finalDropEvent = new DropEvent(false, 4, tmpLocal);
            if (tmpLocal) {
                // The dragged view is shown again first; an unchanged location with the flag still
                // false means the item snapped back to its own cell.
                PageItemView currentDragItem = mStagePresenter.getCurrentDragItem();
                currentDragItem.setVisible(true);
                boolean itemMoved = !item.getLocation().equals(newLocation);
                if (!itemMoved && !mIsItemDraggedOutsideOriginalLocation) {
                    // The transferView was "snap backed", enter edit mode.
                    mStagePresenter.enterEditMode();
                }
                // The item takes the copied drop cell before it is re-added; if either check below
                // fails, the failure is only logged and dropCallback is not called on that path.
                item.setLocation(newLocation);
                if (item.getPageViewName().equals(mStageModel.getPageViewName())) {
                    if (mStageModel.addItemToStage(item)) {
                        if (itemMoved) {
                            TrackingUtil.sendEvent(mStagePresenter.getTrackingCategory(),
                                    "ItemMoved", "", newLocation.position);
                        }
                        dropCallback.dropFinished(1, finalDropEvent);
                    } else {
                        Log.e(TAG, "Item " + item.getPackageName() + " not added to the stage.");
                    }
                } else {
                    Log.e(TAG, "Item " + item.getPackageName()
                            + " to move not part of the stage context");
                }
                cleanup(true);
            } else {
                // An item from outside the stage is created or copied first, then placed at the
                // copied drop cell under the stage's page view name.
                ResultBase result = new ResultBase() {
                    @Override
                    public void onResult(Item createdItem) {
                        createdItem.setPageViewName(mStageModel.getPageViewName());
                        createdItem.setLocation(newLocation);
                        mStageModel.addItemToStage(createdItem);
                        cleanup(true);
                        TrackingUtil.sendEvent(mStagePresenter.getTrackingCategory(),
                                "ItemAdded", TrackingUtil.getTrackingName(item),
                                createdItem.getLocation().position);
                        dropCallback.dropFinished(1, finalDropEvent);
                    }
                };

                // actionSet 16 goes through create, every other value through copy; both report
                // back through the result above.
                if (actionSet == 16) {
                    mItemCreator.create(item, result, mMainThreadHandler);
                } else {
                    mItemCreator.copy(item, result, mMainThreadHandler);
                }
            }
        } else {
            // The overlapped item neither forms a folder with the dragged item nor accepts it, so
            // the drop fails with 0.
            dropCallback.dropFinished(0, null);
            cleanup(true);
        }
        // Runs right away on every path except the early rejection, while folder and copy requests
        // may still complete later on the handler.
        mDropHintHelper.stopHinting(true);
    }

    @Override
    public boolean enter(Transferable transferable, Image transferView, TransferEvent transferEvent) {
        // Only hinting-capable transferables the stage accepts get a hint; enter returns true in
        // every case.
        if (transferable != null && transferable.supportsHinting()
                && mStageModel.acceptItem(transferable.getItem())) {
            final Grid grid = mStagePresenter.getGrid();
            Component component = transferable.getComponent();
            if (component != null && transferView != null) {
                // The visual hint is prepared only when both the drag component and the transfer
                // view exist.
                mDropHintHelper.setView(mStageView);
                mDropHintHelper
                        .setupHint(transferable, grid.getCellWidth(), grid.getCellHeight());
            }
            // Cleared before the new cell is computed, so a full stage or an unmapped cell leaves
            // no stale target behind.
            mLocation.set(Integer.MAX_VALUE, -1, -1, -1, -1, -1);
            if (!mStageModel.isFull()) {
                // Reserves room for one incoming item while hinting; cleanup sets it back to 0.
                mStageView.setPendingItemCount(1);
                ComponentTransform.projectScreenPointOnComponent(mStageView,
                        transferEvent.xScreenItemPosition, transferEvent.yScreenItemPosition,
                        mCoordsOver);
                // Column and row are clamped into the grid, so with 5 columns a computed column of
                // -1 becomes 0 and 7 becomes 4.
                final int col = MathUtil.clamp(mStagePresenter.getCol((int) mCoordsOver[0]), 0,
                        grid.getNumCols() - 1);
                final int row = MathUtil.clamp(mStagePresenter.getRow((int) mCoordsOver[1]), 0,
                        grid.getNumRows() - 1);
                // The adapter may map the cell to null; then no hint is shown and mLocation stays
                // cleared.
                final ItemLocation location = mAdapter.getLocationForColRow(col, row);
                if (location != null) {
                    displayHint(grid, location, col, row);
                    if (!mStageModel.isEmpty()) {
                        mStageModel.packItems(location.position);
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void over(Transferable transferable, TransferView transferView,
            TransferEvent transferEvent) {
        final Item item = transferable.getItem();
        final Grid grid = mStagePresenter.getGrid();
        if (transferable.supportsHinting() && mStageModel.acceptItem(item)) {
            // Cloned before reprojection overwrites mCoordsOver, giving handleItemMovement the
            // previous and the current position.
            float[] oldCoordsOver = mCoordsOver.clone();
            ComponentTransform.projectScreenPointOnComponent(mStageView,
                    transferEvent.xScreenItemPosition, transferEvent.yScreenItemPosition,
                    mCoordsOver);
            final int col = MathUtil.clamp(mStagePresenter.getCol((int) mCoordsOver[0]), 0,
                    grid.getNumCols() - 1);
            final int row = MathUtil.clamp(mStagePresenter.getRow((int) mCoordsOver[1]), 0,
                    grid.getNumRows() - 1);
            final ItemLocation location = mAdapter.getLocationForColRow(col, row);
            if (location != null) {

                // The flag latches: dragging from cell 3 to 4 and back to 3 leaves it true, so
                // drop will not enter edit mode.
                if (!mIsItemDraggedOutsideOriginalLocation) {
                    mIsItemDraggedOutsideOriginalLocation = !location.equals(transferable
                            .getItem().getLocation());
                }

                final Item overlappedItem = mStageModel.getItemAtLocation(location);
                boolean isMovingOrDropping = overlappedItem == null;
                // Hovering an item first tries to shift it aside; if it moved, the hint goes to
                // the cell it freed and listeners learn the order changed.
                if (overlappedItem != null) {
                    if (handleItemMovement(overlappedItem, transferEvent.xScreenItemPosition,
                            transferEvent.yScreenItemPosition, oldCoordsOver)) {
                        displayHint(grid, location, col, row);
                        mStageModel.notifyOrderChanged();
                    } else {
                        long overlappedId = overlappedItem.getUniqueId();
                        boolean isCreateFolder = mStageModel.canCreateContainer(item,
                                overlappedItem);
                        boolean isAddingToFolder = mStageModel
                                .acceptItem(overlappedItem, item);
                        if (isCreateFolder) {
                            PageItemView overlappedItemView = mStageView
                                    .getPageItem(overlappedId);
                            // When the target cell changes, the plain hint at the old cell is
                            // hidden before mLocation is updated.
                            if (!location.equals(mLocation)) {
                                // A new drop location is being set,
                                // hide the hint at the previous one.
                                mDropHintHelper.hideHint(mLocation);
                                mLocation.set(location);
                            }
                            // The plain hint is hidden while the folder hint manager builds its
                            // hint from the overlapped view.
                            if (overlappedItemView != null) {
                                mDropHintHelper.hideHint(mLocation);
                                mFolderHintManager.createHint(overlappedItemView, transferView);
                            }
                        } else if (isAddingToFolder) {
                            PageItemView overlappedItemView = mStageView
                                    .getPageItem(overlappedId);
                            if (!location.equals(mLocation)) {
                                // A new drop location is being set,
                                // hide the hint at the previous one.
                                mDropHintHelper.hideHint(mLocation);
                                mLocation.set(location);
                            }
                            // Only the first over event for a given folder resets the old hint,
                            // announces the folder and starts its animation; later events over the
                            // same folder do nothing.
                            if (mOverlappedFolderId != overlappedId) {
                                resetFolderHint(true);
                                Accessibility accessibility = mScene.getAccessibility();
                                if (accessibility.isEnabled() && overlappedItemView != null) {
                                    accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                                            overlappedItemView.getButton().getDescription());
                                }
                                mOverlappedFolderId = overlappedId;
                                mFolderHintManager.animateFolder(overlappedItemView, transferView);
                            }
                        } else {
                            // Clearing the folder id means that hovering a folder again later
                            // restarts its animation.
                            resetFolderHint(true);
                            mOverlappedFolderId = Long.MIN_VALUE;
                        }
                    }
                }
                // An empty cell gets the plain hint; displayHint skips this when it already hints
                // at that location.
                if (isMovingOrDropping) {
                    displayHint(grid, location, col, row);
                }
            } else {
                // The pointer maps to no cell: all hints are cleared, mLocation is reset so a drop
                // here is rejected, and the drag counts as having left its original cell.
                resetFolderHint(true);
                mOverlappedFolderId = Long.MIN_VALUE;
                mDropHintHelper.hideHint(mLocation);
                mLocation.set(Integer.MAX_VALUE, -1, -1, -1, -1, -1);
                mIsItemDraggedOutsideOriginalLocation = true;
            }
        }
    }

    @Override
    public void exit(Transferable transferable, Image transferImage) {
        // Marked as moved out, so a later drop is not mistaken for a snap-back.
        mIsItemDraggedOutsideOriginalLocation = true;
        cleanup(true);
    }

    /**
     * @param movedOutFromOriginalLocation <code>true</code> if the currently dragged item has been
     *            moved out from its original location. This flag is used for determining if the
     *            drop should trigger edit mode or not, see {@link #drop}.
     */
    public void setItemDraggedOutsideOriginalLocation(boolean movedOutFromOriginalLocation) {
        mIsItemDraggedOutsideOriginalLocation = movedOutFromOriginalLocation;
    }

    /**
     * Returns the target to idle; called from exit, from the drop outcomes and from ResultBase
     * failures. canExitEditMode is passed on to resetFolderHint, where it decides whether the
     * hidden item view is shown again.
     */
    private void cleanup(boolean canExitEditMode) {

        mDropHintHelper.stopHinting(false);
        mLocation.set(Integer.MAX_VALUE, -1, -1, -1, -1, -1);
        mOverlappedFolderId = Long.MIN_VALUE;
        resetFolderHint(canExitEditMode);
        // Undoes the pending slot reserved in enter, and only after that is the model packed.
        mStageView.setPendingItemCount(0);
        mStageModel.packItems();
    }

    /**
     * Needs both mFolderHintView and mHiddenView to be set, as they are while the manager shows a
     * hint; it moves the hint onto the current page view whenever the hidden view's parent differs
     * from the hint's.
     */
    private void moveFolderHintViewToCurrentPage() {
        PageView pageView = mStageView.getPageView();

        Component hintViewParent = mFolderHintView.getParent();

        if (hintViewParent != mHiddenView.getParent()) {
            // the hidden view has moved to another parent, so reparent the hint
            if (hintViewParent != null) {
                hintViewParent.removeChild(mFolderHintView);
            }
            pageView.addChild(mFolderHintView);
        }
    }

    /**
     * Pending folder hint callbacks are always cancelled; views are torn down only while a hidden
     * item id is recorded. With false, the hidden view stays invisible; with true, it is shown
     * again; the hidden view reference itself is kept.
     */
    private void resetFolderHint(boolean enterEditMode) {
        mFolderHintManager.cancel();

        if (mHiddenItemId != -9223372036854775807L) {
            if (mFolderHintView != null) {
                mFolderHintView.setVisible(false);
                mFolderHintView = null;
            }
            if (mHiddenView != null) {
                mHiddenView.setVisible(enterEditMode);
            }
            mHiddenItemId = -9223372036854775807L;
        }
    }

    private void displayHint(final Grid grid, final ItemLocation location, int col, int row) {
        // A folder hint is cleared first, so moving onto an empty cell ends it.
        resetFolderHint(true);
        // With no calculator set, or when already hinting at this location, nothing is redrawn and
        // mLocation is left unchanged.
        if (mStageHintPositionCalculator != null && !mDropHintHelper.isHintingAtLocation(location)) {
            final boolean isLandscape = mStagePresenter.isLandscape();
            float xPos = mStageHintPositionCalculator.getHintLocationX(grid, location, col,
                    isLandscape);
            float yPos = mStageHintPositionCalculator.getHintLocationY(grid, location, row,
                    isLandscape);
            mDropHintHelper.hint(location, xPos, yPos, mStageView.getHintPivotX(),
                    mStageView.getHintPivotY());
            mLocation.set(location);
        }
    }

    /* Returns false if no movement has been made, true otherwise. */
    private boolean handleItemMovement(Item overlappedItem, float xScreenPosition,
            float yScreenPosition, float[] oldCoordsOver) {
        // Only handle item movement if the stage is not full or the item is dragged within
        // the stage.
        if (!mStagePresenter.isDragLocal() && mAdapter.isFull()) {
            // An external drag onto a full adapter never shifts items, so the overlapped item
            // stays put and folder logic runs instead.
            return false;
        }
        final boolean isLandscape = mStagePresenter.isLandscape();
        PageItemView pageItem = mStageView.getPageItem(overlappedItem.getUniqueId());
        mMovementBoundsCalculator.calculateBoundsForItem(isLandscape, pageItem, xScreenPosition,
                yScreenPosition);
        // The close bound is checked first and moves the overlapped item right in portrait or down
        // in landscape; the far bound moves it left or up. The mover's result is returned, so a
        // blocked move yields false.
        if (mMovementBoundsCalculator.isOverCloseBound(oldCoordsOver, mCoordsOver)) {
            return isLandscape ? StageItemMover.DOWN.move(overlappedItem, mStageModel)
                : StageItemMover.RIGHT.move(overlappedItem, mStageModel);
        }
        if (mMovementBoundsCalculator.isOverFarBound(oldCoordsOver, mCoordsOver)) {
            return isLandscape ? StageItemMover.UP.move(overlappedItem, mStageModel)
                : StageItemMover.LEFT.move(overlappedItem, mStageModel);
        }
        return false;
    }

    /**
     * @param stageHintPositionCalculator Determines where a hint for an item is placed when hovered
     *            by other stage items.
     */
    public void setStageHintPositionCalculator(
            StageHintPositionCalculator stageHintPositionCalculator) {
        // While this is null, no plain hints are drawn and folder hints fall back to the manager's
        // default placement.
        mStageHintPositionCalculator = stageHintPositionCalculator;
    }

}

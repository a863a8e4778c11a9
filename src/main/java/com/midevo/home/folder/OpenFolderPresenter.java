/*
 * Connects an open-folder view, its adapter and its model with dialogs, usage statistics and the
 * drag-and-drop transfer system, and reports user actions to registered listeners. A click
 * launches the item or, in uninstall mode, reports whether it can be uninstalled. A long press
 * starts a transfer from this folder's drag source, picks the item up in the adapter and hides its
 * view. While the drag hovers over the grid, the inner drop target turns the pointer position into
 * a hole index and posts a HoleMaker so the adapter makes room; a drop writes the adapter's order
 * back into the model. mDraggedView is the shared drag state, set on long press, cleared on drop,
 * completion or cancel, and read by the model observer, HoleMaker and notifyClose. setView and
 * setAdapter must run before open, drag handling or clicks, since those use mView and mAdapter
 * directly.
 */
package com.midevo.home.folder;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.ComponentTransform;
import com.midevo.flix.components.Image;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.accessibility.Accessibility;
import com.midevo.home.DialogActionResultHandler;
import com.midevo.home.DialogFactory;
import com.midevo.home.DialogHandler;
import com.midevo.home.R;
import com.midevo.home.data.Item;
import com.midevo.home.model.ModelObserver;
import com.midevo.home.statistics.StatisticsManager;
import com.midevo.home.transfer.DragSource;
import com.midevo.home.transfer.DropEvent;
import com.midevo.home.transfer.DropTarget;
import com.midevo.home.transfer.TransferHandler;
import com.midevo.home.transfer.TransferView;
import com.midevo.home.transfer.Transferable;
import com.midevo.home.ui.pageview.PageItemView;
import com.midevo.home.ui.pageview.PageItemViewListener;
import com.midevo.home.ui.pageview.PageItemViewTransferable;

import java.util.ArrayList;
import java.util.List;

public class OpenFolderPresenter implements DialogActionResultHandler.DialogActionListener,
        OpenFolderAdapter.FolderDataObserver, PageItemViewListener {

    /**
     * Callbacks fanned out by the notify methods to every registered listener, in the order they
     * were added.
     */
    public interface OpenFolderPresenterListener {

        /**
         * dragging is true when a drag started from this folder is still held, that is
         * mDraggedView is non-null at the moment of closing.
         */
        void onClose(boolean dragging);

        void onUninstall(Item item);

        void onFolderItemLongPressed(Item item);

        /**
         * itemWasReordered is the value returned by the adapter's dropItem for the dropped item.
         */
        void onFolderItemDropped(Item item, boolean itemWasReordered);

        void onDelete();

        void onCannotUninstall(Item item);
    }

    /**
     * An ArrayList, so a listener added twice is called twice and remove drops only one
     * occurrence; emptied in onDestroy.
     */
    private final List<OpenFolderPresenterListener> mListeners = new ArrayList<OpenFolderPresenterListener>();

    private final Scene mScene;
    private final Context mContext;
    private final OpenFolderModel mModel;
    private final StatisticsManager mStatisticsManager;
    private final TransferHandler mTransferHandler;
    private final DialogHandler mDialogHandler;

    /**
     * Non-null only from a long-press pickup until the drop, completion or cancel of that drag.
     */
    private PageItemView mDraggedView = null;

    private OpenFolderView mView;
    private final OpenFolderView.OpenFolderViewListener mOpenFolderViewListener = new OpenFolderView.OpenFolderViewListener() {

        @Override
        public void onOpen() {
        }

        @Override
        public void onClose() {
            // Clearing the flag here makes a later close() call a no-op, because close() acts only
            // while mIsOpen is true.
            mIsOpen = false;
            notifyClose();
        }

        // The result comes back through onDialogActionPerformed with the same action code, which
        // the constructor registered for this presenter.
        @Override
        public void onLabelClicked() {
            // Show the dialog for editing the folder name
            DialogFactory.showDialog(DialogFactory.Action.FOLDER_NAME.getTag(),
                    FolderNameDialogFragment.newInstance(
                            DialogFactory.Action.FOLDER_NAME.getActionCode(),
                            R.string.folder_rename_dialog_title, mModel.getFolderName()));
        }

        @Override
        public void onDeleteClicked() {
            notifyDelete();
        }
    };

    private final DragSource mDragSource = new DragSource() {

        @Override
        public void onTransferCanceled(Transferable transferable) {
            // Shows the view again that handleOnLongPressEvent hid when the drag began.
            transferable.getComponent().setVisible(true);
            mAdapter.clearPickup();
            // Put back the dragged item
            if (mDraggedView != null) {
                mAdapter.dropItem(mDraggedView.getItem());
                mDraggedView = null;
                mAdapter.notifyContentChanged();
            }
        }

        @Override
        public void onTransferCompleted(Transferable transferable, DropEvent dropEvent) {
            // The dragged view is cleared before the model changes below, so onModelChanged()
            // does not cancel this finished drag, and late HoleMaker runs ignore it.
            final PageItemView draggedView = mDraggedView;
            mDraggedView = null;
            // If the drop was external
            if (!dropEvent.isLocal) {
                // A persistent target keeps the item, so it leaves this folder's model and the
                // adapter's empty slots are removed.
                if (dropEvent.targetPersistent) {
                    mModel.removeItemWithId(draggedView.getItem().getUniqueId());
                    mAdapter.removeHoles();
                } else {
                    if (mIsPersistentMode) {
                        // In persistent mode the dragged item is returned
                        // to the adapter
                        if (draggedView != null) {
                            mAdapter.dropItem(draggedView.getItem());
                        }
                    } else {
                        // Outside persistent mode, a drop on a non-persistent target also takes
                        // the item out of the folder.
                        mModel.removeItemWithId(draggedView.getItem().getUniqueId());
                        mAdapter.removeHoles();
                    }
                }
            }
            // Runs for local and external drops alike, so no pickup state outlives the transfer.
            mAdapter.clearPickup();
        }
    };
    private final OpenFolderDropTarget mDropTarget;
    private Component mDropTargetView;

    /**
     * Every item dragged out of an open folder reports a one-by-one span, whatever its size
     * elsewhere.
     */
    private class OpenFolderTransferable extends PageItemViewTransferable {

        public OpenFolderTransferable(PageItemView pageItemView) {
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

    private final String mDefaultLabel;

    /**
     * The two mode flags are decoded from the mode bitmask in open() and setMode().
     */
    private boolean mIsPersistentMode;
    private boolean mIsUninstallMode;
    private boolean mIsOpen;
    private OpenFolderAdapter mAdapter;

    /**
     * Registered as a model observer in the constructor and attached to the grid component in
     * setView, so it sees both model updates and hover events.
     */
    private class OpenFolderDropTarget implements ModelObserver, DropTarget {

        private final HoleMaker mHoleMaker = new HoleMaker();
        /**
         * Reused buffer for the pointer position projected onto the grid, x at index 0 and y at
         * index 1, filled on every over() call.
         */
        final float[] mCoordsOver = new float[2];

        /**
         * The scene's Android view, used only to post HoleMaker to its message queue and to remove
         * pending posts.
         */
        private final View mPostman;
        /**
         * Last hovered index, written by over() and moved to the applied hole when HoleMaker runs.
         */
        private int mDragPosition;
        /**
         * Grid height cached in enter(); over() derives its scroll zones from it.
         */
        float mViewHeight;

        public OpenFolderDropTarget(Scene scene) {
            mPostman = scene.getView();
        }

        @Override
        public void onModelChanged() {
            // If the model loses the dragged item during our own transfer, the transfer is
            // cancelled, which brings the drag source's onTransferCanceled path.
            if (inTransferMode()) {
                if (mDraggedView != null) {
                    List<Item> modelItems = mModel.getItems();
                    if (modelItems != null && !modelItems.contains(mDraggedView.getItem())) {
                        mTransferHandler.cancelTransfer();
                    }
                }
            }
        }

        @Override
        public void onModelItemChanged(Item changedItem) {
        }

        @Override
        public void onModelOrderChanged() {
        }

        @Override
        public void drop(Transferable transferable, int actionSet, Image image,
                DropCallback dropCallback) {
            // Item animations are turned off before the adapter and model are rewritten in one
            // step.
            mView.enableItemAnimations(false);

            // Since we accept all drops, we can assume that the item has been
            // dropped
            boolean itemWasReordered = mAdapter.dropItem(transferable.getItem());
            // Cleared before the model update so onModelChanged does not cancel this finished drag
            // and a late HoleMaker run does nothing.
            mDraggedView = null;

            // The list returned after dropping the hole slots becomes the new model order.
            List<Item> items = mAdapter.removeHoles();

            // Update items only
            mModel.updateModelAndItems(items);

            mAdapter.notifyContentChanged();

            // Notify the listeners that an item has been moved
            notifyDrop(transferable.getItem(), itemWasReordered);

            // Notify the TransferHandler that the drop was handled as a local drop
            dropCallback.dropFinished(1, new DropEvent(true, 4, true));
        }

        @Override
        public boolean enter(Transferable transferable, Image image, TransferEvent transferEvent) {
            mViewHeight = mView.getGridHeight();
            // Accepts every transferable, so any drag entering the grid gets hole handling and a
            // drop.
            return true;
        }

        @Override
        public void over(Transferable transferable, TransferView transferView,
                TransferEvent transferEvent) {
            // Converts the screen position into grid coordinates, the same component the drop
            // target is attached to.
            ComponentTransform.projectScreenPointOnComponent(mDropTargetView,
                    transferEvent.xScreenItemPosition, transferEvent.yScreenItemPosition,
                    mCoordsOver);

            // Scroll when hovering near the top or bottom edge of the grid
            if (mCoordsOver[1] < mViewHeight / 8f) {
                mView.scrollContent(-1);
            } else if (mCoordsOver[1] > 7 * mViewHeight / 8f) {
                mView.scrollContent(1);
            }

            int dragPosition = mView.getItemIndexAtScreenLocation(mCoordsOver);

            // Holes are limited to the range 0 to count minus 1, and Math.max keeps an empty
            // adapter at 0 rather than -1.
            int maxHolePosition = mAdapter.getItemCount() - 1;
            maxHolePosition = Math.max(0, maxHolePosition);

            // A point outside the items, for example below the last row of a five-item folder,
            // places the hole at index 4, the last slot.
            if (dragPosition < 0 || dragPosition > maxHolePosition) {
                mDragPosition = maxHolePosition;
                mHoleMaker.updateHole(maxHolePosition);
                return;
            }

            PageItemView intersectedItemView = mAdapter.getItemView(dragPosition);
            mDragPosition = dragPosition;
            // A missing or hidden view counts as an empty slot; the hidden case covers the dragged
            // item's own view.
            if (intersectedItemView == null || !intersectedItemView.isVisible()) {
                // The view at the drag positions is an empty slot.
                mHoleMaker.cancel();
                if (mDragPosition > mAdapter.getItemCount()) {
                    if (mAdapter.setHole(mDragPosition)) {
                        mAdapter.makeRoom(mDragPosition, null);
                    }
                }
            } else {
                // There is a view at the current drag position. We need to know
                // if the item is hovered on the left half of a view or on the
                // right.
                final float fraction = mView.getItemViewFraction(mCoordsOver);
                // The hovered item's half decides the hole: the left half puts it before the item,
                // the right half after it.
                if (fraction <= 0.5f) {
                    handleMoveLeftZone(mDragPosition);
                } else if (fraction > 0.5f) {
                    handleMoveRightZone(mDragPosition);
                } else {
                    mHoleMaker.cancel();
                }
            }
        }

        private boolean isRightEdge(int dragPosition) {
            // With 4 columns, indexes 3, 7 and 11 are right-edge cells, since each gives remainder
            // 3.
            final int numberOfColumns = mView.getNumberOfColumns();
            return (dragPosition % numberOfColumns == numberOfColumns - 1);
        }

        private void handleMoveRightZone(int dragPosition) {
            // Hovering the right half of item 5 with the hole already at 5 or 6 changes nothing
            // and drops any pending update.
            if (mAdapter.getHolePosition() == dragPosition + 1
                    || mAdapter.getHolePosition() == dragPosition) {
                mHoleMaker.cancel();
            } else if (mAdapter.getHolePosition() < dragPosition) {
                mHoleMaker.updateHole(dragPosition);
            } else if (!isRightEdge(dragPosition)) {
                mHoleMaker.updateHole(dragPosition + 1);
            }
        }

        private void handleMoveLeftZone(int dragPosition) {
            // Hovering the left half of item 5 with the hole at 4 or 5 keeps it; a hole before
            // moves to 4, a hole after moves to 5.
            if (mAdapter.getHolePosition() == dragPosition - 1
                    || mAdapter.getHolePosition() == dragPosition) {
                mHoleMaker.cancel();
            } else if (mAdapter.getHolePosition() < dragPosition) {
                mHoleMaker.updateHole(dragPosition - 1);
            } else {
                mHoleMaker.updateHole(dragPosition);
            }
        }

        @Override
        public void exit(Transferable transferable, Image image) {
            // Leaving the grid drops any pending hole and closes the folder with animation.
            mHoleMaker.cancel();
            close(true);
        }

        /**
         * True only for a transfer that was started with this folder's drag source. Other drags
         * never trigger the cancel in onModelChanged().
         */
        private boolean inTransferMode() {
            return mTransferHandler != null && mTransferHandler.isInTransfer()
                    && mTransferHandler.isOurTransfer(mDragSource);
        }

        /**
         * Applies a hole change later on the view's message queue; updateHole removes any earlier
         * post first, so at most one run is pending.
         */
        private final class HoleMaker implements Runnable {
            private int mHolePosition = -1;

            @Override
            public void run() {
                // A run that arrives after the drag has ended finds no dragged view and leaves the
                // adapter alone.
                if (mDraggedView != null) {
                    mAdapter.makeRoom(mHolePosition, mDraggedView.getItem());
                    mDragPosition = mHolePosition;
                }
            }

            private boolean updateHole(int holePosition) {
                // Repeated hover events at the same index do not repost, so a pending move is not
                // restarted.
                boolean holeChanged = holePosition != mHolePosition;
                if (holeChanged) {
                    mHolePosition = holePosition;
                    mPostman.removeCallbacks(this);
                    mPostman.post(this);
                }
                return holeChanged;
            }

            private void cancel() {
                // Resetting to -1 makes the next updateHole count as a change even for the
                // previous index.
                mHolePosition = -1;
                mPostman.removeCallbacks(this);
            }
        }
    }

    public OpenFolderPresenter(Scene scene, OpenFolderModel model,
            StatisticsManager statisticsManager,
            DialogHandler dialogHandler, TransferHandler transferHandler) {
        // Kept as the application context for resources, click handling and announcements;
        // onDialogActionPerformed reads the scene's context separately.
        mContext = scene.getContext().getApplicationContext();
        mScene = scene;
        mModel = model;
        mStatisticsManager = statisticsManager;
        mTransferHandler = transferHandler;
        mDialogHandler = dialogHandler;

        // Undone in onDestroy, together with the model observer below.
        mDialogHandler.addDialogActionListener(DialogFactory.Action.FOLDER_NAME
                .getActionCode(), this);
        mDropTarget = new OpenFolderDropTarget(scene);
        mModel.addModelObserver(mDropTarget);

        // The first entry of the default folder names; a folder whose name equals it shows the
        // edit icon.
        mDefaultLabel = mContext.getResources().getStringArray(R.array.folder_default_names)[0];
    }

    public void open(Component folderView, int mode) {
        // Opening an already open folder is ignored. Mode bits: 4 persistent, 2 uninstall, 0x10
        // delete button, so mode 0x16 sets all three and mode 4 only persistent mode.
        if (!mIsOpen) {
            mIsPersistentMode = (mode & 4) == 4;
            mIsUninstallMode = (mode & 2) == 2;
            mView.setShowDeleteButton((mode & 0x10) == 16);
            // Reads the name from the adapter, so an adapter must be set before opening.
            updateEditIconVisibility(mAdapter.getFolderName());
            mView.open(folderView);
            mIsOpen = true;
            final Accessibility accessibility = mScene.getAccessibility();
            if (accessibility.isEnabled()) {
                accessibility
                        .sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                                mContext.getString(R.string.tts_folder_opened));
            }
        }
    }

    /**
     * Decodes the same bits as open(), but takes effect whether the folder is open or not and
     * relays out the view; the edit icon is not refreshed here.
     */
    public void setMode(int mode) {
        mIsPersistentMode = (mode & 4) == 4;
        mIsUninstallMode = (mode & 2) == 2;
        mView.setShowDeleteButton((mode & 0x10) == 16);
        mView.layout();
    }

    /**
     * Closes the open folder
     *
     * @param animate a boolean indicating if the closing should be animated.
     */
    public void close(boolean animate) {
        // Does nothing when the folder is not open.
        if (mIsOpen) {
            mView.close(animate);
            mIsOpen = false;
            final Accessibility accessibility = mScene.getAccessibility();
            if (accessibility != null && accessibility.isEnabled()) {
                accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                        mContext.getString(R.string.tts_folder_closed));
            }
        }
    }

    /**
     * The last view whose click was handled; onResume clears its stay-pressed state.
     */
    private PageItemView mClickedView;

    @Override
    public void onClicked(PageItemView pageItemView) {
        Item item = pageItemView.getItem();
        if (!isInUninstallMode()) {
            // Only a click the view reports as handled is recorded and counted.
            if (pageItemView.handleClick(mContext)) {
                // Only increment usage when the click was actually handled.
                mClickedView = pageItemView;
                mStatisticsManager.incrementStartCount(item);
            }
        } else {
            // In uninstall mode, a click with no adapter set is ignored.
            if (mAdapter != null) {
                if (mAdapter.isUninstallOptionEnabled(item)) {
                    notifyUninstall(item);
                } else {
                    notifyCannotUninstall(item);
                }
            }
        }
    }

    @Override
    public void onLongPress(PageItemView pageItemView, float touchX, float touchY) {
        handleOnLongPressEvent(pageItemView, touchX, touchY);
    }

    /**
     * Adds an OpenFolderPresenterListener to this instance.
     *
     * @param listener the listener to add
     */
    public void addOpenFolderPresenterListener(OpenFolderPresenterListener listener) {
        mListeners.add(listener);
    }

    /**
     * Removes an added OpenFolderPresenterListener from this instance.
     *
     * @param listener the listener to remove
     */
    public void removeOpenFolderPresenterListener(OpenFolderPresenterListener listener) {
        mListeners.remove(listener);
    }

    public void setView(OpenFolderView view) {
        // A null view is ignored and the previous view stays in place.
        if (view != null) {
            mView = view;
            mView.setListener(mOpenFolderViewListener);
            // The drop target is attached to the folder's grid view only. Hover coordinates in
            // over() are projected onto this same component.
            mDropTargetView = mView.findById(R.id.folder_grid_view);
            mDropTargetView.setProperty("DropTarget.DropTarget", mDropTarget);
        }
    }

    /**
     * @return a boolean indicating whether this folder is in the uninstall mode or not.
     */
    public boolean isInUninstallMode() {
        return mIsUninstallMode;
    }

    /**
     * Detaches the view listener, model observer, dialog listener and all presenter listeners, so
     * later events reach no listener.
     */
    public void onDestroy() {
        if (mView != null) {
            mView.setListener(null);
        }
        mModel.removeModelObserver(mDropTarget);
        mDialogHandler.removeDialogActionListener(DialogFactory.Action.FOLDER_NAME.getActionCode());
        mListeners.clear();
    }

    /**
     * Returns true if this presenter was the instigator of the transfer currently being performed.
     *
     * @return true if we are the source of a transfer
     */
    public boolean isInTransfer() {
        // Unlike inTransferMode, this also requires a dragged view, so it returns false once
        // drop() has cleared it even while the handler still reports the transfer.
        return mDraggedView != null && mTransferHandler.isInTransfer()
                && mTransferHandler.isOurTransfer(mDragSource);
    }

    private void notifyClose() {
        for (OpenFolderPresenterListener listener : mListeners) {
            listener.onClose(mDraggedView != null);
        }
    }

    private void notifyDelete() {
        for (OpenFolderPresenterListener listener : mListeners) {
            listener.onDelete();
        }
    }

    private void notifyUninstall(Item item) {
        for (OpenFolderPresenterListener listener : mListeners) {
            listener.onUninstall(item);
        }
    }

    private void notifyCannotUninstall(Item item) {
        for (OpenFolderPresenterListener listener : mListeners) {
            listener.onCannotUninstall(item);
        }
    }

    private void notifyLongPress(Item item) {
        for (OpenFolderPresenterListener listener : mListeners) {
            listener.onFolderItemLongPressed(item);
        }
    }

    private void notifyDrop(Item item, boolean itemWasReordered) {
        for (OpenFolderPresenterListener listener : mListeners) {
            listener.onFolderItemDropped(item, itemWasReordered);
        }
    }

    @Override
    public void onDialogActionPerformed(int actionCode, Bundle extras) {
        // Other action codes are ignored, and a missing bundle or missing message string leaves
        // the name unchanged.
        if (actionCode == DialogFactory.Action.FOLDER_NAME.getActionCode()) {
            if (extras != null) {
                String newName = extras.getString("message");
                if (newName != null) {
                    mModel.setFolderName(newName);
                    final Accessibility accessibility = mScene.getAccessibility();
                    if (accessibility.isEnabled()) {
                        // The announcement text is the rename string formatted with the new name.
                        final String announceText = String.format(mScene.getContext()
                                .getString(R.string.tts_folder_renamed), newName);
                        accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                                announceText);
                    }
                }
            }
        }
    }

    private void handleOnLongPressEvent(PageItemView pageItemView, float touchX, float touchY) {
        // Only one transfer may run at a time, and non-draggable views never start one.
        if (!mTransferHandler.isInTransfer() && pageItemView.isDraggable()) {
            mView.cancelItemPressed();
            // Set before startTransfer so callbacks reached from the transfer and isInTransfer
            // already see the dragged view.
            mDraggedView = pageItemView;
            mTransferHandler.startTransfer(
                    mDragSource, 6,
                    new OpenFolderTransferable(pageItemView), touchX, touchY);

            // This makes room for the moving item.
            mAdapter.pickup(pageItemView.getItem());
            // Hidden while dragged; onTransferCanceled shows the transferable's component again.
            mDraggedView.setVisible(false);

            // Notify listeners that the transfer has started
            notifyLongPress(pageItemView.getItem());
        }
    }

    /**
     * Sets the adapter to use in this presenter.
     *
     * @param adapter the OpenFolderAdapter to set
     */
    public void setAdapter(OpenFolderAdapter adapter) {
        // Moves the data observer from the old adapter to the new one; passing null only detaches.
        if (mAdapter != null) {
            mAdapter.unregisterFolderDataObserver(this);
        }
        if (adapter != null) {
            adapter.registerFolderDataObserver(this);
        }
        mAdapter = adapter;
    }

    @Override
    public void onBelowMinimumNumberOfFolderItems() {
    }

    @Override
    public void onFolderNameChanged(String newName) {
        // Keeps the edit icon in step with renames reported by the adapter.
        updateEditIconVisibility(newName);
    }

    private void updateEditIconVisibility(String folderName) {
        // The icon shows only while the name equals the default label; a null name hides it.
        if (mDefaultLabel.equals(folderName)) {
            mView.setShowEditIcon(true);
        } else {
            mView.setShowEditIcon(false);
        }
    }

    /**
     * Locates the given item in the view.
     *
     * @param item The item to locate.
     */
    public void locateItem(Item item) {
        mView.locateItem(item);
    }

    /**
     * Clears the pressed state of the last clicked view.
     */
    public void onResume() {
        // Clears the pressed state once; later calls do nothing until another handled click.
        if(mClickedView != null) {
            mClickedView.setStayPressed(false);
            mClickedView = null;
        }
    }
}

package com.midevo.home.itemorganizer;

import android.content.Context;
import android.os.Handler;

import com.midevo.grid.GridRect;
import com.midevo.home.R;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.desktop.DesktopModel;

import java.util.List;

/**
 * This class is responsible for managing the movements of all {@link Item}s on the desktop.
 */
public class GroupItemMoveManager extends ItemMoveManager {

    /**
     * Log tag for this class.
     */
    private static final String TAG = GroupItemMoveManager.class.getSimpleName();
    private final DesktopModel mDesktopModel;
    private final GroupItemMover mItemMover;
    /**
     * Drag and resize work for items spanning more than one column or row is handed to this
     * manager.
     */
    final ItemMoveManager mLargeItemMoveManager;
    private boolean mCancel = false;
    final int mPixelRearrangeThreshold;
    private boolean mAllowIconRearrange = true;
    private Item mCurrentItem;
    private ItemLocation mCurrentItemLocation;
    private int mPreviousX;
    private int mPreviousY;
    private int mItemOverlap = 0;
    private boolean mItemHasMoved;
    private boolean mRearrangeAtFirstItemDrag;
    final Handler mHandler;
    final PackItemRunnable mPackItemRunnable;
    boolean mLargeMoveStarted;

    public GroupItemMoveManager(Context context, DesktopModel desktopModel,
            ItemMoveManager largeItemMoveManager) {
        super();
        mDesktopModel = desktopModel;
        mLargeItemMoveManager = largeItemMoveManager;
        // The mover is sized once to the model's grid, so its collision model uses the column and
        // row counts known at construction.
        mItemMover = new GroupItemMover(mDesktopModel.getColumnSpan(), mDesktopModel.getRowSpan());
        // Minimum pointer travel in pixels, on either axis, before a drag step may trigger another
        // rearrange.
        mPixelRearrangeThreshold = context.getResources().getDimensionPixelSize(
                R.dimen.item_dragging_pixel_threshold);
        mHandler = new Handler();
        mPackItemRunnable = new PackItemRunnable();
    }

    @Override
    public void onDestroy() {
        // Listeners are dropped before the cancel, so a later pack step notifies nobody.
        mListeners.clear();
        cancelAutoMove();
        mLargeItemMoveManager.onDestroy();
    }

    @Override
    public void reset() {
        cancelAutoMove();
        mLargeMoveStarted = false;
        // The large-item manager is reset only when the current drag involves a large item.
        if (isCurrentItemLarge()) {
            mLargeItemMoveManager.reset();
        }
    }

    @Override
    public boolean handleItemOverflow() {
        boolean ret = false;
        if (!isCurrentItemLarge()) {
            // Only single-cell drags can push an item past the page end; that item moves to the
            // next page, and true is returned only when one was moved.
            Item lastAutoMoved = mItemMover.removeSpillOverItem();

            if (lastAutoMoved != null) {
                mDesktopModel.moveItemToNextPage(lastAutoMoved);
            }

            ret = lastAutoMoved != null;
        }
        return ret;
    }

    @Override
    public boolean hasMovedItems() {
        return isCurrentItemLarge() ? mLargeItemMoveManager.hasMovedItems() : mItemHasMoved;
    }

    @Override
    public void cancelAutoMove() {
        mLargeMoveStarted = false;
        // Makes the next pack runnable restore the layout instead of arranging it.
        mCancel = true;
        if (isCurrentItemLarge()) {
            mLargeItemMoveManager.cancelAutoMove();
        }
    }

    @Override
    public void restoreLocationsIfNeeded(boolean writeToDatabase) {
        if (isCurrentItemLarge()) {
            mLargeItemMoveManager.restoreLocationsIfNeeded(writeToDatabase);
        } else {
            mAllowIconRearrange = true;
            cancelAutoMove();
            // Posted with a null target while cancel is set, so after the delay the runnable
            // restores the starting layout.
            triggerItemRearrange(null, true);
        }
    }

    @Override
    public void onItemDragStarted(int topLeftX, int topLeftY, int currentPage, Item item) {
        mCurrentItem = item;
        // Reuses the same location object when one exists, copying the item's location into it.
        mCurrentItemLocation = getUpdatedLocation(mCurrentItemLocation, item.getLocation());
        if (isCurrentItemLarge()) {
            mLargeItemMoveManager.onItemDragStarted(topLeftX, topLeftY, currentPage, item);
            mLargeMoveStarted = true;
        } else {
            mCancel = false;
            mItemOverlap = 0;
            mItemHasMoved = false;
            mPreviousX = topLeftX;
            mPreviousY = topLeftY;
            mAllowIconRearrange = true;
            // Since ItemMover does not store info about the page the items are on we reset the
            // model to the
            // item location when starting the drag
            final ItemLocation itemStartLocation = item.getLocation();
            // A drag that starts from a location on the page view being shown must rearrange on
            // its first move, even if the pointer has not moved.
            if (itemStartLocation != null
                    && mDesktopModel.getPageViewName().equals(item.getPageViewName())) {
                mRearrangeAtFirstItemDrag = true;
            } else {
                mRearrangeAtFirstItemDrag = false;
            }
            // The mover keeps no page, so its collision model is rebuilt from the current page's
            // items at every drag start.
            mItemMover.resetWidgetAndIconLocations(mDesktopModel.getItemsOnPage(currentPage),
                    itemStartLocation != null ? itemStartLocation.grid : null);
        }
    }

    @Override
    public void onItemDragged(int topLeftX, int topLeftY, ItemLocation newItemLocation,
            int itemOverlap) {
        if (isLocationLarge(newItemLocation)) {
            // Switches to the large-item manager once per drag, the first time the dragged
            // location spans more than one cell.
            if (!mLargeMoveStarted) {
                mLargeItemMoveManager.onItemDragStarted(topLeftX, topLeftY, newItemLocation.page,
                        mCurrentItem);
                mLargeMoveStarted = true;
            }

            mCurrentItemLocation = getUpdatedLocation(mCurrentItemLocation, newItemLocation);
            mLargeItemMoveManager.onItemDragged(topLeftX, topLeftY, newItemLocation, itemOverlap);
        } else {
            // Each single-cell drag event clears any earlier cancel, so pending packs arrange
            // again.
            mCancel = false;
            // If the new position and the current position overlap we don't want to rearrange
            // anything
            // We also have to test if the item overlap have been identical tho whether a folder
            // creation
            // is still possible, as we don't want it to be possible to create a folder when the
            // item
            // collides with something and then moves a bit within the same available cell (with the
            // whole cell always displayed)


            if (newItemLocation.grid.col >= mDesktopModel.getColumnSpan()
                    || newItemLocation.grid.row >= mDesktopModel.getRowSpan()) {
                // If the current pointer position is outside the size of the grid, we don't want
                // the
                // item to be able to rearrange the current items. The user can always move the
                // item to another location if they want to move it to the column/row which it can
                // not fit inside.
                return;
            }

            // Deltas are taken from the last position that triggered a rearrange, not from the
            // previous event.
            final int pixelDeltaX = Math.abs(topLeftX - mPreviousX);
            final int pixelDeltaY = Math.abs(topLeftY - mPreviousY);

            boolean lockedPosition = false;
            // Same cell and no overlap now or before, so the item has not left its cell.
            if (mItemOverlap == itemOverlap && mItemOverlap == 0
                    && mCurrentItemLocation != null
                    && mCurrentItemLocation.equals(newItemLocation)) {
                // the item is not moved in any direction
                lockedPosition = true;
            } else {
                mAllowIconRearrange = true;
            }

            mItemOverlap = itemOverlap;
            // If we have moved to a new page we have to setup the collision model for this page
            if (mCurrentItemLocation != null && !mCurrentItemLocation.equals(newItemLocation)
                    && newItemLocation.page != mCurrentItemLocation.page) {
                // We restore the items back to where we started the drag on the new page since the
                // current item have not yet been added to the new page
                restore(null);
                mItemMover.resetWidgetAndIconLocations(
                        mDesktopModel.getItemsOnPage(newItemLocation.page), newItemLocation.grid);
            }

            mCurrentItemLocation = getUpdatedLocation(mCurrentItemLocation, newItemLocation);

            if (mRearrangeAtFirstItemDrag) {
                // If this is the first event of a dragging sequence and we start from a place on
                // the current page we have to trigger the rearrange even though the pointer might
                // still be at the same last known position.
                // The pointer position does not change since the user might be dragging from a
                // favourite bar, a folder or a cloud copy of the item.
                mRearrangeAtFirstItemDrag = false;
                triggerItemRearrange(mCurrentItemLocation, false);
            } else if (mAllowIconRearrange) {
                // For example, with a threshold of 10 and a 12 pixel move on either axis, a
                // rearrange is posted and the reference position is updated.
                if (pixelDeltaX > mPixelRearrangeThreshold
                        || pixelDeltaY > mPixelRearrangeThreshold) {
                    triggerItemRearrange(mCurrentItemLocation, true);
                    mPreviousX = topLeftX;
                    mPreviousY = topLeftY;
                    if (lockedPosition) {
                        // One rearrange is allowed in a locked cell; later ones wait until the
                        // cell or the overlap changes.
                        mAllowIconRearrange = false;
                    }
                }
            }
        }
    }

    @Override
    public void onResizeFramePressed(Item itemBeingResized, int page) {
        mLargeMoveStarted = false;
        mLargeItemMoveManager.onResizeFramePressed(itemBeingResized, page);
    }

    @Override
    public void onResizeFrameResized(ItemLocation resizeFrameLocation) {
        mLargeMoveStarted = false;
        mLargeItemMoveManager.onResizeFrameResized(resizeFrameLocation);
    }

    @Override
    public void onItemFolderOverlapped() {
        if (isCurrentItemLarge()) {
            mLargeItemMoveManager.onItemFolderOverlapped();
        } else {
            // cancel any triggered rearrange since a folder is about to be created
            mAllowIconRearrange = true;
            mCancel = false;
            // Drops any posted pack so that no rearrange runs while a folder may form.
            mHandler.removeCallbacks(mPackItemRunnable);
        }
    }

    @Override
    public void registerListener(AutoMoveEventListener listener) {
        super.registerListener(listener);
        // Listeners are also registered with the large-item manager, so large-item moves reach
        // them too.
        mLargeItemMoveManager.registerListener(listener);
    }

    /**
     * Pack all items in a page to the top and rearrange so that all items around the specific
     * location will be rearranged to make room for the item which is being dragged.
     *
     * @param location the location of the item which is being dragged
     * @param page the page the location resides on
     */
    private void arrange(ItemLocation location, int page) {
        // Only single-cell targets hit on the right third, overlaps 7 to 9, insert after the
        // location.
        final boolean itemToAddAfterLocation = shouldAddItemAfterLocation(location, mItemOverlap);
        reserveLocationAndPackItemsOnPage(location, page, itemToAddAfterLocation);
    }

    /**
     * Restores the last rearrangement based on the item which is currently being dragged.
     *
     * @param toLocation the the current location of the item being dragged
     */
    private void restore(ItemLocation toLocation) {
        if (mCurrentItemLocation != null) {
            // Items on the current drag page are restored toward the given grid, or with no target
            // when it is null.
            List<Item> itemsAnimated = mItemMover.restore(
                    mDesktopModel.getItemsOnPage(mCurrentItemLocation.page),
                    toLocation != null ? toLocation.grid : null);

            // Only a non-empty restore marks items as moved, notifies listeners and writes the
            // model to storage.
            if (itemsAnimated != null && itemsAnimated.size() > 0) {
                mItemHasMoved = true;
                notifyItemsAutoMoved(itemsAnimated);
                mDesktopModel.writeModelToStorage();
            }
        }
    }

    private boolean shouldAddItemAfterLocation(ItemLocation location, int itemOverlap) {
        boolean addItemAfter = false;
        // Larger items always insert before the location.
        if (location != null && location.grid.colSpan <= 1 && location.grid.rowSpan <= 1) {
            switch (itemOverlap) {
                // overlaps on the right side of the overlapped item
                case 7:
                case 8:
                case 9:
                    addItemAfter = true;
                    break;
            }
        }
        return addItemAfter;
    }

    private void triggerItemRearrange(ItemLocation location, boolean postbacked) {
        // At most one pack runnable is pending; a new trigger replaces the older target.
        mHandler.removeCallbacks(mPackItemRunnable);
        mPackItemRunnable.set(location);
        if (postbacked) {
            // Delayed 100 ms on the handler thread; otherwise it runs at once on the calling
            // thread.
            mHandler.postDelayed(mPackItemRunnable, 100);
        } else {
            mPackItemRunnable.run();
        }
    }

    private void reserveLocationAndPackItemsOnPage(ItemLocation location, int page,
            boolean addItemAfterLocation) {
        GridRect gridLocation = location != null ? location.grid : null;
        // The location is reserved before packing, so the pack keeps that area free; a null
        // location reserves nothing.
        mItemMover.reserveLocation(gridLocation, addItemAfterLocation);
        List<Item> items = mItemMover.packItems(mDesktopModel.getItemsOnPage(page), true);
        if (items != null && items.size() > 0) {
            mItemHasMoved = true;
            notifyItemsAutoMoved(items);
        }
    }

    private ItemLocation getUpdatedLocation(ItemLocation oldLocation, ItemLocation newLocation) {
        if (newLocation != null) {
            if (oldLocation == null) {
                // Placeholder that the following set overwrites entirely.
                oldLocation = new ItemLocation(-1, -1);
            }
            oldLocation.set(newLocation);
            return oldLocation;
        }
        // A null new location yields null and leaves the old object unchanged.
        return null;
    }

    private boolean isLocationLarge(ItemLocation itemLocation) {
        return itemLocation != null && (itemLocation.grid.colSpan > 1 || itemLocation.grid.rowSpan > 1);
    }

    private boolean isCurrentItemLarge() {
        // The && binds tighter than ||: large if the item's own location or the tracked drag
        // location spans more than one cell.
        return mCurrentItem != null && isLocationLarge(mCurrentItem.getLocation())
                || isLocationLarge(mCurrentItemLocation);
    }

    private class PackItemRunnable implements Runnable {
        private ItemLocation toLocation;

        private void set(ItemLocation toLocation) {
            this.toLocation = toLocation;
        }

        @Override
        public void run() {
            // A cancel wins over a target: restore happens even when a location was set.
            if (mCancel) {
                restore(toLocation);
            } else if (toLocation != null) {
                arrange(toLocation, toLocation.page);
            }

        }
    }
}

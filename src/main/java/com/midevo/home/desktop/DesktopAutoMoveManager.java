/*
 * Shifts desktop items out of the way while another item is dragged or a widget frame is resized,
 * and puts them back when their old spots free up. At drag or resize start it snapshots the page's
 * items, largest area first, together with copies of their locations. Each later drag or resize
 * event updates the shared dragged location and direction, then posts delayed messages to a
 * handler. The handler runs the overlap-and-move pass, a restore pass, or, after a page change, a
 * forced restore followed by a new snapshot. All passes work on the manager's fields, so
 * onItemDragStarted or onResizeFramePressed must run before the events that follow it.
 */
package com.midevo.home.desktop;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.LongSparseArray;
import android.view.ViewConfiguration;

import com.midevo.grid.Grid;
import com.midevo.grid.GridRect;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.itemorganizer.ItemMoveManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manager for auto-moving items on the desktop when dragging an item or resizing a widget frame.
 */
public class DesktopAutoMoveManager extends ItemMoveManager {

    /**
     * Marker for "no dragged location". It is copied into mDraggedItemLocation on construction,
     * reset and drag start; at drag start its page is then overwritten with the real page.
     */
    public static final ItemLocation INVALID_ITEM_LOCATION = new ItemLocation(Integer.MAX_VALUE, -1);

    /**
     * Orders items by grid area, largest first, so bigger items come first in mItemsOnPage and in
     * every pass over it. Example: a 2x2 item (area 4) and a 1x3 item (area 3) give 3 - 4 = -1, so
     * the 2x2 item sorts first.
     */
    private static final Comparator<Item> sAreaComparator = new Comparator<Item>() {

        @Override
        public int compare(final Item item1, final Item item2) {
            final ItemLocation itemLocation1 = item1.getLocation();
            final ItemLocation itemLocation2 = item2.getLocation();
            // If either location is null, the order doesn't matter
            int comparator = 0;
            if (itemLocation1 != null && itemLocation2 != null) {
                final GridRect rect1 = itemLocation1.grid;
                final GridRect rect2 = itemLocation2.grid;
                final int area1 = rect1.colSpan * rect1.rowSpan;
                final int area2 = rect2.colSpan * rect2.rowSpan;
                // Make sort in descending order.
                comparator = area2 - area1;
            }
            return comparator;
        }
    };

    private final Grid mGrid;
    private final DesktopModel mModel;
    private final DesktopAutoMover mAutoMover;

    /**
     * Single mutable instance that is updated in place and never reassigned, so it can be added by
     * reference to occupied-location lists.
     */
    private final ItemLocation mDraggedItemLocation;
    private final int mTouchSlop;
    /**
     * Snapshot of the current page's items; auto-move and restore change their locations in place.
     */
    private final List<Item> mItemsOnPage;
    /**
     * Unique id mapped to a copy of each item's location at snapshot time; this is the spot that
     * restore passes move items back to.
     */
    private final LongSparseArray<ItemLocation> mItemLocationMap;
    private AutoMoveHandler mHandler;

    /**
     * Stays true until reset, drag start or resize press clears it, even if items are later
     * restored.
     */
    private boolean mHasMovedItems = false;
    private int mPreviousX;
    private int mPreviousY;
    /**
     * Carries over between events and changes only when a move is large enough. Both the
     * single-item and group moves receive it.
     */
    private DragDirection mDragDirection = DragDirection.UP;

    public enum DragDirection {
        UP, DOWN, LEFT, RIGHT
    }

    /**
     * Constructor.
     * @param context The Context.
     * @param desktopGrid The {@link Grid}.
     * @param model The currently loaded {@link DesktopModel}.
     */
    public DesktopAutoMoveManager(final Context context, final Grid desktopGrid,
            final DesktopModel model) {
        mGrid = desktopGrid;
        mModel = model;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mDraggedItemLocation = ItemLocation.copy(INVALID_ITEM_LOCATION);
        mAutoMover = new DesktopAutoMover(mGrid);
        mItemLocationMap = new LongSparseArray<ItemLocation>();
        mItemsOnPage = new ArrayList<Item>();
        setAutoMoveHandler(new AutoMoveHandler(this));
    }

    /**
     * Replaces the handler that the constructor installs; every later post and removal goes to
     * this handler.
     */
    void setAutoMoveHandler(AutoMoveHandler handler) {
        mHandler = handler;
    }

    /**
     * Release any resources associated with this object.
     */
    @Override
    public void onDestroy() {
        // Drops every pending message, so no pass runs against the lists that are cleared next.
        mHandler.removeCallbacksAndMessages(null);
        mItemLocationMap.clear();
        mItemsOnPage.clear();
        mListeners.clear();
    }

    /**
     * Unlike onDestroy, listeners are kept so the manager can serve another drag; mDragDirection
     * is left as it is.
     */
    @Override
    public void reset() {
        mHandler.removeCallbacksAndMessages(null);
        mDraggedItemLocation.set(INVALID_ITEM_LOCATION);
        mHasMovedItems = false;
        mPreviousX = 0;
        mPreviousY = 0;
        mItemLocationMap.clear();
        mItemsOnPage.clear();
    }

    @Override
    public boolean hasMovedItems() {
        return mHasMovedItems;
    }

    @Override
    public void cancelAutoMove() {
        // Drops pending move and restore work and queues one non-forced restore, so items
        // overlapping the dragged location stay where they are.
        mHandler.removeMessages(MSG_AUTO_MOVE);
        mHandler.removeMessages(MSG_RESTORE_LOCATIONS);
        mHandler.sendEmptyMessage(MSG_RESTORE_LOCATIONS);
    }

    /**
     * Clearing both collections first drops entries from a previously snapshotted page. Copies are
     * stored so later in-place moves do not change the saved values.
     */
    private void saveLocations(int page) {
        mItemsOnPage.clear();
        mItemsOnPage.addAll(mModel.getItemsOnPage(page));
        Collections.sort(mItemsOnPage, sAreaComparator);
        mItemLocationMap.clear();
        for (Item item : mItemsOnPage) {
            mItemLocationMap.put(item.getUniqueId(), ItemLocation.copy(item.getLocation()));
        }
    }

    /**
     * With force, every item whose location differs from its saved one goes back at once.
     * Otherwise an item goes back only if neither spot touches the dragged location and its saved
     * spot is free of the other items. Listeners hear only about items that actually moved.
     */
    @Override
    public void restoreLocationsIfNeeded(boolean force) {
        List<Item> restoredItems = new ArrayList<Item>();
        for (Item item : mItemsOnPage) {
            final ItemLocation storedLocation = mItemLocationMap.get(item.getUniqueId());
            final ItemLocation currentLocation = item.getLocation();
            if (storedLocation != null && !storedLocation.equals(currentLocation)) {
                if (force) {
                    currentLocation.set(storedLocation);
                    restoredItems.add(item);
                } else {
                    // Only restore when neither location involves the dragged item.
                    if (!storedLocation.overlaps(mDraggedItemLocation)
                            && !currentLocation.overlaps(mDraggedItemLocation)) {
                        // The dragged location is left out of this list because the overlap checks
                        // above already exclude it.
                        List<ItemLocation> occupiedLocations = new ArrayList<ItemLocation>();
                        for (Item i : mItemsOnPage) {
                            occupiedLocations.add(i.getLocation());
                        }
                        // The item's own current spot is removed so it cannot block a return to a
                        // saved spot it partly covers.
                        occupiedLocations.remove(item.getLocation());
                        if (DesktopAutoMover.isLocationVacant(storedLocation, occupiedLocations, null,
                                mGrid)) {
                            currentLocation.set(storedLocation);
                            restoredItems.add(item);
                        }
                        occupiedLocations.clear();
                    }
                }
            }
        }
        if (!restoredItems.isEmpty()) {
            notifyItemsAutoMoved(restoredItems);
        }
    }

    /**
     * Pending work from an earlier gesture is dropped before the new snapshot is taken.
     */
    @Override
    public void onItemDragStarted(final int x, final int y, final int page,
            final Item draggedItem) {
        mHandler.removeCallbacksAndMessages(null);
        mDraggedItemLocation.set(INVALID_ITEM_LOCATION);
        mDraggedItemLocation.page = page;
        mHasMovedItems = false;
        mPreviousX = x;
        mPreviousY = y;
        saveLocations(page);
    }

    @Override
    public void onItemDragged(final int x, final int y, final ItemLocation draggedLocation,
            int itemOverlap) {
        // Work is scheduled only when the dragged location really changed, not on every touch
        // event.
        if (!mDraggedItemLocation.equals(draggedLocation)) {
            int oldPage = mDraggedItemLocation.page;
            mDraggedItemLocation.set(draggedLocation);
            // Ensure that item will not overlap when moving to another page.
            if (oldPage != draggedLocation.page) {
                mHandler.removeMessages(MSG_POST_PAGE_CHANGE);
                // A short delay posts the page-change pass, which force-restores the old page
                // before taking a snapshot of the new one.
                mHandler.sendEmptyMessageDelayed(MSG_POST_PAGE_CHANGE, 5);
            } else {
                mHandler.removeMessages(MSG_RESTORE_LOCATIONS);
                // On the same page, items that are no longer covered get a chance to go home
                // straight away.
                mHandler.sendEmptyMessage(MSG_RESTORE_LOCATIONS);
            }
        }
        final int xMovement = Math.abs(x - mPreviousX);
        final int yMovement = Math.abs(y - mPreviousY);
        // Check if the drag mainly has horizontal or vertical direction.
        if (xMovement > mTouchSlop || yMovement > mTouchSlop) {
            // mPreviousX/Y are updated on every event, so the direction changes only when one step
            // exceeds the slop. Example: with a slop of 24, a step from (100,100) to (130,110)
            // gives 30 > 24 and 30 > 10 with x growing, so RIGHT.
            if (xMovement > yMovement) {
                mDragDirection = (x > mPreviousX) ? DragDirection.RIGHT : DragDirection.LEFT;
            } else {
                mDragDirection = (y > mPreviousY) ? DragDirection.DOWN : DragDirection.UP;
            }
        }
        // Example: a slop of 24 gives max(1, 1) = 1, so a 2-pixel step already counts. Each such
        // step pushes the auto-move back another 200 ms, so it runs only after the drag rests.
        final int movementThreshold = Math.max(mTouchSlop / 20, 1);
        if (xMovement > movementThreshold || yMovement > movementThreshold) {
            mHandler.removeMessages(MSG_AUTO_MOVE);
            mHandler.sendEmptyMessageDelayed(MSG_AUTO_MOVE, 200);
        }
        mPreviousX = x;
        mPreviousY = y;
    }

    @Override
    public void onResizeFramePressed(final Item widgetItem, int page) {
        mHandler.removeCallbacksAndMessages(null);
        // The frame starts at the widget's own spot, so the first resize compares against the
        // widget's current location.
        mDraggedItemLocation.set(widgetItem.getLocation());
        mHasMovedItems = false;
        saveLocations(page);
        // The widget will always overlap itself, so it's necessary to remove the original
        // locations of the widget item.
        mItemLocationMap.remove(widgetItem.getUniqueId());
        // Without this the widget would be treated as overlapped by its own frame and pushed away.
        mItemsOnPage.remove(widgetItem);
    }

    @Override
    public void onResizeFrameResized(final ItemLocation frameLocation) {
        if (!mDraggedItemLocation.equals(frameLocation)) {
            final GridRect oldGridRect = mDraggedItemLocation.grid;
            final GridRect newGridRect = frameLocation.grid;
            // A change of origin decides the direction; if only the spans changed, the span change
            // decides it. Rows win ties in both cases.
            boolean isMoving = newGridRect.col != oldGridRect.col
                    || newGridRect.row != oldGridRect.row;
            if (isMoving) {
                final int rowDelta = newGridRect.row - oldGridRect.row;
                final int colDelta = newGridRect.col - oldGridRect.col;
                // Example: the origin moving from row 2, col 1 to row 3, col 1 gives rowDelta 1
                // and colDelta 0, so DOWN.
                if (rowDelta != 0 && Math.abs(rowDelta) >= Math.abs(colDelta)) {
                    mDragDirection = (rowDelta > 0) ? DragDirection.DOWN : DragDirection.UP;
                } else if (colDelta != 0 && Math.abs(colDelta) >= Math.abs(rowDelta)) {
                    mDragDirection = (colDelta > 0) ? DragDirection.RIGHT : DragDirection.LEFT;
                }
            } else {
                final int rowSpanDelta = newGridRect.rowSpan - oldGridRect.rowSpan;
                final int colSpanDelta = newGridRect.colSpan - oldGridRect.colSpan;
                // Example: a 2x2 frame growing to colSpan 3 gives rowSpanDelta 0, so the column
                // branch yields RIGHT; shrinking yields LEFT or UP.
                if (rowSpanDelta != 0 && Math.abs(rowSpanDelta) >= Math.abs(colSpanDelta)) {
                    mDragDirection = (rowSpanDelta > 0) ? DragDirection.DOWN : DragDirection.UP;
                } else if (colSpanDelta != 0 && Math.abs(colSpanDelta) >= Math.abs(rowSpanDelta)) {
                    mDragDirection = (colSpanDelta > 0) ? DragDirection.RIGHT : DragDirection.LEFT;
                }
            }
            mDraggedItemLocation.set(frameLocation);
            mHandler.removeMessages(MSG_AUTO_MOVE);
            // The restore is posted at 50 ms and the move at 200 ms, so uncovered items go home
            // before covered ones are pushed away. Both delays restart on every change.
            mHandler.sendEmptyMessageDelayed(MSG_AUTO_MOVE, 200);
            mHandler.removeMessages(MSG_RESTORE_LOCATIONS);
            mHandler.sendEmptyMessageDelayed(MSG_RESTORE_LOCATIONS, 50);
        }
    }

    /**
     * Results follow snapshot order, so the largest overlapped items come first.
     */
    private List<Item> getOverlappedItems() {
        List<Item> overlappedItems = new ArrayList<Item>();
        for (Item item : mItemsOnPage) {
            ItemLocation currentLocation = item.getLocation();
            if (mDraggedItemLocation.overlaps(currentLocation)) {
                overlappedItems.add(item);
            }
        }
        return overlappedItems;
    }

    /**
     * Occupied spots are all snapshot items plus the dragged location, minus the overlapped items
     * being placed. An overlapped item first tries its saved spot; otherwise a copy of its
     * location is queued. mAutoMover works on the copies, and only on success is each copy written
     * back into the live location under its key.
     */
    private boolean autoMoveOverlappedItems(final List<Item> overlappedItems) {
        boolean hasMovedItems = false;
        final List<ItemLocation> occupiedLocations = new ArrayList<ItemLocation>();
        for (Item item : mItemsOnPage) {
            occupiedLocations.add(item.getLocation());
        }
        occupiedLocations.add(mDraggedItemLocation);
        for (Item overlappedItem : overlappedItems) {
            occupiedLocations.remove(overlappedItem.getLocation());
        }
        final Map<ItemLocation, ItemLocation> locationsToMoveMap =
                new HashMap<ItemLocation, ItemLocation>();
        for (Item overlappedItem : overlappedItems) {
            final ItemLocation overlappedLocation = overlappedItem.getLocation();
            final ItemLocation storedLocation = mItemLocationMap
                    .get(overlappedItem.getUniqueId());
            if (storedLocation != null && !storedLocation.equals(overlappedLocation)
                    && DesktopAutoMover.isLocationVacant(storedLocation, occupiedLocations,
                            null, mGrid)) {
                overlappedLocation.set(storedLocation);
                // The returned spot is marked occupied, so later items in this loop cannot claim
                // it.
                occupiedLocations.add(overlappedLocation);
                hasMovedItems = true;
            } else {
                locationsToMoveMap.put(overlappedLocation, ItemLocation.copy(overlappedLocation));
            }
        }
        final List<ItemLocation> locationsToMove = new ArrayList<ItemLocation>(
                locationsToMoveMap.values());
        boolean movingSuccess = false;
        // One queued item uses the single-item move. Several items first try a combined move, then
        // fall back to moving them one by one.
        switch (locationsToMove.size()) {
            case 0:
                break;
            case 1:
                movingSuccess = mAutoMover.move(locationsToMove.get(0), mDraggedItemLocation,
                        mDragDirection, occupiedLocations, null);
                break;
            default:
                movingSuccess = mAutoMover.move(mDraggedItemLocation, mDragDirection,
                        occupiedLocations, locationsToMove);
                if (!movingSuccess) {
                    // If mAutoMover can't find a good move for all items together, move one
                    // item at a time.
                    for (final ItemLocation locationToMove : locationsToMove) {
                        movingSuccess = mAutoMover.move(locationToMove, mDraggedItemLocation,
                                mDragDirection, occupiedLocations, null);
                        if (movingSuccess) {
                            // Each placed item now blocks the items after it.
                            occupiedLocations.add(locationToMove);
                        } else {
                            // Stopping here leaves movingSuccess false, so none of the queued
                            // copies are written back, including those placed before the failure.
                            break;
                        }
                    }
                }
                break;
        }
        if (movingSuccess) {
            final Set<Map.Entry<ItemLocation, ItemLocation>> locationsToMoveEntrySet =
                    locationsToMoveMap.entrySet();
            for (final Map.Entry<ItemLocation, ItemLocation> entry : locationsToMoveEntrySet) {
                final ItemLocation locationToMove = entry.getKey();
                final ItemLocation newLocation = entry.getValue();
                locationToMove.set(newLocation);
            }
            hasMovedItems = true;
        }
        // The result is true if any item went back to its saved spot, even when the queued move
        // failed.
        mHasMovedItems |= hasMovedItems;
        occupiedLocations.clear();
        locationsToMove.clear();
        locationsToMoveMap.clear();
        return hasMovedItems;
    }

    /**
     * Message codes for the three delayed passes.
     */
    private static final int MSG_AUTO_MOVE = 0;
    private static final int MSG_RESTORE_LOCATIONS = 1;
    private static final int MSG_POST_PAGE_CHANGE = 2;

    /**
     * Holds the manager weakly so queued messages don't keep it reachable; messages that arrive
     * after it is gone are ignored.
     */
    public static class AutoMoveHandler extends Handler {
        private final WeakReference<DesktopAutoMoveManager> mManager;

        public AutoMoveHandler(DesktopAutoMoveManager manager) {
            mManager = new WeakReference<DesktopAutoMoveManager>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            DesktopAutoMoveManager manager = mManager.get();
            if (manager == null) {
                return;
            }
            switch (msg.what) {
                case MSG_AUTO_MOVE:
                    List<Item> overlappedItems = manager.getOverlappedItems();
                    if (!overlappedItems.isEmpty()) {
                        boolean hasMovedItems = manager.autoMoveOverlappedItems(overlappedItems);
                        if (hasMovedItems) {
                            // Listeners get every overlapped item, whether it went back to its
                            // saved spot or was shifted by mAutoMover.
                            manager.notifyItemsAutoMoved(overlappedItems);
                        }
                    }
                    break;
                case MSG_RESTORE_LOCATIONS:
                    manager.restoreLocationsIfNeeded(false);
                    break;
                case MSG_POST_PAGE_CHANGE:
                    // The forced restore must run before saveLocations, because it still works on
                    // the old page's snapshot and saved locations.
                    manager.restoreLocationsIfNeeded(true);
                    manager.saveLocations(manager.mDraggedItemLocation.page);
                    break;
            }
        }
    }

}

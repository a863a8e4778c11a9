package com.midevo.home.itemorganizer;

import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * This abstract class is responsible for managing the movements of one or more {@link Item}s on the
 * desktop.
 */
public abstract class ItemMoveManager {

    /**
     * Listeners are notified in registration order; duplicates are allowed.
     */
    protected final List<AutoMoveEventListener> mListeners = new ArrayList<AutoMoveEventListener>();

    /**
     * Adds a listener which will be notified when items on the desktop are auto-moved
     * during the drag.
     *
     * @param listener an {@link AutoMoveEventListener} which should be registered
     */
    public void registerListener(AutoMoveEventListener listener) {
        // Null listeners are ignored, so notification never meets a null entry.
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    /**
     * Notifies all listeners that items have been automatically moved.
     *
     * @param items the items that have moved location
     */
    protected void notifyItemsAutoMoved(List<Item> items) {
        // A listener that registers another listener during this loop makes the ArrayList iterator
        // throw ConcurrentModificationException.
        for (AutoMoveEventListener listener : mListeners) {
            listener.onItemsAutoMoved(items);
        }
    }

    /**
     * Perform a cleanup of all necessary data.
     */
    public abstract void onDestroy();

    /**
     * Cancels the automatic movement of items. This method must be called if the drag ends in any
     * other way than dropping the icon against another item to form a folder.
     */
    public abstract void cancelAutoMove();

    /**
     * Perform a reset on the item move manager, e.g. if the drag was canceled some operations can
     * be stopped but the final restoring has to wait for a drag end event.
     */
    public abstract void reset();

    /**
     * Returns true if and only if any movement of other desktop items has occurred in order to make
     * space for the currently dragged item.
     * @return true if items has moved, otherwise false
     */
    public abstract boolean hasMovedItems();

    /**
     * Restores all desktop locations to the state before the dragging was started.
     */
    public abstract void restoreLocationsIfNeeded(boolean updateDb);

    /**
     * Default for managers that never push items off the page: nothing is handled.
     */
    public boolean handleItemOverflow() {
        return false;
    }

    /**
     * This method should be called when a drag event has started
     *
     * @param dragStartEventX the event x position of the drag start
     * @param dragStartEventY the event y position of the drag start
     * @param currentPage the currently visible page
     * @param item the drag item which has started moving
     */
    public abstract void onItemDragStarted(int dragStartEventX, int dragStartEventY,
            int currentPage, Item item);

    /**
     * This method should be called when a drag event has occurred. When a drag event occurs a
     * rearrange of items could be triggered.
     *
     * @param dragMoveEventX the event x position of the drag
     * @param dragMoveEventY the event y position of the drag
     * @param location the item location of the drag
     * @param itemOverlap an int defining how the current item overlaps the current icon
     */
    public abstract void onItemDragged(int dragMoveEventX, int dragMoveEventY,
            ItemLocation location, int itemOverlap);

    /**
     * Must be called when the user has long pressed an item in the resize mode, or when the resize
     * item frame is being dragged.
     *
     * @param itemBeingResized the item which is being resized using the resize frame
     * @param page the page which the resized item belongs to
     */
    public abstract void onResizeFramePressed(Item itemBeingResized, int page);

    /**
     * Must be called when the resize item frame has been moved.
     *
     * @param resizeFrameLocation the current location of the resize frame
     */
    public abstract void onResizeFrameResized(ItemLocation resizeFrameLocation);

    /**
     * Called when the dragged item overlaps an item in a way that may create a folder.
     */
    public void onItemFolderOverlapped() {
    }

    /**
     * Listener interface to be notified about all auto move events.
     */
    public interface AutoMoveEventListener {

        /**
         * A list of items have automatically been moved.
         *
         * @param items the items which have automatically been moved
         */
        void onItemsAutoMoved(List<Item> items);
    }

}

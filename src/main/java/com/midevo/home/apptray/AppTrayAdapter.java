/*
 * Feeds app tray items to the paged view from a PagedList whose pages hold columns times rows
 * items, while keeping an unchanged copy of the list it was last given. Drag reordering works
 * through a hole: pickup takes the item out of the list and records its slot, setHole and makeRoom
 * move the hole, and dropItem inserts the item at the hole (or back at its original slot),
 * compacts the list and clears the drag state. While a hole exists, getLocation and
 * getItemAtLocation shift every slot at or after it on the same page by one, so the hole stays
 * empty on screen. Views are built and refreshed by flat index, which PagedList maps to a page and
 * slot.
 */
package com.midevo.home.apptray;

import com.midevo.flix.components.Scene;
import com.midevo.grid.Grid;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.model.ResourceItem;
import com.midevo.home.presenter.PageViewBaseAdapter;
import com.midevo.home.ui.pageview.PageItemView;
import com.midevo.home.ui.pageview.PageItemViewFactory;
import com.midevo.home.ui.pageview.PageItemViewListener;
import com.midevo.home.ui.pageview.PageLocation;
import com.midevo.home.util.MathUtil;
import com.midevo.home.util.PagedList;
import com.midevo.home.util.PagedList.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppTrayAdapter extends PageViewBaseAdapter {

    private final Scene mScene;
    private final AppTrayModel mModel;

    /**
     * Grid size from updateConfiguration; their product is the capacity of a page.
     */
    private int mCols;
    private int mRows;

    /**
     * The page and slot left open during a drag; -1 means there is no hole.
     */
    private int mHolePage = -1;
    private int mHolePosition = -1;

    /**
     * Where the dragged item came from; used as the drop target when there is no hole and to tell
     * whether a drop moved the item.
     */
    private int mOriginalPage = -1;
    private int mOriginalPosition = -1;

    private final PagedList<Item> mPagedList;

    /**
     * The items exactly as last passed to setModelItems; reordering changes only the paged list.
     */
    private final List<Item> mOriginalItems = new ArrayList<Item>();

    private final PageItemViewListener mPageItemViewListener;

    /**
     * The item being dragged, which is kept out of the paged list for as long as the drag lasts.
     */
    private Item mPickedUpItem = null;

    public AppTrayAdapter(Scene scene,
            AppTrayModel model,
            Grid grid,
            PageItemViewListener onClickListener) {
        mScene = scene;
        mModel = model;
        updateConfiguration(grid);
        mPageItemViewListener = onClickListener;
        // updateConfiguration must run first, since the page capacity is taken from mCols * mRows.
        mPagedList = new PagedList<Item>(mCols * mRows);
    }

    /**
     * With ignoreLocation the items are simply appended in order; otherwise each item goes into
     * its stored page and slot, and the list is compacted afterwards. Both lists are cleared
     * first, so null input leaves them empty.
     */
    public void setModelItems(List<Item> items, boolean ignoreLocation) {
        mPagedList.clear();
        mOriginalItems.clear();

        if (items != null) {
            mOriginalItems.addAll(items);
            if (ignoreLocation) {
                for (Item listItem : items) {
                    mPagedList.addLast(listItem);
                }
            } else {
                for (Item listItem : items) {
                    ItemLocation loc = listItem.getLocation();
                    // Pages are added until the item's page exists, each filled with nulls up to
                    // capacity so set() has a slot to write; an item on page 2 of an empty list
                    // adds three pages.
                    while (mPagedList.getNumberOfPages() <= loc.page) {
                        int page = mPagedList.addPageLast();
                        for (int i = 0; i < mPagedList.getMaxPageSize(); ++i) {
                            mPagedList.addToPage(page, null);
                        }
                    }

                    mPagedList.set(loc.page, loc.position, listItem);
                }
                // Drops the null padding left in slots that no item claimed.
                mPagedList.removeGaps();
            }
        }

        // A reload during a drag must not bring the dragged item back into the list.
        if (mPickedUpItem != null) {
            mPagedList.remove(mPickedUpItem);
        }
    }

    public List<Item> getModelItems() {
        return Collections.unmodifiableList(mOriginalItems);
    }

    /**
     * Walks every page in order, writes each item's current page and slot back into its location,
     * and returns them as one flat list; the items themselves are changed.
     */
    public List<Item> removeHoles() {
        int pageCount = mPagedList.getNumberOfPages();
        List<Item> allItems = new ArrayList<Item>(mPagedList.size());

        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            int pageItemCount = mPagedList.getPageSize(pageIndex);
            for (int itemIndex = 0; itemIndex < pageItemCount; itemIndex++) {
                Item item = mPagedList.get(pageIndex, itemIndex);
                item.getLocation().page = pageIndex;
                item.getLocation().position = itemIndex;
                allItems.add(item);
            }
        }

        return allItems;
    }

    public void updateConfiguration(Grid grid) {
        mCols = grid.getNumCols();
        mRows = grid.getNumRows();
    }

    /**
     * @param page The specified page number. Must be >=0 && < availablePages
     * @return True if the specified page has no free spots left
     */
    public boolean isPageFull(int page) {
        int count = getNumberOfItemsOnPage(page);
        return (count == getMaxItems());
    }

    /**
     * @param page The specified page number. Must be >=0 && < availablePages
     * @return True if the specified page is empty
     */
    @Override
    public boolean isPageEmpty(int page) {
        return (getNumberOfItemsOnPage(page) == 0);
    }

    /**
     * The hole starts at the item's own location, which is also remembered as the original, so the
     * item's location must be current when this is called.
     */
    public void pickup(Item item) {
        mHolePage = item.getLocation().page;
        mHolePosition = item.getLocation().position;

        mOriginalPage = mHolePage;
        mOriginalPosition = mHolePosition;

        mPickedUpItem = item;

        mPagedList.remove(item);
        notifyContentChanged(); // We just removed an item
    }

    /**
     * Inserts at the hole, or at the original slot if there is no hole, and returns whether that
     * differs from the original. Example: an item picked from (0,5) leaves six items on the page;
     * a hole at (0,7) is clamped to (0,6), so the result is true.
     */
    public boolean dropItem(Item item) {
        int page = getHolePage();
        int position = getHolePosition();

        if (page == -1 && position == -1) {
            page = mOriginalPage;
            position = mOriginalPosition;
        }

        // A hole on the page just past the last one needs that page created before inserting.
        if (mPagedList.getNumberOfPages() == page) {
            mPagedList.addPageLast();
        }

        if (position > mPagedList.getPageSize(page)) {
            position = mPagedList.getPageSize(page);
        }

        // Computed after clamping, so a hole beyond the page end that clamps back to the original
        // slot counts as no move.
        boolean moved = position != mOriginalPosition || page != mOriginalPage;
        mPagedList.insert(page, position, item);
        mPagedList.removeGaps();
        // Drag state is reset only after the list has been compacted, so no stale hole shifts
        // later positions.
        removeEmptyPages();
        clearPickup();
        clearOriginalPickupPosition();

        return moved;
    }

    public void clearPickup() {
        mHolePage = -1;
        mHolePosition = -1;

        mPickedUpItem = null;
    }

    public void clearOriginalPickupPosition() {
        mOriginalPage = -1;
        mOriginalPosition = -1;
    }

    public boolean hasOriginalPickupPosition() {
        return mOriginalPage != -1 && mOriginalPosition != -1;
    }

    @Override
    public boolean isItemPickedUp(Item item) {
        return (mPickedUpItem != null && mPickedUpItem.equals(item));
    }

    /**
     * Fullness is checked before the hole moves. When the hole moves on a full page, the item in
     * the page's last slot no longer fits and is returned for the caller to deal with; otherwise
     * the result is null, and listeners are notified only when the hole moved.
     */
    public Item makeRoom(int page, int position) {
        Item spillOver = null;
        boolean isFull = isPageFull(page);
        boolean updated = setHole(page, position);
        if (updated) {
            if (isFull) {
                // The page is full, so its last item is pushed out by the hole
                spillOver = mPagedList.get(page, getMaxItems() - 1);

            }
            notifyContentChanged();
        }
        return spillOver;
    }

    public int addPage() {
        int pageIndex = mPagedList.addPageLast();
        return pageIndex;
    }

    /**
     * Only a page that holds no items is removed.
     */
    public void removeEmptyPage(int page) {
        if (isPageEmpty(page)) {
            mPagedList.removePage(page);
        }
    }

    public void removeEmptyPages() {
        for (int i = 0; i < mPagedList.getNumberOfPages(); i++) {
            removeEmptyPage(i);
        }
    }

    public int getItemsOnPage(int page) {
        return getNumberOfItemsOnPage(page);
    }

    /**
     * The page is clamped into the existing pages and the slot into 0..page size, so a hole may
     * sit just after the last item. With three pages and page 2 holding four items, (5,30) becomes
     * (2,4). Returns true only when the hole actually moved.
     */
    public boolean setHole(int page, int position) {
        boolean changed = false;
        int holePane = MathUtil.clamp(page, 0, mPagedList.getNumberOfPages() - 1);
        int holePaneLocation = MathUtil.clamp(position, 0, mPagedList.getPageSize(holePane));
        if (holePane != mHolePage || holePaneLocation != mHolePosition) {
            mHolePage = holePane;
            mHolePosition = holePaneLocation;

            changed = true;
        }

        return changed;
    }

    /**
     * Maps a slot on screen to an item: the hole slot gives null, and slots after it on the same
     * page read one slot earlier; with a hole at (0,2), slot (0,3) shows the list's (0,2).
     */
    public Item getItemAtLocation(int page, int pos) {
        Item item = null;

        if (page != mHolePage || pos != mHolePosition) {
            if (page == mHolePage && pos >= mHolePosition) {
                // Shift items that are in front of the reorder hole
                pos -= 1;
                pos = MathUtil.clamp(pos, 0, pos);
            }
            // Slots past the last page or past the page's items give null.
            if (mPagedList.getNumberOfPages() > page && mPagedList.getPageSize(page) > pos) {
                item = mPagedList.get(page, pos);
            }
        }

        return item;
    }

    public int getHolePage() {
        return mHolePage;
    }

    public int getHolePosition() {
        return mHolePosition;
    }

    @Override
    public void onModelItemChanged(Item item) {
        // Every entry equal to the changed item is reported by its unique id.
        for (Item itemInModel : mPagedList) {
            if (itemInModel.equals(item)) {
                notifyPageItemChanged(itemInModel.getUniqueId());
            }
        }
    }

    @Override
    public void onModelChanged() {
        notifyContentChanged();
    }

    @Override
    public void onModelOrderChanged() {
        notifyPageItemOrderChanged();
    }

    /**
     * @return The total number of items.
     */
    @Override
    public int getItemCount() {
        // Excludes the dragged item, which is not in the paged list during a drag.
        return mPagedList.size();
    }

    @Override
    public int getPageCount() {
        return mPagedList.getNumberOfPages();
    }

    @Override
    public int getMinimumNumberOfPages() {
        return AppTrayModel.getMinimumNumberOfPages();
    }

    @Override
    public int getMaximumNumberOfPages() {
        return Integer.MAX_VALUE;
    }

    /**
     * Get the {@link PageItemView} for the index if the index is valid, null otherwise.
     *
     * @param index The index of the requested view.
     * @return The {@link PageItemView} for the index if the index is valid, null otherwise.
     */
    @Override
    public PageItemView getItemView(int index) {
        // The flat index is mapped to a page and slot, and a new view is built for that item with
        // its resource and uninstall option.
        PageItemView view = null;

        if (index >= 0 && index < getItemCount()) {
            Location outLocation = new Location();
            mPagedList.mapLocation(index, outLocation);
            Item item = mPagedList.get(outLocation.pageIndex, outLocation.pageLocation);
            ResourceItem resourceItem = mModel.getResource(item);
            view = PageItemViewFactory.getFactory().createPageItemView(item, resourceItem, mScene,
                    mPageItemViewListener);

            refreshItemViewOptions(view, isUninstallOptionEnabled(item));
        }
        return view;
    }

    /**
     * Update an existing {@link PageItemView} with data from the item at the supplied index.
     *
     * @param pageItemView  The view to be updated, must not be null.
     * @param index         The index if the item to use when updating.
     */
    @Override
    public void updateItemView(PageItemView pageItemView, int index) {
        if (index >= 0 && index < getItemCount()) {
            Location outLocation = new Location();
            mPagedList.mapLocation(index, outLocation);
            Item item = mPagedList.get(outLocation.pageIndex, outLocation.pageLocation);
            ResourceItem resourceItem = mModel.getResource(item);
            PageItemViewFactory.getFactory().updatePageItemView(pageItemView, item, resourceItem);

            refreshItemViewOptions(pageItemView, isUninstallOptionEnabled(item));
        }
    }

    @Override
    public void releaseView(PageItemView view) {
        if (view != null) {
            view.release();
        }
    }

    @Override
    public void getLocation(final int index, PageLocation location) {
        // Maps a flat index to a page and slot, skips over the hole and lays the slot out row by
        // row, one cell per item. With 5 columns, slot 7 is column 2, row 1; with a hole at slot 3
        // of that page it moves to slot 8, column 3, row 1.
        Location loc = new Location();
        mPagedList.mapLocation(index, loc);
        int page = loc.pageIndex;
        int pos = loc.pageLocation;

        if (page == mHolePage && pos >= mHolePosition) {
            // Shift items that are in front of the reorder hole
            pos += 1;
        }

        location.page = page;
        location.col = pos % mCols;
        location.row = pos / mCols;

        location.colSpan = 1;
        location.rowSpan = 1;
    }

    @Override
    public int getDefaultPage() {
        return 0;
    }

    @Override
    public int getHomePage() {
        return 0;
    }

    @Override
    public int[] getPages() {
        int count = getPageCount();
        int[] pages = new int[count];
        for (int i = 0; i < count; i++) {
            pages[i] = i;
        }
        return pages;
    }

    @Override
    public long getItemId(int index) {
        Location loc = new Location();
        mPagedList.mapLocation(index, loc);
        Item item = mPagedList.get(loc.pageIndex, loc.pageLocation);
        // Integer.MIN_VALUE stands for an empty slot that has no item to take an id from.
        return item != null ? item.getUniqueId() : Integer.MIN_VALUE;
    }

    private int getMaxItems() {
        return mCols * mRows;
    }

    private int getNumberOfItemsOnPage(int page) {
        return mPagedList.getPageSize(page);
    }

    @Override
    public int getIndex(long uniqueId) {
        // Linear scan over all items that returns the first index with a matching id, or -1 if
        // none matches.
        int index = -1;
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemId(i) == uniqueId) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Gives false for an index at or beyond the item count instead of looking it up.
     */
    public boolean isUninstallOptionEnabled(int index) {
        // Ignore index data that is out of bounds.
        boolean uninstallOptionEnabled = false;
        if (index < mPagedList.size()) {
            Location location = new Location();
            mPagedList.mapLocation(index, location);
            Item item = mPagedList.get(location.pageIndex, location.pageLocation);
            uninstallOptionEnabled = isUninstallOptionEnabled(item);
        }
        return uninstallOptionEnabled;
    }

}

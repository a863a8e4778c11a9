package com.midevo.home.stage;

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
import com.midevo.home.util.LayoutUtils;

import java.util.List;

/**
 * The adapter for the Stage. Since the Stage does not have any paging capabilities, the methods
 * that are related to paging, pages, and pagination return fixed single-page values.
 */
public abstract class StageAdapter extends PageViewBaseAdapter {

    protected final StageModel mModel;
    protected final Scene mScene;
    protected int mCols;
    protected int mRows;
    /**
     * -1 means there is no hole. Otherwise, positions at or after the hole shift one slot forward.
     */
    protected int mHolePosition = -1;
    protected final PageItemViewListener mPageItemViewListener;
    protected boolean mLandscape = false;

    public StageAdapter(StageModel model, Scene scene, PageItemViewListener pageItemViewListener, Grid grid) {
        mModel = model;
        mScene = scene;
        mPageItemViewListener = pageItemViewListener;
        // This is called from the constructor, so the subclass's doConfigurationUpdate runs before
        // the subclass's own fields are initialized.
        updateConfiguration(grid);
    }

    @Override
    public int getItemCount() {
        return mModel.getCount();
    }

    @Override
    public int getPageCount() {
        return 1;
    }

    @Override
    public PageItemView getItemView(int position) {
        PageItemView view = null;
        // A position out of range, or a null model, returns a null view instead of throwing.
        if (mModel != null && 0 <= position && position < mModel.getCount()) {
            final ResourceItem resource = mModel.getResource(position);
            final Item item = mModel.getItem(position);
            view = PageItemViewFactory.getFactory().createPageItemView(item, resource, mScene, mPageItemViewListener);
            refreshItemViewOptions(view, isUninstallOptionEnabled(item));
        }
        return view;
    }

    @Override
    public void updateItemView(PageItemView pageItemView, int position) {
        final ResourceItem resource = mModel.getResource(position);
        final Item item = mModel.getItem(position);
        PageItemViewFactory.getFactory().updatePageItemView(pageItemView, item, resource);
        refreshItemViewOptions(pageItemView, isUninstallOptionEnabled(item));
    }

    @Override
    public void releaseView(PageItemView view) {
        if (view != null) {
            view.release();
        }
    }

    @Override
    public void getLocation(int position, PageLocation location) {
        Item item = mModel.getItem(position);
        ItemLocation loc = item.getLocation();
        location.page = loc.page;
        location.col = getCol(loc);
        location.row = getRow(loc);
        // Stage items always take one cell.
        location.colSpan = 1;
        location.rowSpan = 1;
    }

    public int getCol(ItemLocation location) {
        int position = getPosition(location);
        // Example: with 4 columns and a hole at 2, position 2 becomes slot 3, so column 3.
        return position % mCols;
    }

    public int getRow(ItemLocation location) {
        int position = getPosition(location);

        int row = position / mCols;
        if (mLandscape) {
            // Landscape flips the rows so that row 0 lands at the bottom. Example: with 4 rows,
            // row 0 maps to row 3.
            return Math.abs(row - (mRows - 1));
        } else {
            return row;
        }
    }

    private int getPosition(ItemLocation location) {
        int position = location.position;
        // The mHolePosition >= 0 check keeps the no-hole value -1 from shifting every position.
        if (position >= mHolePosition && mHolePosition >= 0) {
            position++;
        }
        return position;
    }

    @Override
    public int getDefaultPage() {
        return 0;
    }

    @Override
    public int[] getPages() {
        return new int[] { 0 };
    }

    @Override
    public long getItemId(int position) {
        return mModel.getItem(position).getUniqueId();
    }

    @Override
    public int getIndex(long itemUniqueId) {
        // This is a linear scan. It returns the first match, or -1 when the id is absent.
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemId(i) == itemUniqueId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onModelChanged() {
        notifyContentChanged();
    }

    @Override
    public void onModelItemChanged(Item item) {
        final List<Item> items = mModel.getItems();
        for (Item modelItem : items) {
            // Every model item equal to the changed one gets a notification, so duplicates are
            // each refreshed.
            if (modelItem.equals(item)) {
                notifyPageItemChanged(modelItem.getUniqueId());
            }
        }
    }

    @Override
    public void onModelOrderChanged() {
        notifyContentChanged();
    }

    @Override
    public int getMinimumNumberOfPages() {
        return 1;
    }

    @Override
    public int getMaximumNumberOfPages() {
        return 1;
    }

    @Override
    public boolean isItemPickedUp(Item item) {
        return false;
    }

    @Override
    public int getHomePage() {
        return 0;
    }

    @Override
    public boolean isPageEmpty(int page) {
        return mModel.isPageEmpty(page);
    }

    public void updateConfiguration(Grid grid) {
        mCols = grid.getNumCols();
        mRows = grid.getNumRows();
        // Orientation is read from the scene, so getRow's flip follows the current layout after
        // each update.
        mLandscape = LayoutUtils.useLandscapeLayout(mScene);
        doConfigurationUpdate(grid);
    }

    /**
     * Update logic for different stage layout. Called after the columns, rows and orientation have been updated.
     * @param grid The grid layout to update the model with.
     */
    protected abstract void doConfigurationUpdate(Grid grid);

    /**
     * Returns the item location at the given column and row.
     * @param col The column of the location to search on.
     * @param row The row of the location to search on.
     * @return The item location at the given column and row.
     */
    public abstract ItemLocation getLocationForColRow(int col, int row);

    /**
     * Adapters can add limitations on amount of apps in the stage.
     * @return True if unable to add more apps to the stage, else false.
     */
    public boolean isFull() {
        // An item count at or above the model's maximum counts as full.
        return getItemCount() >= mModel.getMaxNumberOfItems();
    }
}

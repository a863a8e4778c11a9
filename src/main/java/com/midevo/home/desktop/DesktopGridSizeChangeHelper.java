/*
 * Fits desktop items into a new desktop grid size. It counts how full each column and row is,
 * shrinks widgets toward their minimum spans, and then shifts or drops the items that still don't
 * fit. Calls must come in order: estimatePreviousGridSize bounds the old layout, then
 * calculateNeededSpaceAndScaleFixedSizeWidgets allocates and fills four count arrays and wraps
 * widgets as ResizableItem, then compressAndResizeItems shrinks widgets and moves items up and
 * left. The inner GridSizeCalculator keeps those arrays in step with every rect change, so each
 * rect edit first subtracts its old counts and then adds the new ones. Dropped items go to the
 * caller's modified list and are also removed from the list given to the constructor.
 */
package com.midevo.home.desktop;

import android.appwidget.AppWidgetProviderInfo;

import com.midevo.grid.GridRect;
import com.midevo.home.data.AdvWidgetItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.data.WidgetItem;
import com.midevo.home.ui.widget.AdvWidgetProviderInfo;
import com.midevo.home.ui.widget.HomeAdvWidgetManager;
import com.midevo.home.ui.widget.HomeAppWidgetManager;
import com.midevo.home.ui.widget.HomeWidgetManagerFactory;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class DesktopGridSizeChangeHelper {

    private final DesktopModel mDesktopModel;
    private final List<Item> mItems;
    private final GridSizeCalculator mGridSizeCalc;

    /**
     * Outer edges, exclusive, of the previous layout, set by estimatePreviousGridSize; they size
     * the count arrays.
     */
    private int mPreviousMaxCol;
    private int mPreviousMaxRow;

    /**
     * Per-column sum of the row spans of every item covering that column; compared with the
     * desktop row count to find overfull columns.
     */
    private int[] mMaxColSize = null;
    /**
     * Per-column sum of minimum row spans, counted only over each item's first minimum-column-span
     * columns, so it shows how low a column could go if every widget shrank to its minimum.
     */
    private int[] mMinColSize = null;
    /**
     * Row counterpart of mMaxColSize: the sum of the column spans of every item crossing each row.
     */
    private int[] mMaxRowSize = null;
    /**
     * Sum of minimum column spans, counted only over each item's first minimum-row-span rows.
     */
    private int[] mMinRowSize = null;

    /**
     * Keeps the four count arrays in step with rect changes; move and resize read the old rect, so
     * callers must call them before writing the new values into the rect.
     */
    private class GridSizeCalculator {

        /**
         * A null resizable means a fixed-size item, whose full spans also serve as its minimum, so
         * its max and min counts are equal.
         */
        public void add(GridRect rect, ResizableItem resizable) {
            if (resizable == null) {
                add(rect, rect.colSpan, rect.rowSpan);
            } else {
                add(rect, resizable.getMinColSpan(), resizable.getMinRowSpan());
            }
        }

        /**
         * Example: a rect at col 2 spanning 3 columns and 2 rows with a 1x1 minimum adds 2 to
         * mMaxColSize[2..4] but adds 1 only to mMinColSize[2].
         */
        public void add(GridRect rect, int minColSpan, int minRowSpan) {
            int i;
            for (i = rect.col; i < rect.col + rect.colSpan; i++) {
                mMaxColSize[i] += rect.rowSpan;
            }
            for (i = rect.col; i < rect.col + minColSpan; i++) {
                mMinColSize[i] += minRowSpan;
            }
            for (i = rect.row; i < rect.row + rect.rowSpan; i++) {
                mMaxRowSize[i] += rect.colSpan;
            }
            for (i = rect.row; i < rect.row + minRowSpan; i++) {
                mMinRowSize[i] += minColSpan;
            }
        }

        public void remove(GridRect rect, ResizableItem resizable) {
            if (resizable == null) {
                remove(rect, rect.colSpan, rect.rowSpan);
            } else {
                remove(rect, resizable.getMinColSpan(), resizable.getMinRowSpan());
            }
        }

        /**
         * Exact inverse of add; it only undoes counts correctly when given the same rect and
         * minimum spans that were added.
         */
        public void remove(GridRect rect, int minColSpan, int minRowSpan) {
            int i;
            for (i = rect.col; i < rect.col + rect.colSpan; i++) {
                mMaxColSize[i] -= rect.rowSpan;
            }
            for (i = rect.col; i < rect.col + minColSpan; i++) {
                mMinColSize[i] -= minRowSpan;
            }
            for (i = rect.row; i < rect.row + rect.rowSpan; i++) {
                mMaxRowSize[i] -= rect.colSpan;
            }
            for (i = rect.row; i < rect.row + minRowSpan; i++) {
                mMinRowSize[i] -= minColSpan;
            }
        }

        /**
         * Shifts the counts by dx columns and dy rows without touching rect itself; the caller
         * applies the same offsets to the rect afterwards.
         */
        public void move(GridRect rect, ResizableItem resizable, int dx, int dy) {
            int minColSpan;
            int minRowSpan;
            if (resizable == null) {
                minColSpan = rect.colSpan;
                minRowSpan = rect.rowSpan;
            } else {
                minColSpan = resizable.getMinColSpan();
                minRowSpan = resizable.getMinRowSpan();
            }
            remove(rect, minColSpan, minRowSpan);
            GridRect newRect = new GridRect(rect);
            newRect.col += dx;
            newRect.row += dy;
            add(newRect, minColSpan, minRowSpan);
        }

        /**
         * Positive left or top trims the rect from its start, while right and bottom are added to
         * the far edge, so negative values shrink it. Example: colSpan 4 with right -2 gives
         * colSpan 2 at the same col. Only widgets have minimum spans here, so a null resizable is
         * rejected.
         */
        public void resize(GridRect rect, ResizableItem resizable, int top, int left, int bottom,
                int right) {
            if (resizable == null) {
                throw new IllegalArgumentException();
            }
            int minColSpan = resizable.getMinColSpan();
            int minRowSpan = resizable.getMinRowSpan();
            remove(rect, minColSpan, minRowSpan);
            GridRect newRect = new GridRect(rect);
            if (left > 0) {
                newRect.col += left;
                newRect.colSpan -= left;
            }
            if (top > 0) {
                newRect.row += top;
                newRect.rowSpan -= top;
            }
            newRect.colSpan += right;
            newRect.rowSpan += bottom;

            add(newRect, minColSpan, minRowSpan);
        }
    }

    /**
     * Sorts by column ascending and, within a column, by row descending, so lower items come
     * first: (col 0, row 3), (col 0, row 1), (col 1, row 0). An item with no location compares
     * equal to everything.
     */
    private final Comparator<Item> mLeftToRightBottomToTopComparator = new Comparator<Item>() {

        @Override
        public int compare(Item lhs, Item rhs) {
            int result;
            ItemLocation lhsLoc = lhs.getLocation();
            ItemLocation rhsLoc = rhs.getLocation();
            if (lhsLoc == null || rhsLoc == null) {
                result = 0;
            } else {
                GridRect lhsRect = lhsLoc.grid;
                GridRect rhsRect = rhsLoc.grid;
                if (rhsRect.col == lhsRect.col) {
                    if (rhsRect.row == lhsRect.row) {
                        result = 0;
                    } else if (rhsRect.row > lhsRect.row) {
                        result = 1;
                    } else {
                        result = -1;
                    }
                } else if (rhsRect.col > lhsRect.col) {
                    result = -1;
                } else {
                    result = 1;
                }
            }
            return result;
        }
    };

    /**
     * Sorts by column descending and, within a column, by row ascending; an item with no location
     * compares equal to everything.
     */
    private final Comparator<Item> mRightToLeftTopToBottomComparator = new Comparator<Item>() {

        @Override
        public int compare(Item lhs, Item rhs) {
            int result;
            ItemLocation lhsLoc = lhs.getLocation();
            ItemLocation rhsLoc = rhs.getLocation();
            if (lhsLoc == null || rhsLoc == null) {
                result = 0;
            } else {
                GridRect lhsRect = lhsLoc.grid;
                GridRect rhsRect = rhsLoc.grid;
                if (rhsRect.col == lhsRect.col) {
                    if (rhsRect.row == lhsRect.row) {
                        result = 0;
                    } else if (rhsRect.row > lhsRect.row) {
                        result = -1;
                    } else {
                        result = 1;
                    }
                } else if (rhsRect.col > lhsRect.col) {
                    result = 1;
                } else {
                    result = -1;
                }
            }
            return result;
        }
    };

    /**
     * items is kept by reference; estimatePreviousGridSize scans it and removeItemWithUniqueId
     * takes dropped items out of it.
     */
    public DesktopGridSizeChangeHelper(DesktopModel desktopModel, List<Item> items) {
        super();
        mDesktopModel = desktopModel;
        mItems = items;
        mGridSizeCalc = new GridSizeCalculator();
    }

    private int getDesktopColSpan() {
        return mDesktopModel.getColumnSpan();
    }

    private int getDesktopRowSpan() {
        return mDesktopModel.getRowSpan();
    }

    private List<Item> getItems() {
        return mItems;
    }

    /**
     * Takes the larger of the desktop size and the furthest item edge in each direction. Example:
     * a 4-column desktop with an item at col 3 spanning 2 gives mPreviousMaxCol 5. Every item must
     * have a location here.
     */
    public void estimatePreviousGridSize() {
        mPreviousMaxCol = getDesktopColSpan();
        mPreviousMaxRow= getDesktopRowSpan();
        for (Item item : getItems()) {
            GridRect rect = item.getLocation().grid;
            if (rect.col + rect.colSpan > mPreviousMaxCol) {
                mPreviousMaxCol = rect.col + rect.colSpan;
            }
            if (rect.row + rect.rowSpan > mPreviousMaxRow) {
                mPreviousMaxRow = rect.row + rect.rowSpan;
            }
        }
    }

    /**
     * A positive minimum caps the default span; zero or less means no minimum is given. Example:
     * default 4 with min 2 gives 2; default 4 with min 0 gives 4.
     */
    private int getMinSpan(int defaultSpan, int minSpanValue) {
        int minSpan;
        if (minSpanValue > 0) {
            minSpan = Math.min(defaultSpan, minSpanValue);
        } else {
            minSpan = defaultSpan;
        }
        return minSpan;
    }

    /**
     * The iterator must be positioned on widget; the widget leaves the caller's list, is reported
     * as modified and is removed from the constructor's list.
     */
    private void removeAppWidget(Iterator<Item> iterator, List<Item> modifiedItems,
            WidgetItem widget) {
        iterator.remove();
        modifiedItems.add(widget);
        removeItemWithUniqueId(widget.getUniqueId());
    }

    /**
     * Grows the rect up to the widget's needed span on each axis, or drops the widget when that
     * span exceeds the desktop. A widget that stays is counted in the calculator and wrapped as a
     * ResizableItem, with the needed span as its minimum. Returns true when the rect changed or
     * the widget was dropped.
     */
    private boolean calculateSpaceForAppWidget(WidgetItem widget, HomeAppWidgetManager manager,
            GridRect rect, List<Item> modifiedItems, Iterator<Item> iterator,
            List<ResizableItem> resizableItems) {
        boolean changed = false;
        int widgetId = widget.getAppWidgetId();
        int[] minSpan;
        int[] defaultSpan;
        try {
            // Index 0 is read as the column span and index 1 as the row span.
            minSpan = manager.getMinimumSpanXY(widgetId);
            defaultSpan = manager.getDefaultSpanXY(widgetId);
        } catch (IllegalArgumentException e) {
            // Span info unavailable, drop the widget
            removeAppWidget(iterator, modifiedItems, widget);
            return true;
        }
        int availableColSize;
        int availableRowSize;
        // Example: default 3, minimum 2 and a 1-column rect on a 4-column desktop: the needed 2 is
        // more than 1, so the rect grows to 2 columns; on a 1-column desktop the widget is dropped
        // instead.
        availableColSize = getMinSpan(defaultSpan[0], minSpan[0]);
        if (availableColSize > rect.colSpan) {
            if (availableColSize > getDesktopColSpan()) {
                removeAppWidget(iterator, modifiedItems, widget);
                changed = true;
                return changed;
            } else {
                rect.colSpan = availableColSize;
                changed = true;
            }
        }
        availableRowSize = getMinSpan(defaultSpan[1], minSpan[1]);
        // The column span may already have grown above; if this check drops the widget, it is
        // dropped with that growth and is never added to the calculator.
        if (availableRowSize > rect.rowSpan) {
            if (availableRowSize > getDesktopRowSpan()) {
                removeAppWidget(iterator, modifiedItems, widget);
                changed = true;
                return changed;
            } else {
                rect.rowSpan = availableRowSize;
                changed = true;
            }
        }
        // Each rect now spans at least the needed size on both axes, so the recorded minimums
        // never exceed the spans.
        mGridSizeCalc.add(rect, availableColSize, availableRowSize);
        resizableItems.add(new ResizableItem(widget, availableColSize, availableRowSize));
        return changed;
    }

    /**
     * Same role as calculateSpaceForAppWidget, but sizes come from the provider info, whose width
     * and height fields are used directly as cell counts; a missing provider drops the widget.
     */
    private boolean calculateSpaceForAdvWidget(AdvWidgetItem advWidget,
            HomeAdvWidgetManager manager, GridRect rect, List<Item> modifiedItems,
            Iterator<Item> iterator, List<ResizableItem> resizableItems) {
        boolean changed = false;
        AdvWidgetProviderInfo providerInfo = manager.loadAdvWidgetProviderInfo(
                        advWidget.getPackageName(), advWidget.getClassName());
        if (providerInfo == null) {
            changed = true;
            iterator.remove();
            modifiedItems.add(advWidget);
            // Takes the widget out of the constructor's list by object rather than by unique id.
            getItems().remove(advWidget);
        } else {
            int currColSize;
            int currRowSize;
            // A horizontally resizable widget only grows to its smallest allowed width; a
            // non-resizable one is set to exactly minWidth, which may also shrink the rect.
            if ((providerInfo.resizeMode & AppWidgetProviderInfo.RESIZE_HORIZONTAL)
                    == AppWidgetProviderInfo.RESIZE_HORIZONTAL) {
                if (providerInfo.minResizeWidth > 0) {
                    // Example: minWidth 3 with minResizeWidth 2 gives 2; with minResizeWidth 0 it
                    // gives 3.
                    currColSize = Math.min(providerInfo.minWidth, providerInfo.minResizeWidth);
                } else {
                    currColSize = providerInfo.minWidth;
                }
                if (currColSize > rect.colSpan) {
                    changed = true;
                    rect.colSpan = currColSize;
                }
            } else {
                currColSize = providerInfo.minWidth;
                if (currColSize != rect.colSpan) {
                    changed = true;
                    rect.colSpan = currColSize;
                }
            }
            // Clamps only the recorded minimum to the desktop width; the rect keeps its span, so
            // compression can later shrink it down to this value.
            if (currColSize > getDesktopColSpan()) {
                changed = true;
                currColSize = getDesktopColSpan();
            }
            if ((providerInfo.resizeMode & AppWidgetProviderInfo.RESIZE_VERTICAL)
                    == AppWidgetProviderInfo.RESIZE_VERTICAL) {
                if (providerInfo.minResizeHeight > 0) {
                    currRowSize = Math.min(providerInfo.minHeight, providerInfo.minResizeHeight);
                } else {
                    currRowSize = providerInfo.minHeight;
                }
                if (currRowSize > rect.rowSpan) {
                    changed = true;
                    rect.rowSpan = currRowSize;
                }
            } else {
                currRowSize = providerInfo.minHeight;
                if (currRowSize != rect.rowSpan) {
                    changed = true;
                    rect.rowSpan = currRowSize;
                }
            }
            if (currRowSize > getDesktopRowSpan()) {
                changed = true;
                currRowSize = getDesktopRowSpan();
            }
            mGridSizeCalc.add(rect, currColSize, currRowSize);
            resizableItems.add(new ResizableItem(advWidget, currColSize, currRowSize));
        }
        return changed;
    }

    /**
     * Must follow estimatePreviousGridSize, because the arrays are sized from its results; twice
     * the previous extent leaves room for rects that grow here. Items with a negative col or row
     * are dropped first. Widgets are scaled by the helpers above, and every other item is counted
     * with its full spans as its minimum. Fills resizableItems for compressAndResizeItems.
     */
    public boolean calculateNeededSpaceAndScaleFixedSizeWidgets(List<Item> items,
            List<Item> modifiedItems, List<ResizableItem> resizableItems) {
        boolean modelChanged = false;
        HomeAppWidgetManager appWidgetMgr = HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
        HomeAdvWidgetManager advWidgetMgr = HomeWidgetManagerFactory
                .getHomeAdvWidgetManagerInstance();
        mMaxColSize = new int[mPreviousMaxCol * 2];
        mMinColSize = new int[mPreviousMaxCol * 2];
        mMaxRowSize = new int[mPreviousMaxRow * 2];
        mMinRowSize = new int[mPreviousMaxRow * 2];
        Iterator<Item> iterator = items.iterator();
        while (iterator.hasNext()) {
            Item item = iterator.next();
            GridRect rect = item.getLocation().grid;
            boolean removeItem = rect.col < 0 || rect.row < 0;
            if (removeItem) {
                modelChanged = true;
                iterator.remove();
                modifiedItems.add(item);
                removeItemWithUniqueId(item.getUniqueId());
                continue;
            }
            // Either manager may be null; a widget of that type then falls through and is counted
            // as a fixed item.
            if (appWidgetMgr != null && item instanceof WidgetItem) {
                WidgetItem widget = (WidgetItem)item;
                modelChanged |= calculateSpaceForAppWidget(widget, appWidgetMgr, rect,
                        modifiedItems, iterator, resizableItems);
            } else if (advWidgetMgr != null && item instanceof AdvWidgetItem) {
                AdvWidgetItem advWidget = (AdvWidgetItem)item;
                modelChanged |= calculateSpaceForAdvWidget(advWidget, advWidgetMgr, rect,
                        modifiedItems, iterator, resizableItems);
            } else {
                // Fixed items get no ResizableItem, so compression never changes them.
                mGridSizeCalc.add(rect, rect.colSpan, rect.rowSpan);
            }
        }
        return modelChanged;
    }

    /**
     * Example: a column holding 7 rows of items on a 5-row desktop with a minimum total of 4 must
     * lose 7 - max(5, 4) = 2 rows; with a minimum total of 6 it loses only 1.
     */
    private boolean compressColumns(List<ResizableItem> resizableItems) {
        boolean modelChanged = false;
        for (int col = 0; col < mMaxColSize.length; col++) {
            // Each recorded minimum is at most its span, so max >= min. Together with the != test
            // and max above the desktop height, this makes sizeToRemove positive. Columns whose
            // max equals min have nothing to shrink and are skipped.
            if (mMaxColSize[col] > getDesktopRowSpan() && mMaxColSize[col] != mMinColSize[col]) {
                modelChanged = true;
                int sizeToRemove = mMaxColSize[col]
                        - Math.max(getDesktopRowSpan(), mMinColSize[col]);
                // The first pass shrinks widgets crossing the column from the bottom, each down to
                // at most its minimum row span; decreaseSize returns the rows actually freed.
                Iterator<ResizableItem> iterator = resizableItems.iterator();
                while (iterator.hasNext()) {
                    ResizableItem resizable = iterator.next();
                    if (!resizable.occupiesCol(col)) {
                        continue;
                    }
                    sizeToRemove -= resizable.decreaseSize(sizeToRemove,
                            ResizableItem.DECREASE_RESIZE_BOTTOM);
                    if (sizeToRemove <= 0) {
                        break;
                    }
                }
                // The second pass cuts widgets that start left of this column so they end before
                // it, freeing their whole row span in this column.
                if (sizeToRemove > 0) {
                    iterator = resizableItems.iterator();
                    while (iterator.hasNext()) {
                        ResizableItem resizable = iterator.next();
                        if (!resizable.occupiesCol(col)) {
                            continue;
                        }
                        sizeToRemove -= resizable.fitLeftOfCol(col);
                        if (sizeToRemove <= 0) {
                            break;
                        }
                    }
                }
            }
        }
        // True once any column needed compression, even if no widget could be shrunk.
        return modelChanged;
    }

    /**
     * Row counterpart of compressColumns: overfull rows are relieved by shrinking widgets from the
     * right, then by cutting widgets that start above the row.
     */
    private boolean compressRows(List<ResizableItem> resizableItems) {
        boolean modelChanged = false;
        for (int row = 0; row < mMaxRowSize.length; row++) {
            if (mMaxRowSize[row] > getDesktopColSpan() && mMaxRowSize[row] != mMinRowSize[row]) {
                modelChanged = true;
                int sizeToRemove = mMaxRowSize[row]
                        - Math.max(getDesktopColSpan(), mMinRowSize[row]);
                Iterator<ResizableItem> iterator = resizableItems.iterator();
                while (iterator.hasNext()) {
                    ResizableItem resizable = iterator.next();
                    if (!resizable.occupiesRow(row)) {
                        continue;
                    }
                    sizeToRemove -= resizable.decreaseSize(sizeToRemove,
                            ResizableItem.DECREASE_RESIZE_RIGHT);
                    if (sizeToRemove <= 0) {
                        break;
                    }
                }
                if (sizeToRemove > 0) {
                    iterator = resizableItems.iterator();
                    while (iterator.hasNext()) {
                        ResizableItem resizable = iterator.next();
                        if (!resizable.occupiesRow(row)) {
                            continue;
                        }
                        sizeToRemove -= resizable.fitAboveRow(row);
                        if (sizeToRemove <= 0) {
                            break;
                        }
                    }
                }
            }
        }
        return modelChanged;
    }

    /**
     * True when every column the rect covers holds no more rows than the desktop; the counts
     * include the item itself.
     */
    private boolean itemFitsOnCols(GridRect rect) {
        boolean fits = true, breakOnCol = false;
        for (int currCol = rect.col; currCol < rect.col + rect.colSpan && !breakOnCol; currCol++) {
            if (mMaxColSize[currCol] > getDesktopRowSpan()) {
                fits = false;
                breakOnCol = true;
            }
        }
        return fits;
    }

    /**
     * Removes only the first match from the constructor's list and does nothing if the id is
     * absent.
     */
    private void removeItemWithUniqueId(long uniqueId) {
        Iterator<Item> iterator = getItems().iterator();
        while (iterator.hasNext()) {
            Item item = iterator.next();
            if (item.getUniqueId() == uniqueId) {
                iterator.remove();
                return;
            }
        }
    }

    /**
     * Processes items column by column, bottom item first. An item is dropped if any of its
     * columns is still overfull. Otherwise it is pulled up to end at the desktop's bottom, then
     * placed above each earlier-sorted item it overlaps, and dropped if that needs a negative row.
     * Example: on a 5-row desktop, an item at row 4 spanning 2 moves to row 3; if an earlier item
     * sits at row 3, it moves to row 1.
     */
    private boolean moveItemsUp(List<Item> items, List<Item> modifiedItems,
            List<ResizableItem> resizableItems) {
        boolean modelChanged = false;
        Collections.sort(items, mLeftToRightBottomToTopComparator);
        Iterator<Item> iterator = items.iterator();
        while (iterator.hasNext()) {
            Item item = iterator.next();
            ResizableItem resizable = getResizableItemForItem(resizableItems, item);
            ItemLocation location = item.getLocation();
            GridRect rect = location.grid;
            boolean itemFits = itemFitsOnCols(rect);
            boolean removeItem = !itemFits;
            if (removeItem) {
                modelChanged = true;
                // The rect is still at its old position here, so its counts come out exactly as
                // they were added.
                mGridSizeCalc.remove(rect, resizable);
                modifiedItems.add(item);
                iterator.remove();
                removeItemWithUniqueId(item.getUniqueId());
                continue;
            }
            if (rect.row + rect.rowSpan > getDesktopRowSpan()) {
                int deltaRow = getDesktopRowSpan() - (rect.row + rect.rowSpan);
                // The calculator is moved before rect.row changes because move reads the old
                // position.
                mGridSizeCalc.move(rect, resizable, 0, deltaRow);
                rect.row += deltaRow;
                modelChanged = true;
            }
            // The item leaves the counts while its final row is found and is added back once the
            // inner loop reaches it; a dropped item stays out.
            mGridSizeCalc.remove(rect, resizable);
            Iterator<Item> itemsOnTopIterator = items.iterator();
            boolean breakOnItem = false;
            while (itemsOnTopIterator.hasNext() && !breakOnItem) {
                Item itemOnTop = itemsOnTopIterator.next();
                if (itemOnTop.getUniqueId() == item.getUniqueId()) {
                    mGridSizeCalc.add(rect, resizable);
                    break;
                }
                ItemLocation topLocation = itemOnTop.getLocation();
                // location.grid is rect, so each overlap test sees the row already adjusted for
                // earlier overlaps.
                boolean overlaps = topLocation.overlaps(location);
                if (overlaps) {
                    modelChanged = true;
                    // Places the item directly above the overlapping one, so its bottom edge meets
                    // that item's top row.
                    rect.row = topLocation.grid.row - rect.rowSpan;
                    if (rect.row < 0) {
                        modifiedItems.add(item);
                        iterator.remove();
                        removeItemWithUniqueId(item.getUniqueId());
                        breakOnItem = true;
                    }
                }
            }
        }
        return modelChanged;
    }

    /**
     * True when every row the rect covers holds no more columns than the desktop; the counts
     * include the item itself.
     */
    private boolean itemFitsOnRows(GridRect rect) {
        boolean fits = true, breakOnRow = false;
        for (int currRow = rect.row; currRow < rect.row + rect.rowSpan && !breakOnRow; currRow++) {
            if (mMaxRowSize[currRow] > getDesktopColSpan()) {
                fits = false;
                breakOnRow = true;
            }
        }
        return fits;
    }

    /**
     * Mirror of moveItemsUp along columns: items are sorted right to left, top first within a
     * column. An item is dropped when a covered row is still overfull; otherwise it is pulled left
     * to end at the desktop's right edge, then placed left of each earlier-sorted item it
     * overlaps.
     */
    private boolean moveItemsLeft(List<Item> items, List<Item> modifiedItems,
            List<ResizableItem> resizableItems) {
        boolean modelChanged = false;
        Collections.sort(items, mRightToLeftTopToBottomComparator);
        Iterator<Item> iterator = items.iterator();
        while (iterator.hasNext()) {
            Item item = iterator.next();
            ResizableItem resizable = getResizableItemForItem(resizableItems, item);
            ItemLocation location = item.getLocation();
            GridRect rect = location.grid;
            boolean itemFits = itemFitsOnRows(rect);
            boolean removeItem = !itemFits;
            if (removeItem) {
                modelChanged = true;
                mGridSizeCalc.remove(rect, resizable);
                modifiedItems.add(item);
                iterator.remove();
                removeItemWithUniqueId(item.getUniqueId());
                continue;
            }
            if (rect.col + rect.colSpan > getDesktopColSpan()) {
                // Example: on a 4-column desktop, an item at col 3 spanning 2 gets deltaCol -1 and
                // moves to col 2.
                int deltaCol = getDesktopColSpan() - (rect.col + rect.colSpan);
                mGridSizeCalc.move(rect, resizable, deltaCol, 0);
                rect.col += deltaCol;
                modelChanged = true;
            }
            mGridSizeCalc.remove(rect, resizable);
            Iterator<Item> itemsOnRightIterator = items.iterator();
            boolean breakOnItem = false;
            while (itemsOnRightIterator.hasNext() && !breakOnItem) {
                Item itemOnRight = itemsOnRightIterator.next();
                if (itemOnRight.getUniqueId() == item.getUniqueId()) {
                    mGridSizeCalc.add(rect, resizable);
                    break;
                }
                ItemLocation rightLocation = itemOnRight.getLocation();
                boolean overlaps = rightLocation.overlaps(location);
                if (overlaps) {
                    modelChanged = true;
                    rect.col = rightLocation.grid.col - rect.colSpan;
                    if (rect.col < 0) {
                        modifiedItems.add(item);
                        iterator.remove();
                        removeItemWithUniqueId(item.getUniqueId());
                        breakOnItem = true;
                    }
                }
            }
        }
        return modelChanged;
    }

    /**
     * Must follow calculateNeededSpaceAndScaleFixedSizeWidgets, which fills the counts and
     * resizableItems. Shrinking comes first, so the move passes, which drop items whose columns or
     * rows stay overfull, read counts already reduced by compression. items and modifiedItems are
     * changed in place; returns true if any step changed the model.
     */
    public boolean compressAndResizeItems(List<Item> items, List<Item> modifiedItems,
            List<ResizableItem> resizableItems) {
        boolean modelChanged = false;
        modelChanged |= compressColumns(resizableItems);
        modelChanged |= compressRows(resizableItems);
        modelChanged |= moveItemsUp(items, modifiedItems, resizableItems);
        modelChanged |= moveItemsLeft(items, modifiedItems, resizableItems);
        return modelChanged;
    }

    /**
     * Linear search by unique id. Only widgets can have a wrapper; null tells the calculator to
     * use full spans as the minimum.
     */
    private ResizableItem getResizableItemForItem(List<ResizableItem> resizableItems, Item item) {
        ResizableItem resizable = null;
        if (item instanceof WidgetItem || item instanceof AdvWidgetItem) {
            Iterator<ResizableItem> iterator = resizableItems.iterator();
            while (iterator.hasNext()) {
                ResizableItem res = iterator.next();
                if (res.wrapsItem(item)) {
                    resizable = res;
                    break;
                }
            }
        }
        return resizable;
    }

    /**
     * Wraps a widget with the smallest spans it may shrink to and shrinks its rect on request,
     * keeping the calculator's counts in step.
     */
    public class ResizableItem {

        private final Item mItem;
        /**
         * The GridRect held by the item's location at construction; edits through it change that
         * same rect object.
         */
        private final GridRect mGrid;
        private final int mMinColSpan;
        private final int mMinRowSpan;

        /**
         * Selects which edge decreaseSize moves; TOP and LEFT also shift the origin.
         */
        public static final int DECREASE_RESIZE_TOP = 0;
        public static final int DECREASE_RESIZE_BOTTOM = 1;
        public static final int DECREASE_RESIZE_LEFT = 2;
        public static final int DECREASE_RESIZE_RIGHT = 3;

        public ResizableItem(Item item, int minColSpan, int minRowSpan) {
            mGrid = item.getLocation().grid;
            mMinColSpan = minColSpan;
            mMinRowSpan = minRowSpan;
            mItem = item;
        }

        public int getMinColSpan() {
            return mMinColSpan;
        }

        public int getMinRowSpan() {
            return mMinRowSpan;
        }

        public boolean occupiesCol(int col) {
            return col >= mGrid.col && col < mGrid.col + mGrid.colSpan;
        }

        public boolean occupiesRow(int row) {
            return row >= mGrid.row && row < mGrid.row + mGrid.rowSpan;
        }

        /**
         * Shrinks the chosen edge by up to sizeToRemove, never below the minimum span, and returns
         * how many cells were freed, or zero if already at the minimum. The calculator is updated
         * before mGrid changes because resize reads the old rect. Example: rowSpan 4, minimum 2,
         * sizeToRemove 3 with BOTTOM frees 2 and leaves rowSpan 2.
         */
        public int decreaseSize(int sizeToRemove, int resizePart) {
            int freedSize = 0;
            switch (resizePart) {
                case DECREASE_RESIZE_LEFT:
                    if (mGrid.colSpan > mMinColSpan) {
                        int sizeCouldBeRemoved = mGrid.colSpan - mMinColSpan;
                        freedSize = Math.min(sizeCouldBeRemoved, sizeToRemove);
                        mGridSizeCalc.resize(mGrid, this, 0, freedSize, 0, 0);
                        mGrid.colSpan -= freedSize;
                        mGrid.col += freedSize;
                    }
                    break;
                case DECREASE_RESIZE_TOP:
                    if (mGrid.rowSpan > mMinRowSpan) {
                        int sizeCouldBeRemoved = mGrid.rowSpan - mMinRowSpan;
                        freedSize = Math.min(sizeCouldBeRemoved, sizeToRemove);
                        mGridSizeCalc.resize(mGrid, this, freedSize, 0, 0, 0);
                        mGrid.rowSpan -= freedSize;
                        mGrid.row += freedSize;
                    }
                    break;
                case DECREASE_RESIZE_RIGHT:
                    if (mGrid.colSpan > mMinColSpan) {
                        int sizeCouldBeRemoved = mGrid.colSpan - mMinColSpan;
                        freedSize = Math.min(sizeCouldBeRemoved, sizeToRemove);
                        mGridSizeCalc.resize(mGrid, this, 0, 0, 0, -freedSize);
                        mGrid.colSpan -= freedSize;
                    }
                    break;
                case DECREASE_RESIZE_BOTTOM:
                    if (mGrid.rowSpan > mMinRowSpan) {
                        int sizeCouldBeRemoved = mGrid.rowSpan - mMinRowSpan;
                        freedSize = Math.min(sizeCouldBeRemoved, sizeToRemove);
                        mGridSizeCalc.resize(mGrid, this, 0, 0, -freedSize, 0);
                        mGrid.rowSpan -= freedSize;
                    }
                    break;
                default:
                    throw new IllegalArgumentException();
            }
            return freedSize;
        }

        /**
         * Cuts a widget that starts left of col and reaches col so it ends at col - 1, if its
         * minimum width still fits there. Returns its row span, the rows freed in col, or 0. A
         * widget starting exactly at col is untouched. Example: col 5 and a widget at col 3
         * spanning 4 with minimum 2: cut by 2 to cover cols 3..4.
         */
        public int fitLeftOfCol(int col) {
            int freedRows = 0;
            boolean occupiesCol = mGrid.col < col && mGrid.col + mGrid.colSpan - 1 >= col;
            if (occupiesCol) {
                boolean couldBeRemoved = mGrid.col + mMinColSpan - 1 < col;
                if (couldBeRemoved) {
                    int widthToSubtract = mGrid.colSpan - (col - mGrid.col);
                    mGridSizeCalc.resize(mGrid, this, 0, 0, 0, -widthToSubtract);
                    mGrid.colSpan -= widthToSubtract;
                    freedRows = mGrid.rowSpan;
                }
            }
            return freedRows;
        }

        /**
         * Row counterpart of fitLeftOfCol: cuts the widget to end at row - 1 when its minimum
         * height allows, and returns its column span or 0.
         */
        public int fitAboveRow(int row) {
            int freedCols = 0;
            boolean occupiesRow = mGrid.row < row && mGrid.row + mGrid.rowSpan - 1 >= row;
            if (occupiesRow) {
                boolean couldBeRemoved = mGrid.row + mMinRowSpan - 1 < row;
                if (couldBeRemoved) {
                    int heightToSubtract = mGrid.rowSpan - (row - mGrid.row);
                    mGridSizeCalc.resize(mGrid, this, 0, 0, -heightToSubtract, 0);
                    mGrid.rowSpan -= heightToSubtract;
                    freedCols = mGrid.colSpan;
                }
            }
            return freedCols;
        }

        /**
         * Matches by unique id, not by object identity.
         */
        public boolean wrapsItem(Item item) {
            return item.getUniqueId() == mItem.getUniqueId();
        }
    }
}

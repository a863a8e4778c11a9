package com.midevo.home.itemorganizer;

import android.util.Log;

import com.midevo.grid.GridRect;
import com.midevo.home.data.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages icon locations in a grid that also contains widgets.
 * <p>
 * Widgets cannot move and are kept in a grid map. The free cells between widgets are kept as
 * groups of small items; a null group represents a single empty cell. Items may be packed towards
 * a reserved location, and the original locations are restored when possible. If the last item is
 * pushed out of the grid it may be kept as a spill-over item.
 */
public class GroupItemMover {
    private static final String TAG = GroupItemMover.class.getSimpleName();

    private class GroupItem {
        public final int number; // Groups start at group 0.
        public final int subIndex; // SubIndex == -1 means group is empty, i.e. no icons.
        public final int itemIndex; // Index parallel to item index in the widget map.
        public final Item item; // Note: If item != null it can only represent non-widgets

        public GroupItem(int number, int subIndex, int itemIndex, Item item) {
            this.number = number;
            this.subIndex = subIndex;
            this.itemIndex = itemIndex;
            this.item = item;
        }

        @Override
        public String toString() {
            return "number=" + number + ", subIndex=" + subIndex + ", itemIndex=" + itemIndex
                    + ", item=" + GroupItemMover.this.itemToStr(item);
        }
    }

    private final int mNumberCols;
    private final int mNumberRows;
    private final ArrayList<ArrayList<Item>> mItems; // Groups of small items between widgets; a
                                                     // null group is a single empty cell.
    private final ArrayList<ArrayList<Item>> mOriginalItems; // Copy of mItems taken when the
                                                             // locations were reset.

    private final boolean[][] mGridMap;
    private GridRect mReservedCell;
    private boolean mAddAfterOccupiedItem;
    private Item mSpillOverItem;

    public GroupItemMover(int numberCols, int numberRows) {
        mNumberCols = numberCols;
        mNumberRows = numberRows;
        mItems = new ArrayList<ArrayList<Item>>();
        mOriginalItems = new ArrayList<ArrayList<Item>>();
        mGridMap = new boolean[mNumberCols][mNumberRows];
    }

    /**
     * Rebuilds the widget map and the icon groups from the items in the model. An empty cell at
     * startLocation is kept inside its group.
     * 
     * @param itemsInModel The items currently in the model.
     * @param startLocation The location to keep as an empty cell in its group.
     */
    public void resetWidgetAndIconLocations(List<Item> itemsInModel, GridRect startLocation) {
        resetMapAndIconArray();

        Item[] smallItems = new Item[mNumberCols * mNumberRows]; // Using a temp array for
                                                                 // sorting icons
        for (Item item : itemsInModel) {
            GridRect grid = item.getLocation().grid;
            if (grid.col < mNumberCols && grid.row < mNumberRows) {
                if (isLarge(grid)) {
                    addToMap(grid); // Widgets
                } else {
                    smallItems[colRowToIndex(grid.col, grid.row)] = item; // Icons
                }
            } else { // Outside the grid; only the spill-over item is kept.
                if (isSpillOverItem(item)) {
                    updateSpillOverItem(item);
                }
            }
        }

        // Sort icons on the map according to grid location.
        ArrayList<Item> groupOfItems = null;
        int itemIndex = 0;
        int startLocationIndex = gridToIndex(startLocation);
        // Builds the groups by walking every cell: a widget cell closes the current group, an
        // occupied cell extends it, and an empty cell becomes a separate null group, except at
        // startLocation where the empty cell stays inside the group so the items around it are
        // kept together.
        for (int i = 0; i < smallItems.length; i++) {
            Item item = smallItems[i];
            // itemIndex always equals i here, since both advance once per cell.
            if (isWidget(mGridMap, itemIndex)) {
                if (item != null) {
                    Log.e(TAG, "ERROR: widget overlapping item");
                }
                addGroupIfContainsItems(mItems, groupOfItems);
                groupOfItems = null;
                itemIndex++;
            } else {
                if (item != null) {
                    if (groupOfItems == null) {
                        groupOfItems = new ArrayList<Item>();
                    }
                    groupOfItems.add(item);
                } else {
                    // An empty cell splits the groups so that later packing cannot shift items
                    // across it.
                    if (startLocationIndex != itemIndex) {
                        // Items can't gravitate to other teams than the one originally occupied.
                        addGroupIfContainsItems(mItems, groupOfItems);
                        groupOfItems = null;
                        mItems.add(null);
                    } else {
                        if (groupOfItems == null) {
                            groupOfItems = new ArrayList<Item>();
                        }
                        groupOfItems.add(null);
                    }
                }
                itemIndex++;
            }
        }
        if (groupOfItems != null) {
            mItems.add(groupOfItems);
        }
        // The snapshot is what restoreLocationsIfPossible() copies back, so every later restore
        // returns to the layout from this call.
        copyItemGroups(mItems, mOriginalItems);
    }

    /**
     * Removes the spill-over item.
     * 
     * @return The removed spill-over item, or null if there was none.
     */
    public Item removeSpillOverItem() {
        Item item = mSpillOverItem;
        updateSpillOverItem(null);
        return item;
    }

    private void updateSpillOverItem(Item item) {
        if (item != null) {
            // The spill-over item is parked at (cols + 5, rows + 5), outside the grid.
            // isSpillOverItem() recognises it by exactly this position, so the two offsets must
            // stay in step.
            item.getLocation().grid.row = (mNumberRows + 5);
            item.getLocation().grid.col = (mNumberCols + 5);
        }
        mSpillOverItem = item;
    }

    private boolean isSpillOverItem(Item item) {
        return item != null && item.getLocation().grid.row == (mNumberRows + 5)
                && item.getLocation().grid.col == (mNumberCols + 5);
    }

    private void addGroupIfContainsItems(ArrayList<ArrayList<Item>> groupList, ArrayList<Item> itemGroup) {
        if (itemGroup != null) {
            if (isGroupEmpty(itemGroup)) {
                groupList.add(null);
            } else {
                groupList.add(itemGroup);
            }
        }
    }

    private boolean isGroupEmpty(List<Item> group) {
        boolean empty = true;
        for (Item item : group) {
            if (item != null) {
                empty = false;
                break;
            }
        }
        return empty;
    }

    /**
     * Reserves a location for a later packItems(). A small location that is not free is not
     * reserved.
     * 
     * @param grid The location to reserve.
     * @param reserveItemAfterLocation True if the item will be placed after an occupied item;
     *            otherwise before.
     * @return true if the location is free.
     */
    public boolean reserveLocation(GridRect grid, boolean reserveItemAfterLocation) {
        mAddAfterOccupiedItem = reserveItemAfterLocation;
        if (grid == null) {
            mReservedCell = null;
        } else {
            mReservedCell = grid;
        }
        boolean availableLocation = isFree(grid);
        // A widget may be reserved on occupied cells, but a 1x1 reservation on an occupied cell is
        // dropped, and packItems() will then pack without a reservation.
        if (!availableLocation && isSmall(grid)) {
            mReservedCell = null; // Reservation of a location that is not free is only supported for
                                  // widgets.
        }
        return availableLocation;
    }

    /**
     * Marks the cells covered by grid as occupied by a widget.
     * 
     * @param grid The grid cell that is reserved, not available.
     */
    public void addToMap(GridRect grid) {
        if (grid != null && grid.col + grid.colSpan <= mNumberCols && grid.row + grid.rowSpan <= mNumberRows) {
            for (int col = grid.col; col < grid.col + grid.colSpan; col++) {
                for (int row = grid.row; row < grid.row + grid.rowSpan; row++) {
                    mGridMap[col][row] = true;
                }
            }
        }
    }

    /**
     * Returns if there is a widget occupying this grid location. It doesn't account for reserved
     * locations, i.e. it is possible that isFree() return true on a reserved location.
     * 
     * @param grid The grid cell to be tested for availability.
     * @return true if the grid cell is available.
     */
    public boolean isFree(GridRect grid) {
        boolean freeSpace;
        if (grid == null) {
            freeSpace = false;
        } else {
            freeSpace = true;
            // When the rectangle reaches past the grid edge the loop bound fails at once, so
            // nothing is checked and the result stays true.
            for (int col = grid.col; (freeSpace) && (col < grid.col + grid.colSpan)
                    && (grid.col + grid.colSpan <= mNumberCols); col++) {
                for (int row = grid.row; (freeSpace) && (row < grid.row + grid.rowSpan)
                        && (grid.row + grid.rowSpan <= mNumberRows); row++) {
                    if (mGridMap[col][row]) {
                        freeSpace = false;
                    }
                }
            }
        }
        return freeSpace;
    }

    private boolean isWidget(boolean[][] gridMap, int itemIndex) {
        return itemIndex >= 0 && itemIndex < (mNumberCols * mNumberRows)
                && gridMap[indexToCol(itemIndex)][indexToRow(itemIndex)];
    }

    private void resetMapAndIconArray() {
        mSpillOverItem = null;
        for (int col = 0; col < mNumberCols; col++) {
            for (int row = 0; row < mNumberRows; row++) {
                mGridMap[col][row] = false;
            }
        }
        mItems.clear();
    }

    /**
     * Packs the items towards the location set by reserveLocation(). Moving large items is not
     * supported.
     * 
     * @param itemsInModel Cached items used as reference when restoring locations.
     * @param allowSpillOver True if the last item may be pushed out of the grid as spill-over
     *            item.
     * @return The items that changed the model location, or null if they could not be packed.
     */
    public List<Item> packItems(List<Item> itemsInModel, boolean allowSpillOver) {
        List<Item> movedItems = null;
        // A reserved widget cannot be made room for by shifting icons, so null is returned and no
        // location changes.
        if (isLarge(mReservedCell)) {
            movedItems = null;
            Log.e(TAG, getClass().getSimpleName() + " Error: Moving large items are not supported");
        } else {
            restoreLocationsIfPossible(itemsInModel, mReservedCell);
            movedItems = reserveLocationAndPackItems(itemsInModel, mReservedCell, allowSpillOver);
        }
        return movedItems;

    }

    /**
     * Restores the original item locations if possible and packs the items without a reserved
     * location.
     * 
     * @param itemsInModel cached items used as reference when restoring locations.
     * @param toLocation the location used to decide whether locations may be restored.
     * @return The items that changed the model location.
     */
    public List<Item> restore(List<Item> itemsInModel, GridRect toLocation) {
        restoreLocationsIfPossible(itemsInModel, toLocation);
        return reserveLocationAndPackItems(itemsInModel, null, false);
    }

    /**
     * Returns the vacant location closest to requestedLocation, typically where an item is
     * currently dragged, or null if there is none.
     */
    public GridRect getClosestVacantLocation(GridRect requestedLocation) {
        GridRect closestVacantLocation;
        if (requestedLocation == null) {
            closestVacantLocation = null;
        } else {
            GroupItem closest = getClosestVacantLocation(mGridMap, gridToIndex(requestedLocation), mItems);
            closestVacantLocation = null;
            if (closest != null) {
                closestVacantLocation = new GridRect();
                closestVacantLocation.set(requestedLocation);
                closestVacantLocation.col = indexToCol(closest.itemIndex);
                closestVacantLocation.row = indexToRow(closest.itemIndex);
            }
        }
        return closestVacantLocation;
    }

    private void restoreLocationsIfPossible(List<Item> itemsInModel, GridRect reservedLocation) {
        // The spill-over item is cleared before the restore because the original groups may
        // already hold it at its grid position.
        if (mayLocationsBeRestored(reservedLocation)) {
            updateSpillOverItem(null);
            copyItemGroups(mOriginalItems, mItems);
        }
        // Always runs, even without a restore, so the groups match the current model before
        // packing.
        updateCachedItems(itemsInModel, mGridMap, mItems);
    }

    private boolean isItemInList(List<Item> items, Item newItem) {
        boolean foundItem = false;
        for (Item item : items) {
            if (itemsAreUnique(item, newItem)) {
                foundItem = true;
                break;
            }
        }
        return foundItem;
    }

    // Syncs itemGroups with the items in the model before reserveLocationAndPackItems().
    private void updateCachedItems(List<Item> itemsInModel,
            boolean[][] gridMap, ArrayList<ArrayList<Item>> itemGroups) {
        // Remove items from the grid if they are big or no longer exist in the item array
        // provided by the model.
        List<GroupItem> groups = getAllGroupItems(itemGroups, gridMap, true);
        for (GroupItem group : groups) {
            Item item = group.item;
            if (item != null) {
                // Widgets, and items whose unique id is no longer in the model, are blanked in
                // place rather than removed, so the other slots keep their cell positions.
                if (isLarge(item.getLocation().grid) || !isItemInList(itemsInModel, item)) {
                    setGroupItem(group, null, itemGroups);
                }
            }
        }

        // Validate the spill-over item.
        boolean keepSpillItem = false;
        for (Item item : itemsInModel) {
            keepSpillItem |= itemsAreUnique(item, mSpillOverItem);
        }
        if (!keepSpillItem) {
            mSpillOverItem = null; // Remove spill-over item, since it is no longer in the model.
        }

        for (Item item : itemsInModel) { // Add small items not listed in any group.
            if (item != null && isSmall(item.getLocation().grid) && !groupsContainItem(item)
                    && !itemsAreUnique(item, mSpillOverItem)) {
                int i = gridToIndex(item.getLocation().grid);
                // An item is placed at its own cell if that cell is vacant, otherwise at the
                // nearest vacant cell by index distance. If neither works it is left out of the
                // groups and only logged.
                if (!setItemIfLocationIsVacant(gridMap, i, item, itemGroups)
                        && !setItemInClosestVacantLocation(gridMap, i, item, itemGroups)) {
                    Log.e(TAG, "ERROR updateCachedItems itemFromModel=" + itemToStr(item));
                }
            }
        }
    }

    // Makes room at the reserved location and updates the item locations. Called after
    // updateCachedItems().
    private List<Item> reserveLocationAndPackItems(List<Item> itemsInModel,
            GridRect reservedLocation, boolean allowSpillOver) {
        updateIconLocations(reservedLocation, mGridMap);

        // Prepare mItems for validation.
        if (mSpillOverItem != null) {
            // The spill-over item goes back at the end of the last real group, so it competes for
            // space again and becomes overflow if the grid is still full.
            addAfterLastItem(mItems, mSpillOverItem); // Add mSpillOverItem in the last, non-null
                                                      // list, i.e. icon group.
            updateSpillOverItem(null);
        }

        // Validate items
        List<Item> movedItems = null;
        int numberOfOverflowItems = getNumberOfOverflowLocations(mGridMap, mItems);
        if (numberOfOverflowItems > 0) {
            movedItems = handleOverflow(mItems, numberOfOverflowItems, mGridMap, allowSpillOver);
        } else {
            movedItems = updateAndGetItemWithChangedLocations(mGridMap, mItems);
        }
        return movedItems;
    }

    private boolean mayLocationsBeRestored(GridRect reservedLocation) {
        boolean restoreLocation = false;
        if (reservedLocation == null) {
            restoreLocation = true;
        } else if (!mAddAfterOccupiedItem) { // Locations are not restored when adding after an
                                             // occupied item.
            GroupItem requestedLocation = getGroupItem(mGridMap,
                    gridToIndex(reservedLocation), mOriginalItems);
            if (requestedLocation == null || requestedLocation.item == null) {
                restoreLocation = true;
            }
        }
        return restoreLocation;
    }

    // Update mItems to ensure the reservedLocation is not occupied.
    private void updateIconLocations(GridRect reservedLocation, boolean[][] gridMap) {
        // Find a vacant spot to use. This vacant spot is used if an item is moved and then a new
        // vacant spot is created to fill in the gap.
        GroupItem vacantSpotInGroup = getVacantLocationInGroup(gridMap, false);
        int reservedIndex = gridToIndex(reservedLocation);
        GroupItem reservedLocationInThisGroup = getGroupItem(gridMap, reservedIndex, mItems);
        // Fast path: when a vacant slot is in the same group and the same row as the reserved
        // cell, the hole is only moved within the group. The order of remove and add follows which
        // index is larger, so the first edit does not shift the position used by the second.
        if (reservedLocationInThisGroup != null && vacantSpotInGroup != null
                && vacantSpotInGroup.number == reservedLocationInThisGroup.number
                && indexToRow(vacantSpotInGroup.itemIndex) == indexToRow(
                        reservedLocationInThisGroup.itemIndex)) {
            if (vacantSpotInGroup.itemIndex > reservedLocationInThisGroup.itemIndex) {
                // Move the vacant spot to the reserved location.
                removeGroupItem(vacantSpotInGroup);
                addGroupItem(reservedLocationInThisGroup, null, mAddAfterOccupiedItem);
            } else if (vacantSpotInGroup.itemIndex < reservedLocationInThisGroup.itemIndex) {
                // Move the vacant spot to the reserved location.
                addGroupItem(reservedLocationInThisGroup, null, mAddAfterOccupiedItem);
                removeGroupItem(vacantSpotInGroup);
            }
        } else {
            if (vacantSpotInGroup != null) {
                // A hole between neighbouring groups is moved after the group. Otherwise
                // replaceHoleInGroupWithEmptyGroup() splits it off at the start or the end of the
                // group. In both cases the reserved cell is looked up again, because the indexes
                // have changed.
                if (isHole(mItems.get(vacantSpotInGroup.number), vacantSpotInGroup.subIndex,
                        vacantSpotInGroup.itemIndex)) {
                    // Move the vacant spot after the group, so that it can be filled in.
                    addEmptySlotAfterGroup(vacantSpotInGroup.number);
                    removeGroupItem(vacantSpotInGroup);
                } else {
                    // Turn the vacant spot into an empty group.
                    replaceHoleInGroupWithEmptyGroup(vacantSpotInGroup);
                }
                reservedLocationInThisGroup = getGroupItem(gridMap,
                        gridToIndex(reservedLocation), mItems);
            }
            // Inserting a null at the reserved cell pushes the later items forward by one.
            // Removing the next empty group after it soaks up that shift, so items beyond it stay
            // put.
            if (reservedLocationInThisGroup != null && reservedLocationInThisGroup.subIndex != -1) {
                // Insert an empty spot at the reserved location and remove the first empty group
                // after it.
                addGroupItem(reservedLocationInThisGroup, null, mAddAfterOccupiedItem);
                removeNextEmptyGroup(reservedLocationInThisGroup.number + 1);
            }
        }
    }

    private List<Item> updateAndGetItemWithChangedLocations(boolean[][] gridMap,
            ArrayList<ArrayList<Item>> items) {
        List<Item> movedItems;
        if (items == null) {
            movedItems = null;
        } else {
            List<GroupItem> groupRefs = getAllGroupItems(items, gridMap, true);
            movedItems = new ArrayList<Item>();
            for (GroupItem groupRef : groupRefs) {
                if (groupRef != null) {
                    int col = indexToCol(groupRef.itemIndex);
                    int row = indexToRow(groupRef.itemIndex);
                    Item item = groupRef.item;
                    if (item != null
                            && (item.getLocation().grid.col != col || item.getLocation().grid.row != row)) {
                        item.getLocation().grid.col = col;
                        item.getLocation().grid.row = row;
                        movedItems.add(item);
                    }
                }
            }
        }
        return movedItems;
    }

    private boolean isHole(List<Item> items, int groupNumber, int itemIndex) {
        boolean isHole;
        if (itemIndex < 0 || itemIndex >= (mNumberCols * mNumberRows)
                || items.get(groupNumber) != null) {
            isHole = false;
        } else {
            Item next = null;
            if (groupNumber + 1 < items.size()) {
                next = items.get(groupNumber + 1);
            }
            Item prev = null;
            if (groupNumber - 1 >= 0) {
                prev = items.get(groupNumber - 1);
            }
            // A null group counts as a hole only when it has a group after it and either starts a
            // row or has a group before it.
            isHole = next != null && ((itemIndex % mNumberCols) == 0 || prev != null);
        }
        return isHole;
    }

    private boolean itemsAreUnique(Item item1, Item item2) {
        return item1 != null && item2 != null && item1.getUniqueId() == item2.getUniqueId();
    }

    private List<Item> handleOverflow(ArrayList<ArrayList<Item>> items,
            int numberOfOverflowItems, boolean[][] gridMap, boolean allowSpillOver) {

        // Count the overflow that empty groups can absorb.
        int numberOfOverflowCount = numberOfOverflowItems;
        // Each trailing null group can take one overflowed slot. The count left over is the number
        // of items that still do not fit.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (numberOfOverflowCount <= 0) {
                break;
            }
            List<Item> overflowItems = items.get(i);
            if (overflowItems == null) {
                numberOfOverflowCount--;
            }
        }

        // Handle overflow using the spill-over item
        if (allowSpillOver && numberOfOverflowCount == 1 && mSpillOverItem == null) {
            Item lastItem = getLastItem(items);
            if (lastItem != null) {
                removeLastItem(items);
                updateSpillOverItem(lastItem);
                numberOfOverflowItems--;
                numberOfOverflowCount = 0;
            }
        }
        // Empty groups are removed only when the overflow can be fully absorbed. Otherwise the
        // groups are left as they are and null is returned, meaning the items could not be packed.
        if (numberOfOverflowCount == 0) {
            // Remove empty groups from the end until the overflow fits.
            numberOfOverflowCount = numberOfOverflowItems;
            for (int i = items.size() - 1; i >= 0; i--) {
                if (numberOfOverflowCount <= 0) {
                    break; // Break if all overflowed items have been discarded.
                }
                List<Item> overflowItems = items.get(i);
                if (overflowItems == null) {
                    items.remove(i);
                    numberOfOverflowCount--;
                }
            }
        }

        List<Item> movedItems = null;
        if (numberOfOverflowCount == 0) {
            movedItems = updateAndGetItemWithChangedLocations(gridMap, items);
            // The spill-over item's location was changed to the off-grid position, so it is
            // reported among the moved items.
            if (mSpillOverItem != null) { // Report the spill-over item as moved.
                // movedItems is never null here, because the groups list passed in is not null.
                movedItems.add(mSpillOverItem);
            }
        }
        return movedItems;
    }

    private boolean isSmall(GridRect grid) {
        return (grid != null) && grid.colSpan == 1 && grid.rowSpan == 1;
    }

    private boolean isLarge(GridRect grid) {
        return (grid != null) && (grid.colSpan > 1 || grid.rowSpan > 1);
    }

    private int gridToIndex(GridRect grid) {
        return (grid != null) ? grid.row * mNumberCols + grid.col : -1;
    }

    private int colRowToIndex(int col, int row) {
        return mNumberCols * row + col;
    }

    private int indexToCol(int index) {
        return (index >= 0) ? index % mNumberCols : -1;
    }

    private int indexToRow(int index) {
        return (index >= 0) ? index / mNumberCols : -1;
    }

    private boolean groupsContainItem(Item itemParam) {
        boolean foundItem = false;
        List<GroupItem> groups = getAllGroupItems(mItems, mGridMap, true);
        for (GroupItem group : groups) {
            if (itemsAreUnique(group.item, itemParam)) {
                foundItem = true;
                break;
            }
        }
        return foundItem;
    }

    private GroupItem getVacantLocationInGroup(boolean[][] gridMap, boolean onlyMatchHoles) {
        List<GroupItem> groups = getAllGroupItems(mItems, gridMap, true);
        GroupItem match = null;
        for (GroupItem group : groups) {
            if (group.subIndex != -1 && getGroupItem(group) == null) {
                if (onlyMatchHoles
                        && !isHole(mItems.get(group.number), group.subIndex, group.itemIndex)) {
                    match = null;
                } else {
                    match = new GroupItem(group.number, group.subIndex, group.itemIndex, null);
                }
                break;
            }
        }
        return match;
    }

    private boolean setItemIfLocationIsVacant(boolean[][] gridMap, int index, Item item,
            ArrayList<ArrayList<Item>> itemGroups) {
        boolean result = false;
        GroupItem groupRef = getGroupItem(gridMap, index, itemGroups);
        if (groupRef != null && groupRef.item == null) {
            setGroupItem(groupRef, item, itemGroups);
            result = true;
        }
        return result;
    }

    private boolean setItemInClosestVacantLocation(boolean[][] gridMap, int index, Item item,
            ArrayList<ArrayList<Item>> itemGroups) {
        GroupItem closestGroupRef = getClosestVacantLocation(gridMap, index, itemGroups);
        return setGroupItem(closestGroupRef, item, itemGroups);
    }

    private GroupItem getClosestVacantLocation(boolean[][] gridMap, int index, ArrayList<ArrayList<Item>> itemGroups) {
        List<GroupItem> groupRefs = getAllGroupItems(itemGroups, gridMap, false);
        GroupItem closestGroupRef = null;
        for (GroupItem groupRef : groupRefs) {
            if (closestGroupRef == null) {
                closestGroupRef = groupRef;
            } else if (Math.abs(groupRef.itemIndex - index) < Math.abs(closestGroupRef.itemIndex
                    - index)) {
                closestGroupRef = groupRef;
            }
        }
        return closestGroupRef;
    }

    private int getNumberOfOverflowLocations(boolean[][] gridMap, ArrayList<ArrayList<Item>> items) {
        List<GroupItem> groupRefs = getAllGroupItems(items, gridMap, true);
        int numberOfOverflows = 0;
        for (GroupItem groupRef : groupRefs) {
            if (groupRef.itemIndex >= (mNumberCols * mNumberRows)) {
                numberOfOverflows++;
            }
        }
        return numberOfOverflows;
    }

    private void copyItemGroups(ArrayList<ArrayList<Item>> fromItemGroups, ArrayList<ArrayList<Item>> toItemGroups) {
        toItemGroups.clear();
        for (ArrayList<Item> group : fromItemGroups) {
            ArrayList<Item> copyOfGroup = null;
            if (group != null) {
                copyOfGroup = new ArrayList<Item>(group);
            }
            toItemGroups.add(copyOfGroup);
        }
    }

    // Returns true if content of the group was changed
    private boolean setGroupItem(GroupItem group, Item item, ArrayList<ArrayList<Item>> itemGroups) {
        boolean result;
        if (group == null) {
            result = false;
        } else {
            // A null group has no list to set into, so it is replaced with a one-element group.
            if (group.subIndex == -1) { // Create a new array when subIndex == -1.
                ArrayList<Item> newGroup = new ArrayList<Item>(1);
                newGroup.add(item);
                itemGroups.set(group.number, newGroup);
            } else {
                itemGroups.get(group.number).set(group.subIndex, item);
            }
            result = true;
        }
        return result;
    }

    // Returns true if group was added
    private boolean addGroupItem(GroupItem group, Item item, boolean addAfterLocation) {
        boolean result;
        if (group == null) {
            result = false;
        } else {
            if (group.subIndex == -1) { // Create a new array when subIndex == -1.
                ArrayList<Item> newGroup = null;
                if (item != null) {
                    newGroup = new ArrayList<Item>(1);
                    newGroup.add(item);
                }
                // Inserting at group.number puts the new group before the empty one. A null item
                // adds another empty group.
                mItems.add(group.number, newGroup);
            } else {
                int offset = 0;
                // This uses the field mAddAfterOccupiedItem, not the addAfterLocation parameter.
                if (mAddAfterOccupiedItem && mItems.get(group.number).get(group.subIndex) != null) {
                    offset++; // If there is an occupied space the new icon should be added on next
                              // column
                }
                mItems.get(group.number).add(group.subIndex + offset, item);
            }
            result = true;
        }
        return result;
    }

    private void replaceHoleInGroupWithEmptyGroup(GroupItem group) {
        if ((group != null) && (group.number < mItems.size())) {
            if (group.subIndex == -1) { // The entire group is empty.
                mItems.remove(group.number);
            } else {
                List<Item> itemsInGroup = mItems.get(group.number);
                // Only a hole at the start or end of a group is split off. A hole in the middle of
                // a group is left unchanged.
                if (group.subIndex == itemsInGroup.size() - 1) { // Remove hole and add empty group
                                                                 // after
                                                                 // the group.
                    itemsInGroup.remove(group.subIndex);
                    mItems.add(group.number + 1, null);
                } else if (group.subIndex == 0) { // Remove hole and add empty group before the
                                                  // group.
                    itemsInGroup.remove(group.subIndex);
                    mItems.add(group.number, null);
                }
            }
        }
    }

    // Adds an empty group after the given group. If the next cell is occupied by a widget it
    // finds a suitable spot.
    private void addEmptySlotAfterGroup(int groupNumber) {
        List<GroupItem> groupList = getAllGroupItems(mItems, mGridMap, true);
        boolean emptySlotAdded = false;
        int addItemAtGroup = groupNumber + 1;
        for (GroupItem group : groupList) {
            // The empty group is inserted before the first later slot that is an empty group or
            // whose next cell is not a widget. If there is none, it goes at the end.
            if (group.number >= addItemAtGroup // Must add behind the update group
                    && (group.subIndex == -1 // Allow the item to be put as subIndex == -1 or
                    || (!isWidget(mGridMap, group.itemIndex + 1)))) { // Allow the item to be added
                                                                      // if it is not positioned in
                                                                      // a widget space.
                mItems.add(group.number, null);
                emptySlotAdded = true;
                break;
            }
        }
        if (!emptySlotAdded) { // If null not added put it last.
            mItems.add(mItems.size(), null);
        }
    }

    private void removeNextEmptyGroup(int startGroupNumber) {
        for (int i = startGroupNumber; i < mItems.size(); i++) {
            if (mItems.get(i) == null) {
                mItems.remove(i);
                break;
            }
        }
    }

    // Returns true if group was removed
    private boolean removeGroupItem(GroupItem group) {
        boolean result;
        if (group == null || group.number >= mItems.size()) {
            result = false;
        } else {
            if (group.subIndex == -1) {
                mItems.remove(group.number);
            } else {
                mItems.get(group.number).remove(group.subIndex);
            }
            result = true;
        }
        return result;
    }

    private Item getGroupItem(GroupItem group) {
        Item item;
        if (group == null || group.subIndex == -1) {
            item = null;
        } else {
            item = mItems.get(group.number).get(group.subIndex);
        }
        return item;
    }

    // Find GroupItem with GroupItem->itemIndex == index.
    private GroupItem getGroupItem(boolean[][] gridMap, int index, ArrayList<ArrayList<Item>> items) {
        List<GroupItem> groupRefs = getAllGroupItems(items, gridMap, true);
        GroupItem match = null;
        for (GroupItem groupRef : groupRefs) {
            if (groupRef.itemIndex == index) {
                match = groupRef;
                break;
            }
        }
        return match;
    }

    private Item removeLastItem(ArrayList<ArrayList<Item>> items) {
        Item lastItem = null;
        int lastItemIndex = items.size() - 1;
        if (lastItemIndex >= 0) {
            List<Item> group = items.get(lastItemIndex);
            if (group != null) {
                // group.size() - 1 assumes non-null groups are never empty. An empty list here
                // would make remove() throw.
                lastItem = group.remove(group.size() - 1);
            }
        }
        return lastItem;
    }

    private Item getLastItem(ArrayList<ArrayList<Item>> items) {
        int lastItemIndex = items.size() - 1;
        if (lastItemIndex >= 0) {
            List<Item> group = items.get(lastItemIndex);
            if (group != null) {
                // This may return null when the last slot of the group is a hole, and
                // handleOverflow then does not spill.
                return group.get(group.size() - 1);
            }
        }
        return null;
    }

    private boolean addAfterLastItem(ArrayList<ArrayList<Item>> items, Item item) {
        boolean itemAdded = false;
        for (int i = items.size() - 1; !itemAdded && i >= 0; i--) {
            List<Item> group = items.get(i);
            if (group != null) {
                group.add(group.size(), item);
                itemAdded = true;
            }
        }
        return itemAdded;
    }

    // Maps every group cell to its index in the grid, skipping widget cells. Vacant cells are
    // always included; occupied cells only if includeEmptyLocations is true.
    private List<GroupItem> getAllGroupItems(ArrayList<ArrayList<Item>> items, boolean[][] gridMap,
            boolean includeEmptyLocations) {
        int number = 0;
        int subIndex = 0;
        List<GroupItem> groupItemList = new ArrayList<GroupItem>();
        // Walks grid cells in row-major order, skipping widget cells, and hands each free cell to
        // the next slot in the groups. Example on a 4-column grid with a widget at index 1: groups
        // [[a,b], null] map a to 0, b to 2 and the empty group to 3. Slots past the last grid cell
        // get itemIndex >= cols*rows, which is how overflow is detected.
        for (int itemIndex = 0; number < items.size(); itemIndex++) {
            if (!isWidget(gridMap, itemIndex)) {
                List<Item> group = items.get(number);
                if (group == null) {
                    groupItemList.add(new GroupItem(number, -1, itemIndex, null));
                    number++;
                } else {
                    // A non-null group is consumed one cell per free index; after its last element
                    // the walk moves to the next group with subIndex back at 0.
                    if (subIndex < group.size()) {
                        // Occupied cells are listed only when includeEmptyLocations is true, so
                        // with false the result holds vacant cells alone, which
                        // getClosestVacantLocation relies on.
                        if ((group.get(subIndex) != null && includeEmptyLocations)
                                || group.get(subIndex) == null) {
                            groupItemList.add(new GroupItem(number, subIndex, itemIndex,
                                    group.get(subIndex)));
                        }
                        subIndex++;
                    }
                    if (subIndex >= group.size()) {
                        number++;
                        subIndex = 0;
                    }
                }
            }
        }
        return groupItemList;
    }

    private String itemToStr(Item item, int index) {
        int i = (item != null) ? colRowToIndex(item.getLocation().grid.col, item.getLocation().grid.row) : -1;
        // For an item this shows its own location; for no item it shows the given index. With no
        // item and index -1 it returns null.
        return (item != null) ? item.getPackageName() + ":" + item.getUniqueId() + indexToStr(i) : indexToStr(index);
    }

    private String itemToStr(Item item) {
        return itemToStr(item, -1);
    }

    private String indexToStr(int index) {
        return (index != -1) ? ": [" + index + "] (" + indexToCol(index) + "," + indexToRow(index)
                + ")" : null;
    }
}

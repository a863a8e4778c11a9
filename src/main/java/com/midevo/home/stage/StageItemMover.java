/*
 * Moves a stage item one slot along the position index of its location. DOWN and LEFT decrease the
 * index and UP and RIGHT increase it. Each constant hands off to a shared helper. The helper
 * builds a shifted copy of the location and checks the bound and that the StageModel has no item
 * at the copy. Only then does it change the original location in place. The boolean result tells
 * whether the shift happened.
 */
package com.midevo.home.stage;

import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;

/**
 * Helper class provide a way to perform the actual movement on an {@link Item} according to the direction selected. The
 * move is done as long as the target position is free and within the stage's movement range.
 */
public enum StageItemMover {
    DOWN {
        @Override
        public boolean performMove(ItemLocation location, StageModel stageModel) {
            return decrementPosition(location, stageModel);
        }
    },
    UP {
        @Override
        public boolean performMove(ItemLocation location, StageModel stageModel) {
            return incrementPosition(location, stageModel);
        }
    },
    RIGHT {
        @Override
        public boolean performMove(ItemLocation location, StageModel stageModel) {
            return incrementPosition(location, stageModel);
        }
    },
    LEFT {
        @Override
        public boolean performMove(ItemLocation location, StageModel stageModel) {
            return decrementPosition(location, stageModel);
        }
    };

    /**
     * The copy lets the model be queried for the target slot without touching the real location.
     * Example: at position 0 the bound check fails, so the copy holds -1, the location stays 0 and
     * the method returns false. At position 3 with slot 2 empty, the location becomes 2 and the
     * method returns true.
     */
    private static boolean decrementPosition(ItemLocation location, StageModel stageModel) {
        ItemLocation intendedLocation = ItemLocation.copy(location);
        intendedLocation.position = intendedLocation.position - 1;
        if (location.position > 0 && isLocationFree(intendedLocation, stageModel)) {
            location.position = location.position - 1;
        }
        // This is true only when the original location now equals the intended one, meaning the
        // move was applied.
        return intendedLocation.position == location.position;
    }

    private static boolean incrementPosition(ItemLocation location, StageModel stageModel) {
        ItemLocation intendedLocation = ItemLocation.copy(location);
        intendedLocation.position = intendedLocation.position + 1;
        // The bound is checked against the current position, so the highest reachable position
        // equals getMaximumMovementRange. With a range of 4, position 3 can move to 4, but
        // position 4 cannot move further.
        if (location.position < stageModel.getMaximumMovementRange()
                && isLocationFree(intendedLocation, stageModel)) {
            location.position = location.position + 1;
        }
        return intendedLocation.position == location.position;
    }

    /**
     * The item's own location object is changed directly. This method neither notifies the model
     * nor writes to storage.
     */
    public boolean move(Item itemToMove, StageModel stageModel) {
        ItemLocation location = itemToMove.getLocation();
        return performMove(location, stageModel);
    }

    /**
     * A slot counts as free when the model finds no item whose page and position both match.
     */
    private static boolean isLocationFree(ItemLocation location, StageModel stageModel) {
        return stageModel.getItemAtLocation(location) == null;
    }

    protected abstract boolean performMove(ItemLocation location, StageModel stageModel);
}

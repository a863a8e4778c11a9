package com.midevo.home.stage;

import com.midevo.flix.components.ComponentTransform;
import com.midevo.home.ui.pageview.PageItemView;

import java.util.Arrays;

/**
 * Calculates a close and far bound for an item that is being dragged.
 * The bounds are used to determine, based on the finger position, whether the space on the grid should be opened on right,
 * left or neither.
 */
public class MovementBoundsCalculator {

    /**
     * Selects which coordinate the bound checks read: 0 for x in portrait, 1 for y in landscape.
     */
    private int mOrientationAwarePointerIndex = 0;
    private final float[] mCoordsOverComponent = new float[2];

    /**
     * -1 marks that no item has been measured; it is also restored when calculateBoundsForItem
     * gets a null item.
     */
    private float mFarBound = -1;
    private float mCloseBound = -1;

    /**
     * Calculate a close and a far bound for the given item and screen position depending on orientation.
     * @param isLandscape Is landscape in use.
     * @param pageItemView The item view to be used in the calculation.
     * @param screenX The current x position of the drag action.
     * @param screenY The current y position of the drag action.
     */
    public void calculateBoundsForItem(final boolean isLandscape, final PageItemView pageItemView, final float screenX,
            final float screenY) {
        // With no item, every field goes back to its initial value, so a later check compares a
        // zero coordinate against a -1 bound.
        if (pageItemView == null) {
            mFarBound = -1;
            mCloseBound = -1;
            mOrientationAwarePointerIndex = 0;
            Arrays.fill(mCoordsOverComponent, 0.0f);
        } else {
            // Landscape measures along the item's height and portrait along its width, matching
            // the pointer index chosen below.
            final float scope = isLandscape ? pageItemView.getHeight() : pageItemView.getWidth();
            // Example: an item 200 wide in portrait gives a far bound of 150 and a close bound of
            // 50.
            mFarBound = 0.75f * scope;
            mCloseBound = 0.25f * scope;
            // Index 1 selects the y coordinate, index 0 the x coordinate
            mOrientationAwarePointerIndex = isLandscape ? 1 : 0;

            // Fills mCoordsOverComponent with the drag point in the item's own coordinates, which
            // the bound checks compare against.
            ComponentTransform.projectScreenPointOnComponent(pageItemView, screenX, screenY, mCoordsOverComponent);
        }
    }

    /**
     * Check if a given item is over the close bound.
     * If the check is done during dragging you should provide both event coordinates and global coordinates, if doing it during
     * rendering only event coordinates should be used for both parameters.
     * @param eventCoordinates The current finger position that is in line with the item.
     * @param globalCoordinates The current finger position that isn't in line with the item.
     * @return True if is over close bound, false otherwise.
     */
    public boolean isOverCloseBound(final float[] eventCoordinates, final float[] globalCoordinates) {
        // A positive delta means the event coordinate is ahead of the global one. When the same
        // array is passed twice, delta is 0 and this always returns false.
        float delta = eventCoordinates[mOrientationAwarePointerIndex] - globalCoordinates[mOrientationAwarePointerIndex];
        return mCoordsOverComponent[mOrientationAwarePointerIndex] < mCloseBound && delta > 0;
    }

    /**
     * Check if a given item is over the far bound.
     * If the check is done during dragging you should provide both event coordinates and global coordinates, if doing it during
     * rendering only event coordinates should be used for both parameters.
     * @param eventCoordinates The current finger position that is in line with the item.
     * @param globalCoordinates The current finger position that isn't in line with the item.
     * @return True if is over far bound, false otherwise.
     */
    public boolean isOverFarBound(final float[] eventCoordinates, final float[] globalCoordinates) {
        // Requires a negative delta, the opposite of the close bound check. With the same array
        // passed twice this always returns false.
        float delta = eventCoordinates[mOrientationAwarePointerIndex] - globalCoordinates[mOrientationAwarePointerIndex];
        return mCoordsOverComponent[mOrientationAwarePointerIndex] > mFarBound && delta < 0;
    }
}

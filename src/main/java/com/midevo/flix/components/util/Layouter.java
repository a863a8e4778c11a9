package com.midevo.flix.components.util;

import android.graphics.RectF;

import com.midevo.flix.components.Component;
import com.midevo.flix.debug.FlixUsageWarnings;

/**
 * Static helpers that position components against each other in world coordinates. Float.MIN_VALUE
 * on a point or target coordinate means "leave that axis unchanged".
 */
public class Layouter {

    /**
     * Place a component immediately, by matching the pivot point of A to the point of B.
     */
    public static void place(Component a, Component b, float bPointX, float bPointY) {
        // Uses a's pivot point as the anchor, with coordinate mode 0 for both components.
        place(a,
                a.getPivotPointX(), a.getPivotPointY(), 0,
                b, bPointX, bPointY, 0);
    }

    /**
     * Place a component immediately A-B, by matching the point of A to the point of B.
     */
    public static void place(Component a, float pointX, float pointY, Component b, float bPointX,
            float bPointY) {
        place(a, pointX, pointY, 0,
                b, bPointX, bPointY, 0);
    }

    /**
     * Place a component immediately A-B, by matching the point of A to the point of B.
     */
    public static void place(Component a, float pointX, float pointY, Component b, float bPointX,
            float bPointY, int bCoords) {
        place(a, pointX, pointY, 0,
                b, bPointX, bPointY, bCoords);
    }

    /**
     * Place a component immediately A-B, by matching the point of A to the point of B.
     */
    public static void place(Component a, float pointX, float pointY, int aCoords, Component b,
            float bPointX, float bPointY, int bCoords) {
        if (a == null) {
            throw new IllegalArgumentException("Component to place must not be null.");
        }
        if (b == null) {
            throw new IllegalArgumentException("Component to place against must not be null.");
        }
        warnPlaceBeforeAddingToParent(a);
        float bX = Float.MIN_VALUE;
        // If either x point is Float.MIN_VALUE, bX stays at that value, and placeAt then leaves
        // the x position alone.
        if (bPointX != Float.MIN_VALUE && pointX != Float.MIN_VALUE) {
            bX = b.getWorldX() + b.getPointX(bPointX, bCoords);
        }
        float bY = Float.MIN_VALUE;
        if (bPointY != Float.MIN_VALUE && pointY != Float.MIN_VALUE) {
            bY = b.getWorldY() + b.getPointY(bPointY, bCoords);
        }
        placeAt(a, pointX, pointY, aCoords, bX, bY);
    }

    /**
     * Place component A vertically between B and C by ratio, e.g. 0.75 puts A 75% of the way
     * from B to C.
     */
    public static void placeBetweenY(float ratio, Component a, float aPointY, Component b,
            float bPointY, Component c, float cPointY) {
        placeBetweenY(ratio, a, aPointY, 0, b, bPointY, 0, c, cPointY, 0);
    }

    /**
     * Place component A vertically between B and C by ratio, e.g. 0.75 puts A 75% of the way
     * from B to C.
     */
    public static void placeBetweenY(float ratio, Component a, float aPointY, int aCoords,
            Component b, float bPointY, int bCoords, Component c, float cPointY, int cCoords) {
        warnPlaceBeforeAddingToParent(a);
        float bY = b.getWorldY() + b.getPointY(bPointY, bCoords);
        float cY = c.getWorldY() + c.getPointY(cPointY, cCoords);
        // Linear interpolation. With bY 100, cY 200 and ratio 0.75, newY is 175. A ratio outside
        // 0..1 places A beyond B or C.
        float newY = bY + (cY - bY) * ratio;
        // Passing Float.MIN_VALUE for x makes placeAt keep the current X.
        placeAt(a, Float.MIN_VALUE, aPointY, aCoords, Float.MIN_VALUE, newY);
    }

    /**
     * Place a point of this component immediately at the given scene coordinate (x, y).
     * No transitions.
     */
    public static void placeAt(Component component, float pointX, float pointY, int coords,
            float newWorldX, float newWorldY) {
        if (component == null) {
            throw new IllegalArgumentException("Component to layout must not be null.");
        }
        float componentX = component.getX();
        float componentY = component.getY();
        if (newWorldX != Float.MIN_VALUE && pointX != Float.MIN_VALUE) {
            // deltaX is the parent's world offset, so a world target is turned into a local X. For
            // example, world 50 with local 10 gives delta 40; a target of 100 with point offset 5
            // sets X to 55.
            float deltaX = component.getWorldX() - component.getX();
            float offsetX = component.getPointX(pointX, coords);
            componentX = newWorldX - deltaX - offsetX;
        }
        if (newWorldY != Float.MIN_VALUE && pointY != Float.MIN_VALUE) {
            float deltaY = component.getWorldY() - component.getY();
            float offsetY = component.getPointY(pointY, coords);
            componentY = newWorldY - deltaY - offsetY;
        }
        // Both axes are written together; an axis that was skipped keeps the value read before
        // either calculation.
        component.setPosition(componentX, componentY);
    }

    /**
     * Layout descendants by their point, according to a given point of this component.
     */
    public static void placeDescendants(float pointX, float pointY, Component component,
            float myPointX, float myPointY) {
        placeDescendants(pointX, pointY, component, myPointX, myPointY, 0);
    }

    /**
     * Layout descendants by their point, according to a given point of this component.
     */
    public static void placeDescendants(float pointX, float pointY, Component component,
            float myPointX, float myPointY, int myCoords) {
        placeChildren(pointX, pointY, component, myPointX, myPointY, myCoords, true);
    }


    private static void placeChildren(float pointX, float pointY, Component component,
            float myPointX, float myPointY, int myCoords, boolean searchDescendants) {
        // Without children there are no bounds to measure, so nothing moves.
        if (!component.hasChildren()) {
            return;
        }

        // Shifts all children by one offset so that point (pointX, pointY) of their combined
        // bounds, a fraction of the width and height, lands on the component's own point. For
        // example, with left -20, width 40, pointX 0.5 and an own point of 30, the shift is 20 -
        // 20 + 30 = 30.
        RectF bounds = component.measureBounds(false, true, searchDescendants);

        float toOriginX = 0;
        if (pointX != Float.MIN_VALUE && myPointX != Float.MIN_VALUE) {
            toOriginX += -bounds.left;
            toOriginX += -bounds.width() * pointX;
            toOriginX += component.getPointX(myPointX, myCoords);
        }

        float toOriginY = 0;
        if (pointY != Float.MIN_VALUE && myPointY != Float.MIN_VALUE) {
            toOriginY += -bounds.top;
            toOriginY += -bounds.height() * pointY;
            toOriginY += component.getPointY(myPointY, myCoords);
        }

        component.moveChildren(toOriginX, toOriginY);
    }

    /**
     * Set the size of this component to include its children, and centre the children within it.
     */
    public static void envelopChildren(Component component, boolean searchDescendants) {
        component.setSizeToChildren(searchDescendants);
        // Uses coordinate mode 1 for the component's own centre, unlike the other helpers, which
        // default to 0.
        placeChildren(0.5f, 0.5f, component, 0.5f, 0.5f, 1, searchDescendants);
    }

    /**
     * Set the size of this component to include all descendants, and centre them within it.
     */
    public static void envelopDescendants(Component component) {
        envelopChildren(component, true);
    }

    /**
     * Set the size of a component to be equal to the size of another component, and match their
     * centre points.
     */
    public static void envelop(Component component, Component b) {
        component.setSizeTo(b, false);
        place(component, 0.5f, 0.5f, b, 0.5f, 0.5f);
        // b is placed relative to component, so moving component carries b with it. The reverse
        // shift puts b back on the matched centre.
        if (b.isDescendantOf(component)) {
            // Moving the component also moved b; shift the children back by the difference.
            float myWorldX = component.getWorldX();
            float myWorldY = component.getWorldY();
            float otherWorldX = b.getWorldX();
            float otherWorldY = b.getWorldY();
            component.moveChildren(myWorldX - otherWorldX, myWorldY - otherWorldY);
        }
    }

    /**
     * Align the top-left corner to the nearest pixel.
     */
    public static void snapToPixel(Component component) {
        float worldX = component.getWorldX() + component.getPointX(0);
        float worldY = component.getWorldY() + component.getPointY(0);
        // Moves by the rounding error so the point at 0 lands on a whole pixel. For example, 10.6
        // moves by +0.4 and 10.4 moves by -0.4.
        float snappedX = (float) Math.round(worldX) - worldX;
        float snappedY = (float) Math.round(worldY) - worldY;
        component.move(snappedX, snappedY);
    }

    /**
     * Align the top-left corner to a pixel by the given direction.
     */
    public static void snapToPixel(Component component, float directionX, float directionY) {
        float worldX = component.getWorldX() + component.getPointX(0);
        float worldY = component.getWorldY() + component.getPointY(0);
        // Floor after adding direction: direction 0 always snaps down, and 1 snaps up unless the
        // value is already whole. For example, 10.4 with 1 gives 11.
        float snappedX = worldX == (float) Math.floor(worldX) ? 0
                : (float) Math.floor(worldX + directionX) - worldX;
        float snappedY = worldY == (float) Math.floor(worldY) ? 0
                : (float) Math.floor(worldY + directionY) - worldY;
        component.move(snappedX, snappedY);
    }

    /**
     * Placing a component before it has a parent works from parent-less world coordinates that
     * later change, so a usage warning is reported.
     */
    private static void warnPlaceBeforeAddingToParent(Component component) {
        if (component.getParent() == null) {
            FlixUsageWarnings.LayouterWarnings.placeBeforeAddingToParent(component);
        }
    }

}

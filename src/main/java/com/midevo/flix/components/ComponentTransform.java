package com.midevo.flix.components;

import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * Maps points between the screen (the scene view) and the local space of components, where 0,0 is
 * a component's top-left corner inside its padding. A component that keeps its transform matrix
 * (see {@link Component#setKeepUpdatedTransformMatrix(boolean)}) is mapped by the matrix of its
 * last draw, which includes 3d projection; otherwise the 2d position, scaling and z rotation of
 * it and its ancestors are used, up to the nearest ancestor that keeps a matrix.
 */
public class ComponentTransform {

    /**
     * Shared scratch objects. Every public method using them is synchronized on the class, and
     * getTransform must only be called from such a method.
     */
    private static final Matrix sMatrix = new Matrix();
    private static final Matrix sInverse = new Matrix();
    private static final float[] sPoints = new float[8];

    private ComponentTransform() {
    }

    public static RectF calculateComponentBoundingRectOnScreen(Component component) {
        // Allocates a new rect per call; pass one in to reuse it.
        return calculateComponentBoundingRectOnScreen(component, new RectF());
    }

    public static synchronized RectF calculateComponentBoundingRectOnScreen(Component component,
            RectF rect) {
        transformRectangle(0, 0, component.mWidth, component.mHeight,
                getTransform(component, sMatrix), sPoints);
        // Starts from the first corner and grows over the other three, giving the axis aligned
        // bounds of the mapped rectangle. For example, a 10 by 10 square rotated 45 degrees gives
        // about 14.1 by 14.1.
        rect.set(sPoints[0], sPoints[1], sPoints[0], sPoints[1]);
        for (int i = 2; i < 8; i += 2) {
            rect.union(sPoints[i], sPoints[i + 1]);
        }
        return rect;
    }

    /**
     * Maps the corners of a rectangle into out, in the order top-left, top-right, bottom-right,
     * bottom-left. A null matrix leaves them unchanged.
     */
    public static void transformRectangle(float left, float top, float right, float bottom,
            Matrix matrix, float[] out) {
        // out needs room for at least 8 floats.
        out[0] = left;
        out[1] = top;
        out[2] = right;
        out[3] = top;
        out[4] = right;
        out[5] = bottom;
        out[6] = left;
        out[7] = bottom;
        if (matrix != null) {
            matrix.mapPoints(out);
        }
    }

    /**
     * Tests a point against the axis aligned bounds of count / 2 points stored as x,y pairs from
     * offset.
     */
    public static boolean intersectPointWithBoundingRect(float x, float y, float[] points,
            int offset, int count) {
        float minX = points[offset];
        float maxX = minX;
        float minY = points[offset + 1];
        float maxY = minY;
        // count is a number of floats, not points, so four points take count 8. The pair at offset
        // is read even for count 0. Points on the edges count as inside.
        for (int i = offset + 2; i < offset + count; i += 2) {
            minX = Math.min(minX, points[i]);
            maxX = Math.max(maxX, points[i]);
            minY = Math.min(minY, points[i + 1]);
            maxY = Math.max(maxY, points[i + 1]);
        }
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }

    /**
     * Projects a point onto the parallelogram spanned by three consecutive corners: the fraction
     * s along the edge from corner 0 to 1 and t along the edge from corner 1 to 2 are written to
     * out[0] and out[1].
     *
     * @return true if the point lies inside, that is s and t are both within 0..1
     */
    public static boolean projectPointOnRectangle(float x, float y, float x0, float y0, float x1,
            float y1, float x2, float y2, float[] out) {
        final float ux = x1 - x0;
        final float uy = y1 - y0;
        final float vx = x2 - x1;
        final float vy = y2 - y1;
        final float dx = x - x0;
        final float dy = y - y0;
        // Cramer's rule on d = s * u + t * v. For example, corners 0,0, 10,0 and 10,5 with point
        // 5,2.5 give det 50, s 0.5 and t 0.5. With collinear corners det is 0, so s and t become
        // infinite or NaN and the result is false.
        final float det = ux * vy - uy * vx;
        final float s = (dx * vy - dy * vx) / det;
        final float t = (ux * dy - uy * dx) / det;
        out[0] = s;
        out[1] = t;
        return s >= 0 && s <= 1 && t >= 0 && t <= 1;
    }

    public static boolean projectScreenPointOnComponent(Component component, float screenX,
            float screenY, float[] local) {
        return projectScreenPointOnComponent(component, screenX, screenY, true, local);
    }

    /**
     * Converts a screen point to the local coordinates of a component.
     *
     * @param calculateEvenIfFar if false, local is only written when the point lies inside
     * @param local receives the local x and y; may be null for a pure hit test
     * @return true if the point lies inside the component
     */
    public static synchronized boolean projectScreenPointOnComponent(Component component,
            float screenX, float screenY, boolean calculateEvenIfFar, float[] local) {
        // A singular matrix, for example one with a scaling of 0, cannot be inverted. The point
        // then counts as outside and local is not written.
        if (!getTransform(component, sMatrix).invert(sInverse)) {
            return false;
        }
        sPoints[0] = screenX;
        sPoints[1] = screenY;
        sInverse.mapPoints(sPoints, 0, sPoints, 0, 1);
        // Bounds are inclusive and in local space, so the padding lies outside them.
        final boolean inside = sPoints[0] >= 0 && sPoints[0] <= component.mWidth
                && sPoints[1] >= 0 && sPoints[1] <= component.mHeight;
        if (local != null && (calculateEvenIfFar || inside)) {
            local[0] = sPoints[0];
            local[1] = sPoints[1];
        }
        return inside;
    }

    /**
     * Converts a point given as fractions of a component's padded size, like its pivot point, to
     * screen coordinates.
     */
    public static synchronized void projectComponentPointOnScreen(Component component,
            float fractionX, float fractionY, float[] screen) {
        final RectF padding = component.mPadding;
        // Fraction 0 is the outer edge of the left padding. With width 100, padding 10 on each
        // side and fraction 0.5, this gives 0.5 * 120 - 10 = 50, the local centre.
        screen[0] = fractionX * (component.mWidth + padding.left + padding.right) - padding.left;
        screen[1] = fractionY * (component.mHeight + padding.top + padding.bottom) - padding.top;
        getTransform(component, sMatrix).mapPoints(screen, 0, screen, 0, 1);
    }

    /**
     * The matrix from the local space of a component to the screen, built the way
     * Component.draw transforms the canvas in 2d.
     */
    private static Matrix getTransform(Component component, Matrix out) {
        if (component.mTransformMatrix != null) {
            out.set(component.mTransformMatrix);
            return out;
        }
        // With pivot 0.5, width 100 and padding 10 on each side, the offset below is -0.5 * 120 +
        // 10 = -50.
        final RectF padding = component.mPadding;
        // Offset from the position (the pivot point) to the top-left corner inside the padding.
        out.setTranslate(
                -component.mPivotX * (component.mWidth + padding.left + padding.right) + padding.left,
                -component.mPivotY * (component.mHeight + padding.top + padding.bottom) + padding.top);
        for (Component c = component; c != null; c = c.mParent) {
            // The component's own kept matrix was handled above, so only ancestors are checked
            // here.
            if (c != component && c.mTransformMatrix != null) {
                // Children are drawn from their parent's position, which is its kept matrix moved
                // back by the same offset.
                final RectF p = c.mPadding;
                out.postTranslate(c.mPivotX * (c.mWidth + p.left + p.right) - p.left,
                        c.mPivotY * (c.mHeight + p.top + p.bottom) - p.top);
                out.postConcat(c.mTransformMatrix);
                break;
            }
            // Post-concatenation applies scaling, then rotation, then translation; the component's
            // own come first and each ancestor's after. The rotation is negated. The walk ends at
            // the root or at the first ancestor with a kept matrix.
            out.postScale(c.mScalingX, c.mScalingY);
            out.postRotate(-c.mRotationZ);
            out.postTranslate(c.mX, c.mY);
        }
        return out;
    }
}

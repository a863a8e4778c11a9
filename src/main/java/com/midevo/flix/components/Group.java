/*
 * A component that draws nothing of its own and acts only as a parent, carrying its children along
 * when it moves. Each position setter records the stored coordinates, lets the superclass apply
 * the change, and passes the difference between the stored values after and before to moveChildren
 * or moveChildrenZ. Scaling, rotation, alpha, colour, camera, clipping, paint and culling setters
 * throw UnsupportedOperationException. Drawing forwards to drawChildren only while the group is
 * visible and has a child list.
 */
package com.midevo.flix.components;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A group component is a parent component which is not directly drawn, but only
 * acts as a parent for other components.
 */
public class Group extends Component {
    /**
     * Constructor.
     * 
     * @param scene the scene that will contain this component.
     */
    public Group(Scene scene) {
        super(scene);
        // A group is never painted itself, so it holds no paint, and setPaint below refuses to set
        // one.
        mPaint = null;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void setPosition(float x, float y) {
        // The old values are captured before the superclass updates them; the offset is the stored
        // value after minus the stored value before, so moving from (10, 20) to (15, 20) passes
        // (5, 0) to moveChildren.
        float oldX = mX;
        float oldY = mY;
        super.setPosition(x, y);
        moveChildren(mX - oldX, mY - oldY);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void setPosition(float x, float y, float pivotX, float pivotY) {
        // Same before/after capture as the two-argument form, so children are offset by whatever
        // position the pivot-aware superclass call actually stores, not by the raw arguments.
        float oldX = mX;
        float oldY = mY;
        super.setPosition(x, y, pivotX, pivotY);
        moveChildren(mX - oldX, mY - oldY);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void setX(float x) {
        // Only the horizontal coordinate changes here, so the vertical offset passed to children
        // is 0.
        float oldX = mX;
        super.setX(x);
        moveChildren(mX - oldX, 0);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void setY(float y) {
        float oldY = mY;
        super.setY(y);
        moveChildren(0, mY - oldY);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void setZ(float z) {
        // Depth is forwarded through its own method, moveChildrenZ, separately from the x/y
        // offsets.
        float oldZ = mZ;
        super.setZ(z);
        moveChildrenZ(mZ - oldZ);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void move(float offsetX, float offsetY) {
        // The offset comes from the stored values rather than from offsetX and offsetY directly,
        // which keeps it consistent with the setters above.
        float oldX = mX;
        float oldY = mY;
        super.move(offsetX, offsetY);
        moveChildren(mX - oldX, mY - oldY);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void moveZ(float offsetZ) {
        float oldZ = mZ;
        super.moveZ(offsetZ);
        moveChildrenZ(mZ - oldZ);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void setScaling(float scalingX, float scalingY) {
        // A group has no drawn area, so this and every transform or drawing attribute setter below
        // throw instead of applying anything; set them on the children.
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void setScaling(float scaling) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void setRotation(float rotationX, float rotationY, float rotationZ) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void setAlpha(float alpha) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void setBackgroundColor(int color) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void setCameraProjection(int projection) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void setCameraPerspective(float perspective) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void setClippingEnabled(boolean clippingEnabled) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void setPaint(Paint paint) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void setCullingEnabled(boolean cullingEnabled) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void setCullDescendants(boolean cullDescendants) {
        throw new UnsupportedOperationException();
    }

    /**
     * Do nothing, since this component does not have any resources to load nor
     * bitmaps to pre-process.
     */
    @Override
    public void prepareForDrawing() {
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void draw(Canvas canvas, float parentWorldX, float parentWorldY, DrawingState state) {
        // Visibility is checked on the group, so hiding it skips its whole subtree, and a null
        // child list means there is nothing to draw.
        if (mSetToVisible && mChildren != null) {
            // Group components need not be drawn, only their children
            drawChildren(canvas, parentWorldX, parentWorldY, state);
        }
    }
}

package com.midevo.flix.components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

/** A {@link Component} that represents a colored rectangle. */
public class Rectangle extends Component {

    protected RectF mRoundedRect;
    protected float mRoundedRadiusX;
    protected float mRoundedRadiusY;

    public Rectangle(Scene scene) {
        this(scene, 0, 0, Color.WHITE);
    }

    /**
     * Creates a new instance of Rectangle.
     * 
     * @param scene The scene in which the rectangle appears.
     * @param width The initial width of the rectangle.
     * @param height The initial height of the rectangle.
     * @param argb The initial ARGB color of the rectangle.
     * @see Color#parseColor(String)
     */
    public Rectangle(Scene scene, float width, float height, int argb) {
        super(scene);

        prepareForDrawing();
        setSize(width, height);
        setColor(argb);
    }

    /**
     * Sets the color to draw this rectangle with.
     * 
     * @param argb The ARGB color to draw the rectangle with.
     */
    public void setColor(int argb) {
        mPaint.setColor(argb);
    }

    /**
     * Sets the optional rounded corners.
     * 
     * @param x The x-radius of the oval used to round the corners.
     * @param y The y-radius of the oval used to round the corners.
     */
    public void setRoundedCorners(float x, float y) {
        // The rect is allocated once and reused on every draw.
        if (mRoundedRect == null) {
            mRoundedRect = new RectF();
        }
        mRoundedRadiusX = x;
        mRoundedRadiusY = y;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // A radius of 0 or below on either axis draws square corners.
        if (mRoundedRect == null || mRoundedRadiusX <= 0 || mRoundedRadiusY <= 0) {
            canvas.drawRect(0, 0, mWidth, mHeight, mPaint);
        } else {
            mRoundedRect.set(0, 0, mWidth, mHeight);
            canvas.drawRoundRect(mRoundedRect, mRoundedRadiusX, mRoundedRadiusY, mPaint);
        }
    }
}

/*
 * Draws a 220 by 65 button made of a rounded, clipping rectangle that holds a centred label and a
 * circular press ripple. An AccessibleButton sized to the whole button gets press and release
 * events and holds any listeners given to addButtonListener. A press moves the circle under the
 * touch point and starts a 750 ms task that grows its diameter. A release removes that task and
 * collapses the circle, and only the latest animation is kept in mCurrentAnimation.
 */
package com.midevo.home.tutorial.components;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.midevo.flix.components.ButtonListener;
import com.midevo.flix.components.Component;
import com.midevo.flix.components.Label;
import com.midevo.flix.components.Rectangle;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.accessibility.AccessibleButton;
import com.midevo.flix.components.util.Layouter;
import com.midevo.flix.util.Animation;

public class TutorialButton extends Component {

    /**
     * A filled circle whose component bounds are resized with its diameter, so that drawing always
     * fills a square of side mSize.
     */
    private static class Circle extends Component {

        private final int mDefaultSize;
        private int mSize;
        private final Paint mPaint;

        public Circle(Scene scene, int defaultSize) {
            super(scene);
            prepareForDrawing();
            mDefaultSize = defaultSize;
            mSize = mDefaultSize;
            mPaint = getPaint();
            mPaint.setColor(0xFFEE9178);
            mPaint.setAntiAlias(true);
            setSize(mDefaultSize, mDefaultSize);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The centre and radius both come from mSize in local coordinates, so the circle
            // touches all four edges of its bounds.
            canvas.drawCircle(mSize / 2.0f, mSize / 2.0f, mSize / 2.0f, mPaint);
        }

        public void setDiameter(int size) {
            mSize = size;
            setSize(mSize, mSize);
            mScene.invalidateComponent(this);
        }
    }

    private final Rectangle mContainer;
    private final AccessibleButton mButtonArea;
    private final Circle mCircle;
    private final Label mLabel;
    private Animation mCurrentAnimation;

    public TutorialButton(Scene scene) {
        super(scene);

        setSize(220.0f, 65.0f);

        mContainer = new Rectangle(scene);
        mContainer.setColor(0xFFEE6541);
        mContainer.setRoundedCorners(5.0f, 5.0f);
        // Clipping keeps the growing circle inside the rounded rectangle.
        mContainer.setClippingEnabled(true);
        addChild(mContainer);
        mContainer.setSizeToParent();

        mCircle = new Circle(mScene, 215);
        // Starts at diameter zero, so nothing shows until a press.
        mCircle.setDiameter(0);
        mContainer.addChild(mCircle);
        Layouter.place(mCircle, 0.5f, 0.5f, mContainer, 0.5f, 0.5f);

        mLabel = new Label(scene);
        mLabel.setTextSizeSp(22.0f);
        mContainer.addChild(mLabel);
        Layouter.place(mLabel, 0.5f, 0.5f, mContainer, 0.5f, 0.5f);

        // The press and release hooks drive the ripple, and each one invalidates the button area
        // so it redraws.
        mButtonArea = new AccessibleButton(scene) {

            @Override
            public void onPress(float x, float y) {
                animatePress(x, y);
                mScene.invalidateComponent(this);
            }

            @Override
            public void onRelease(float x, float y) {
                animateRelease();
                mScene.invalidateComponent(this);
            }
        };
        addChild(mButtonArea);
        mButtonArea.setSizeToParent();
    }

    private void animatePress(float x, float y) {
        // Turns the press point into fractions for the container anchor: a press at (107.5, 30)
        // gives (0.5, 0.5), which centres the circle in the container.
        float normalizedX = x / 215.0f;
        float normalizedY = y / 60.0f;
        Layouter.place(mCircle, 0.5f, 0.5f, mContainer, normalizedX, normalizedY);

        mCurrentAnimation = new Animation(750) {

            @Override
            public void onUpdate(float interpolatedTime, float totalTime) {
                // The diameter grows linearly with the interpolated time up to 430: at 0.25 it is
                // (int) 107.5 = 107.
                mCircle.setDiameter((int) (215 * interpolatedTime * 2.0f));
                mScene.invalidateComponent(mCircle);
            }
        };
        mScene.addTask(mCurrentAnimation);
    }

    private void animateRelease() {
        // Stops the growth task before it can set a larger diameter after the circle has been
        // reset.
        mScene.removeTask(mCurrentAnimation);
        mCurrentAnimation = null;
        mCircle.setDiameter(0);
        mScene.invalidate();
    }

    /**
     * Listeners go to the input area, because that component receives the clicks.
     */
    public void addButtonListener(ButtonListener listener) {
        mButtonArea.addButtonListener(listener);
    }

    public void setText(CharSequence text) {
        mLabel.setText(text);
    }
}

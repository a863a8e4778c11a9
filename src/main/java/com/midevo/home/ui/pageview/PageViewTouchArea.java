/*
 * Turns raw touches on a scene touch area into clicks, long presses and secondary clicks using a
 * GestureDetector with long press enabled and both drag directions disabled. Each touch event is
 * fed to the detector, and a private adapter relays its callbacks to one
 * PageViewTouchAreaListener. The adapter adds the event's raw screen coordinates to the local
 * ones. Only one listener is attached at a time: setting a new one first removes the previous
 * adapter from the detector.
 */
package com.midevo.home.ui.pageview;

import android.content.Context;
import android.view.MotionEvent;

import com.midevo.flix.components.Scene;
import com.midevo.flix.components.TouchArea;
import com.midevo.flix.util.GestureDetector;

public class PageViewTouchArea extends TouchArea {

    private final GestureDetector mGestureDetector;
    private TouchListener mTouchListener;

    public PageViewTouchArea(Scene scene, float width, float height) {
        super(scene, width, height);
        mGestureDetector = createGestureDetector(scene.getContext());
    }

    public PageViewTouchArea(Scene scene) {
        super(scene);
        mGestureDetector = createGestureDetector(scene.getContext());
    }

    private GestureDetector createGestureDetector(Context context) {
        GestureDetector gestureDetector = new GestureDetector(context);
        gestureDetector.setLongPressEnabled(true);
        gestureDetector.setVerticalDraggingEnabled(false);
        gestureDetector.setHorizontalDraggingEnabled(false);

        return gestureDetector;
    }

    /**
     * Passing null removes the current adapter and leaves no listener, so later gestures reach
     * nobody.
     */
    public void setTouchListener(PageViewTouchAreaListener listener) {
        // Remove the old listener from the gesture detector if any.
        if (mTouchListener != null) {
            mGestureDetector.removeGestureListener(mTouchListener);
        }

        if (listener != null) {
            mTouchListener = new TouchListener(listener);
            mGestureDetector.addGestureListener(mTouchListener);
        } else {
            mTouchListener = null;
        }
    }

    @Override
    public boolean onTouch(int action, boolean inside, float localX, float localY,
            MotionEvent source) {
        // Every touch is consumed by returning true, whatever its action or position, so touches
        // stop here even when no listener is set.
        mGestureDetector.onTouchEvent(source);
        return true;
    }

    @Override
    public boolean onHover(int action, boolean inside, float localX, float localY,
            MotionEvent source) {
        // Hover events are never handled by this area.
        return false;
    }

    private class TouchListener extends GestureDetector.GestureAdapter {
        private final PageViewTouchAreaListener mListener;

        public TouchListener(PageViewTouchAreaListener listener) {
            mListener = listener;
        }

        @Override
        public void onClick(float x, float y, MotionEvent source) {
            if (mListener != null) {
                mListener.onClick(x, y, source.getRawX(), source.getRawY());
            }
        }

        @Override
        public boolean onLongPress(float x, float y, MotionEvent source) {
            // The listener's answer is passed back to the detector as whether the long press was
            // handled.
            return mListener != null
                    ? mListener.onLongPress(x, y, source.getRawX(), source.getRawY()) : false;
        }

        @Override
        public void onSecondaryClick(float x, float y, MotionEvent source) {
            if (mListener != null) {
                mListener.onSecondaryClick(x, y, source.getRawX(), source.getRawY());
            }
        }
    }

}

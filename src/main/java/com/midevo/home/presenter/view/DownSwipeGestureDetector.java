/*
 * Watches raw touch events and tells a listener when a fling goes mostly downward. onTouchEvent
 * starts tracking only when a press lands below the top margin. While tracking, it passes events,
 * plus the closing up or cancel event, to an internal GestureDetector with long press turned off.
 * That detector calls back onFling, which checks the direction and the angle of the fling.
 */
package com.midevo.home.presenter.view;

import android.content.Context;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class DownSwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {

    public interface DownSwipeListener {
        void onDownSwipe();
    }

    // The down factor value is 1 / tan(15 degrees), the required Y to X swipe ratio.
    private static final float DOWN_FACTOR = (float) (1 / Math.tan(15 / 180.0 * Math.PI));

    private boolean mIsTrackingGesture;
    private long mDownTime;
    private final GestureDetector mGestureDetector;
    private DownSwipeListener mDownSwipeListener;
    private int mTopMargin;

    public DownSwipeGestureDetector(Context context) {
        mGestureDetector = new GestureDetector(context, this);
        mGestureDetector.setIsLongpressEnabled(false);
    }

    public void setTopMargin(int topMargin) {
        mTopMargin = topMargin;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        float deltaY = e2.getY() - e1.getY();
        // Screen Y grows downward, so a positive deltaY means the finger moved down between the
        // first and last event.
        if (deltaY > 0) {
            float deltaX = Math.abs(e2.getX() - e1.getX());
            // With DOWN_FACTOR about 3.73, a fling with deltaX 10 px needs deltaY above about 37.3
            // px, which keeps it within 15 degrees of vertical.
            if (deltaY > (DOWN_FACTOR * deltaX)) {
                notifyDownSwipe();
                return true;
            }
        }
        return false;
    }

    private void notifyDownSwipe() {
        if (mDownSwipeListener != null) {
            mDownSwipeListener.onDownSwipe();
        }
    }

    public boolean onTouchEvent(MotionEvent ev) {
        boolean isEndOfGesture = false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press at or above mTopMargin starts no tracking, so the whole gesture skips
                // the detector and onTouchEvent returns false; the margin defaults to 0.
                if (ev.getY() > mTopMargin) {
                    // A new press while a gesture is still tracked first sends a synthetic cancel,
                    // so the detector drops the old gesture before the new one starts.
                    cancelOngoingTrackingIfNeeded();
                    mIsTrackingGesture = true;
                    mDownTime = ev.getDownTime();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (mIsTrackingGesture) {
                    mIsTrackingGesture = false;
                    isEndOfGesture = true;
                }
                break;
        }
        boolean isEventHandled = false;
        // isEndOfGesture lets the final up or cancel through after the flag is cleared, so the
        // detector sees the gesture end and can fire onFling on the up event.
        if (mIsTrackingGesture || isEndOfGesture) {
            isEventHandled = mGestureDetector.onTouchEvent(ev);
        }
        return isEventHandled;
    }

    public void cancelOngoingTrackingIfNeeded() {
        if (mIsTrackingGesture) {
            mIsTrackingGesture = false;
            // The synthetic cancel reuses the stored down time so the detector matches it to the
            // tracked gesture.
            MotionEvent event = MotionEvent.obtain(mDownTime, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_CANCEL, 0, 0, 0);
            mGestureDetector.onTouchEvent(event);
            event.recycle();
        }
    }

    public void setListener(DownSwipeListener listener) {
        mDownSwipeListener = listener;
    }
}

/*
 * Feeds a single pointer's MotionEvents through a small state machine and passes each recognized
 * gesture to every registered listener, in the order the listeners were added. ACTION_DOWN resets
 * all per-gesture state and starts tracking. Later actions are ignored until the next down once a
 * gesture has ended. A delayed runnable on the main looper reports the long press unless moving
 * past the slop, a release or a cancel removes it first. On release, at most one of swipe (if
 * dragging) or click (if still a tap) is sent, then onReleased, then the GestureEventListener
 * hears how the gesture ended.
 */
package com.midevo.flix.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import java.util.ArrayList;

/**
 * Turns the MotionEvents of one pointer into gestures: press, dragging (per enabled axis), click,
 * secondary (mouse button) click, long press, swipe and release. A tap stops being a click or a
 * long press once the pointer moves beyond the touch slop in any direction.
 */
public class GestureDetector {

    /**
     * How a tracked gesture ended; endGesture passes it to the GestureEventListener.
     */
    public enum GestureEvent {
        CANCELED, RELEASED
    }

    /**
     * Bound to the main looper, so the long-press runnable always runs on the main thread and
     * touches the same fields as onTouchEvent.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Touch slop in pixels, scaled for the display; compared per axis against the distance from
     * the down point.
     */
    private final int mTouchSlop;
    /**
     * Iterated by index for every callback; a listener added twice is called twice.
     */
    private final ArrayList<GestureListener> mListeners = new ArrayList<GestureListener>();
    private GestureEventListener mGestureEventListener;
    private boolean mLongPressEnabled;
    private boolean mHorizontalDraggingEnabled = true;
    private boolean mVerticalDraggingEnabled = true;

    private VelocityTracker mVelocityTracker;
    /**
     * A copy of the down event, handed to onLongPress; the previous copy is recycled at the next
     * down.
     */
    private MotionEvent mDownEvent;
    /**
     * The down point is the origin for the slop test; mLastX/mLastY hold the previous event so
     * onDrag gets per-event deltas.
     */
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private float mLastY;
    /**
     * True from a down until up or cancel; while false, every non-down event returns false.
     */
    private boolean mTracking;
    /**
     * Still able to end in a click; cleared by moving past the slop or by a long press that a
     * listener handled.
     */
    private boolean mTapPossible;
    private boolean mDragging;
    /**
     * Set when the down carried the secondary mouse button: no long press is scheduled, and a tap
     * ends in onSecondaryClick.
     */
    private boolean mSecondary;

    private final Runnable mLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            // Every listener is asked, because |= does not short-circuit; one true is enough to
            // stop the click.
            boolean handled = false;
            for (int i = 0; i < mListeners.size(); i++) {
                handled |= mListeners.get(i).onLongPress(mDownX, mDownY, mDownEvent);
            }
            // As with views, a long press that nobody handled still ends in a click.
            mTapPossible = !handled;
        }
    };

    public GestureDetector(Context context) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addGestureListener(GestureListener listener) {
        mListeners.add(listener);
    }

    public void removeGestureListener(GestureListener listener) {
        mListeners.remove(listener);
    }

    public void setGestureEventListener(GestureEventListener listener) {
        mGestureEventListener = listener;
    }

    public void setLongPressEnabled(boolean enabled) {
        mLongPressEnabled = enabled;
    }

    public void setHorizontalDraggingEnabled(boolean enabled) {
        mHorizontalDraggingEnabled = enabled;
    }

    public void setVerticalDraggingEnabled(boolean enabled) {
        mVerticalDraggingEnabled = enabled;
    }

    /**
     * Returns false only for a non-down event with no gesture in progress; otherwise, including
     * unhandled actions, it returns true.
     */
    public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Drops a long press still pending from a gesture whose end was never seen.
            mHandler.removeCallbacks(mLongPressRunnable);
            if (mDownEvent != null) {
                mDownEvent.recycle();
            }
            // Copied because the framework may recycle the dispatched event once dispatch returns.
            mDownEvent = MotionEvent.obtain(event);
            mDownX = mLastX = x;
            mDownY = mLastY = y;
            mTracking = true;
            mTapPossible = true;
            mDragging = false;
            mSecondary = (event.getButtonState() & MotionEvent.BUTTON_SECONDARY) != 0;
            if (mVelocityTracker == null) {
                mVelocityTracker = VelocityTracker.obtain();
            }
            // Clears the samples of the previous gesture, so the swipe velocity comes only from
            // this one.
            mVelocityTracker.clear();
            mVelocityTracker.addMovement(event);
            if (mLongPressEnabled && !mSecondary) {
                mHandler.postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
            }
            for (int i = 0; i < mListeners.size(); i++) {
                mListeners.get(i).onPress(x, y, event);
            }
        } else if (!mTracking) {
            return false;
        } else if (action == MotionEvent.ACTION_MOVE) {
            mVelocityTracker.addMovement(event);
            // Measured from the down point, not the last event, so moving back near the start does
            // not restore the tap.
            final float distX = Math.abs(x - mDownX);
            final float distY = Math.abs(y - mDownY);
            // With a slop of 8, moving 9 pixels on either axis ends the tap and cancels the
            // pending long press.
            if (mTapPossible && (distX > mTouchSlop || distY > mTouchSlop)) {
                mTapPossible = false;
                mHandler.removeCallbacks(mLongPressRunnable);
            }
            // Reads as (horizontal enabled and past slop) or (vertical enabled and past slop); a
            // move past the slop on a disabled axis ends the tap but starts no drag.
            if (!mDragging && (mHorizontalDraggingEnabled && distX > mTouchSlop
                    || mVerticalDraggingEnabled && distY > mTouchSlop)) {
                // The event that starts the drag also delivers the first onDrag below.
                mDragging = true;
                for (int i = 0; i < mListeners.size(); i++) {
                    mListeners.get(i).onDraggingStarted(x, y);
                }
            }
            if (mDragging) {
                // A disabled axis reports no movement.
                final float dx = mHorizontalDraggingEnabled ? x - mLastX : 0;
                final float dy = mVerticalDraggingEnabled ? y - mLastY : 0;
                for (int i = 0; i < mListeners.size(); i++) {
                    mListeners.get(i).onDrag(x, y, dx, dy, event);
                }
            }
            // Updated on every move, dragging or not. For example, with a slop of 8, moves to 5
            // and then to 12 start a drag whose first dx is 7, not 12.
            mLastX = x;
            mLastY = y;
        } else if (action == MotionEvent.ACTION_UP) {
            // The up sample is added first, so the velocity includes the final position.
            mVelocityTracker.addMovement(event);
            mHandler.removeCallbacks(mLongPressRunnable);
            if (mDragging) {
                // A units value of 1000 gives the velocity in pixels per second.
                mVelocityTracker.computeCurrentVelocity(1000);
                final float vx = mHorizontalDraggingEnabled ? mVelocityTracker.getXVelocity() : 0;
                final float vy = mVerticalDraggingEnabled ? mVelocityTracker.getYVelocity() : 0;
                for (int i = 0; i < mListeners.size(); i++) {
                    mListeners.get(i).onSwipe(x, y, vx, vy, event);
                }
            } else if (mTapPossible) {
                for (int i = 0; i < mListeners.size(); i++) {
                    if (mSecondary) {
                        mListeners.get(i).onSecondaryClick(x, y, event);
                    } else {
                        mListeners.get(i).onClick(x, y, event);
                    }
                }
            }
            // Sent on every release after the swipe or click, whichever came.
            for (int i = 0; i < mListeners.size(); i++) {
                mListeners.get(i).onReleased();
            }
            endGesture(GestureEvent.RELEASED);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            // A canceled gesture ends without release callbacks; only the event listener hears it.
            mHandler.removeCallbacks(mLongPressRunnable);
            endGesture(GestureEvent.CANCELED);
        }
        return true;
    }

    /**
     * Only the tracking and dragging flags are cleared here; the other gesture state stays until
     * the next down resets it.
     */
    private void endGesture(GestureEvent event) {
        mTracking = false;
        mDragging = false;
        if (mGestureEventListener != null) {
            mGestureEventListener.onGestureEvent(this, event);
        }
    }

    public interface GestureListener {
        void onPress(float x, float y, MotionEvent event);

        /**
         * Gets the position of the event that crossed the slop on an enabled axis.
         */
        void onDraggingStarted(float x, float y);

        /**
         * @param dx movement along x since the previous event
         * @param dy movement along y since the previous event
         */
        void onDrag(float x, float y, float dx, float dy, MotionEvent event);

        /**
         * Sent on release of a primary-button tap that never passed the slop and whose long press
         * was not handled.
         */
        void onClick(float x, float y, MotionEvent event);

        /**
         * @return true if handled, in which case the gesture ends in no click
         */
        boolean onLongPress(float x, float y, MotionEvent event);

        void onSecondaryClick(float x, float y, MotionEvent event);

        /**
         * Called at the release of a drag, with the velocities in pixels per second.
         */
        void onSwipe(float x, float y, float vx, float vy, MotionEvent event);

        /**
         * Sent at the end of every released gesture, but not after a cancel.
         */
        void onReleased();
    }

    /**
     * Every callback is empty, and onLongPress returns false, so a subclass that overrides only
     * onClick still gets clicks after a long press.
     */
    public static class GestureAdapter implements GestureListener {
        @Override
        public void onPress(float x, float y, MotionEvent event) {
        }

        @Override
        public void onDraggingStarted(float x, float y) {
        }

        @Override
        public void onDrag(float x, float y, float dx, float dy, MotionEvent event) {
        }

        @Override
        public void onClick(float x, float y, MotionEvent event) {
        }

        @Override
        public boolean onLongPress(float x, float y, MotionEvent event) {
            return false;
        }

        @Override
        public void onSecondaryClick(float x, float y, MotionEvent event) {
        }

        @Override
        public void onSwipe(float x, float y, float vx, float vy, MotionEvent event) {
        }

        @Override
        public void onReleased() {
        }
    }

    /**
     * Hears RELEASED or CANCELED after each tracked gesture, once the listeners are done.
     */
    public interface GestureEventListener {
        void onGestureEvent(GestureDetector detector, GestureEvent event);
    }
}

/*
 * Feeds synthetic touches through a 480x800 scene view to a component that hands each event to one
 * detector. The detector's gesture listener and its gesture event listener both write into one
 * log. The tests check that a tap is a click, that a handled long press gives no click, and that a
 * fast sideways fling is a drag, then a swipe, then the release.
 */
package com.midevo.flix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.midevo.flix.SceneView;
import com.midevo.flix.components.Component;
import com.midevo.flix.components.Scene;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GestureDetectorTest {

    private final SceneView mView = new SceneView(RuntimeEnvironment.getApplication());
    private final GestureDetector mDetector = new GestureDetector(RuntimeEnvironment.getApplication());
    private final StringBuilder mLog = new StringBuilder();
    /**
     * Horizontal speed from the last onSwipe, checked by the fling test.
     */
    private float mSwipeVx;

    /** A component that feeds the touch it gets to the detector, as the scene's views do. */
    private class TouchComponent extends Component implements Scene.Touchable {
        TouchComponent(Scene scene) {
            super(scene);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The detector's answer is the component's answer, so the scene sees the touch as
            // handled only when the detector does.
            return mDetector.onTouchEvent(event);
        }

        @Override
        public boolean onHoverEvent(MotionEvent event) {
            return false;
        }
    }

    @Before
    public void setUp() {
        mView.layout(0, 0, 480, 800);
        mView.getScene().addChild(new TouchComponent(mView.getScene()));
        // Only sideways movement is used here; the fling test moves 1 px down per step.
        mDetector.setVerticalDraggingEnabled(false);
        mDetector.addGestureListener(new GestureDetector.GestureAdapter() {
            @Override
            public void onClick(float x, float y, MotionEvent event) {
                mLog.append("click,");
            }

            @Override
            public boolean onLongPress(float x, float y, MotionEvent event) {
                mLog.append("long,");
                // Returning true marks the long press as handled, so the following release gives
                // no click.
                return true;
            }

            @Override
            public void onDraggingStarted(float x, float y) {
                mLog.append("drag,");
            }

            @Override
            public void onSwipe(float x, float y, float vx, float vy, MotionEvent event) {
                mLog.append("swipe,");
                mSwipeVx = vx;
            }

            @Override
            public void onReleased() {
                mLog.append("released,");
            }
        });
        // Gets detector events whose printed names, such as RELEASED, follow the adapter's own
        // entries in the log.
        mDetector.setGestureEventListener(new GestureDetector.GestureEventListener() {
            @Override
            public void onGestureEvent(GestureDetector detector, GestureDetector.GestureEvent event) {
                mLog.append(event).append(',');
            }
        });
    }

    private void touch(int action, long time, float x, float y) {
        // Every event shares down time 0; only the event time and position vary between calls.
        MotionEvent event = MotionEvent.obtain(0, time, action, x, y, 0);
        mView.onTouchEvent(event);
        event.recycle();
    }

    @Test
    public void tapIsAClick() {
        touch(MotionEvent.ACTION_DOWN, 0, 100, 100);
        // One pixel of movement after 50 ms stays within slop and before the long press, so it
        // counts as a click.
        touch(MotionEvent.ACTION_UP, 50, 101, 100);
        assertEquals("click,released,RELEASED,", mLog.toString());
    }

    @Test
    public void handledLongPressEndsWithoutClick() {
        mDetector.setLongPressEnabled(true);
        touch(MotionEvent.ACTION_DOWN, 0, 100, 100);
        // Advancing the main looper past the long press timeout lets the detector's delayed long
        // press run while the finger is still down.
        shadowOf(Looper.getMainLooper())
                .idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 10));
        touch(MotionEvent.ACTION_UP, 1000, 100, 100);
        assertEquals("long,released,RELEASED,", mLog.toString());
    }

    @Test
    public void horizontalFlingIsASwipeBeforeTheRelease() {
        touch(MotionEvent.ACTION_DOWN, 0, 100, 100);
        for (int i = 1; i <= 5; i++) {
            // Each step moves 40 px right in 10 ms, about 4000 px/s, well above the 1000 checked
            // below.
            touch(MotionEvent.ACTION_MOVE, i * 10, 100 + i * 40, 100 + i);
        }
        // The release at 60 ms repeats the last position, x 300, y 105.
        touch(MotionEvent.ACTION_UP, 60, 300, 105);
        assertEquals("drag,swipe,released,RELEASED,", mLog.toString());
        assertTrue(mSwipeVx > 1000);
    }
}

/*
 * Drives animations through the scene's scheduler with chosen clock times. It checks the start
 * delay, the interpolated value, the sum of deltas, listener order, removal of a finished task and
 * running again after reset. It also checks that a ComponentAnimation runs added animations on
 * their own timelines and finishes only after the last one.
 */
package com.midevo.flix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.animation.AccelerateInterpolator;

import com.midevo.flix.SceneView;
import com.midevo.flix.components.Component;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.util.ComponentAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnimationTest {

    private final Scene mScene = new SceneView(RuntimeEnvironment.getApplication()).getScene();
    private final Scheduler mScheduler = mScene.getScheduler();
    /**
     * Shared by all listeners from logger, so the order of starts and ends across animations is
     * checked.
     */
    private final StringBuilder mLog = new StringBuilder();

    private Animation.Listener logger(final String name) {
        return new Animation.Listener() {
            @Override
            public void onStart(Animation animation) {
                mLog.append(name).append(" start,");
            }

            @Override
            public void onFinish(Animation animation) {
                mLog.append(name).append(" end,");
            }
        };
    }

    @Test
    public void runsAfterDelayThroughRangeAndCanRunAgainAfterReset() {
        final float[] deltaSum = new float[1];
        // The timings below show 100 ms of running after a 50 ms delay.
        Animation animation = new Animation(100, 50) {
            @Override
            public void onUpdate(float value, float delta) {
                deltaSum[0] += delta;
            }
        };
        animation.setRange(10, 20).setInterpolator(new AccelerateInterpolator());
        animation.addListener(logger("a"));
        mScene.addTask(animation);

        // The first update starts the clock at 1000, so the animation may start at 1050; at 1049
        // it is still waiting.
        mScheduler.update(1000);
        mScheduler.update(1049);
        assertFalse(animation.isRunning());
        mScheduler.update(1050);
        assertTrue(animation.isRunning());
        assertEquals(10f, animation.getValue(), 1e-4f);
        // Progress is 50/100 = 0.5 and stays uninterpolated; the accelerate curve gives 0.5² =
        // 0.25, so the value is 10 + 0.25 * 10 = 12.5.
        mScheduler.update(1100);
        assertEquals(0.5f, animation.getProgress(), 1e-4f);
        assertEquals(12.5f, animation.getValue(), 1e-4f);
        mScheduler.update(1150);
        assertEquals(20f, animation.getValue(), 1e-4f);
        // The deltas add up to the whole range, 20 - 10.
        assertEquals(10f, deltaSum[0], 1e-4f);
        assertEquals("a start,a end,", mLog.toString());
        // A finished animation leaves the scene's tasks, so it has to be reset and added again to
        // run once more.
        assertFalse(mScene.hasTask(animation));

        animation.reset();
        mScene.addTask(animation);
        mScheduler.update(5000);
        // The clock starts over at 5000, so the start is logged at 5050 with the value back at 10
        // and no new end yet.
        mScheduler.update(5050);
        assertEquals("a start,a end,a start,", mLog.toString());
        assertEquals(10f, animation.getValue(), 1e-4f);
    }

    @Test
    public void setRunsChildrenOnTheirOwnTimelinesAndFinishesLast() {
        Component component = new Component(mScene);
        // The set runs 200 ms and moves the component's x from 0 to 10.
        ComponentAnimation set = new ComponentAnimation(component, 200);
        set.setX(0, 10);
        // Runs 100 ms after a 150 ms delay, so from 150 to 250, past the set's own 200 ms.
        Animation late = new Animation(100, 150);
        set.addAnimation(late);
        late.addListener(logger("late"));
        set.addListener(logger("set"));
        mScene.addTask(set);

        mScheduler.update(0);
        assertFalse(late.isRunning());
        mScheduler.update(100);
        // Halfway through the set: x is 0 + 0.5 * 10 = 5.
        assertEquals(5f, component.getX(), 1e-4f);
        mScheduler.update(200);
        assertEquals(10f, component.getX(), 1e-4f);
        // Late has run 50 of its 100 ms; with no range set its value is the plain progress 0.5.
        assertEquals(0.5f, late.getValue(), 1e-4f);
        // The set's own 200 ms are over, but it stays scheduled while late still runs.
        assertTrue(mScene.hasTask(set));
        mScheduler.update(250);
        // Late ends at 250 and the set ends right after it, so its end comes last.
        assertEquals("set start,late start,late end,set end,", mLog.toString());
        assertFalse(mScene.hasTask(set));
    }
}

/*
 * Drives a Dynamics from the scheduler until it is at rest. Each onUpdate advances the physics to
 * the given time and fires onStart on the first update of a run. It then reports value and
 * velocity, and once the dynamics is at rest fires onFinish, notifies listeners and returns false
 * so the task ends. Clearing mStarted at the finish lets the same task be added again for a new
 * run.
 */
package com.midevo.flix.util;

import java.util.ArrayList;

/**
 * Scheduler task that drives a {@link Dynamics} until it is at rest, reporting start, each update
 * and finish.
 */
public class DynamicsTask implements Scheduler.Task {

    protected final Dynamics mDynamics;
    protected final ArrayList<Listener> mListeners = new ArrayList<Listener>();
    protected boolean mStarted;

    public DynamicsTask(Dynamics dynamics) {
        mDynamics = dynamics;
    }

    public Dynamics getDynamics() {
        return mDynamics;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void clearListeners() {
        mListeners.clear();
    }

    @Override
    public boolean onUpdate(long now) {
        // Dynamics keeps its last time across runs unless reset, so restarting the task without
        // resetting it makes the first step cover the whole gap.
        mDynamics.update(now);
        if (!mStarted) {
            mStarted = true;
            onStart(mDynamics);
        }
        onUpdate(mDynamics, mDynamics.getValue(), mDynamics.getVelocity());
        // A dynamics already at rest gets start, one update and finish within a single call.
        if (mDynamics.isAtRest()) {
            mStarted = false;
            onFinish(mDynamics);
            notifyFinish();
            return false;
        }
        return true;
    }

    protected void notifyFinish() {
        for (int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onFinish(this, mDynamics);
        }
    }

    public void onStart(Dynamics dynamics) {
    }

    public void onUpdate(Dynamics dynamics, float value, float velocity) {
    }

    public void onFinish(Dynamics dynamics) {
    }

    public interface Listener {
        void onFinish(DynamicsTask task, Dynamics dynamics);

        class Adapter implements Listener {
            @Override
            public void onFinish(DynamicsTask task, Dynamics dynamics) {
            }
        }
    }
}

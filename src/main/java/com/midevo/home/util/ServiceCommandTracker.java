/*
 * Records service start ids in the order they arrive and reports them to a ServiceStopper, in that
 * same order, once they are finished. finishCommand marks one id as done, then removes and stops
 * only the unbroken run of finished commands at the head of the list. For example, after starting
 * 1, 2 and 3, finishing 2 stops nothing, and finishing 1 then stops 1 and then 2, leaving 3. All
 * changes happen under one lock, and the stopper is called while that lock is held.
 */
package com.midevo.home.util;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Tracks service commands received via {@link android.app.Service#onStartCommand(android.content.Intent, int, int)}
 * and determines which commands that can be stopped.
 */
public class ServiceCommandTracker {

    public interface ServiceStopper {
        void onStopCommand(int startId);
    }

    private final ArrayList<CommandInfo> mStartedCommands = new ArrayList<CommandInfo>();
    private final Object mStartCommandLock = new Object();

    private final ServiceStopper mServiceStopper;

    public ServiceCommandTracker(ServiceStopper serviceStopper) {
        mServiceStopper = serviceStopper;
    }

    public void startCommand(int startId) {
        synchronized (mStartCommandLock) {
            mStartedCommands.add(new CommandInfo(startId));
        }
    }

    public void finishCommand(int startId) {
        synchronized (mStartCommandLock) {
            // An unknown id marks nothing, yet the sweep still runs; with duplicate ids only the
            // first match is marked.
            CommandInfo cmd = findCommand(startId);
            if (cmd != null) {
                cmd.finished = true;
            }
            stopFinishedCommandsInOrder();
        }
    }

    private void stopFinishedCommandsInOrder() {
        Iterator<CommandInfo> iterator = mStartedCommands.iterator();
        while (iterator.hasNext()) {
            CommandInfo command = iterator.next();
            if (command.finished) {
                iterator.remove();
                mServiceStopper.onStopCommand(command.startId);
            } else {
                // The first unfinished command blocks every later one, which keeps stops in start
                // order.
                return;
            }
        }
    }

    private CommandInfo findCommand(int startId) {
        for (CommandInfo command : mStartedCommands) {
            if (command.startId == startId) {
                return command;
            }
        }
        return null;
    }

    private static class CommandInfo {
        public final int startId;
        public boolean finished;

        public CommandInfo(int startId) {
            this.startId = startId;
        }
    }
}

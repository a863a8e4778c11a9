package com.midevo.home.time;

/**
 * This clock return the time needed from the System's current time in millisecond.
 * see {@link System#currentTimeMillis}
 */
public class SystemCurrentTimeClock implements Clock {

    @Override
    public long getTimeInMillis() {
        // Wall-clock time, which can jump if the user or network changes the system time.
        return System.currentTimeMillis();
    }
}

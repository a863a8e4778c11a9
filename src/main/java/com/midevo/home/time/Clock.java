package com.midevo.home.time;

/**
 * Object implementing this interface will return the time in milliseconds.
 */
public interface Clock {
    /**
     * Returns a time in milliseconds; where it counts from is up to the implementation.
     */
    long getTimeInMillis();
}

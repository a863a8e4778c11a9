/*
 * Lists the two kinds of layout failure, overlapping items and items outside the bounds, each
 * holding a readable reason message.
 */
package com.midevo.home.configuration;

/**
 * Represents reasons for config exceptions.
 */
public enum ConfigExceptionReason {

    OVERLAP("Items overlaps"),
    BOUNDS("Item doesn't match the bounds");

    final String mExceptionReason;

    private ConfigExceptionReason(String reason) {
        mExceptionReason = reason;
    }

    public String getExceptionReason() {
        return mExceptionReason;
    }
}

/*
 * Holds one badge string with the package, activity and user it belongs to. The constructor sets
 * all four values and the getters only read them back, so an instance never changes once built.
 */
package com.midevo.home.storage;

import android.os.UserHandle;

/**
 * One badge of an activity, as written by {@link Storage#insertBadges(java.util.List)}.
 */
public class BadgeData {
    private final String mBadge;
    private final String mPackageName;
    private final String mActivityName;
    private final UserHandle mUser;

    /**
     * No argument is checked, so any of the four may be null and is returned as given.
     */
    public BadgeData(String badge, String packageName, String activityName, UserHandle user) {
        mBadge = badge;
        mPackageName = packageName;
        mActivityName = activityName;
        mUser = user;
    }

    public String getBadge() {
        return mBadge;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getActivityName() {
        return mActivityName;
    }

    public UserHandle getUser() {
        return mUser;
    }
}

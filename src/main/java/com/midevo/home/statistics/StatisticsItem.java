package com.midevo.home.statistics;

import android.os.UserHandle;

/**
 * StatisticsItem represents an entry in statistics storage table. An item
 * contains the package name and name for the launched application and the
 * accumulated count of starts from the app.
 */
public class StatisticsItem {

    private final String mPackageName;
    private final String mName;
    private final UserHandle mUser;

    private int mStartCount;

    public StatisticsItem(String packageName, String name, UserHandle user) {
        this(packageName, name, user, 0);
    }

    /**
     * The start count is taken as given and is not checked for being negative.
     */
    public StatisticsItem(String packageName, String name, UserHandle user, int startCount) {
        mPackageName = packageName;
        mName = name;
        mUser = user;
        mStartCount = startCount;
    }

    /**
     * Copy constructor. Creates a new item with same values as src.
     *
     * @param src Source object for properties.
     */
    public StatisticsItem(StatisticsItem src) {
        this(src.mPackageName, src.mName, src.mUser, src.mStartCount);
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getName() {
        return mName;
    }

    public UserHandle getUser() {
        return mUser;
    }

    public int getStartCount() {
        return mStartCount;
    }

    public void setStartCount(int startCount) {
        mStartCount = startCount;
    }
}

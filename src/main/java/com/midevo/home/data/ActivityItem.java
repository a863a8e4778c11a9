package com.midevo.home.data;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;
import android.os.UserHandle;

import com.midevo.home.model.PackageHandler;
import com.midevo.home.util.HomeDebug;

/**
 * An item that links to a specific Activity.
 */
public class ActivityItem extends Item {
    private final String mPackageName;
    private final String mName;
    private final UserHandle mUser;

    public ActivityItem(PackageHandler.AppInfo ai) {
        this(ai.getComponentName(), ai.getUser());
    }

    /**
     * Creates an ActivityItem with a fully qualified activity name.
     *
     * @param pkg the package part of the fully qualified name
     * @param name the name part of the fully qualified name
     * @param user the user handle of the user which this activity item belongs to
     */
    public ActivityItem(String pkg, String name, UserHandle user) {
        // Both parts are required because equals and hashCode dereference them without null
        // checks.
        if (pkg == null || name == null) {
            throw new IllegalArgumentException();
        }
        mPackageName = pkg;
        mName = name;
        mUser = user;
    }

    /**
     * Creates an ActivityItem from a ComponentName.
     */
    public ActivityItem(ComponentName activity, UserHandle user) {
        this(activity.getPackageName(), activity.getClassName(), user);
    }

    /**
     * Creates an ActivityItem associated with the current user.
     */
    public ActivityItem(String pkg, String name) {
        // Items built without a user take the calling process's user, so they compare equal only
        // to items of that same user.
        this(pkg, name, Process.myUserHandle());
    }

    /**
     * Creates an ActivityItem associated with the current user. The ComponentName must contain a complete
     * qualified activity name including package.
     */
    public ActivityItem(ComponentName activity) {
        this(activity, Process.myUserHandle());
    }

    /**
     * Copies get a fresh unique id from the Item copy constructor but keep package, name and user,
     * so the copy equals the source.
     */
    public ActivityItem(ActivityItem otherItem) {
        super(otherItem);
        mPackageName = otherItem.mPackageName;
        mName = otherItem.mName;
        mUser = otherItem.mUser;
    }

    @Override
    public String getPackageName() {
        return mPackageName;
    }

    public String getName() {
        return mName;
    }

    /**
     * Returns the user handle of the user which this activity item belongs to.
     * @return the user handle
     */
    @Override
    public UserHandle getUser() {
        return mUser;
    }

    /**
     * Creates and returns an Intent that will start the mapped activity.
     *
     * Note: mName always refers to a qualified name (containing package).
     */
    @Override
    public Intent getIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // mName is used as the class name, so it must already be fully qualified with its package.
        intent.setComponent(new ComponentName(mPackageName, mName));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return intent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ActivityItem that = (ActivityItem) o;

        // Location and page view are not compared, so equality identifies the launch target rather
        // than a placement.
        if (!mName.equals(that.mName)) {
            return false;
        }
        if (!mPackageName.equals(that.mPackageName)) {
            return false;
        }
        return mUser != null ? mUser.equals(that.mUser) : that.mUser == null;
    }

    @Override
    public int hashCode() {
        int result = mPackageName.hashCode();
        result = 31 * result + mName.hashCode();
        result = 31 * result + (mUser != null ? mUser.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        return sb.append(" [").append(HomeDebug.getShortComponentString(mPackageName, mName))
                .append(", ").append(mUser).append(", ").append(getPageViewLocationString())
                .append(']').toString();
    }
}

/*
 * Pairs a component name with a user so that the same widget provider under different users gives
 * distinct values. equals and hashCode cover both parts, so instances work as elements of the
 * installed-widget collections that sync queries with contains.
 */
package com.midevo.home.model;

import android.content.ComponentName;
import android.os.UserHandle;

/**
 * Immutable class holding a {@link ComponentName} with an {@link UserHandle}.
 * Used for identifying widgets, since uniqueness requires both.
 */
public class UserComponentName {

    private final ComponentName mComponentName;
    private final UserHandle mUser;

    public UserComponentName(String packageName, String componentName, UserHandle user) {
        this(new ComponentName(packageName, componentName), user);
    }

    public UserComponentName(ComponentName componentName, UserHandle user) {
        mComponentName = componentName;
        mUser = user;
    }

    public ComponentName getComponentName() {
        return mComponentName;
    }

    public UserHandle getUser() {
        return mUser;
    }

    public boolean hasUser(UserHandle user) {
        // A null stored user matches only a null argument; otherwise the users must be equal.
        return mUser != null ? mUser.equals(user) : user == null;
    }

    public boolean hasPackageName(String packageName) {
        // Only the package part of the component is compared; the class and user are ignored.
        return mComponentName.getPackageName().equals(packageName);
    }

    @Override
    public int hashCode() {
        int result = mComponentName.hashCode();
        result = 31 * result + (mUser != null ? mUser.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserComponentName that = (UserComponentName) o;

        if (!mComponentName.equals(that.mComponentName)) return false;
        // Two null users count as equal; a null and a non-null user do not.
        if (mUser != null ? !mUser.equals(that.mUser) : that.mUser != null) return false;

        return true;
    }

    @Override
    public String toString() {
        return mComponentName.toString() + ", mUser= " + mUser;
    }
}

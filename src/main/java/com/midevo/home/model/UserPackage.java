/*
 * Pairs a package name with a user and serves as the value sync looks up in the unavailable-apps
 * collection; equality is null-safe on both fields.
 */
package com.midevo.home.model;

import android.os.UserHandle;

import java.util.Objects;

/**
 * Immutable class holding a package name with an {@link UserHandle}. */
public class UserPackage {
    public final String packageName;
    public final UserHandle user;

    public UserPackage(String packageName, UserHandle user) {
        this.packageName = packageName;
        this.user = user;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserPackage that = (UserPackage) o;
        return Objects.equals(packageName, that.packageName) && Objects.equals(user, that.user);
    }

    @Override
    public int hashCode() {
        // A null package name hashes as 1 and a null user as 0, consistent with equals treating
        // two nulls as equal.
        int result = packageName == null ? 1 : packageName.hashCode();
        result = 31 * result + (user == null ? 0 : user.hashCode());
        return result;
    }
}

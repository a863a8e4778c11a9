package com.midevo.home.data;

import android.content.ComponentName;
import android.content.Intent;
import android.os.UserHandle;

import com.midevo.home.util.HomeDebug;

/**
 * Represents a specific AppWidget in the home configuration.
 *
 */
public class WidgetItem extends Item {

    private final String mPackageName;
    private final String mClassName;
    /**
     * This is 0 when a constructor without an id was used.
     */
    private final int mAppWidgetId;
    private final UserHandle mUser;

    /**
     * Constructor.
     *
     * @param appWidgetId the id reported by AppWidgetService when an instance of app widget was
     * allocated.
     * @param packageName the package name of the app widget.
     * @param className the widget class name of the widget.
     */
    public WidgetItem(int appWidgetId, String packageName, String className) {
        // Widgets created without a user belong to the calling process's user.
        this(appWidgetId, packageName, className, android.os.Process.myUserHandle());
    }

    /**
     * Constructor.
     *
     * @param packageName the package name of the app widget.
     * @param className the widget class name of the widget.
     */
    public WidgetItem(String packageName, String className) {
        // No widget id is supplied here, so it is 0.
        this(0, packageName, className);
    }

    /**
     * Constructor.
     *
     * @param component The component (package name / class name).
     */
    public WidgetItem(ComponentName component) {
        // component must not be null. Its package and class are read without a check.
        this(0, component.getPackageName(), component.getClassName());
    }

    /**
     * Constructor.
     *
     * @param appWidgetId the id assigned to the application widget
     * @param packageName package name of the application
     * @param className widget class name
     * @param user The user handle.
     */
    public WidgetItem(int appWidgetId, String packageName, String className, UserHandle user) {
        this.mAppWidgetId = appWidgetId;
        this.mPackageName = packageName;
        this.mClassName = className;
        this.mUser = user;
    }

    /**
     * Return the app widget id of this item.
     *
     * @return widget identifier.
     */
    public int getAppWidgetId() {
        return mAppWidgetId;
    }

    @Override
    public Intent getIntent() {
        return null;
    }

    @Override
    public String getPackageName() {
        return mPackageName;
    }

    @Override
    public UserHandle getUser() {
        return mUser;
    }

    /**
     * Returns class name of this app widget.
     *
     * @return app widget class name.
     */
    public String getClassName() {
        return mClassName;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mAppWidgetId;
        result = prime * result + ((mClassName == null) ? 0 : mClassName.hashCode());
        result = prime * result + ((mPackageName == null) ? 0 : mPackageName.hashCode());
        // Unlike ShortcutItem, the user is part of widget identity. Two widgets differing only in
        // user are not equal.
        result = prime * result + (mUser != null ? mUser.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        WidgetItem other = (WidgetItem) obj;
        if (mAppWidgetId != other.mAppWidgetId) {
            return false;
        }
        if (mClassName == null) {
            if (other.mClassName != null) {
                return false;
            }
        } else if (!mClassName.equals(other.mClassName)) {
            return false;
        }
        if (mPackageName == null) {
            if (other.mPackageName != null) {
                return false;
            }
        } else if (!mPackageName.equals(other.mPackageName)) {
            return false;
        }
        // Two null users compare equal. A null user against a non-null one does not.
        boolean sameUser = true;
        if (mUser != null) {
            sameUser = mUser.equals(other.mUser);
        } else if (other.mUser != null) {
            sameUser = false;
        }
        return sameUser;
    }

    @Override
    public String toString() {
        String component = HomeDebug.getShortComponentString(mPackageName, mClassName);
        return getClass().getSimpleName() + " [" + component + ", widgetId=" + mAppWidgetId
                + ", user=" + mUser + ", " + getPageViewLocationString() + "]";
    }
}

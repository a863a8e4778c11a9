/*
 * Common base for widget grid entries. It passes 0 as the WidgetItem's first argument, defaults
 * the user to the calling process's user, and leaves label and icon lookup to subclasses.
 */
package com.midevo.home.cui;

import android.os.UserHandle;

import com.midevo.home.data.WidgetItem;

public abstract class CuiGridWidgetBaseItem extends WidgetItem {

    public CuiGridWidgetBaseItem(String componentName, String packageName) {
        this(componentName, packageName, android.os.Process.myUserHandle());
    }

    public CuiGridWidgetBaseItem(String componentName, String packageName, UserHandle userHandle) {
        super(0, packageName, componentName, userHandle);
    }

    public abstract String getLabel();

    public abstract String getIconPackageName();

    public abstract int getIconResourceId();

}

/*
 * Represents a named widget category that gathers member providers. The category name is required
 * and defines identity. equals adds a category-name match to the base WidgetItem check, and
 * hashCode uses the name alone. The label and icon are set after construction. Members are added
 * through addWidgetProvider and read back as an array snapshot.
 */
package com.midevo.home.cui;

import android.appwidget.AppWidgetProviderInfo;

import com.midevo.home.model.UserComponentName;

import java.util.ArrayList;

public class CuiGridWidgetGroupItem extends CuiGridWidgetBaseItem {

    private final String mCategoryName;
    public final ArrayList<AppWidgetProviderInfo> mProviders;
    private final ArrayList<UserComponentName> mWidgetProviders;
    /**
     * Null until setLabel is called, and the first-level model skips groups whose label is null.
     */
    private String mLabel;
    private String mIconPackageName;
    private int mIconResourceId;

    public CuiGridWidgetGroupItem(String category) {
        // Empty component and package names are passed, so the category name is the only field
        // that tells groups apart.
        super("", "");
        if (category == null) {
            throw new IllegalArgumentException();
        }
        mCategoryName = category;

        mWidgetProviders = new ArrayList<UserComponentName>();
        mProviders = new ArrayList<AppWidgetProviderInfo>();
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    public void setLabel(final String label) {
        mLabel = label;
    }

    public String getCategoryName() {
        return mCategoryName;
    }

    @Override
    public String getIconPackageName() {
        return mIconPackageName;
    }

    public void setIconPackageName(final String iconPackageName) {
        mIconPackageName = iconPackageName;
    }

    @Override
    public int getIconResourceId() {
        return mIconResourceId;
    }

    public void setIconResourceId(final int iconResourceId) {
        mIconResourceId = iconResourceId;
    }

    public UserComponentName[] getWidgetProviders() {
        // Returns a new array each call, so changing it does not alter the group's list.
        return mWidgetProviders.toArray(new UserComponentName[mWidgetProviders.size()]);
    }

    public void addWidgetProvider(UserComponentName component) {
        mWidgetProviders.add(component);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The base comparison runs first, and the class and category are checked only when it
        // passes.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        CuiGridWidgetGroupItem other = (CuiGridWidgetGroupItem) obj;
        if (!mCategoryName.equals(other.getCategoryName())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mCategoryName == null) ? 0 : mCategoryName.hashCode());
        return result;
    }
}

/*
 * Describes an adv widget window by its UUID, package and class name, with an optional
 * customization map. Identity in equals and hashCode rests only on id, class name and package;
 * location, page view name and the map play no part, and it reports no user and no intent.
 */
package com.midevo.home.data;

import android.content.Intent;
import android.os.UserHandle;

import com.midevo.home.util.HomeDebug;

import java.util.HashMap;
import java.util.UUID;

/**
 * A skinny model item which describes an Adv Widget Window.
 */
public class AdvWidgetItem extends Item {
    private final UUID mAdvWidgetId;
    private final String mPackageName;
    private final String mClassName;
    private final HashMap<String, String> mCustomizationMap;

    public AdvWidgetItem(String packageName, String className, UUID id) {
        // Passes a null map, so getCustomization returns null for items built this way.
        this(packageName, className, id, null);
    }

    public AdvWidgetItem(String packageName, String className, UUID id, HashMap<String,String> map) {
        super();
        mAdvWidgetId = id;
        mPackageName = packageName;
        mClassName = className;
        // A null or empty map is kept as null, so callers of getCustomization must check for null
        // rather than for an empty map.
        mCustomizationMap = map == null || map.isEmpty() ? null : map;
    }

    public UUID getId() {
        return mAdvWidgetId;
    }

    public HashMap<String, String> getCustomization() {
        // Returns the map reference given to the constructor, so changes made through it show up
        // in this item.
        return mCustomizationMap;
    }

    public String getClassName() {
        return mClassName;
    }

    @Override
    public String getPackageName() {
        return mPackageName;
    }

    @Override
    public UserHandle getUser() {
        // Adv widgets are not associated with a user handle
        return null;
    }

    @Override
    public Intent getIntent() {
        // No intent exists for this item type, matching Item.getIntent, which allows null when
        // none is defined.
        return null;
    }

    @Override
    public int hashCode() {
        // Each field that is null adds 0, so items with matching nulls hash alike, in step with
        // equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mAdvWidgetId == null) ? 0 : mAdvWidgetId.hashCode());
        result = prime * result + ((mClassName == null) ? 0 : mClassName.hashCode());
        result = prime * result + ((mPackageName != null) ? mPackageName.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match means any subclass instance never equals an AdvWidgetItem.
        if (getClass() != obj.getClass())
            return false;
        AdvWidgetItem other = (AdvWidgetItem) obj;
        if (mAdvWidgetId == null) {
            if (other.mAdvWidgetId != null)
                return false;
        } else if (!mAdvWidgetId.equals(other.mAdvWidgetId))
            return false;
        if (mClassName == null) {
            if (other.mClassName != null)
                return false;
        } else if (!mClassName.equals(other.mClassName))
            return false;
        if (mPackageName == null) {
            if (other.mPackageName != null)
                return false;
        } else if (!mPackageName.equals(other.mPackageName))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [" +
                HomeDebug.getShortComponentString(mPackageName, mClassName) +
                ", widgetId=" + mAdvWidgetId +
                ", " + getPageViewLocationString() + ']';
    }
}

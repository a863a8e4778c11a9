/*
 * Item configuration record for a shortcut: a display name, an optional icon given as a resource
 * name or an image URI, and the intent it launches. The icon resource's package is derived once at
 * construction from the text before the first colon. Validity requires a name, an intent and, when
 * a resource name is given, that derived package.
 */
package com.midevo.home.configuration.parser;

import android.content.Intent;

import com.midevo.home.data.ItemLocation;

public class ShortcutItemConfigData extends ItemConfigData {

    private final String mName;
    private final String mIconResourceName;
    private final String mIconResourcePackageName;
    private final String mIconImageUri;

    public ShortcutItemConfigData(final ItemLocation itemLocation, final String layer,
            final Intent intent, final String name, final String iconResourceName,
            final String iconImageUri) {

        // Shortcuts carry no user handle of their own, so null is passed to the base record.
        super(itemLocation, layer, null, intent);
        mName = name;
        mIconResourceName = iconResourceName;

        if (iconResourceName != null) {
            mIconResourcePackageName = getPackageNameFromResourceName(iconResourceName);
        } else {
            mIconResourcePackageName = null;
        }

        mIconImageUri = iconImageUri;
    }

    private String getPackageNameFromResourceName(final String iconResourceName) {
        // Takes the text before the first colon. For example, "pkg:drawable/icon" yields "pkg",
        // while a name with no colon yields null.
        final int index = iconResourceName.indexOf(':');
        return index != -1 ? iconResourceName.substring(0, index) : null;
    }

    @Override
    public boolean isItemConfigDataValid() {
        // Does not call the base rule, so neither the location nor the intent's component is
        // checked. A resource name with no colon makes the data invalid.
        return mName != null && getIntent() != null && (mIconResourceName == null || mIconResourcePackageName != null);
    }

    public String getName() {
        return mName;
    }

    public String getIconResourceName() {
        return mIconResourceName;
    }

    public String getIconResourcePackageName() {
        return mIconResourcePackageName;
    }

    public String getIconImageUri() {
        return mIconImageUri;
    }

    @Override
    public boolean equals(final Object obj) {
        boolean isEqual = true;

        if (this != obj) {
            // Uses an exact class match, so instances of subclasses never compare equal to this
            // class.
            if (obj == null || getClass() != obj.getClass()) {
                isEqual = false;
            } else if (!super.equals(obj)) {
                isEqual = false;
            } else {

                final ShortcutItemConfigData that = (ShortcutItemConfigData) obj;

                // The derived package is not compared, because it is computed from the resource
                // name, which is compared.
                if (mIconImageUri != null ? !mIconImageUri.equals(
                        that.mIconImageUri) : that.mIconImageUri != null) {
                    isEqual = false;
                } else if (mIconResourceName != null ? !mIconResourceName.equals(
                        that.mIconResourceName) : that.mIconResourceName != null) {
                    isEqual = false;
                } else if (mName != null ? !mName.equals(
                        that.mName) : that.mName != null) {
                    isEqual = false;
                }
            }
        }

        return isEqual;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Adds the same three fields that equals compares on top of the base hash, with each null
        // field adding 0.
        result = 31 * result + (mName != null ? mName.hashCode() : 0);
        result = 31 * result + (mIconResourceName != null ? mIconResourceName.hashCode() : 0);
        result = 31 * result + (mIconImageUri != null ? mIconImageUri.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ShortcutItemConfigData{"
                + "mName=" + mName
                + ", mIconResourceName=" + mIconResourceName
                + ", mIconImageUri=" + mIconImageUri
                + "} " + super.toString();
    }
}

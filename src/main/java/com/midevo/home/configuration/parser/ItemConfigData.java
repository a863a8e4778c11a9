/*
 * Immutable base record of what the configuration parser reads for one item: location, layer, user
 * handle and intent. Subclasses add their own fields and widen equals and hashCode by calling
 * these versions first, and some override isItemConfigDataValid. ItemConfigParser reads the
 * location and layer from it to place the built item.
 */
package com.midevo.home.configuration.parser;

import android.content.Intent;
import android.os.UserHandle;

import com.midevo.home.data.ItemLocation;

public class ItemConfigData {

    private final ItemLocation mItemLocation;
    private final UserHandle mUserHandle;
    private final String mLayer;
    private final Intent mIntent;

    public ItemConfigData(final ItemLocation itemLocation, final String layer,
            final UserHandle userHandle, final Intent intent) {
        mItemLocation = itemLocation;
        mUserHandle = userHandle;
        mLayer = layer;
        mIntent = intent;
    }

    public String getLayer() {
        return mLayer;
    }

    public ItemLocation getItemLocation() {
        return mItemLocation;
    }

    public UserHandle getUserHandle() {
        return mUserHandle;
    }

    public Intent getIntent() {
        return mIntent;
    }

    /**
     * With a location present, both the intent and the location must be valid. Without a location
     * only the intent is checked, so an item with no location but an intent that names a component
     * still counts as valid.
     */
    public boolean isItemConfigDataValid() {

        return mItemLocation != null ? (isIntentValid() && isLocationValid()) : isIntentValid();
    }

    @Override
    public boolean equals(final Object obj) {
        boolean isEqual = true;

        if (this != obj) {
            if (!(obj instanceof ItemConfigData)) {
                isEqual = false;
            } else {
                final ItemConfigData that = (ItemConfigData) obj;

                // Subclasses pass null intents and user handles, so every field may be null
                if (mIntent != null ? !mIntent.equals(that.mIntent) : that.mIntent != null) {
                    isEqual = false;
                } else if (mItemLocation != null ? !mItemLocation.equals(that.mItemLocation)
                        : that.mItemLocation != null) {
                    isEqual = false;
                } else if (mLayer != null ? !mLayer.equals(that.mLayer) : that.mLayer != null) {
                    isEqual = false;
                } else if (mUserHandle != null ? !mUserHandle.equals(that.mUserHandle)
                        : that.mUserHandle != null) {
                    isEqual = false;
                }
            }
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, with each null field adding 0, so
        // equal records share a hash.
        int result = mItemLocation != null ? mItemLocation.hashCode() : 0;
        result = 31 * result + (mUserHandle != null ? mUserHandle.hashCode() : 0);
        result = 31 * result + (mLayer != null ? mLayer.hashCode() : 0);
        result = 31 * result + (mIntent != null ? mIntent.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ItemConfigData{" +
                "mItemLocation=" + mItemLocation +
                ", mUserHandle=" + mUserHandle +
                ", mLayer='" + mLayer + '\'' +
                ", mIntent=" + mIntent +
                '}';
    }

    private boolean isIntentValid() {
        // An intent counts only if it names an explicit component; an intent with only an action
        // fails.
        return mIntent != null && mIntent.getComponent() != null;
    }

    private boolean isLocationValid() {
        return mItemLocation != null;
    }
}

/*
 * Item configuration record for a widget identified by an integer id. It keeps the base validity
 * rule and also requires a user handle, and the id takes part in equality and hashing.
 */
package com.midevo.home.configuration.parser;

import android.content.Intent;
import android.os.UserHandle;

import com.midevo.home.data.ItemLocation;

public class WidgetConfigData extends ItemConfigData {

    private final int mId;

    public WidgetConfigData(final ItemLocation itemLocation, final String layer,
            final UserHandle userHandle, final Intent intent, final int id) {
        super(itemLocation, layer, userHandle, intent);
        mId = id;
    }

    public int getId() {
        return mId;
    }

    @Override
    public boolean isItemConfigDataValid() {
        // Adds to the base intent and location checks, so a widget with a valid intent but a null
        // user handle is rejected.
        return super.isItemConfigDataValid() && isUserHandleValid();
    }

    private boolean isUserHandleValid() {
        return getUserHandle() != null;
    }

    @Override
    public boolean equals(final Object obj) {
        boolean isEqual = true;

        if (this != obj) {
            if (!(obj instanceof WidgetConfigData)) {
                isEqual = false;
            } else if (!super.equals(obj)) {
                isEqual = false;
            } else {
                final WidgetConfigData that = (WidgetConfigData) obj;

                // Beyond the base fields, only the id is compared; two records with equal base
                // fields but different ids are unequal.
                if (mId != that.mId) {
                    isEqual = false;
                }
            }
        }

        return isEqual;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Adds the int id directly after the base hash, covering the same fields that equals
        // compares.
        result = 31 * result + mId;
        return result;
    }

    @Override
    public String toString() {
        return "WidgetConfigData{" +
                "mId=" + mId +
                "} " + super.toString();
    }
}

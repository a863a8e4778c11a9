/*
 * Item configuration record for a widget that carries a UUID on top of the location, layer, user
 * handle and intent held by ItemConfigData. Equality and hashing extend the base versions with
 * that UUID, and validity is inherited unchanged.
 */
package com.midevo.home.configuration.parser;

import android.content.Intent;
import android.os.UserHandle;

import com.midevo.home.data.ItemLocation;

import java.util.UUID;

public class AdvWidgetConfigData extends ItemConfigData {

    private final UUID mUuid;

    public AdvWidgetConfigData(final ItemLocation itemLocation, final String layer,
            final UserHandle userHandle, final Intent intent, final UUID uuid) {
        super(itemLocation, layer, userHandle, intent);
        mUuid = uuid;
    }

    public UUID getUuid() {
        return mUuid;
    }

    @Override
    public boolean equals(final Object obj) {
        boolean isEqual = true;

        if (this != obj) {
            if (!(obj instanceof AdvWidgetConfigData)) {
                isEqual = false;
            } else if (!super.equals(obj)) {
                isEqual = false;
            } else {
                final AdvWidgetConfigData that = (AdvWidgetConfigData) obj;
                // Compares UUIDs with null allowed, so two null UUIDs count as equal. This runs
                // only after the base fields already match.
                isEqual = mUuid != null ? mUuid.equals(that.mUuid) : that.mUuid == null;
            }
        }

        return isEqual;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // A null UUID adds 0, which agrees with equals treating two nulls as equal.
        result = 31 * result + (mUuid != null ? mUuid.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "AdvWidgetConfigData{" +
                "mUuid=" + mUuid +
                "} " + super.toString();
    }

}

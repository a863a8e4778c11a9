/*
 * Item configuration record for an internal-function item. Its type string is derived from the
 * intent at construction by InternalFunctionJsonSerializer, and validity depends only on whether
 * InternalFunctionItem supports that type.
 */
package com.midevo.home.configuration.parser;

import android.content.Intent;

import com.midevo.home.configuration.serializer.InternalFunctionJsonSerializer;
import com.midevo.home.data.InternalFunctionItem;
import com.midevo.home.data.ItemLocation;

public class InternalFunctionItemConfigData extends ItemConfigData {

    private final String mType;

    public InternalFunctionItemConfigData(final ItemLocation itemLocation, final String layer,
            final Intent intent) {
        super(itemLocation, layer, null, intent);
        // The type is computed once from the intent and kept. The intent itself is still stored by
        // the base class and compared in equals.
        mType = InternalFunctionJsonSerializer.getInternalFunctionTypeFromIntent(intent);
    }

    public String getType() {
        return mType;
    }

    @Override
    public boolean isItemConfigDataValid() {
        // Replaces the base rule entirely, so neither the location nor the intent's component is
        // checked here.
        return InternalFunctionItem.isTypeSupported(mType);
    }

    @Override
    public boolean equals(final Object obj) {
        boolean isEqual = true;

        if (this != obj) {
            // Uses an exact class comparison, so an instance of a subclass never equals an
            // instance of this class, unlike the instanceof checks in the sibling records.
            if (obj == null || getClass() != obj.getClass()) {
                isEqual = false;
            } else if (!super.equals(obj)) {
                isEqual = false;
            } else {
                final InternalFunctionItemConfigData that = (InternalFunctionItemConfigData) obj;

                if (mType != null ? !mType.equals(that.mType) : that.mType != null) {
                    isEqual = false;
                }
            }
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (mType != null ? mType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()
                + "{"
                + "mType=" + mType
                + "} "
                + super.toString();
    }
}

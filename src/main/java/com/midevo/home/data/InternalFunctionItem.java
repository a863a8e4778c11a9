package com.midevo.home.data;

import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.os.UserHandle;

import com.midevo.home.R;

/**
 * Internal Function Item represent an home core (-like) function. Currently
 * only the "search" type is supported.
 */
public class InternalFunctionItem extends Item {
    private final String mPackageName;
    private final String mType;
    private final UserHandle mUser;
    private int mLabelResourceId;
    private int mIconResourceId;
    private final Context mContext;

    /**
     * @param type One of the supported types
     * @param sharedContext The context shared by this function item and other related
     *                      classes.
     * @throws IllegalArgumentException when given type is not supported
     */
    public InternalFunctionItem(String type, Context sharedContext)
            throws IllegalArgumentException {
        super();
        // Only "search" passes, so any other type, null included, throws here.
        if (!isTypeSupported(type)) {
            throw new IllegalArgumentException("Type: \"" + type
                    + "\" is not supported.");
        }

        mPackageName = sharedContext.getPackageName();
        mType = type;
        mUser = Process.myUserHandle();
        mContext = sharedContext;

        initIconAndLabel();
    }

    public InternalFunctionItem(InternalFunctionItem otherItem) {
        super(otherItem);
        mLabelResourceId = otherItem.mLabelResourceId;
        mIconResourceId = otherItem.mIconResourceId;
        mPackageName = otherItem.mPackageName;
        mType = otherItem.mType;
        mUser = otherItem.mUser;
        mContext = otherItem.mContext;
    }

    private void initIconAndLabel() {
        if ("search".equals(mType)) {
            // Label and icon ids stay 0 for any type other than "search", and getLabel would then
            // ask Resources for id 0.
            mLabelResourceId = R.string.hotseat_button_search_description;
            mIconResourceId = R.drawable.ic_search_black_24dp;
        }
    }

    public static boolean isTypeSupported(String type) {
        return "search".equals(type);
    }

    /**
     * Gets the label of the specified type
     */
    public String getLabel() {
        return mContext.getResources().getString(mLabelResourceId);
    }

    /**
     * No single Intent matches all internal functions
     */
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
     * Trigger internal function
     * Not implemented
     */
    public void doAction() {

    }

    /**
     * Gets the resource id of the specified type
     */
    public int getIconResourceId() {
        return mIconResourceId;
    }

    /**
     * Gets the type of this item
     *
     * @return type
     */
    public String getType() {
        return mType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        InternalFunctionItem that = (InternalFunctionItem) o;
        // Equality compares only the type, while hashCode also mixes package and user, so equal
        // items can hash differently when those differ.
        return mType.equals(that.mType);
    }

    @Override
    public int hashCode() {
        int result = mPackageName.hashCode();
        result = 31 * result + mType.hashCode();
        result = 31 * result + (mUser != null ? mUser.hashCode() : 0);
        return result;
    }
}

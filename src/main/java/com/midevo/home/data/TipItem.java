/*
 * Models a tip as an Item known only by its integer id, with no intent or user and an empty
 * package name. Equality and hashing use only that id, so two tips at different locations still
 * compare equal.
 */
package com.midevo.home.data;

import android.content.Intent;
import android.os.UserHandle;

/**
 * Represents a specific Tip in the tip store.
 *
 */
public class TipItem extends Item {

    private final int mTipId;

    /**
     * Constructor
     *
     * @param id The identification of this {@link TipItem}.
     */
    public TipItem(int id) {
        this.mTipId = id;
    }

    public int getTipId() {
        return mTipId;
    }

    @Override
    public Intent getIntent() {
        return null;
    }

    @Override
    public String getPackageName() {
        // Returns an empty string rather than null, so callers reading the package name need no
        // null check for tips.
        return "";
    }

    @Override
    public UserHandle getUser() {
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match, so a subclass instance with the same id is never equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        TipItem other = (TipItem) obj;
        if (mTipId != other.mTipId) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // For id 5 this gives 31 * 1 + 5 = 36.
        result = prime * result + mTipId;
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("TipItem ");
        sb.append(mTipId);
        sb.append(" @");
        // Location may be unset, so it is checked before use.
        if (getLocation() != null) {
            sb.append(getLocation().toString());
        } else {
            sb.append(" no position");
        }
        return sb.toString();
    }
}

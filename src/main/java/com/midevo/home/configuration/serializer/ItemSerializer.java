/*
 * Base for the per-item serializers. Each instance owns one JSON object, which createObject fills
 * in a fixed order: subclass attributes, then the profile serial, then location. The object is
 * never cleared, so LayerJsonSerializer creates a new instance for each item.
 */
package com.midevo.home.configuration.serializer;

import android.content.Context;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import com.midevo.home.data.Item;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ItemSerializer {
    protected final Context mContext;
    protected final JSONObject mJsonObject;
    /**
     * May be null; in that case no location fields are written.
     */
    private final ItemLocationSerializable mItemLocationSerializable;

    protected ItemSerializer(Context context, ItemLocationSerializable itemLocationSerializable) {
        mContext = context;
        mJsonObject = new JSONObject();
        mItemLocationSerializable = itemLocationSerializable;
    }

    public abstract void addAttributes(Item item) throws JSONException;

    private void addLocationAttributes(Item item) throws JSONException {
        if (mItemLocationSerializable != null) {
            mItemLocationSerializable.addLocationAttributes(mJsonObject, item);
        }
    }

    private void addProfileAttribute(Item item) throws JSONException {
        UserHandle user = item.getUser();
        // The profile is written only for items owned by a user other than the one the running
        // process belongs to. Items with a null or identical user omit it.
        if (user != null && !Process.myUserHandle().equals(user)) {
            UserManager userManager = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
            // Stores the user's serial number from UserManager rather than the handle itself.
            long userSerial = userManager.getSerialNumberForUser(user);
            mJsonObject.put("profile", userSerial);
        }
    }

    /**
     * Final, so subclasses cannot change the order; if keys collide, later puts overwrite earlier
     * ones.
     */
    public final JSONObject createObject(Item item) throws JSONException {
        addAttributes(item);
        addProfileAttribute(item);
        addLocationAttributes(item);
        return mJsonObject;
    }
}

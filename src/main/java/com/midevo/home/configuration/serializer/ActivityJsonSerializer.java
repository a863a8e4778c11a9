/*
 * Serializes an activity item's launch intent into the item's JSON object. The base class then
 * adds the profile and location fields.
 */
package com.midevo.home.configuration.serializer;

import android.content.Context;

import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.Item;

import org.json.JSONException;

public class ActivityJsonSerializer extends ItemSerializer {

    protected ActivityJsonSerializer(Context context, ItemLocationSerializable locationSerializable) {
        super(context, locationSerializable);
    }

    @Override
    public void addAttributes(Item item) throws JSONException {
        if (item instanceof ActivityItem) {
            // Items that are not activities are skipped here, so they get only profile and
            // location fields. toUri(0) writes the intent in its standard URI string form.
            mJsonObject.put("intent", item.getIntent().toUri(0));
        }
    }

}

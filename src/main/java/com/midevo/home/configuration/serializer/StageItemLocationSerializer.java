/*
 * Writes a stage item's location as its single position value, with no page, grid or span fields.
 */
package com.midevo.home.configuration.serializer;

import com.midevo.home.data.Item;

import org.json.JSONException;
import org.json.JSONObject;

public class StageItemLocationSerializer implements ItemLocationSerializable {

    @Override
    public void addLocationAttributes(JSONObject jsonObject, Item item) throws JSONException {
        jsonObject.put("position", item.getLocation().position);
    }
}

package com.midevo.home.configuration.serializer;

import com.midevo.home.data.Item;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interface for making sure classes extended from {@link ItemSerializer} can serialize location
 * information to JSON.
 */
public interface ItemLocationSerializable {
    /**
     * Adds location information related to the supplied {@link Item} to the supplied {@link
     * JSONObject}
     *
     * @param jsonObject the JSON representation of the {@link Item}
     * @param item The item with the location information to serialize to JSON
     * @throws JSONException if a value cannot be put into the JSON object
     */
    void addLocationAttributes(JSONObject jsonObject, Item item) throws JSONException;
}

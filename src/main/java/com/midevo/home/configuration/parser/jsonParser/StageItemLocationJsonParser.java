/*
 * Reads a stage item's slot from the required integer "position" key; the first ItemLocation
 * coordinate is always 0, so stage locations differ only by position.
 */
package com.midevo.home.configuration.parser.jsonParser;

import com.midevo.home.configuration.ConfigException;
import com.midevo.home.configuration.ConfigExceptionHandler;
import com.midevo.home.data.ItemLocation;

import org.json.JSONException;
import org.json.JSONObject;

public class StageItemLocationJsonParser extends ItemLocationJsonParser {
    private static final String TAG = StageItemLocationJsonParser.class
            .getSimpleName();

    @Override
    protected ItemLocation parseItemLocation(JSONObject jsonObj,
            String configId) throws ConfigException {
        ItemLocation itemLocation = null;
        try {
            // A missing or non-integer "position" throws here, so the handler receives
            // itemLocation still null.
            int position = jsonObj.getInt("position");
            itemLocation = new ItemLocation(0, position);
        } catch (JSONException e) {
            ConfigExceptionHandler.trackAndThrowException(e, TAG,
                    itemLocation, configId);
        }
        return itemLocation;
    }
}

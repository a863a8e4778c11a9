package com.midevo.home.configuration.parser.jsonParser;

import com.midevo.home.configuration.ConfigException;
import com.midevo.home.configuration.ConfigExceptionHandler;
import com.midevo.home.data.ItemLocation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a widget's desktop grid position from "panel", "x" and "y" and its span from "width" and
 * "height"; every field is required.
 */
public class WidgetItemLocationJsonParser extends ItemLocationJsonParser {

    private static final String TAG = WidgetItemLocationJsonParser.class.getSimpleName();

    public WidgetItemLocationJsonParser() {
    }

    @Override
    public ItemLocation parseItemLocation(JSONObject item, String layer) throws ConfigException {
        // Stays null when parsing fails, so the handler gets no location.
        ItemLocation itemLocation = null;
        try {
            // A missing field, or one that is not a number, raises JSONException.
            itemLocation = new ItemLocation(item.getInt("panel"), item.getInt("x"),
                    item.getInt("y"), item.getInt("width"), item.getInt("height"));
        } catch (JSONException exception) {
            // If the handler returns instead of throwing, this method returns null.
            ConfigExceptionHandler.trackAndThrowException(exception, TAG, itemLocation, layer);
        }
        return itemLocation;
    }
}

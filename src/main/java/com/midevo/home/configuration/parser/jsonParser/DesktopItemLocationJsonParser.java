/*
 * Reads a desktop grid position from an item's JSON entry: panel becomes the page, x the column
 * and y the row.
 */
package com.midevo.home.configuration.parser.jsonParser;

import com.midevo.home.configuration.ConfigException;
import com.midevo.home.configuration.ConfigExceptionHandler;
import com.midevo.home.data.ItemLocation;

import org.json.JSONException;
import org.json.JSONObject;

public class DesktopItemLocationJsonParser extends ItemLocationJsonParser {

    private static final String TAG = DesktopItemLocationJsonParser.class.getSimpleName();

    public DesktopItemLocationJsonParser() {
    }

    @Override
    public ItemLocation parseItemLocation(JSONObject item, String layer) throws ConfigException {

        ItemLocation itemLocation = null;
        try {
            // Parse data
            int page = item.getInt("panel");
            int column = item.getInt("x");
            int row = item.getInt("y");
            // Create item location
            // Size of Item is hardcoded to 1x1
            itemLocation = new ItemLocation(page, column, row, 1, 1);
        } catch (JSONException exception) {
            ConfigExceptionHandler.trackAndThrowException(exception, TAG, itemLocation, layer);
        }

        return itemLocation;
    }
}

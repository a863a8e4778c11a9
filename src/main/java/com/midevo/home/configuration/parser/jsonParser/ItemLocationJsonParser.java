/*
 * Common type for the desktop and stage location parsers, so callers pick one per layer and call
 * parseItemLocation.
 */
package com.midevo.home.configuration.parser.jsonParser;

import com.midevo.home.configuration.ConfigException;
import com.midevo.home.data.ItemLocation;

import org.json.JSONObject;

public abstract class ItemLocationJsonParser {
    protected abstract ItemLocation parseItemLocation(JSONObject item, String layer)
            throws ConfigException;
}

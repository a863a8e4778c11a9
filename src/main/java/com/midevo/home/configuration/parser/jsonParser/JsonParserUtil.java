/*
 * Helpers that parse the full configuration string to reach one layer object or one group array in
 * it. Each call builds a new JSONObject from the string, so StageLayerJsonParser parses the same
 * text once per group plus once for the layer.
 */
package com.midevo.home.configuration.parser.jsonParser;

import com.midevo.home.configuration.ConfigException;
import com.midevo.home.configuration.ConfigExceptionHandler;
import com.midevo.home.configuration.Layers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParserUtil {

    private static final String TAG = JsonParserUtil.class.getSimpleName();

    /**
     * Returns null both for malformed JSON and for a missing layer key, since getJSONObject throws
     * for the latter.
     */
    protected static JSONObject getLayer(String jsonString, Layers layer) {
        JSONObject jsonObj = null;
        try {
            JSONObject json = new JSONObject(jsonString);
            jsonObj = json.getJSONObject(layer.getLayer());
        } catch (JSONException e) {
            return null;
        }
        return jsonObj;
    }

    public static JSONArray getGroup(String jsonString, Layers layer, LayerGroups group)
            throws  ConfigException {
        JSONArray jsonArray = null;
        try {
            JSONObject json = new JSONObject(jsonString);
            // The opt lookups return null instead of throwing, so a missing layer or group yields
            // a null array and only malformed JSON reaches the handler.
            JSONObject jsonObj = json.optJSONObject(layer.getLayer());
            if (jsonObj != null) {
                jsonArray = jsonObj.optJSONArray(group.getGroup());
            }
        } catch (JSONException e) {
            ConfigExceptionHandler.trackAndThrowException(e, TAG, jsonString, layer, jsonArray);
        }
        return jsonArray;
    }
}

/*
 * Produces the top-level home configuration JSON: a fixed type string and version 1, then one
 * entry per supplied config, keyed by its page view name. Desktop and stage configs each get a
 * fresh layer serializer; other config types are ignored. JSON and security exceptions are passed
 * to ConfigExceptionHandler.trackAndThrowException with this class's tag.
 */
package com.midevo.home.configuration.serializer;

import android.content.Context;
import android.net.Uri;

import com.midevo.home.configuration.Config;
import com.midevo.home.configuration.ConfigException;
import com.midevo.home.configuration.ConfigExceptionHandler;
import com.midevo.home.configuration.DesktopConfig;
import com.midevo.home.configuration.StageConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeConfigJsonSerializer {

    private static final String TAG = HomeConfigJsonSerializer.class.getSimpleName();

    private final Context mContext;
    private final Uri mContentProviderUri;
    /**
     * Created once per instance and never reset, so repeated createHomeConfigJson calls add keys
     * to, and overwrite keys in, the same object.
     */
    private final JSONObject mHomeConfigJson;

    public HomeConfigJsonSerializer(Context context, Uri contentProviderUri) {
        mHomeConfigJson = new JSONObject();
        mContext = context;
        mContentProviderUri = contentProviderUri;
    }

    /**
     * With no arguments the result holds only the type and version. Two configs with the same page
     * view name leave only the later layer, because put overwrites the key.
     */
    public JSONObject createHomeConfigJson(Config... pageViewConfigs) throws ConfigException {
        JSONObject jsonObject;
        try {
            addAttributes();
            for (Config pageViewConfig : pageViewConfigs) {
                if (pageViewConfig instanceof DesktopConfig) {
                    DesktopJsonSerializer desktopJsonSerializer
                            = new DesktopJsonSerializer(mContext, mContentProviderUri);
                    // createLayer returns null for other config types, but this branch only ever
                    // passes a DesktopConfig.
                    jsonObject = desktopJsonSerializer.createLayer(pageViewConfig);
                    addJsonObject(((DesktopConfig) pageViewConfig).getPageViewName(), jsonObject);
                } else if (pageViewConfig instanceof StageConfig) {
                    StageJsonSerializer stageJsonSerializer
                            = new StageJsonSerializer(mContext, mContentProviderUri);
                    jsonObject = stageJsonSerializer.createLayer(pageViewConfig);
                    addJsonObject(((StageConfig) pageViewConfig).getPageViewName(), jsonObject);
                }
            }
        } catch (JSONException|SecurityException e) {
            // SecurityException is caught together with JSON errors so that both reach the same
            // handler.
            ConfigExceptionHandler.trackAndThrowException(e, TAG, "JSON serialization failed: ");
        }
        return mHomeConfigJson;
    }

    private void addAttributes() throws JSONException {
        // Fixed marker and format version written ahead of the layers.
        mHomeConfigJson.put("type", "XperiaHomeConfiguration");
        mHomeConfigJson.put("version", 1);
    }

    private void addJsonObject(String pageViewName, JSONObject jsonObject) throws JSONException {
        mHomeConfigJson.put(pageViewName, jsonObject);
    }

}

/*
 * Parses a whole home-screen configuration string into one Config per layer. The public
 * createConfig first checks the type and version header, then tries every Layers value. Desktop
 * layers go to DesktopLayerJsonParser and stage layers to StageLayerJsonParser, and only non-null
 * results are kept in mLayerConfigs, which getLayerConfigs exposes. A separate counter of finished
 * configs is kept for callers to increment and read.
 */
package com.midevo.home.configuration.parser.jsonParser;

import android.content.Context;

import com.midevo.home.configuration.Config;
import com.midevo.home.configuration.ConfigException;
import com.midevo.home.configuration.ConfigExceptionHandler;
import com.midevo.home.configuration.Layers;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class  HomeConfigJsonParser {

    private static final String TAG = HomeConfigJsonParser.class.getSimpleName();
    private final Context mContext;
    /**
     * Filled only by addLayerConfig. getLayerConfigs returns this same map rather than a copy, so
     * callers see and can change it.
     */
    final HashMap<Layers, Config> mLayerConfigs = new HashMap<Layers, Config>();
    private boolean mIsRetainState;
    private int mNbrOfDoneConfigs;

    public HomeConfigJsonParser(Context context) {
            mContext = context;
    }

    public void createConfig(String result) throws ConfigException {
        try {
            JSONObject body = new JSONObject(result);
            String type = body.getString("type");
            // Only the exact type string and format version 1 are accepted, and anything else is
            // rejected before any layer is parsed.
            if (!"XperiaHomeConfiguration".equals(type)) {
                throw new ConfigException(
                        "Only type XperiaHomeConfiguration is supported");
            }
            int version = body.getInt("version");
            if (version != 1) {
                throw new ConfigException("Unsupported format version");
            }

            // Each layer parser receives the full string and looks up its own layer, so a layer
            // absent from the JSON simply yields null and is not stored.
            for (Layers layer : Layers.values()) {
                Config layerConfig = createConfig(result, layer);
                if(layerConfig != null) {
                    addLayerConfig(layer, layerConfig);
                }
            }

        } catch (JSONException exception) {
            ConfigExceptionHandler.trackAndThrowException(exception, TAG);
        }
    }

    private Config createConfig(String configJsonString, Layers layer) throws ConfigException {
        Config config = null;
        switch (layer) {
            case DESKTOP:
            case DESKTOP_AUTOMATIC:
                DesktopLayerJsonParser desktopLayerParser =
                        new DesktopLayerJsonParser(mContext);
                config = desktopLayerParser.createConfig(configJsonString, layer);
                break;
            case STAGE:
            case STAGE_DYNAMIC:
                StageLayerJsonParser stageLayerParser =
                        new StageLayerJsonParser(mContext, layer);
                config = stageLayerParser.createConfig(configJsonString, layer);
                break;
            // Layers outside the four handled cases give null and are never stored.
            default:
                break;
        }
        return config;
    }

    public HashMap<Layers, Config> getLayerConfigs() {
        return mLayerConfigs;
    }

    private void addLayerConfig(Layers layer, Config config) {
        mLayerConfigs.put(layer, config);
    }

    public void increaseNumberOfDoneConfigs() {
        mNbrOfDoneConfigs++;
    }

    public int getNbrOfDoneConfigs() {
        return mNbrOfDoneConfigs;
    }

    public void setRetainState(boolean isRetainState) {
        mIsRetainState = isRetainState;
    }
}

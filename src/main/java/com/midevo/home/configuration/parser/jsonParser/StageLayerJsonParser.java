/*
 * Builds a StageConfig for one layer: capacity comes from the layer's "size" or a resource
 * default, every group is parsed with stage bounds checks, and all items are tested for overlap
 * before being added. verifyBounds accepts only positions from 0 up to, but not including, the
 * capacity.
 */
package com.midevo.home.configuration.parser.jsonParser;

import android.content.Context;

import com.midevo.home.R;
import com.midevo.home.configuration.Config;
import com.midevo.home.configuration.ConfigException;
import com.midevo.home.configuration.ConfigExceptionHandler;
import com.midevo.home.configuration.ConfigExceptionReason;
import com.midevo.home.configuration.Layers;
import com.midevo.home.configuration.StageConfig;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StageLayerJsonParser extends JsonLayerParser {

    private static final String TAG = StageLayerJsonParser.class.getSimpleName();
    private final Context mContext;
    private final int mDefaultNumberOfItems;

    /**
     * The default capacity comes from a separate resource for DESKTOP_AUTOMATIC and from
     * stage_max_items for every other layer.
     */
    public StageLayerJsonParser(Context context, Layers layer) {
        mContext = context;
        if (layer == Layers.DESKTOP_AUTOMATIC) {
            mDefaultNumberOfItems = context.getResources().getInteger(
                    R.integer.stage_dynamic_max_items);
        }
        else {
            mDefaultNumberOfItems = context.getResources().getInteger(
                    R.integer.stage_max_items);
        }
    }

    @Override
    protected Config createConfig(String jsonString, Layers layer) throws ConfigException {
        JSONObject jsonObj = JsonParserUtil.getLayer(jsonString, layer);
        // A missing layer or malformed JSON gives a null config rather than an exception.
        if (jsonObj == null) {
            return null;
        }
        List<Item> allItemsInLayer = new ArrayList<Item>();
        // Without a "size" key the constructor's default applies; for example {"size": 6} gives
        // slots 0 to 5.
        int maxItems = jsonObj.optInt("size", mDefaultNumberOfItems);
        StageConfig stageConfig = new StageConfig(maxItems, layer.getLayer());
        // Groups are walked in enum order, ICONS, WIDGETS, ADVANCED_WIDGETS, FOLDERS, which fixes
        // the order of allItemsInLayer.
        for (LayerGroups group : LayerGroups.values()) {
            JSONArray jsonArray = JsonParserUtil.getGroup(jsonString, layer, group);
            List<Item> configAndWidgetsInLayerGroup = createGroupItems(mContext, layer, group,
                    stageConfig, jsonArray, true /* This is StageLayer*/);
            allItemsInLayer.addAll(configAndWidgetsInLayerGroup);
        }
        // Overlap is checked across all groups together, so an icon and a widget at the same slot
        // collide even though each passed its own group.
        verifyOverlap(allItemsInLayer);
        stageConfig.addItems(allItemsInLayer);
        return stageConfig;
    }

    @Override
    protected void verifyBounds(ItemLocation location, Config stageConfig) throws ConfigException {
        boolean boundsValid = false;
        if (stageConfig instanceof StageConfig) {
            StageConfig sc = (StageConfig) stageConfig;
            // With a capacity of 5, positions 0 to 4 pass and 5 or -1 fail; a Config that is not a
            // StageConfig is always treated as out of bounds.
            boundsValid = location.position >= 0 && location.position < sc.getMaxNumberOfItems();
        }
        if (!boundsValid) {
            ConfigExceptionHandler.trackAndThrowException(
                    new ConfigException(ConfigExceptionReason.BOUNDS.getExceptionReason()), TAG,
                    location, stageConfig);
        }
    }
}

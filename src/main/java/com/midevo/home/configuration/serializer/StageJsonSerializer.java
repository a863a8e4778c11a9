/*
 * Builds the JSON for the stage layer: the maximum item count as size, then icon and folder arrays
 * filled from the config's items. The stage location serializer is installed first, so every item
 * records only its position. As in the desktop serializer, the inherited layer object accumulates
 * across calls on one instance.
 */
package com.midevo.home.configuration.serializer;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import com.midevo.home.configuration.Config;
import com.midevo.home.configuration.StageConfig;
import com.midevo.home.configuration.parser.jsonParser.LayerGroups;
import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.FolderItem;
import com.midevo.home.data.InternalFunctionItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ShortcutItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StageJsonSerializer extends LayerJsonSerializer {

    private static final String TAG
        = StageJsonSerializer.class.getSimpleName();

    public StageJsonSerializer(Context context, Uri contentProviderUri) {
        super(context, contentProviderUri);
    }

    /**
     * Any other config type throws IllegalArgumentException, which HomeConfigJsonSerializer does
     * not catch; it only calls this with a StageConfig.
     */
    public JSONObject createLayer(Config pageViewConfig) throws JSONException {
        if (pageViewConfig instanceof StageConfig) {
            // Must come before addObjects so that every item serializer receives it.
            mItemLocationSerializer = new StageItemLocationSerializer();
            addAttributes((StageConfig) pageViewConfig);
            addObjects(pageViewConfig);
        } else {
            throw new IllegalArgumentException();
        }
        return mLayerJson;
    }

    private void addAttributes(StageConfig stageConfig) throws JSONException {
        // size is the stage capacity from the config, not the number of items written.
        mLayerJson.put("size", stageConfig.getMaxNumberOfItems());
    }

    public void addObjects(Config config) throws JSONException {
        try {
            JSONArray jsonIcons = new JSONArray();
            JSONArray jsonFolders = new JSONArray();

            // Widgets and any other unlisted item types are dropped. Activities, shortcuts and
            // internal functions share the icons array.
            for (Item item : config.getItems()) {
                if (item instanceof ActivityItem) {
                    addActivity(jsonIcons, item);
                } else if (item instanceof FolderItem) {
                    addFolder(jsonFolders, item);
                } else if (item instanceof ShortcutItem) {
                    addShortcut(jsonIcons, item);
                } else if (item instanceof InternalFunctionItem) {
                    addInternalFunction(jsonIcons, item);
                }
            }
            // Both arrays are written even when empty.
            addArrays(new Pair<>(LayerGroups.ICONS, jsonIcons),
                    new Pair<>(LayerGroups.FOLDERS, jsonFolders));
        } catch (JSONException e) {
            // Logged here, then rethrown for the caller.
            Log.w(TAG, "JSON serialization failed: " + e.getMessage());
            throw e;
        }
    }
}

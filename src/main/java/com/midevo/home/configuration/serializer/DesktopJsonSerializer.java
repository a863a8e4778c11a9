/*
 * Builds the JSON for one desktop layer from a DesktopConfig. It first installs a location
 * serializer keyed to the leftmost page, then writes the panel count, default panel and panel grid
 * size. It then sorts every item into icon, widget, advanced widget and folder arrays. Each item
 * is serialized by a fresh per-type serializer created in LayerJsonSerializer. Everything goes
 * into the inherited mLayerJson, so a second createLayer call on the same instance would write
 * into the same object.
 */
package com.midevo.home.configuration.serializer;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import com.midevo.home.configuration.Config;
import com.midevo.home.configuration.DesktopConfig;
import com.midevo.home.configuration.parser.jsonParser.LayerGroups;
import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.AdvWidgetItem;
import com.midevo.home.data.FolderItem;
import com.midevo.home.data.InternalFunctionItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ShortcutItem;
import com.midevo.home.data.WidgetItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DesktopJsonSerializer extends LayerJsonSerializer {

    private static final String TAG = DesktopJsonSerializer.class.getSimpleName();

    public DesktopJsonSerializer(Context context, Uri contentProviderUri) {
        super(context, contentProviderUri);
    }

    /**
     * Returns null for any config that is not a DesktopConfig rather than throwing;
     * HomeConfigJsonSerializer only calls it with DesktopConfig.
     */
    public JSONObject createLayer(Config config) throws JSONException {
        if (config instanceof DesktopConfig) {
            DesktopConfig desktopConfig = (DesktopConfig) config;
            // Must be set before addAttributes and addObjects. The default panel conversion casts
            // this field, and every item serializer receives it.
            mItemLocationSerializer = new DesktopItemLocationSerializer(desktopConfig.getLeftmostPage());
            addAttributes(desktopConfig);
            addObjects(desktopConfig);
            return mLayerJson;
        }
        return null;
    }

    private void addAttributes(DesktopConfig config) throws JSONException {
        mLayerJson.put("numberOfPanels", config.getNumberOfPages());
        // The cast holds because createLayer has just installed a DesktopItemLocationSerializer.
        // The default page is rebased like item pages: a leftmost page of -1 and a default page of
        // 0 give defaultPanel 1.
        int defaultPanel = ((DesktopItemLocationSerializer) mItemLocationSerializer).getPanelIndex(config.getDefaultPage());
        mLayerJson.put("defaultPanel", defaultPanel);
        addDimensions(config.getColSpan(), config.getRowSpan());
    }

    /**
     * Stores one panel's grid size in columns and rows, nested under the dimensions key.
     */
    private void addDimensions(int colSpan, int rowSpan) throws JSONException {
        JSONObject jsonDimens = new JSONObject();
        jsonDimens.put("width", colSpan);
        jsonDimens.put("height", rowSpan);
        mLayerJson.put("dimensions", jsonDimens);
    }

    public void addObjects(DesktopConfig config) throws JSONException {
        try {
            JSONArray jsonIcons = new JSONArray();
            JSONArray jsonWidgets = new JSONArray();
            JSONArray jsonAdvWidgets = new JSONArray();
            JSONArray jsonFolders = new JSONArray();

            // The order of the instanceof checks decides the routing. Items that match none of
            // these types produce no output. Activities, shortcuts and internal functions all
            // share the icons array.
            for (Item item : config.getItems()) {
                if (item instanceof ActivityItem) {
                    addActivity(jsonIcons, item);
                } else if (item instanceof ShortcutItem) {
                    addShortcut(jsonIcons, item);
                } else if (item instanceof WidgetItem) {
                    addWidget(jsonWidgets, item);
                } else if (item instanceof AdvWidgetItem) {
                    addAdvWidget(jsonAdvWidgets, item);
                } else if (item instanceof FolderItem) {
                    addFolder(jsonFolders, item);
                } else if (item instanceof InternalFunctionItem) {
                    addInternalFunction(jsonIcons, item);
                }
            }

            // All four arrays are written even when empty, each keyed by its group's name.
            addArrays(new Pair<LayerGroups, JSONArray>(LayerGroups.ICONS, jsonIcons),
                    new Pair<LayerGroups, JSONArray>(LayerGroups.WIDGETS, jsonWidgets),
                    new Pair<LayerGroups, JSONArray>(LayerGroups.ADVANCED_WIDGETS, jsonAdvWidgets),
                    new Pair<LayerGroups, JSONArray>(LayerGroups.FOLDERS, jsonFolders));
        } catch (JSONException e) {
            // Logs the failure, then rethrows so the caller still sees it.
            Log.w(TAG, "JSON serialization failed: " + e.getMessage());
            throw e;
        }
    }
}

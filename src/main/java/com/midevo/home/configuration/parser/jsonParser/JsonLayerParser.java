/*
 * Turns the JSON arrays of a layer's groups into Item lists, choosing a dedicated parser for
 * icons, widgets, advanced widgets or folders. Subclasses pass each group's array to
 * createGroupItems, and each parsed item's location is checked by verifyBounds, which subclasses
 * such as StageLayerJsonParser override, against the Config being built. Folders recurse: a folder
 * object's "icons" array is parsed into icon items first and then handed to the folder parser. A
 * JSONException raised while walking an array goes to ConfigExceptionHandler together with the
 * array and group.
 */
package com.midevo.home.configuration.parser.jsonParser;

import android.content.Context;

import com.midevo.home.configuration.Config;
import com.midevo.home.configuration.ConfigException;
import com.midevo.home.configuration.ConfigExceptionHandler;
import com.midevo.home.configuration.Layers;
import com.midevo.home.configuration.parser.LayerParser;
import com.midevo.home.data.AdvWidgetItem;
import com.midevo.home.data.FolderItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.WidgetItem;
import com.midevo.home.ui.widget.HomeAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonLayerParser extends LayerParser {

    private static final String TAG = JsonLayerParser.class.getSimpleName();

    /**
     * Final entry point for subclasses; it delegates unchanged to createItems, and isStageConfig
     * only controls whether icon locations are bounds-checked.
     */
    protected final List<Item> createGroupItems(Context context, Layers layer, LayerGroups group,
            Config config, JSONArray jsonArray, boolean isStageConfig) throws ConfigException {
        List<Item> widgets = createItems(context, layer, group, config, jsonArray, isStageConfig);
        return widgets;
    }

    /**
     * getJSONArray requires an "icons" key, so a folder without one raises a JSONException, which
     * createItems catches and reports. Passing false means icons inside a folder skip
     * verifyBounds.
     */
    protected List<Item> createFolderItems(Context context, Layers layer, Config config,
            JSONObject jsonObj) throws JSONException, ConfigException {
        JSONArray jsonArray = jsonObj.getJSONArray(LayerGroups.ICONS.getGroup());
        return createGroupItems(context, layer, LayerGroups.ICONS, config, jsonArray, false);
    }

    private List<Item> createItems(Context context, Layers layer, LayerGroups group, Config config,
            JSONArray jsonArray, boolean isStageConfig) throws ConfigException {
        List<Item> groupItems = new ArrayList<Item>();
        // A null array, which JsonParserUtil.getGroup returns when the layer or group key is
        // absent, yields an empty list rather than an error.
        if (jsonArray != null) {
            try {
                switch (group) {
                    case ICONS:
                        IconJsonParser iconJsonParser = new IconJsonParser(context);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Item item = iconJsonParser.parseIcon(jsonArray.getJSONObject(i), layer
                                    .getLayer(), isStageConfig);
                            // Icon bounds are checked only for stage layers; both branches add the
                            // item.
                            if (!isStageConfig) {
                                groupItems.add(item);
                            } else {
                                verifyBounds(item.getLocation(), config);
                                groupItems.add(item);
                            }
                        }
                        break;
                    case WIDGETS:
                        WidgetConfigJsonParser widgetConfigJsonParser = new WidgetConfigJsonParser(
                                context);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            WidgetItem widget = widgetConfigJsonParser.parseWidget(jsonArray
                                    .getJSONObject(i), layer);
                            // Bounds are checked before the duplicate test, so an out-of-range
                            // widget is reported even if it would have been dropped as a
                            // duplicate.
                            verifyBounds(widget.getLocation(), config);
                            // Compared only against items already collected in this group's list,
                            // so the first widget with a given id wins and later ones are skipped
                            // silently.
                            if (HomeAppWidgetManager.isUniqueWidgetId(groupItems, widget)) {
                                groupItems.add(widget);
                            }
                        }
                        break;
                    case ADVANCED_WIDGETS:
                        AdvWidgetConfigJsonParser advWidgetConfigJsonParser = new AdvWidgetConfigJsonParser(
                                context);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            AdvWidgetItem advWidget = advWidgetConfigJsonParser.parseWidget(
                                    jsonArray.getJSONObject(i), layer);
                            // Unlike plain widgets, advanced widgets are not filtered for
                            // duplicates.
                            verifyBounds(advWidget.getLocation(), config);
                            groupItems.add(advWidget);
                        }
                        break;
                    case FOLDERS:
                        FolderConfigJsonParser folderConfigJsonParser = new FolderConfigJsonParser(
                                context);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObj = jsonArray.getJSONObject(i);
                            // The folder's contents are parsed before the folder itself, because
                            // parseFolder takes the finished item list.
                            List<Item> folderItems = createFolderItems(context, layer, config, jsonObj);
                            FolderItem folder = folderConfigJsonParser.parseFolder(jsonObj, layer.getLayer(), folderItems, config);
                            verifyBounds(folder.getLocation(), config);
                            groupItems.add(folder);
                        }
                        break;
                }
            } catch (JSONException e) {
                ConfigExceptionHandler.trackAndThrowException(e, TAG, jsonArray, group);
            }
        }
        return groupItems;
    }

}

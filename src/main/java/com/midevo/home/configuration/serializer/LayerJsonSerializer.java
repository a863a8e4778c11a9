/*
 * Shared base for the layer serializers. It holds the layer JSON being built and the location
 * serializer that subclasses install before adding items. Each add method creates a fresh per-type
 * item serializer with the current location serializer, serializes one item and appends the result
 * to the given array. addArrays then stores the finished arrays under their group names.
 * FolderJsonSerializer also calls the activity and shortcut helpers on an instance that has no
 * location serializer.
 */
package com.midevo.home.configuration.serializer;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.midevo.home.configuration.parser.jsonParser.LayerGroups;
import com.midevo.home.data.Item;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LayerJsonSerializer {

    private static final String TAG = LayerJsonSerializer.class.getSimpleName();

    /**
     * Forwarded only to the folder and shortcut serializers, the two that take it.
     */
    private final Uri mContentProviderUri;
    protected final JSONObject mLayerJson;
    private final Context mContext;
    /**
     * Null until a subclass sets it; while null, item serializers skip location fields.
     */
    protected ItemLocationSerializable mItemLocationSerializer;

    public LayerJsonSerializer(Context context, Uri contentProviderUri) {
        mContext = context;
        mLayerJson = new JSONObject();
        mContentProviderUri = contentProviderUri;

    }

    /**
     * The folder serializer gets the current location serializer for the folder itself, plus the
     * provider URI for its shortcut children.
     */
    protected void addFolder(JSONArray jsonFolders, Item item) throws JSONException {
        FolderJsonSerializer folderJsonSerializer
                = new FolderJsonSerializer(mContext, mItemLocationSerializer, mContentProviderUri);
        JSONObject jsonFolder = folderJsonSerializer.createObject(item);
        addJsonObjectToArray(jsonFolders, jsonFolder);
    }

    protected void addAdvWidget(JSONArray jsonAdvWidgets, Item item) throws JSONException {
        AdvWidgetJsonSerializer advWidgetJsonSerializer
                = new AdvWidgetJsonSerializer(mContext, mItemLocationSerializer);
        JSONObject jsonAdvWidget = advWidgetJsonSerializer.createObject(item);
        addJsonObjectToArray(jsonAdvWidgets, jsonAdvWidget);
    }

    protected void addWidget(JSONArray jsonWidgets, Item item) throws JSONException {
        AndroidWidgetJsonSerializer widgetJsonSerializer
                = new AndroidWidgetJsonSerializer(mContext, mItemLocationSerializer);
        JSONObject jsonWidget = widgetJsonSerializer.createObject(item);
        addJsonObjectToArray(jsonWidgets, jsonWidget);
    }

    /**
     * A fresh serializer per item is needed because ItemSerializer writes into one JSON object
     * that it never clears.
     */
    protected void addActivity(JSONArray jsonIcons, Item item) throws JSONException {
        ActivityJsonSerializer activityJsonSerializer
                = new ActivityJsonSerializer(mContext, mItemLocationSerializer);
        JSONObject jsonIcon = activityJsonSerializer.createObject(item);
        addJsonObjectToArray(jsonIcons, jsonIcon);
    }

    /**
     * May insert the shortcut's icon bitmap into the content provider as a side effect.
     */
    protected void addShortcut(JSONArray jsonIcons, Item item) throws JSONException {
        ShortcutJsonSerializer shortcutJsonSerializer
                = new ShortcutJsonSerializer(mContext, mItemLocationSerializer, mContentProviderUri);
        JSONObject jsonIcon = shortcutJsonSerializer.createObject(item);
        addJsonObjectToArray(jsonIcons, jsonIcon);
    }

    protected void addInternalFunction(JSONArray jsonIcons, Item item) throws JSONException {
        InternalFunctionJsonSerializer internalFunctionJsonSerializer
                = new InternalFunctionJsonSerializer(mContext, mItemLocationSerializer);
        JSONObject jsonIcon = internalFunctionJsonSerializer.createObject(item);
        addJsonObjectToArray(jsonIcons, jsonIcon);
    }

    protected void addArrays(Pair<LayerGroups, JSONArray>... pairs) throws JSONException {
        for (Pair<LayerGroups, JSONArray> pair : pairs) {
            // The key is the group's getGroup string; a repeated group would overwrite the earlier
            // array.
            mLayerJson.put(pair.first.getGroup(), pair.second);
        }
    }

    protected void addJsonObjectToArray(JSONArray jsonArray, JSONObject jsonObject) {
        // Entries keep the order in which the layer iterates its items.
        jsonArray.put(jsonObject);
    }
}

/*
 * Turns one advanced-widget JSON entry into an AdvWidgetItem. parseWidget reads the location, the
 * flattened component name and an optional UUID, wraps them in AdvWidgetConfigData and passes that
 * to the inherited buildItem. The three overrides supply the data check, the item construction and
 * the item check that ItemConfigParser works with. The location always comes from
 * WidgetItemLocationJsonParser, whatever the layer, unlike the icon and folder parsers, which pick
 * a location parser per layer.
 */
package com.midevo.home.configuration.parser.jsonParser;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.midevo.home.configuration.ConfigException;
import com.midevo.home.configuration.ConfigExceptionHandler;
import com.midevo.home.configuration.Layers;
import com.midevo.home.configuration.parser.AdvWidgetConfigData;
import com.midevo.home.configuration.parser.ItemConfigData;
import com.midevo.home.configuration.parser.ItemConfigParser;
import com.midevo.home.data.AdvWidgetItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvWidgetConfigJsonParser extends ItemConfigParser {

    private static final String TAG = AdvWidgetConfigJsonParser.class.getSimpleName();

    protected AdvWidgetConfigJsonParser(Context context) {
        super(context);
    }

    @Override
    protected void validateParsedData(ItemConfigData data) throws ConfigException {
        boolean isParsedDataValid = data.isItemConfigDataValid();

        if (!isParsedDataValid) {
            ConfigExceptionHandler.trackAndThrowException(new ConfigException(
                    "Parsed data for Advanced  is not valid "), TAG, data);
        }
    }

    @Override
    protected boolean isItemInfoValid(Item item) throws ConfigException {
        // The cast relies on this parser handling only AdvWidgetItem, which is the only type
        // createItem below produces. An item passes only if its location passes isLocationValid
        // and both its package and class names are set.
        AdvWidgetItem advWidgetItem = (AdvWidgetItem)item;
        return isLocationValid(item) && advWidgetItem.getClassName() != null
                && advWidgetItem.getPackageName() != null;
    }

    @Override
    protected Item createItem(ItemConfigData data) throws ConfigException {
        AdvWidgetConfigData advWidgetData = (AdvWidgetConfigData)data;

        // Package and class are taken from the component that parseWidget set on the intent, so
        // that intent is the only carrier of the widget identity. The UUID is null when the entry
        // had none.
        Intent intent = advWidgetData.getIntent();
        ComponentName cn = intent.getComponent();
        AdvWidgetItem item = new AdvWidgetItem(cn.getPackageName(), cn.getClassName(), advWidgetData.getUuid());
        return item;
    }

    public AdvWidgetItem parseWidget(JSONObject itemContent, Layers layer) throws ConfigException {
        ItemLocation location = null;
        UUID uuid = null;
        String widgetName = null;
        Intent widgetIntent = null;
        try {
            // Parse location
            location = createItemLocation(itemContent, layer.getLayer());
            // Parse intent
            widgetName = itemContent.getString("component");
            // item_uuid is optional: optString yields an empty string when it is missing, and uuid
            // then stays null.
            String widgetUuid = itemContent.optString("item_uuid");
            if (!TextUtils.isEmpty(widgetUuid)) {
                uuid = UUID.fromString(widgetUuid);
            }
            // component must be in the flattened package/class form that
            // ComponentName.unflattenFromString reads, so "com.example/.Clock" gives package
            // com.example and class com.example.Clock.
            ComponentName component = ComponentName.unflattenFromString(widgetName);
            widgetIntent = new Intent();
            widgetIntent.setComponent(component);
        } catch (JSONException exception) {
            ConfigExceptionHandler.trackAndThrowException(exception, TAG, location, widgetName,
                    widgetIntent);
        }
        AdvWidgetConfigData widgetData = new AdvWidgetConfigData(location, layer.getLayer(),
                null, widgetIntent, uuid);
        Item item = buildItem(widgetData);

        AdvWidgetItem widget = null;
        // The instanceof test also fails when buildItem gives null, so a wrong type and a missing
        // item are both reported here.
        if (item instanceof AdvWidgetItem) {
            widget = (AdvWidgetItem)item;
        } else {
            ConfigExceptionHandler.trackAndThrowException(
                    new ConfigException("Parsing of Advanced widget failed"), TAG, itemContent, item);
        }
        return widget;
    }

    private ItemLocation createItemLocation(JSONObject item, String layer) throws ConfigException {
        ItemLocation itemLocation = null;
        WidgetItemLocationJsonParser locationParser = new WidgetItemLocationJsonParser();
        itemLocation = locationParser.parseItemLocation(item, layer);
        return itemLocation;
    }

}

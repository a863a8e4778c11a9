/*
 * Parses one widget JSON object into a WidgetItem. The location comes from
 * WidgetItemLocationJsonParser, the "component" string becomes the ComponentName of an Intent, and
 * the optional "item_id" and profile are read. All of these are packed into WidgetConfigData and
 * passed to buildItem. validateParsedData, isItemInfoValid and createItem are this class's
 * overrides of ItemConfigParser hooks.
 */
package com.midevo.home.configuration.parser.jsonParser;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

import com.midevo.home.configuration.ConfigException;
import com.midevo.home.configuration.ConfigExceptionHandler;
import com.midevo.home.configuration.Layers;
import com.midevo.home.configuration.parser.ItemConfigData;
import com.midevo.home.configuration.parser.ItemConfigParser;
import com.midevo.home.configuration.parser.WidgetConfigData;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.data.WidgetItem;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetConfigJsonParser extends ItemConfigParser {

    private static final String TAG = WidgetConfigJsonParser.class.getSimpleName();

    protected WidgetConfigJsonParser(Context context) {
        super(context);
    }

    @Override
    protected void validateParsedData(ItemConfigData parsedData) throws ConfigException {
        boolean result = parsedData.isItemConfigDataValid();
        if (!result) {
            ConfigExceptionHandler.trackAndThrowException(new ConfigException(
                    "Parsed data for Vanilla widget is not valid "), TAG, parsedData);
        }
    }

    @Override
    protected boolean isItemInfoValid(Item item) throws ConfigException {
        // The cast assumes every item checked here is a WidgetItem.
        WidgetItem unifiedWidget = (WidgetItem) item;
        // A widget needs a valid location and both package and class names.
        if (!isLocationValid(item) || unifiedWidget.getClassName() == null
                || unifiedWidget.getPackageName() == null
        ) {
            return false;
        }
        return true;
    }

    @Override
    protected Item createItem(ItemConfigData parsedDataInterface) throws ConfigException {
        WidgetConfigData widgetConfigData = (WidgetConfigData) parsedDataInterface;
        Intent intent = widgetConfigData.getIntent();
        // Package and class come from the Intent component that parseWidget set from the
        // "component" string.
        ComponentName cnWidget = intent.getComponent();
        UserHandle userHandle = widgetConfigData.getUserHandle();
        return new WidgetItem(widgetConfigData.getId(), cnWidget.getPackageName(), cnWidget
                .getClassName(), userHandle);
    }

    public WidgetItem parseWidget(JSONObject jsonObj, Layers layer) throws ConfigException {
        WidgetItem itemConfig = null;
        ItemLocation itemLocation = null;
        String component = null;
        Intent intent = null;
        try {
            itemLocation = createItemLocation(jsonObj, layer.getLayer());
            // The "component" key is required and is read in the package/class form that
            // ComponentName.unflattenFromString accepts.
            component = jsonObj.getString("component");
            ComponentName componentName = ComponentName.unflattenFromString(component);
            intent = new Intent();
            intent.setComponent(componentName);
        } catch (JSONException e) {
            ConfigExceptionHandler.trackAndThrowException(e, TAG, itemLocation, component, intent);
        }
        // Reading the id and profile happens after the try block, so these reads run even if the
        // handler returns.
        int id = jsonObj.optInt("item_id", 0);

        UserHandle userHandle = parseProfile(jsonObj);
        WidgetConfigData widgetConfigData = new WidgetConfigData(itemLocation, layer.getLayer(),
                userHandle, intent, id);
        Item item = buildItem(widgetConfigData);
        // The built item must be a WidgetItem; a null result also fails instanceof and is reported
        // with the source JSON.
        if (item instanceof WidgetItem) {
            itemConfig = (WidgetItem) item;
        } else {
            ConfigExceptionHandler.trackAndThrowException(new ConfigException(
                    "Parsing of widget failed"), TAG, jsonObj, item);
        }
        return itemConfig;
    }

    private ItemLocation createItemLocation(JSONObject jsonObj, String layerId)
            throws ConfigException {
        // A new location parser is created on each call; it reads the widget's location fields
        // from the same object.
        WidgetItemLocationJsonParser widgetLocationJsonParser = new WidgetItemLocationJsonParser();
        ItemLocation location = widgetLocationJsonParser.parseItemLocation(jsonObj, layerId);
        return location;
    }
}

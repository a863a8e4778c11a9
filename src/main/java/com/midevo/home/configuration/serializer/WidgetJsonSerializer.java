/*
 * Base for serializers of widget items that writes a widget's provider, as a component string,
 * into the JSON object inherited from ItemSerializer. Subclasses call addComponent with a
 * WidgetItem or AdvWidgetItem; any other item type fails with a JSONException.
 */
package com.midevo.home.configuration.serializer;

import android.content.ComponentName;
import android.content.Context;

import com.midevo.home.data.AdvWidgetItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.WidgetItem;

import org.json.JSONException;

public abstract class WidgetJsonSerializer extends ItemSerializer {

    protected WidgetJsonSerializer(final Context context, final ItemLocationSerializable location) {
        super(context, location);
    }

    /**
     * Both widget kinds supply a package name and a class name, which
     * ComponentName.flattenToString joins in the form package/class and stores under the key
     * component.
     */
    protected void addComponent(final Item item) throws JSONException {
        ComponentName componentName = null;

        if (item instanceof WidgetItem) {
            final WidgetItem widgetItem = (WidgetItem) item;
            componentName = new ComponentName(widgetItem.getPackageName(),
                    widgetItem.getClassName());
        } else if (item instanceof AdvWidgetItem) {
            final AdvWidgetItem advWidgetItem = (AdvWidgetItem) item;
            componentName = new ComponentName(advWidgetItem.getPackageName(),
                    advWidgetItem.getClassName());
        }
        if (componentName == null) {
            throw new JSONException("Adding widget component failed");
        } else {
            mJsonObject.put("component", componentName.flattenToString());
        }
    }
}

/*
 * Serializes a platform app widget item as its component fields, written by the inherited helper,
 * plus its numeric app widget id.
 */
package com.midevo.home.configuration.serializer;

import android.content.Context;

import com.midevo.home.data.Item;
import com.midevo.home.data.WidgetItem;

import org.json.JSONException;

public class AndroidWidgetJsonSerializer extends WidgetJsonSerializer {

    protected AndroidWidgetJsonSerializer(Context context,
            ItemLocationSerializable locationSerializable) {
        super(context, locationSerializable);
    }

    @Override
    public void addAttributes(Item item) throws JSONException {
        addComponent(item);
        // The cast relies on addWidget receiving only WidgetItem instances, as
        // DesktopJsonSerializer's routing ensures.
        mJsonObject.put("item_id", ((WidgetItem) item).getAppWidgetId());
    }
}

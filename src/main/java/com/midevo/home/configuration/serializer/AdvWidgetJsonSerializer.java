/*
 * Serializes an advanced widget item as its component fields, written by the inherited helper,
 * plus its UUID as a string. Width and height come from the desktop location serializer.
 */
package com.midevo.home.configuration.serializer;

import android.content.Context;

import com.midevo.home.data.AdvWidgetItem;
import com.midevo.home.data.Item;

import org.json.JSONException;

public class AdvWidgetJsonSerializer extends WidgetJsonSerializer {

    protected AdvWidgetJsonSerializer(Context context,
            ItemLocationSerializable locationSerializable) {
        super(context, locationSerializable);
    }

    @Override
    public void addAttributes(Item item) throws JSONException {
        addComponent(item);
        // The cast relies on the caller passing only advanced widget items, as
        // DesktopJsonSerializer does when it routes items to addAdvWidget.
        mJsonObject.put("item_uuid", ((AdvWidgetItem) item).getId().toString());
    }
}

/*
 * Serializes internal function items as an intent URI built from a fixed action string and a type
 * extra. It also offers static helpers that read that type back from an intent. Writing and
 * recognising use the same action string, so the two stay in step only while both keep it.
 */
package com.midevo.home.configuration.serializer;

import android.content.Context;
import android.content.Intent;

import com.midevo.home.data.InternalFunctionItem;
import com.midevo.home.data.Item;

import org.json.JSONException;

public class InternalFunctionJsonSerializer extends ItemSerializer {

    protected InternalFunctionJsonSerializer(Context context,
            ItemLocationSerializable locationSerializable) {
        super(context, locationSerializable);
    }

    /**
     * Returns true only if the intent carries the internal function action and
     * InternalFunctionItem.isTypeSupported accepts its type extra. A null intent or a different
     * action passes a null type to that check.
     */
    public static boolean isInternalFunction(Intent intent) {
        String type = getInternalFunctionTypeFromIntent(intent);
        return InternalFunctionItem.isTypeSupported(type);
    }

    public static String getInternalFunctionTypeFromIntent(Intent intent) {
        String type = null;
        // Returns null for a null intent or another action; a missing extra also yields null.
        if (intent != null && "com.midevo.home.INTERNAL_FUNCTION".equals(intent.getAction())) {
            type = intent.getStringExtra("type");
        }
        return type;
    }

    @Override
    public void addAttributes(Item item) throws JSONException {
        if (item instanceof InternalFunctionItem) {
            InternalFunctionItem internalFunctionItem = (InternalFunctionItem) item;
            // Rebuilds the intent from the item's type instead of storing one. The output
            // therefore has the shape that getInternalFunctionTypeFromIntent parses.
            Intent intent = new Intent("com.midevo.home.INTERNAL_FUNCTION")
                    .putExtra("type", internalFunctionItem.getType());
            mJsonObject.put("intent", intent.toUri(0));
        }
    }
}

/*
 * Routes items to per-class serializers held in one static map keyed by simple class name.
 * Serializers must be registered, as StorageManager does, before either conversion method is
 * called, and an unknown class yields null from both.
 */
package com.midevo.home.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.ArrayMap;
import android.util.Log;

import com.midevo.home.data.Item;

import java.util.Map;

public class ItemSerializerFactory {

    private static final Map<String, Serializer> mSerializers = new ArrayMap<String, Serializer>();

    public interface Serializer {
        ContentValues createContentValues(Item item);

        Item createItem(Cursor cursor);
    }

    /**
     * Registering the same name twice replaces the earlier serializer.
     */
    public static void registerSerializer(String classname, Serializer serializer) {
        mSerializers.put(classname, serializer);
    }

    public static ContentValues createContentValueFromItem(Item item) {
        final String classname = item.getClass().getSimpleName();
        Serializer serializer = mSerializers.get(classname);
        if (serializer != null) {
            return serializer.createContentValues(item);
        }
        return null;
    }

    public static Item createItem(String classname, Cursor cursor) {
        Item item = null;
        Serializer serializer = mSerializers.get(classname);
        if (serializer != null) {
            item = serializer.createItem(cursor);
        } else {
            Log.w("ItemSerializerFactory", "serializer is null for class name " + classname);
        }
        return item;
    }
}

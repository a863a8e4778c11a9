/*
 * Converts InternalFunctionItem objects to and from application_table rows for
 * ItemSerializerFactory, which StorageManager registers under the simple class name.
 * createContentValues writes the grid position, the page view, the class name as item_type and the
 * item's type string in arbitrary_data. createItem reads the same columns back and rebuilds the
 * item with the Context given at construction.
 */
package com.midevo.home.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.midevo.home.data.InternalFunctionItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;

public class InternalFunctionSerializer implements ItemSerializerFactory.Serializer {

    private static final String TAG = InternalFunctionSerializer.class.getSimpleName();

    private final Context mContext;

    public InternalFunctionSerializer(Context context) {
        mContext = context;
    }

    @Override
    public ContentValues createContentValues(Item item1) {
        InternalFunctionItem item = (InternalFunctionItem) item1;
        ContentValues values = new ContentValues();
        // Unstored items omit _id so the AUTOINCREMENT key assigns one on insert; stored items
        // carry their existing key.
        if (item.isStored()) {
            values.put("_id", item.getStorageId());
        }
        ItemLocation location = item.getLocation();
        values.put("page_index", location.page);
        values.put("page_position", location.position);
        values.put("cellx", location.grid.col);
        values.put("celly", location.grid.row);
        // Always one cell by one, and createItem likewise rebuilds the location with spans of 1.
        values.put("spanx", 1);
        values.put("spany", 1);
        values.put("page_view", item.getPageViewName());
        // The simple class name matches the key under which this serializer is registered.
        values.put("item_type", item.getClass().getSimpleName());
        // The type string stored here is read back from arbitrary_data and passed to the
        // InternalFunctionItem constructor.
        values.put("arbitrary_data", item.getType());

        return values;
    }

    @Override
    public Item createItem(Cursor cursor) {
        // Stays null if any column is missing or unreadable, so callers get null rather than an
        // exception.
        InternalFunctionItem returnItem = null;
        try {
            long storageId = cursor.getLong(cursor
                    .getColumnIndexOrThrow("_id"));
            int page = cursor.getInt(cursor
                    .getColumnIndexOrThrow("page_index"));
            int position = cursor.getInt(cursor
                    .getColumnIndexOrThrow("page_position"));
            int col = cursor.getInt(cursor.getColumnIndexOrThrow("cellx"));
            int row = cursor.getInt(cursor.getColumnIndexOrThrow("celly"));
            String pageViewName = cursor.getString(cursor
                    .getColumnIndexOrThrow("page_view"));

            ItemLocation location = new ItemLocation(page, position, col, row, 1, 1);

            String type = cursor.getString(cursor
                    .getColumnIndexOrThrow("arbitrary_data"));

            returnItem = new InternalFunctionItem(type, mContext);
            returnItem.setStorageId(storageId);
            returnItem.setLocation(location);
            returnItem.setPageViewName(pageViewName);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Couldn't recreate item from cursor (bad id)");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Couldn't recreate item from cursor (corrupt data)");
        }
        return returnItem;
    }
}

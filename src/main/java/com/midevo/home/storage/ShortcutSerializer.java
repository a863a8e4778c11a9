/*
 * Converts ShortcutItem objects to and from application_table rows and is registered with
 * ItemSerializerFactory under the ShortcutItem simple class name. createContentValues flattens the
 * label, package, grid position, page view, the launch Intent as a URI string and the icon data
 * into columns. createItem reads the same columns and rebuilds the item through its constructor
 * and setters, so the two methods must stay in step column by column.
 */
package com.midevo.home.storage;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.data.ShortcutItem;

import java.net.URISyntaxException;

public class ShortcutSerializer implements ItemSerializerFactory.Serializer {

    @Override
    public ContentValues createContentValues(Item item1) {
        // Any other Item type throws ClassCastException here; the factory picks this serializer by
        // the item's simple class name.
        ShortcutItem item = (ShortcutItem) item1;
        ContentValues values = new ContentValues();
        // _id is included only for stored items, so inserting a new item lets the database assign
        // the key.
        if (item.isStored()) {
            values.put("_id", item.getStorageId());
        }
        values.put("name", item.getLabel());
        values.put("package_name", item.getPackageName());
        ItemLocation location = item.getLocation();
        values.put("page_index", location.page);
        values.put("page_position", location.position);
        values.put("cellx", location.grid.col);
        values.put("celly", location.grid.row);
        values.put("spanx", 1);
        values.put("spany", 1);
        values.put("page_view", item.getPageViewName());
        // Writes ShortcutItem, the same value the version 2 migration filters on in item_type.
        values.put("item_type", item.getClass().getSimpleName());
        // createItem parses the string back with the same URI_INTENT_SCHEME flag, so it
        // round-trips to an equivalent Intent.
        values.put("intent", item.getIntent().toUri(Intent.URI_INTENT_SCHEME));
        // The icon bytes and resource names go into the columns that the version 2 migration moved
        // here from shortcut_table.
        values.put("image", item.getImageData());
        values.put("package_resource_name", item.getPackageResourceName());
        values.put("icon_resource_name", item.getIconResourceName());
        return values;
    }

    @Override
    public Item createItem(Cursor cursor) {
        // Remains null when any step fails, and the failure is only logged.
        ShortcutItem returnItem = null;
        try {
            long storageId = cursor.getLong(cursor
                    .getColumnIndexOrThrow("_id"));
            String title = cursor.getString(cursor
                    .getColumnIndexOrThrow("name"));
            String packageName = cursor.getString(cursor
                    .getColumnIndexOrThrow("package_name"));
            int page = cursor.getInt(cursor
                    .getColumnIndexOrThrow("page_index"));
            int position = cursor.getInt(cursor
                    .getColumnIndexOrThrow("page_position"));
            int col = cursor.getInt(cursor.getColumnIndexOrThrow("cellx"));
            int row = cursor.getInt(cursor.getColumnIndexOrThrow("celly"));
            String pageViewName = cursor.getString(cursor
                    .getColumnIndexOrThrow("page_view"));
            String intentString = cursor.getString(cursor
                    .getColumnIndexOrThrow("intent"));
            // A malformed stored string throws URISyntaxException, handled below.
            Intent intent = Intent.parseUri(intentString,
                    Intent.URI_INTENT_SCHEME);

            // Spans are fixed at 1 by 1, matching what createContentValues writes.
            ItemLocation location = new ItemLocation(page, position, col, row, 1, 1);
            byte[] imageData = cursor.getBlob(cursor.getColumnIndexOrThrow("image"));
            String packageResourceName = cursor.getString(cursor.getColumnIndexOrThrow("package_resource_name"));
            String iconResourceName = cursor.getString(cursor.getColumnIndexOrThrow("icon_resource_name"));

            returnItem = new ShortcutItem(packageName, title, intent);
            returnItem.setStorageId(storageId);
            returnItem.setLocation(location);
            returnItem.setPageViewName(pageViewName);
            returnItem.setShortcutData(imageData, packageResourceName, iconResourceName);
        } catch (URISyntaxException e) {
            Log.e("ShortcutSerializer", "Couldn't recreate item from cursor (bad uri)");
        } catch (NumberFormatException e) {
            Log.e("ShortcutSerializer", "Couldn't recreate item from cursor (bad id)");
        } catch (IllegalArgumentException e) {
            Log.e("ShortcutSerializer", "Couldn't recreate item from cursor (corrupt data)");
        }
        return returnItem;
    }
}

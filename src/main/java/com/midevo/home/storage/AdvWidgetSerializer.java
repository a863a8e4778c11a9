/*
 * Converts advanced widget items to database rows and back. Besides the page, grid cell and span,
 * each row holds the widget's UUID as a string in item_id, which createItem parses to rebuild the
 * widget with the same identity. Unlike the activity and folder serializers, rows carry no page
 * position, and the location is rebuilt with the five-argument ItemLocation constructor.
 */
package com.midevo.home.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.midevo.home.data.AdvWidgetItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;

import java.util.UUID;

public class AdvWidgetSerializer implements ItemSerializerFactory.Serializer {

    public AdvWidgetSerializer() {
        super();
    }

    @Override
    public ContentValues createContentValues(Item item) {
        // The caller must pass an AdvWidgetItem, or this cast fails.
        AdvWidgetItem advWidget = (AdvWidgetItem)item;
        final ContentValues values = new ContentValues();
        // The stored id is written only for items already stored.
        if(advWidget.isStored()){
            values.put("_id", advWidget.getStorageId());
        }
        values.put("name", advWidget.getClassName());
        values.put("package_name", advWidget.getPackageName());
        values.put("page_index", advWidget.getLocation().page);
        values.put("cellx", advWidget.getLocation().grid.col);
        values.put("celly", advWidget.getLocation().grid.row);
        // Spans come from the item's grid, since widgets can cover more than one cell.
        values.put("spanx", advWidget.getLocation().grid.colSpan);
        values.put("spany", advWidget.getLocation().grid.rowSpan);
        values.put("page_view", advWidget.getPageViewName());
        values.put("item_type", advWidget.getClass().getSimpleName());
        // The UUID is stored as its string form; createItem reverses this with UUID.fromString.
        values.put("item_id", advWidget.getId().toString());
        return values;
    }

    @Override
    public Item createItem(Cursor cursor) {
        final String packagename = cursor.getString(cursor.getColumnIndex("package_name"));
        final String classname = cursor
                .getString(cursor.getColumnIndex("name"));
        final long id = cursor
                .getLong(cursor.getColumnIndex("_id"));
        final int cellX = cursor
                .getInt(cursor.getColumnIndex("cellx"));
        final int cellY = cursor
                .getInt(cursor.getColumnIndex("celly"));
        final int spanX = cursor
                .getInt(cursor.getColumnIndex("spanx"));
        final int spanY = cursor
                .getInt(cursor.getColumnIndex("spany"));
        final int page = cursor
                .getInt(cursor.getColumnIndex("page_index"));
        String pageViewname = cursor.getString(cursor
                .getColumnIndex("page_view"));
        // A null or malformed item_id makes UUID.fromString throw, so each row must carry a valid
        // UUID string.
        final String uuid = cursor.getString(cursor.getColumnIndex("item_id"));
        final AdvWidgetItem advWidget = new AdvWidgetItem(packagename, classname, UUID.fromString(uuid));
        // Column, row and spans are read back in the same order createContentValues writes them.
        ItemLocation location = new ItemLocation(page, cellX, cellY, spanX, spanY);
        advWidget.setStorageId(id);
        advWidget.setLocation(location);
        advWidget.setPageViewName(pageViewname);
        return advWidget;
    }

}

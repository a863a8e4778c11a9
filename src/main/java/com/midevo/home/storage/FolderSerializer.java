/*
 * Converts folder items to database rows and back. A row stores the folder name, page, position,
 * grid cell, spans and page view name, plus the folder's cust id in the arbitrary_data column;
 * createItem reads these back into a new FolderItem.
 */
package com.midevo.home.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.midevo.home.data.FolderItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;

public class FolderSerializer implements ItemSerializerFactory.Serializer{

    @Override
    public ContentValues createContentValues(Item item) {
        // The caller must pass a FolderItem; other item types fail this cast.
        FolderItem folder = (FolderItem)item;
        final ContentValues values = new ContentValues();
        // Only stored folders write _id; for new ones the column stays unset.
        if(folder.isStored()){
            values.put("_id", folder.getStorageId());
        }
        values.put("name", folder.getName());
        values.put("page_index", folder.getLocation().page);
        values.put("page_position", folder.getLocation().position);
        values.put("cellx", folder.getLocation().grid.col);
        values.put("celly", folder.getLocation().grid.row);
        values.put("spanx", folder.getLocation().grid.colSpan);
        values.put("spany", folder.getLocation().grid.rowSpan);
        values.put("page_view", folder.getPageViewName());
        values.put("item_type", folder.getClass().getSimpleName());
        // The cust id shares the arbitrary_data column name, so reading it back means querying
        // that same column.
        values.put("arbitrary_data", folder.getCustId());
        return values;
    }

    @Override
    public Item createItem(Cursor cursor) {
        final String name = cursor.getString(cursor
                .getColumnIndex("name"));
        final long id = cursor.getLong(cursor
                .getColumnIndex("_id"));
        final int page = cursor.getInt(cursor
                .getColumnIndex("page_index"));
        final int position = cursor.getInt(cursor
                .getColumnIndex("page_position"));
        final int cellX = cursor
                .getInt(cursor.getColumnIndex("cellx"));
        final int cellY = cursor
                .getInt(cursor.getColumnIndex("celly"));
        String pageViewname = cursor.getString(cursor
                .getColumnIndex("page_view"));
        // The cust id is read from arbitrary_data, the column createContentValues fills from
        // getCustId.
        String custId = cursor.getString(cursor
                .getColumnIndex("arbitrary_data"));
        final FolderItem folder = new FolderItem(name, custId);
        // The restored location always has a 1x1 span; the spanx and spany columns are not read
        // here.
        ItemLocation location = new ItemLocation(page, position, cellX, cellY, 1, 1);
        folder.setStorageId(id);
        folder.setLocation(location);
        folder.setPageViewName(pageViewname);
        return folder;
    }

}

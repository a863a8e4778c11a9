/*
 * Converts a TipItem to a ContentValues row and builds a TipItem back from a Cursor row, so both
 * methods depend on the same column names. The tip id round-trips as text in item_id, and the
 * location round-trips as page, position and grid cell/span columns.
 */
package com.midevo.home.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.data.TipItem;

/**
 * Item serializer creating items of type {@link TipItem}.
 */
public class TipSerializer implements ItemSerializerFactory.Serializer {

    @Override
    public ContentValues createContentValues(Item item) {
        // The cast throws ClassCastException for any other Item type, so callers must route only
        // TipItems here.
        TipItem tipItem = (TipItem) item;
        ContentValues cv = new ContentValues();
        // Unstored items yield values without _id.
        if (tipItem.isStored()) {
            cv.put("_id", tipItem.getStorageId());
        }
        cv.put("page_index", tipItem.getLocation().page);
        cv.put("page_position", tipItem.getLocation().position);
        cv.put("cellx", tipItem.getLocation().grid.col);
        cv.put("celly", tipItem.getLocation().grid.row);
        cv.put("spanx", tipItem.getLocation().grid.colSpan);
        cv.put("spany", tipItem.getLocation().grid.rowSpan);
        cv.put("page_view", tipItem.getPageViewName());
        cv.put("item_type", tipItem.getClass().getSimpleName());
        // The tip id is stored as decimal text, for example 7 becomes "7", which createItem parses
        // back.
        cv.put("item_id", String.valueOf(tipItem.getTipId()));
        return cv;
    }

    @Override
    public Item createItem(Cursor c) {
        final long id;
        final int pageIndex;
        final int pagePosition;
        final int cellX;
        final int cellY;
        final int spanX;
        final int spanY;
        final String pageViewName;

        id = c.getLong(c.getColumnIndex("_id"));
        pageIndex = c.getInt(c.getColumnIndex("page_index"));
        pagePosition = c.getInt(c.getColumnIndex("page_position"));
        cellX = c.getInt(c.getColumnIndex("cellx"));
        cellY = c.getInt(c.getColumnIndex("celly"));
        spanX = c.getInt(c.getColumnIndex("spanx"));
        spanY = c.getInt(c.getColumnIndex("spany"));
        pageViewName = c.getString(c.getColumnIndex("page_view"));
        String tipIdAsString = c.getString(c.getColumnIndex("item_id"));
        // parseInt throws NumberFormatException if the stored text is null or not an integer.
        int tipId = Integer.parseInt(tipIdAsString);
        TipItem tipItem = new TipItem(tipId);
        // page_position is read back into the location here, matching the page_position column
        // that createContentValues writes.
        final ItemLocation location = new ItemLocation(pageIndex, pagePosition, cellX, cellY,
                spanX, spanY);
        tipItem.setStorageId(id);
        tipItem.setLocation(location);
        tipItem.setPageViewName(pageViewName);
        return tipItem;
    }

}

/*
 * Converts a WidgetItem to a ContentValues row and back from a Cursor row, using UserManager to
 * turn the item's UserHandle into a storable serial number and back. A missing user is stored as
 * -1 and restored as null. The app widget id round-trips as text in item_id. Unlike the tip rows,
 * no page_position is written or read, and the location is built from page, cell and span only.
 */
package com.midevo.home.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.UserHandle;
import android.os.UserManager;

import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.data.WidgetItem;

/**
 * ItemSerializer for {@link com.midevo.home.data.WidgetItem WidgetItems}
 */
public class WidgetSerializer implements ItemSerializerFactory.Serializer {

    /**
     * Obtained once in the constructor from the context's USER_SERVICE and used by both directions
     * of the user serial number mapping.
     */
    private final UserManager mUserManager;

    public WidgetSerializer(Context context) {
        mUserManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
    }

    @Override
    public ContentValues createContentValues(Item item) {
        // The cast throws ClassCastException for any other Item type.
        WidgetItem widgetItem = (WidgetItem) item;
        ContentValues cv = new ContentValues();
        if (widgetItem.isStored()) {
            cv.put("_id", widgetItem.getStorageId());
        }
        UserHandle userHandle = widgetItem.getUser();
        // A null user becomes -1, the sentinel that createItem checks to restore a null user.
        long userSerialNumber = userHandle != null
                ? mUserManager.getSerialNumberForUser(userHandle) : -1;
        cv.put("user_serial_number", userSerialNumber);
        cv.put("name", widgetItem.getClassName());
        cv.put("package_name", widgetItem.getPackageName());
        cv.put("page_index", widgetItem.getLocation().page);
        // Only page and grid values are written for the location, so position has no column here.
        cv.put("cellx", widgetItem.getLocation().grid.col);
        cv.put("celly", widgetItem.getLocation().grid.row);
        cv.put("spanx", widgetItem.getLocation().grid.colSpan);
        cv.put("spany", widgetItem.getLocation().grid.rowSpan);
        cv.put("page_view", widgetItem.getPageViewName());
        cv.put("item_type", widgetItem.getClass().getSimpleName());
        // The app widget id is stored as decimal text, for example 42 becomes "42".
        cv.put("item_id", String.valueOf(widgetItem.getAppWidgetId()));
        return cv;
    }

    @Override
    public Item createItem(Cursor c) {
        final long serialNumber;
        final UserHandle user;
        final String packageName;
        final String className;
        final long id;
        final int cellX;
        final int cellY;
        final int spanX;
        final int spanY;
        final int pageIndex;
        final String pageViewName;
        final String itemId;
        final int widgetId;

        serialNumber = c.getLong(c.getColumnIndex("user_serial_number"));
        // -1 marks an item without a user
        if (serialNumber != -1L) {
            // The serial number is turned back into a UserHandle through UserManager.
            user = mUserManager.getUserForSerialNumber(serialNumber);
        } else {
            user = null;
        }
        packageName = c.getString(c.getColumnIndex("package_name"));
        className = c.getString(c.getColumnIndex("name"));
        id = c.getLong(c.getColumnIndex("_id"));
        cellX = c.getInt(c.getColumnIndex("cellx"));
        cellY = c.getInt(c.getColumnIndex("celly"));
        spanX = c.getInt(c.getColumnIndex("spanx"));
        spanY = c.getInt(c.getColumnIndex("spany"));
        pageIndex = c.getInt(c.getColumnIndex("page_index"));
        pageViewName = c.getString(c.getColumnIndex("page_view"));
        itemId = c.getString(c.getColumnIndex("item_id"));
        // parseInt throws NumberFormatException if item_id is null or not an integer string.
        widgetId = Integer.parseInt(itemId);
        // The five-value constructor matches the columns written above, which carry no page
        // position.
        ItemLocation location = new ItemLocation(pageIndex, cellX, cellY, spanX, spanY);
        WidgetItem widgetItem = new WidgetItem(widgetId, packageName, className, user);
        widgetItem.setStorageId(id);
        widgetItem.setLocation(location);
        widgetItem.setPageViewName(pageViewName);
        return widgetItem;
    }

}

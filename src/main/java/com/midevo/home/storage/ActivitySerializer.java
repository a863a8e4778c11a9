/*
 * Converts launcher activity items to database rows and back. createContentValues flattens the
 * item's identity, owning user, page location and page view name into named columns; createItem
 * reads the same columns from a cursor to rebuild an equal item. The user is kept as a serial
 * number from UserManager rather than a UserHandle, with -1 meaning no user.
 */
package com.midevo.home.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.UserHandle;
import android.os.UserManager;

import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;

public class ActivitySerializer implements ItemSerializerFactory.Serializer {

    /** User manager instance for serializing user serial numbers into user handles. */
    private final UserManager mUserManager;

    public ActivitySerializer(Context context) {
        // Needed for both directions, turning handles into serial numbers and serial numbers back
        // into handles.
        mUserManager = (UserManager)context.getSystemService(Context.USER_SERVICE);
    }

    @Override
    public ContentValues createContentValues(Item item) {
        // The caller must pass an ActivityItem; any other item type fails this cast.
        ActivityItem activity = (ActivityItem)item;
        final ContentValues values = new ContentValues();
        // Items not yet stored carry no _id value, so the row has no id column set.
        if(activity.isStored()){
            values.put("_id", activity.getStorageId());
        }
        values.put("name", activity.getName());
        values.put("package_name", activity.getPackageName());
        final UserHandle user = activity.getUser();
        final long userSerialNumber;
        if (user != null) {
            userSerialNumber = mUserManager.getSerialNumberForUser(user);
        } else {
            // -1 marks a missing user; createItem checks for this exact value and restores a null
            // user.
            userSerialNumber = -1;
        }
        values.put("user_serial_number", userSerialNumber);
        values.put("page_index", activity.getLocation().page);
        values.put("page_position", activity.getLocation().position);
        values.put("cellx", activity.getLocation().grid.col);
        values.put("celly", activity.getLocation().grid.row);
        // Activities always take one cell, so both spans are written as 1 whatever the item's
        // location says.
        values.put("spanx", 1);
        values.put("spany", 1);
        values.put("page_view", activity.getPageViewName());
        // The simple class name tags the row's item type.
        values.put("item_type", activity.getClass().getSimpleName());
        return values;
    }

    @Override
    public Item createItem(Cursor cursor) {
        final String packagename = cursor.getString(cursor
                .getColumnIndex("package_name"));
        final String classname = cursor.getString(cursor
                .getColumnIndex("name"));
        final long userSerialNumber = cursor.getLong(cursor
                .getColumnIndex("user_serial_number"));
        final UserHandle user;
        if (userSerialNumber != -1) {
            // Other serial numbers go back through UserManager to rebuild the handle.
            user = mUserManager.getUserForSerialNumber(userSerialNumber);
        } else {
            user = null;
        }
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
        // The location is rebuilt with a fixed 1x1 span, matching the spans that
        // createContentValues writes.
        ItemLocation location = new ItemLocation(page, position, cellX, cellY, 1, 1);
        String pageViewname = cursor.getString(cursor
                .getColumnIndex("page_view"));
        final ActivityItem activity = new ActivityItem(packagename, classname, user);
        activity.setStorageId(id);
        activity.setLocation(location);
        activity.setPageViewName(pageViewname);
        return activity;
    }
}

/*
 * Base for parsers that turn an ItemConfigData into an Item. buildItem fixes the order of steps:
 * the subclass's validateParsedData, then createItem, then a shared step that stamps the page view
 * name and location onto the item, and last the subclass's isItemInfoValid. A false result from
 * that last check turns the built item into null. Subclasses also get a location check keyed on
 * the page view name and a profile lookup from JSON.
 */
package com.midevo.home.configuration.parser;

import android.content.Context;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import com.midevo.home.configuration.ConfigException;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;

import org.json.JSONObject;

public abstract class ItemConfigParser {

    private static final String TAG = ItemConfigParser.class.getSimpleName();
    private final UserHandle mMainUser;
    protected final Context mContext;

    protected ItemConfigParser(final Context context) {
        mContext = context;
        // Captures the current process's user once; it is used whenever the JSON names no profile.
        mMainUser = Process.myUserHandle();
    }

    protected final Item buildItem(final ItemConfigData itemConfigData) throws ConfigException {
        validateParsedData(itemConfigData);
        Item item = createItem(itemConfigData);
        setProperties(itemConfigData.getItemLocation(), item, itemConfigData.getLayer());
        // A false check returns null rather than throwing, so callers must handle a null item.
        if (!isItemInfoValid(item)) {
            item = null;
        }
        return item;
    }

    protected final boolean isLocationValid(final Item item) {
        return isItemLocationValid(item);
    }

    private boolean isItemLocationValid(final Item item) {
        String pageViewName = item.getPageViewName();
        ItemLocation itemLocation = item.getLocation();
        boolean isLocationValid = true;

        // A null page view name makes this switch throw, and unknown names are invalid. Stage
        // views need only a position other than -1. Desktop views need page, column and row other
        // than -1 and positive spans: page 0, col 2, row 1 with a 1x1 span passes, while a span of
        // 0 fails.
        switch (pageViewName) {
            case "temp_folder":
                break;
            case "stage":
            case "stage_dynamic":
                isLocationValid = itemLocation.position != -1;
                break;
            case "desktop":
            case "desktop_automatic":
                isLocationValid = itemLocation.page != -1 && itemLocation.grid.col != -1
                        && itemLocation.grid.row != -1 && isItemLocationSizeValid(itemLocation);
                break;
            default:
                isLocationValid = false;
        }
        return isLocationValid;
    }

    private void setProperties(final ItemLocation location, final Item item, final String pageView) {
        item.setPageViewName(pageView);
        item.setLocation(location);
    }

    private boolean isItemLocationSizeValid(final ItemLocation itemLocation) {
        return itemLocation.grid.rowSpan > 0 && itemLocation.grid.colSpan > 0;
    }

    protected UserHandle parseProfile(final JSONObject jsonObject) {
        // A missing profile key defaults to -1, which selects the main user. Any other value is
        // treated as a user serial number and resolved through UserManager, which returns null
        // when no user has that serial.
        final long profile = jsonObject.optLong("profile", -1);
        final UserHandle userHandle;
        if (profile == -1) {
            userHandle = mMainUser;
        } else {
            UserManager userManager = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
            userHandle = userManager.getUserForSerialNumber(profile);
        }
        return userHandle;
    }

    protected abstract Item createItem(ItemConfigData itemConfigData) throws ConfigException;

    protected abstract boolean isItemInfoValid(Item item) throws ConfigException;

    protected abstract void validateParsedData(ItemConfigData itemConfigData)
            throws ConfigException;
}

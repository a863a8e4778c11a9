/*
 * Turns one icon JSON entry into an internal-function item, a shortcut or an activity item.
 * parseIcon reads an optional location, parses the intent URI, classifies the intent and builds
 * the matching ItemConfigData. The inherited buildItem turns that data into an item using
 * validateParsedData, createItem and isItemInfoValid from this class. For shortcuts, createItem
 * may also load an icon bitmap from a content URI through getIconFromUriBlob. The location parser
 * is picked from the layer string, and entries without a location are accepted for every kind
 * except internal-function items.
 */
package com.midevo.home.configuration.parser.jsonParser;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.UserHandle;
import android.text.TextUtils;

import com.midevo.home.configuration.ConfigException;
import com.midevo.home.configuration.ConfigExceptionHandler;
import com.midevo.home.configuration.parser.InternalFunctionItemConfigData;
import com.midevo.home.configuration.parser.ItemConfigData;
import com.midevo.home.configuration.parser.ItemConfigParser;
import com.midevo.home.configuration.parser.ShortcutItemConfigData;
import com.midevo.home.configuration.serializer.InternalFunctionJsonSerializer;
import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.InternalFunctionItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.data.ShortcutItem;
import com.midevo.home.util.HomeUtils;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class IconJsonParser extends ItemConfigParser {

    private static final String TAG = IconJsonParser.class.getSimpleName();
    /**
     * Limits the content query in getIconFromUriBlob to the single icon column.
     */
    private static final String[] SHORTCUT_ICON_PROJECTION = new String[] {
            "icon"
    };

    public IconJsonParser(Context context) {
        super(context);
    }

    @Override
    public void validateParsedData(ItemConfigData data)
            throws ConfigException {
        boolean isParsedDataValid = data.isItemConfigDataValid();
        if (!isParsedDataValid) {
            ConfigExceptionHandler.trackAndThrowException(new ConfigException(
                    "Invalid parsed icon data"), TAG, data);
        }
    }

    @Override
    public boolean isItemInfoValid(Item item) throws ConfigException {
        ItemLocation itemLocation = item.getLocation();
        boolean isValid = true;
        // Internal-function items must have a valid location. Other items always need an intent,
        // and their location is checked only when one is present, so a location-less shortcut or
        // activity passes on its intent alone.
        if (item instanceof InternalFunctionItem) {
            isValid = itemLocation != null && isLocationValid(item);
        } else if (itemLocation != null) {
            isValid = item.getIntent() != null && isLocationValid(item);
        } else {
            isValid = item.getIntent() != null;
        }
        return isValid;
    }

    @Override
    protected Item createItem(ItemConfigData data) throws ConfigException {
        Item item;
        if (data instanceof ShortcutItemConfigData) {
            ShortcutItemConfigData shortcutConfigItem = (ShortcutItemConfigData) data;
            ShortcutItem shortcutItem = new ShortcutItem(null, shortcutConfigItem.getName(),
                    shortcutConfigItem.getIntent());
            item = shortcutItem;
            // A non-empty icon_resource sets resource-based shortcut data. The image call below
            // runs afterwards, so when both are given the bitmap call is the last one applied.
            String iconResourceName = shortcutConfigItem.getIconResourceName();
            if (!TextUtils.isEmpty(iconResourceName)) {
                shortcutItem.setShortcutData(
                        shortcutConfigItem.getIconResourcePackageName(), iconResourceName);
            }

            String iconImageUri = shortcutConfigItem.getIconImageUri();
            if (!TextUtils.isEmpty(iconImageUri)) {
                // bitmap is null when the query returns no cursor, and decodeByteArray also
                // returns null for bytes it cannot decode.
                Bitmap bitmap = getIconFromUriBlob(iconImageUri);
                shortcutItem.setShortcutData(bitmap, null, null);
            }
        } else if (data instanceof InternalFunctionItemConfigData) {
            item = new InternalFunctionItem(
                    ((InternalFunctionItemConfigData) data).getType(),
                    mContext.getApplicationContext());
        } else {
            // For a plain activity the component comes from the intent, and the two-argument
            // constructor is used only when a profile handle was parsed.
            UserHandle userHandle = data.getUserHandle();
            ComponentName cn = data.getIntent().getComponent();
            if (userHandle != null) {
                item = new ActivityItem(cn, userHandle);
            } else {
                item = new ActivityItem(cn);
            }
        }
        return item;
    }

    private Bitmap getIconFromUriBlob(String iconImageUri)
            throws ConfigException {
        // Decodes the blob in the icon column of the first row into a bitmap.
        Bitmap bitmap = null;
        Uri uri = Uri.parse(iconImageUri);
        // try-with-resources closes the cursor on every path. Any failure from the query through
        // decoding is rethrown wrapped in ConfigException.
        try (Cursor cursor = mContext.getContentResolver().query(uri,
                SHORTCUT_ICON_PROJECTION, null, null, null)) {
            if (cursor != null) {
                cursor.moveToFirst();

                // Only the first row is read. getColumnIndexOrThrow throws if the result has no
                // icon column, and that exception ends up in the catch below.
                int idx = cursor.getColumnIndexOrThrow("icon");
                byte[] data = cursor.getBlob(idx);
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        } catch (Exception e) {
            throw new ConfigException(e);
        }
        return bitmap;
    }

    public Item parseIcon(JSONObject icon, String layer, boolean hasLocation)
            throws ConfigException {
        ItemLocation itemLocation = null;
        String name = null;
        Intent itemIntent = null;
        String intentUriString = null;
        Item iconItem = null;

        try {
            // Parse item location
            if (hasLocation) {
                // With hasLocation false the location stays null, which isItemInfoValid accepts
                // for all but internal-function items.
                itemLocation = createItemLocation(icon, layer);
            }
            // Parse intent
            intentUriString = icon.getString("intent");
            itemIntent = Intent.parseUri(intentUriString, 0);
            boolean internalFunctionItem = InternalFunctionJsonSerializer
                    .isInternalFunction(itemIntent);
            // The internal-function check wins, and only an intent that is neither an internal
            // function nor an activity intent is treated as a shortcut.
            boolean isShortcut = !internalFunctionItem && !HomeUtils.isActivityIntent(itemIntent);
            // Create parsed data
            ItemConfigData itemConfigData;
            if (internalFunctionItem) {
                itemConfigData = new InternalFunctionItemConfigData(itemLocation, layer,
                        itemIntent);
            } else if (isShortcut) {
                // Shortcuts require a name key; icon_resource and image are optional and stay null
                // when missing.
                name = icon.getString("name");
                String iconResourceName = icon.optString("icon_resource", null);
                String iconImageUri = icon.optString("image", null);
                itemConfigData = new ShortcutItemConfigData(itemLocation, layer, itemIntent, name,
                        iconResourceName, iconImageUri);
            } else {
                // The parsed handle may be null; createItem handles that by using the ActivityItem
                // constructor without a handle.
                UserHandle userHandle = parseProfile(icon);
                itemConfigData = new ItemConfigData(itemLocation, layer, userHandle, itemIntent);
            }
            iconItem = buildItem(itemConfigData);
        } catch (JSONException exception) {
            ConfigExceptionHandler.trackAndThrowException(exception, TAG, itemIntent);
        } catch (URISyntaxException exception) {
            // A malformed intent URI is reported with the raw string, since no Intent exists yet.
            ConfigExceptionHandler.trackAndThrowException(exception, TAG, intentUriString);
        }

        // iconItem remains null if the try block did not finish or buildItem gave null, so that
        // case is reported here with the whole JSON entry.
        if (iconItem == null) {
            ConfigExceptionHandler.trackAndThrowException(
                    new ConfigException("Icon parsing failed"), TAG, icon);
        }
        return iconItem;
    }

    private ItemLocation createItemLocation(JSONObject item, String layer)
            throws ConfigException {
        ItemLocation itemLocation = null;
        ItemLocationJsonParser locationParser;
        // Layer strings other than the four listed leave the location null instead of failing, so
        // the item is then judged as if it had no location.
        switch(layer) {
            case "desktop":
            case "desktop_automatic":
                locationParser = new DesktopItemLocationJsonParser();
                itemLocation = locationParser.parseItemLocation(item, layer);
                break;

            case "stage":
            case "stage_dynamic":
                locationParser = new StageItemLocationJsonParser();
                itemLocation = locationParser.parseItemLocation(item, layer);
                break;

            default:
                break;
        }

        return itemLocation;
    }
}

/*
 * Serializes a folder item as its name plus a nested icons array; the base class adds the folder's
 * own profile and location. Child icons are serialized through the item helpers of a fresh
 * DesktopJsonSerializer that never ran createLayer. Its location serializer is therefore null, so
 * child entries carry no location fields.
 */
package com.midevo.home.configuration.serializer;

import android.content.Context;
import android.net.Uri;

import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.FolderItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ShortcutItem;

import org.json.JSONArray;
import org.json.JSONException;

public class FolderJsonSerializer extends ItemSerializer {

    /**
     * Passed on to the nested serializer so that shortcut children can still upload their icon
     * bitmaps.
     */
    private final Uri mContentProviderUri;

    protected FolderJsonSerializer(Context context, ItemLocationSerializable locationSerializable,
            Uri contentProviderUri) {
        super(context, locationSerializable);
        mContentProviderUri = contentProviderUri;
    }

    @Override
    public void addAttributes(Item item) throws JSONException {
        if (item instanceof FolderItem) {
            FolderItem folderItem = (FolderItem) item;
            mJsonObject.put("name", folderItem.getName());
            addIconsArray(folderItem);
        }
    }

    private void addIconsArray(FolderItem folderItem) throws JSONException {
        JSONArray jsonIcons = new JSONArray();
        DesktopJsonSerializer desktopJsonSerializer =
                new DesktopJsonSerializer(mContext, mContentProviderUri);
        addIcon(folderItem, desktopJsonSerializer, jsonIcons);
        mJsonObject.put("icons", jsonIcons);
    }

    private void addIcon(FolderItem folderItem, LayerJsonSerializer layerJsonSerializer, JSONArray jsonIcons)
            throws JSONException {
        // Only activity and shortcut children from getTemporaryItems are written. Any other child
        // type, including internal functions, is skipped.
        for (Item item : folderItem.getTemporaryItems()) {
            if (item instanceof ActivityItem) {
                layerJsonSerializer.addActivity(jsonIcons, item);
            } else if (item instanceof ShortcutItem) {
                layerJsonSerializer.addShortcut(jsonIcons, item);
            }
        }
    }
}

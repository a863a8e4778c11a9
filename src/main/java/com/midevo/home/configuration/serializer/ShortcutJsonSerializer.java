/*
 * Serializes a shortcut item's label and intent URI plus an icon reference. A resource name is
 * used when present; otherwise the bitmap is inserted through a content provider and the returned
 * URI is recorded.
 */
package com.midevo.home.configuration.serializer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.midevo.home.bitmap.BitmapUtils;
import com.midevo.home.data.Item;
import com.midevo.home.data.ShortcutItem;

import org.json.JSONException;

public class ShortcutJsonSerializer extends ItemSerializer {

    /**
     * May be null; any shortcut that then needs a bitmap upload fails with JSONException.
     */
    private final Uri mContentProviderUri;

    protected ShortcutJsonSerializer(Context context,
            ItemLocationSerializable locationSerializable,
            Uri contentProviderUri) {
        super(context, locationSerializable);
        mContentProviderUri = contentProviderUri;
    }

    @Override
    public void addAttributes(Item item) throws JSONException {
        if (item instanceof ShortcutItem) {
            ShortcutItem shortcutItem = (ShortcutItem) item;
            mJsonObject.put("name", shortcutItem.getLabel());
            mJsonObject.put("intent", item.getIntent().toUri(0));

            String iconResourceName = shortcutItem.getIconResourceName();
            // The resource name takes priority; a bitmap is uploaded only when there is no
            // resource name.
            if (iconResourceName != null) {
                mJsonObject.put("icon_resource", iconResourceName);
            } else {
                Bitmap icon = shortcutItem.getBitmap();
                if (icon != null) {
                    Uri iconUri = pushIconBlob(icon);
                    // If the insert returns null, no image key is written and the shortcut is kept
                    // without an icon.
                    if (iconUri != null) {
                        mJsonObject.put("image", iconUri.toString());
                    }
                }
            }
        }
    }

    private Uri pushIconBlob(Bitmap icon) throws JSONException {
        if (mContentProviderUri == null) {
            // Thrown as a JSONException so it takes the same error path as JSON failures, up to
            // HomeConfigJsonSerializer.
            throw new JSONException("Missing content provider needed to serialize shortcut icon bitmap");
        }

        ContentValues contentValues = new ContentValues();
        // The bytes from BitmapUtils go into the icon column of the inserted row.
        contentValues.put("icon", BitmapUtils.convertBitmapToByteArray(icon));
        ContentResolver cr = mContext.getContentResolver();
        // Each call inserts a new row, so serializing the same shortcut twice stores the bitmap
        // twice.
        Uri iconUri = cr.insert(mContentProviderUri, contentValues);

        return iconUri;
    }

}

/*
 * Builds resources for internal function items: the item's label plus an icon drawn from the
 * item's icon resource id, or from a generic application icon when that id is zero, at the current
 * icon size and density. Size and density live in fields guarded by mIconSizeLock. A settings
 * listener refreshes them, together with the loading placeholder, and readers copy both under the
 * lock so they always see a matching pair. When no icon can be drawn, the default app icon is used
 * and the resource is marked default. Resources are never updated, and deletion reports false.
 */
package com.midevo.home.presenter.resource;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.midevo.home.R;
import com.midevo.home.bitmap.IconUtilities;
import com.midevo.home.data.InternalFunctionItem;
import com.midevo.home.data.Item;
import com.midevo.home.model.ResourceItem;
import com.midevo.home.model.ResourceLoader;
import com.midevo.home.model.ResourcePreloader;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.settings.UserSettings.IconType;
import com.midevo.home.settings.UserSettings.UserSettingsListener;

public class InternalFunctionResourceLoader implements ResourceLoader {

    private final Context mContext;
    /**
     * Guards mIconSize and mIconDpi so a size from one setting is never paired with a density from
     * another.
     */
    private final Object mIconSizeLock;
    private int mIconSize;
    private int mIconDpi;
    private Bitmap mLoadingBitmap;
    private final UserSettings mUserSettings;
    private final UserSettingsListener mUserSettingsListener;

    public InternalFunctionResourceLoader(final Context context, final UserSettings userSettings) {
        mContext = context;
        mIconSizeLock = new Object();
        mIconSize = userSettings.getIconSize(IconType.ICON_RESOURCE);
        mIconDpi = IconUtilities.getIconDpi(mIconSize);
        // Copies taken before the listener is registered, so the initial icon load at the end of
        // the constructor uses the constructor's values without reading the fields unguarded.
        int iconSize = mIconSize;
        int iconDpi = mIconDpi;
        mUserSettings = userSettings;
        mUserSettingsListener = new UserSettingsListener.Adapter() {
            @Override
            public void onIconSizeChanged() {
                synchronized (mIconSizeLock) {
                    mIconSize = userSettings.getIconSize(IconType.ICON_RESOURCE);
                    mIconDpi = IconUtilities.getIconDpi(mIconSize);
                    // Rebuilds the loading bitmap while still holding the lock, so it matches the
                    // size and density just stored.
                    loadDefaultIcons(mIconDpi, mIconSize);
                }
            }
        };
        userSettings.addUserSettingsListener(mUserSettingsListener);
        loadDefaultIcons(iconDpi, iconSize);
    }

    private void loadDefaultIcons(final int iconDpi, final int iconSize) {
        Drawable loadingDrawable = mContext.getResources().getDrawableForDensity(
                R.drawable.ic_info_loading, iconDpi);
        mLoadingBitmap = IconUtilities.createIconBitmap(mContext, iconSize, iconSize,
                loadingDrawable, 1, false);
    }

    @Override
    public void onDestroy() {
        mUserSettings.removeUserSettingsListener(mUserSettingsListener);
    }

    @Override
    public ResourceItem getResource(Context context, Item item,
            ResourcePreloader preLoader) {
        InternalFunctionItem internalFunctionItem = (InternalFunctionItem) item;
        String label = getLabel(internalFunctionItem);
        boolean isDefault = false;
        Bitmap image = getBitmap(context, internalFunctionItem);
        // Null only when no drawable could be loaded for the item; the default app icon is then
        // used at the snapshotted size.
        if (null == image) {
            int iconSize;
            int iconDpi;
            synchronized (mIconSizeLock) {
                iconSize = mIconSize;
                iconDpi = mIconDpi;
            }
            image = IconUtilities.getDefaultAppIcon(mContext, iconDpi, iconSize);
            isDefault = true;
        }
        InternalFunctionResource resource = new InternalFunctionResource(label, image, isDefault);
        return resource;
    }

    @Override
    public ResourceItem updateResource(Context context, Item item, ResourceItem oldResource) {
        // No updates supported for internal function items
        return oldResource;
    }

    @Override
    public ResourceItem getDefaultResource(Context context, Item item) {
        // Placeholder shown while the real resource loads: an empty label and the shared loading
        // bitmap, marked as default.
        return new InternalFunctionResource("", mLoadingBitmap, true);
    }

    @Override
    public int getLoaderId() {
        return R.id.internal_function_resource_loader_id;
    }

    @Override
    public boolean releaseResource(boolean fromCache, Item item, ResourceItem resource,
            ResourcePreloader preLoader) {
        // Nothing is freed here; the result simply mirrors fromCache.
        return fromCache;
    }

    @Override
    public boolean deleteResource(Item item, ResourceItem resource, ResourcePreloader preLoader) {
        return false;
    }

    @Override
    public void resourceUnavailable(ResourceItem resourceItem) {
        // Not supported for internal functions.
    }

    private Bitmap getBitmap(Context context, InternalFunctionItem item) {
        int iconResourceId = item.getIconResourceId();
        Resources resources = context.getResources();
        Bitmap image = null;
        int iconSize;
        int iconDpi;
        synchronized (mIconSizeLock) {
            iconSize = mIconSize;
            iconDpi = mIconDpi;
        }

        Drawable icon = null;
        // A zero id means the item names no icon, so the generic application drawable is used
        // instead.
        if (iconResourceId != 0) {
            icon = resources.getDrawableForDensity(iconResourceId, iconDpi, null);
        } else {
            icon = resources.getDrawableForDensity(R.drawable.ic_launcher_application,
                    iconDpi, null);
        }
        // A null drawable leaves image null, which getResource turns into the default app icon.
        if (null != icon) {
            image = IconUtilities.createIconBitmap(context, iconSize, iconSize, icon,
                    1, false);
        }
        return image;
    }

    /**
     * Returns the item's own label unchanged, which may be null.
     */
    private String getLabel(InternalFunctionItem item) {
        String label = null;
        label = item.getLabel();
        return label;
    }
}

/*
 * Builds resources for shortcut items: a label, an icon, and a badge message from the badge
 * manager for the launcher activity derived from the shortcut. The icon is the bitmap stored in
 * the item or, failing that, a drawable looked up by resource name in the icon pack or the owning
 * package. When an icon pack is set, the pack generates or frames the result. Icon size and
 * density live in fields under mIconSizeLock, and a settings listener rebuilds the shared loading
 * and default bitmaps from them. resourceUnavailable greys a resource's own bitmap in place, while
 * the two shared bitmaps stay untouched.
 */
package com.midevo.home.presenter.resource;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.midevo.home.R;
import com.midevo.home.badge.BadgeManager;
import com.midevo.home.bitmap.IconUtilities;
import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ShortcutItem;
import com.midevo.home.iconpacks.IconPack;
import com.midevo.home.model.ResourceItem;
import com.midevo.home.model.ResourceLoader;
import com.midevo.home.model.ResourcePreloader;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.settings.UserSettings.IconType;
import com.midevo.home.settings.UserSettings.UserSettingsListener;
import com.midevo.home.shortcut.ShortcutUtils;

public class ShortcutResourceLoader implements ResourceLoader {
    private final Context mContext;
    private final Object mIconSizeLock;
    private int mIconSize;
    private int mIconDpi;
    private Bitmap mLoadingBitmap;
    private final BadgeManager mBadgeManager;
    private final UserSettings mUserSettings;
    private final UserSettingsListener mUserSettingsListener;
    /**
     * Shared fallback icon given to every shortcut whose own icon cannot be produced;
     * resourceUnavailable compares against it by identity.
     */
    private Bitmap mDefaultBitmap;

    public ShortcutResourceLoader(Context context, final UserSettings userSettings,
            BadgeManager badgeManager) {
        mContext = context;
        mIconSizeLock = new Object();
        mIconSize = userSettings.getIconSize(IconType.ICON_RESOURCE);
        mIconDpi = IconUtilities.getIconDpi(mIconSize);
        // Copies taken before the listener is registered, so the initial load below uses the
        // constructor's values without reading the fields unguarded.
        int iconSize = mIconSize;
        int iconDpi = mIconDpi;
        mBadgeManager = badgeManager;
        mUserSettings = userSettings;
        mUserSettingsListener = new UserSettingsListener.Adapter() {
            @Override
            public void onIconSizeChanged() {
                synchronized (mIconSizeLock) {
                    mIconSize = userSettings.getIconSize(IconType.ICON_RESOURCE);
                    mIconDpi = IconUtilities.getIconDpi(mIconSize);
                    loadDefaultIcons(mIconDpi, mIconSize);
                }
            }
        };
        userSettings.addUserSettingsListener(mUserSettingsListener);

        loadDefaultIcons(iconDpi, iconSize);
    }

    private void loadDefaultIcons(final int iconDpi, final int iconSize) {
        Drawable loadingDrawable = mContext.getResources().getDrawableForDensity(
                R.drawable.ic_info_loading, iconDpi, null);
        mLoadingBitmap = IconUtilities.createIconBitmap(mContext, iconSize, iconSize,
                loadingDrawable, 1, false);

        // Built alongside the loading bitmap so both follow the same size and density after a
        // settings change.
        mDefaultBitmap = IconUtilities.getDefaultAppIcon(mContext, iconDpi, iconSize);
    }

    @Override
    public void onDestroy() {
        mUserSettings.removeUserSettingsListener(mUserSettingsListener);
    }

    @Override
    public ResourceItem getResource(Context context, Item item,
            ResourcePreloader preLoader) {
        ShortcutItem shortcutItem = (ShortcutItem) item;
        String label = getLabel(shortcutItem);
        boolean isDefault = false;
        Bitmap image = getBitmap(context, shortcutItem);
        // Null when neither the item nor any resource lookup produced an icon; the shared default
        // bitmap is used, and the resource is marked default.
        if (null == image) {
            isDefault = true;
            image = mDefaultBitmap;
        }
        String badge = null;
        // The badge stays null when no launcher activity can be derived from the shortcut.
        ActivityItem activity = ShortcutUtils.createLauncherActivityFromShortcut(shortcutItem);
        if (null != activity) {
            badge = getBadge(activity);
        }
        ShortcutResource resource = new ShortcutResource(label, image, isDefault, badge);
        return resource;
    }

    @Override
    public ResourceItem updateResource(Context context, Item item, ResourceItem oldResource) {
        ShortcutItem shortcutItem = (ShortcutItem) item;
        ActivityItem activity = ShortcutUtils.createLauncherActivityFromShortcut(shortcutItem);
        // The badge is refreshed in place only for a ShortcutResource with a derivable activity.
        // Placeholders from getDefaultResource also qualify; anything else is returned unchanged.
        if (oldResource instanceof ShortcutResource && null != activity) {
            ShortcutResource shortcutResource = (ShortcutResource) oldResource;
            shortcutResource.setBadgeLabel(getBadge(activity));
        }
        return oldResource;
    }

    @Override
    public ResourceItem getDefaultResource(Context context, Item item) {
        ShortcutItem shortcutItem = (ShortcutItem) item;
        // Placeholder: the shared loading bitmap, the same label a real resource would get, and no
        // badge.
        Bitmap image = mLoadingBitmap;
        String label = getLabel(shortcutItem);
        boolean isDefault = true;
        ShortcutResource resource = new ShortcutResource(label, image, isDefault, null);
        return resource;
    }

    @Override
    public int getLoaderId() {
        return R.id.shortcut_resource_loader_id;
    }

    @Override
    public boolean releaseResource(boolean fromCache, Item item, ResourceItem resource,
            ResourcePreloader preLoader) {
        // Nothing is freed here; the result simply mirrors fromCache.
        return fromCache;
    }

    @Override
    public boolean deleteResource(Item item, ResourceItem resource, ResourcePreloader preLoader) {
        return true;
    }

    /**
     * The cached bitmap itself is turned grayscale, so every holder of this resource sees the
     * change. The shared default and loading bitmaps are left as they are.
     */
    @Override
    public void resourceUnavailable(ResourceItem resourceItem) {
        // Only shortcut resources are expected; any other ResourceItem fails this cast.
        ShortcutResource shortcutResource = (ShortcutResource) resourceItem;
        Bitmap currentIcon = shortcutResource.getBitmap();
        if (currentIcon != null && currentIcon != mDefaultBitmap
                && currentIcon != mLoadingBitmap) {
            IconUtilities.convertBitmapToGrayscale(currentIcon);
        }
    }

    private Bitmap getBitmap(Context context, ShortcutItem item) {
        IconPack iconPack = mUserSettings.getIconPack();
        // A null icon pack means none is chosen; this flag steers every branch below.
        final boolean useIconPack = iconPack != null;

        // A bitmap stored in the item takes precedence over any lookup by resource name.
        Bitmap image = item.getBitmap();
        String packageName = null;
        String resourceName = null;
        int iconSize;
        int iconDpi;
        synchronized (mIconSizeLock) {
            iconSize = mIconSize;
            iconDpi = mIconDpi;
        }

        if (image == null) {
            // Decode Bitmap from resources.
            packageName = item.getPackageResourceName();
            resourceName = item.getIconResourceName();

            boolean iconPackActive = false;
            Resources resources = null;
            // If user has chosen custom icon package and shortcut is a launcher shortcut, try to
            // find icon from the custom icon package.
            int iconId = 0;
            // Only launcher shortcuts consult the icon pack; other shortcuts go straight to the
            // owning package's resources.
            if (useIconPack && item.isLauncherShortcut()) {
                String iconPackResourceId = iconPack.getIconResourceName(item);
                if (iconPackResourceId != null) {
                    Resources iconPackResources = iconPack.getResources();
                    // getIdentifier with null type and package expects a fully qualified name and
                    // returns 0 when nothing matches.
                    iconId = iconPackResources.getIdentifier(iconPackResourceId, null, null);
                    // On a match, the package name, resource name and Resources all switch to the
                    // icon pack, and iconId is kept so the name is not looked up again below.
                    if (iconId != 0) {
                        iconPackActive = true;
                        packageName = iconPack.getPackageName();
                        resourceName = iconPackResourceId;
                        resources = iconPackResources;
                    }
                }
            }

            // Both names are needed for a lookup; without them the image stays null and
            // getResource falls back to the default bitmap.
            if (packageName != null && resourceName != null) {
                // Try to get resources for the target app if they were not already obtained
                if (resources == null) {
                    PackageManager pm = context.getPackageManager();

                    try {
                        // A package that is not installed leaves resources null, so the image
                        // stays null.
                        resources = pm.getResourcesForApplication(packageName);
                    } catch (PackageManager.NameNotFoundException e) {
                        // not found
                    }
                }

                if (resources != null) {
                    Drawable icon = null;
                    // iconId is already nonzero here only when the icon pack supplied the icon.
                    if (iconId == 0) {
                        iconId = resources.getIdentifier(resourceName, null, null);
                    }
                    if (iconId != 0) {
                        icon = resources.getDrawableForDensity(iconId, iconDpi, null);
                    } else {
                        // If the name cannot be resolved, the application's own icon is loaded
                        // instead.
                        icon = IconUtilities.loadIconForApplication(context, packageName, iconDpi);
                    }

                    // When a pack is set but did not supply this icon, the pack generates one from
                    // the drawable found here. Otherwise a non-null drawable is drawn at the
                    // current size, passing whether a pack is set.
                    if (!iconPackActive && useIconPack) {
                        image = iconPack.generateIcon(icon, iconSize, 1);
                    } else if (icon != null) {
                        image = IconUtilities.createIconBitmap(context, iconSize, iconSize, icon,
                                1, useIconPack);
                    }
                }
            }
        } else if (useIconPack) {
            // Use the custom icon pack to generate fallback icon for shortcut items with custom
            // Bitmap images.
            image = iconPack.generateIcon(image, iconSize, 1);
        }
        return image;
    }

    /**
     * A null label falls back to the package name from its last dot, with the dot kept:
     * "a.b.notes" gives ".notes". A missing package name or one without a dot gives "".
     */
    private String getLabel(ShortcutItem item) {
        String label = item.getLabel();
        if (label == null) {
            int packageLabelIndex = -1;
            if (item.getPackageName() != null) {
                packageLabelIndex = item.getPackageName().lastIndexOf('.');
            }
            if (packageLabelIndex != -1) {
                label = item.getPackageName().substring(packageLabelIndex);
            } else {
                label = "";
            }
        }
        return label;
    }

    private String getBadge(ActivityItem activity) {
        return mBadgeManager.getBadgeMessage(activity);
    }
}

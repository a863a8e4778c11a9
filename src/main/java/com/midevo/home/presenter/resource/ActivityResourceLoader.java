/*
 * Builds ActivityResource objects for activity items. getResource combines a trimmed label, a
 * content description badged for non-main users, an icon from the icon pack or the app itself, and
 * a badge message. Icon size and dpi come from user settings. A listener registered in the
 * constructor refreshes them and rebuilds the shared loading and default bitmaps; onDestroy
 * unregisters it. Release and delete keep an item unless its activity is gone and its package is
 * not marked unavailable. resourceUnavailable greys out an icon in place.
 */
package com.midevo.home.presenter.resource;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;

import com.midevo.home.ExternalStoragePreferenceManager;
import com.midevo.home.HomeApplication;
import com.midevo.home.R;
import com.midevo.home.badge.BadgeManager;
import com.midevo.home.bitmap.IconUtilities;
import com.midevo.home.customization.StringUtil;
import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.Item;
import com.midevo.home.iconpacks.IconPack;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.model.ResourceItem;
import com.midevo.home.model.ResourceLoader;
import com.midevo.home.model.ResourcePreloader;
import com.midevo.home.settings.UserSettings;
import com.midevo.home.stk.StkManager;

/*
 * Icon size and dpi can change through the user settings listener, therefore
 * all accesses to mIconSize and mIconDpi should lock on mIconSizeLock.
 */
public class ActivityResourceLoader implements ResourceLoader {

    private final Context mContext;
    private final PackageHandler mPackageHandler;
    private final BadgeManager mBadgeManager;
    /**
     * Fallback icon that getResource uses when no icon can be loaded. loadDefaultIcons rebuilds it
     * whenever the icon size changes.
     */
    private Bitmap mDefaultBitmap;
    /**
     * Placeholder bitmap handed out by getDefaultResource before the real resource is loaded.
     */
    private Bitmap mLoadingBitmap;

    private final Object mIconSizeLock;
    // mIconSize and mIconDpi are updated from the settings listener callback while bitmaps may be
    // loaded at the same time. Therefore these are locked, via mIconSizeLock, for atomic accesses.
    private int mIconSize;
    private int mIconDpi;
    private final UserSettings mUserSettings;
    private final UserSettings.UserSettingsListener mUserSettingsListener;

    public ActivityResourceLoader(Context context, PackageHandler packageHandler,
            BadgeManager badgeManager, final UserSettings userSettings) {
        mContext = context;
        mIconSizeLock = new Object();
        mIconSize = userSettings.getIconSize(UserSettings.IconType.ICON_RESOURCE);
        mIconDpi = IconUtilities.getIconDpi(mIconSize);
        // Must run after mContext is assigned, because loadDefaultIcons reads resources through
        // it.
        loadDefaultIcons(mIconDpi, mIconSize);
        mUserSettings = userSettings;
        // Recomputes size, dpi and both shared bitmaps inside one synchronized block. This way
        // getBitmap never pairs a size from one setting with a dpi from another.
        mUserSettingsListener = new UserSettings.UserSettingsListener.Adapter() {
            @Override
            public void onIconSizeChanged() {
                synchronized (mIconSizeLock) {
                    mIconSize = userSettings.getIconSize(UserSettings.IconType.ICON_RESOURCE);
                    mIconDpi = IconUtilities.getIconDpi(mIconSize);
                    loadDefaultIcons(mIconDpi, mIconSize);
                }
            }
        };
        // The listener stays registered until onDestroy removes it.
        userSettings.addUserSettingsListener(mUserSettingsListener);
        mPackageHandler = packageHandler;
        mBadgeManager = badgeManager;
    }

    /**
     * Loads the loading-indicator drawable at the given density and draws it into an iconSize by
     * iconSize bitmap. It then builds the default app icon at the same size and density. The
     * listener calls it under mIconSizeLock; the constructor calls it before the listener exists.
     */
    private void loadDefaultIcons(int iconDpi, int iconSize){
        Resources resources = mContext.getResources();
        Drawable loadingDrawable = resources.getDrawableForDensity(
                R.drawable.ic_icon_loading_indicator, iconDpi, null);
        mLoadingBitmap = IconUtilities.createIconBitmap(mContext, iconSize, iconSize,
                loadingDrawable, 1, false);

        mDefaultBitmap = IconUtilities.getDefaultAppIcon(mContext, iconDpi, iconSize);
    }

    @Override
    public void onDestroy() {
        mUserSettings.removeUserSettingsListener(mUserSettingsListener);
    }

    @Override
    public ResourceItem getResource(Context context, Item item, ResourcePreloader preLoader) {
        final ActivityItem activityItem = (ActivityItem) item;
        final String label = getLabel(context, activityItem);
        final String contentDescription = getContentDescriptionFromLabel(context,
                item.getUser(), label);
        Bitmap bitmap = getBitmap(context, item);
        boolean isDefault = false;
        if (bitmap == null) {
            bitmap = mDefaultBitmap;
            isDefault = true;
        }
        final String badge = getBadge(activityItem);
        return new ActivityResource(label, contentDescription, bitmap, badge, isDefault);
    }

    @Override
    public ResourceItem updateResource(Context context, Item item, ResourceItem resourceItem) {
        // Only ActivityResource instances get a fresh badge, and the same object is returned, so
        // holders of it see the change. Other resource types come back untouched.
        if (resourceItem instanceof ActivityResource) {
            ActivityResource activityResource = (ActivityResource) resourceItem;
            final String badge = getBadge(item);
            activityResource.setBadge(badge);
        }
        return resourceItem;
    }

    @Override
    public ResourceItem getDefaultResource(Context context, Item item) {
        // Loading placeholder: empty label and description, the shared loading bitmap, no badge,
        // flagged as default.
        return new ActivityResource("", "", mLoadingBitmap, null, true);
    }

    @Override
    public boolean releaseResource(boolean forceRelease, Item item, ResourceItem resourceItem,
            ResourcePreloader preloader) {
        // A forced release always succeeds. Otherwise the result follows three cases. If the
        // activity is installed, the result is false. If it is not installed and the package is
        // unavailable, the result is false. If it is not installed and the package is available,
        // the result is true.
        if (forceRelease) {
            return true;
        } else {
            boolean activityDoesntExist;
            boolean packageIsUnavailable;
            ActivityItem activityItem = (ActivityItem) item;
            activityDoesntExist = !mPackageHandler.isActivityInstalled(activityItem);
            packageIsUnavailable = mPackageHandler.isPackageUnavailable(
                    activityItem.getPackageName(), activityItem.getUser());
            return activityDoesntExist && !packageIsUnavailable;
        }
    }

    @Override
    public boolean deleteResource(Item item, ResourceItem resourceItem,
            ResourcePreloader preloader) {
        // Deletion uses the same rule as a non-forced release.
        return releaseResource(false, item, resourceItem, preloader);
    }

    @Override
    public void resourceUnavailable(ResourceItem resourceItem) {
        // Assumes the resource was built by this loader; any other type makes the cast throw.
        Bitmap currentIcon = ((ActivityResource) resourceItem).getBitmap();
        // Converts the bitmap in place, so the shared default and loading bitmaps are left alone.
        if (currentIcon != null && currentIcon != mDefaultBitmap
                && currentIcon != mLoadingBitmap) {
            IconUtilities.convertBitmapToGrayscale(currentIcon);
        }
    }

    @Override
    public int getLoaderId() {
        return R.id.resource_loader_activity_item_id;
    }

    /**
     * Copies size and dpi together under the lock, so a single call uses a matching pair even if
     * the settings listener fires meanwhile.
     */
    private Bitmap getBitmap(Context context, Item item) {
        Bitmap bitmap = null;
        ActivityItem activityItem = (ActivityItem) item;
        PackageHandler.AppInfo info = mPackageHandler.getActivityResolveInfo(activityItem);
        int iconSize, iconDpi;
        synchronized (mIconSizeLock) {
            iconSize = mIconSize;
            iconDpi = mIconDpi;
        }

        IconPack iconPack = mUserSettings.getIconPack();
        boolean iconPackActive = iconPack != null;

        // Three cases when the activity resolves. If the icon pack supplies an icon, it is drawn
        // directly with the icon-pack flag true. If a pack is active but has no icon, the app's
        // own icon goes through iconPack.generateIcon. With no pack, the app icon is drawn
        // directly with the flag false.
        if (info != null) {
            boolean iconPackFlag = false;
            Drawable drawable = null;
            if (iconPackActive) {
                drawable = iconPack.loadIcon(activityItem, iconDpi);
            }

            if (drawable == null) {
                drawable = IconUtilities.loadIcon(info, iconDpi);
            } else {
                iconPackFlag = true;
            }
            if (iconPackFlag || !iconPackActive) {
                bitmap = IconUtilities.createIconBitmap(context, iconSize, iconSize, drawable,
                        1, iconPackActive);
            } else {
                bitmap = iconPack.generateIcon(drawable, iconSize, 1);
            }
        } else if ("com.android.stk".equals(activityItem.getPackageName())) {
            Drawable drawable = IconUtilities.loadIconForApplication(context, "com.android.stk",
                    iconDpi);
            if (drawable != null) {
                if (iconPackActive) {
                    bitmap = iconPack.generateIcon(drawable, iconSize, 1);
                } else {
                    bitmap = IconUtilities.createIconBitmap(context, iconSize, iconSize, drawable,
                            1, false);
                }
            }
        }
        return bitmap;
    }

    /**
     * Precedence runs in this order: for STK, the non-empty set-up menu title; then the
     * resolve-info label; for unresolved STK, the non-empty application label; finally the label
     * stored in external storage preferences, or "" if none. The first three are
     * whitespace-trimmed; the stored fallback is returned as stored. A resolved activity with a
     * null label also reaches the stored fallback.
     */
    private String getLabel(Context context, Item item) {
        ActivityItem activityItem = (ActivityItem) item;
        String label = null;
        if ("com.android.stk".equals(activityItem.getPackageName())) {
            StkManager stkManager = ((HomeApplication) context.getApplicationContext())
                    .getStkManager();
            label = stkManager.getSetUpMenuTitle(activityItem);

            if (label != null && label.length() > 0) {
                return StringUtil.trimWhiteSpaces(label);
            }
        }
        PackageHandler.AppInfo info = mPackageHandler.getActivityResolveInfo(activityItem);
        if (info != null) {
            CharSequence sequence = info.getLabel();
            if (sequence != null) {
                label = sequence.toString();
                return StringUtil.trimWhiteSpaces(label);
            }
        } else if ("com.android.stk".equals(activityItem.getPackageName())) {
            label = mPackageHandler.getApplicationLabel("com.android.stk");
            if (label != null && label.length() > 0) {
                return StringUtil.trimWhiteSpaces(label);
            }
        }
        // try to fallback to any external storage label
        ExternalStoragePreferenceManager prefs =
                ExternalStoragePreferenceManager.getInstance(mContext);
        label = prefs.getLabel(activityItem.getPackageName());
        return label == null ? "" : label;
    }

    /**
     * An empty label yields an empty description without asking for the main user. For a non-null
     * user other than the main one, PackageManager.getUserBadgedLabel adds the user badge to the
     * label; a null user counts as the main user.
     */
    private String getContentDescriptionFromLabel(Context context, UserHandle user, String label) {
        String contentDescription;
        if ("".equals(label)) {
            contentDescription = "";
        } else {
            final UserHandle mainUser = mPackageHandler.getMainUser();
            final boolean userIsDifferent = user != null && !user.equals(mainUser);
            if (userIsDifferent) {
                final PackageManager packageManager = context.getPackageManager();
                contentDescription = packageManager.getUserBadgedLabel(label, user).toString();
            } else {
                contentDescription = label;
            }
        }
        return contentDescription;
    }

    private String getBadge(Item item) {
        // The message is stored as-is in the resource, null included.
        return mBadgeManager.getBadgeMessage(item);
    }

}

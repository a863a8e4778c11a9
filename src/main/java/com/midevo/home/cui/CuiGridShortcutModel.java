/*
 * Fills the shortcut grid with every activity that answers ACTION_CREATE_SHORTCUT, sorted by
 * display name. load builds items that carry only label text, and onFinish then queues each item
 * on an AsyncBitmapLoader whose loadBitmaps renders the icon and label bitmaps. Results come back
 * through the base onBitmapLoaded, which swaps in a new resource and notifies listeners of that
 * position. Icon size and dpi follow the user settings through a listener, and onDestroy must
 * unregister it and close the loader.
 */
package com.midevo.home.cui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.midevo.flix.util.Worker;
import com.midevo.home.R;
import com.midevo.home.bitmap.IconUtilities;
import com.midevo.home.data.ShortcutItem;
import com.midevo.home.settings.UserSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CuiGridShortcutModel extends CuiGridModel {
    private final UserSettings mUserSettings;
    private final UserSettings.UserSettingsListener mUserSettingsListener;
    /**
     * Guards mIconSize and mIconDpi together so a reader never sees a size paired with the dpi of
     * another size.
     */
    private final Object mIconSizeLock = new Object();
    private int mIconSize;

    private int mIconDpi;
    private final AsyncBitmapLoader<CuiGridItem> mAsyncBitmapLoader;
    private final float mTextSize;

    public CuiGridShortcutModel(Context context, UserSettings userSettings) {
        super(context, CuiGridHandler.getGrid(CuiGridHandler.CuiGridType.GRID_SHORTCUTS, context));

        mIconSize = userSettings.getIconSize(UserSettings.IconType.DESKTOP_ICON);
        mIconDpi = IconUtilities.getIconDpi(mIconSize);
        mUserSettings = userSettings;
        mUserSettingsListener = new UserSettings.UserSettingsListener.Adapter() {
            @Override
            public void onIconSizeChanged() {
                synchronized (mIconSizeLock) {
                    mIconSize = userSettings.getIconSize(UserSettings.IconType.DESKTOP_ICON);
                    mIconDpi = IconUtilities.getIconDpi(mIconSize);
                }
            };
        };

        // The registration lasts until onDestroy removes it.
        userSettings.addUserSettingsListener(mUserSettingsListener);
        mTextSize = context.getResources().getDimension(R.dimen.label_text_size);
        mAsyncBitmapLoader = new AsyncBitmapLoader<CuiGridItem>() {

            @Override
            protected BitmapLoaderItem loadBitmaps(CuiGridItem gridItem) {
                ResolveInfo resolveInfo = gridItem.getResolveInfo();
                // Stays null when the item has no ResolveInfo or no icon drawable loads; the base
                // onBitmapLoaded then logs a failure and leaves the item unchanged.
                BitmapLoaderItem staticItem = null;

                if (resolveInfo != null) {
                    int iconSize, iconDpi;
                    // Copy both values under the lock, since onIconSizeChanged may rewrite them
                    // between reads.
                    synchronized (mIconSizeLock) {
                        iconSize = mIconSize;
                        iconDpi = mIconDpi;
                    }
                    Drawable drawable = IconUtilities.loadIcon(mContext, resolveInfo, iconDpi);
                    if (drawable != null) {
                        // The icon is square, iconSize on each side.
                        Bitmap userIcon = IconUtilities.createIconBitmap(mContext, iconSize, iconSize, drawable);
                        Bitmap labelBitmap = createBitmapFromLabel(gridItem.getResource().getLabel(), mTextSize, 1);
                        staticItem = new BitmapLoaderItem(userIcon, labelBitmap);
                    }
                }
                return staticItem;
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mAsyncBitmapLoader.close();
        mUserSettings.removeUserSettingsListener(mUserSettingsListener);
    }

    @Override
    public void load() {
        mWorker.post(new Worker.Task() {
            private final List<CuiGridItem> gridItems = new ArrayList<CuiGridItem>();

            @Override
            public void onExecute() {
                // Retrieve all activities that can create shortcuts
                Intent mainIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
                PackageManager packageManager = mContext.getPackageManager();
                List<ResolveInfo> list = packageManager.queryIntentActivities(mainIntent, 0);
                Collections.sort(list, new ResolveInfo.DisplayNameComparator(packageManager));

                for (ResolveInfo resolveInfo : list) {
                    // A fresh intent for each activity, because setPackage below changes the
                    // intent it is called on.
                    Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);

                    CharSequence label = resolveInfo.loadLabel(packageManager);
                    // Falls back to the activity class name when loadLabel returns null.
                    final String str = label != null ? label.toString() : resolveInfo.activityInfo.name;
                    // The bitmaps start null and are filled in by the bitmap loader after the grid
                    // is loaded.
                    CuiGridLabelAndIconResource cuiGridResource = new CuiGridLabelAndIconResource(null, str, null, null);

                    ShortcutItem shortcutItem = new ShortcutItem(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name,
                            intent.setPackage(resolveInfo.activityInfo.packageName));
                    CuiGridItem newGridItem = new CuiGridItem(CuiGridItem.CuiGridItemType.ITEM_SHORTCUT_LEAF, cuiGridResource,
                            shortcutItem, resolveInfo, 1, 1);
                    gridItems.add(newGridItem);
                }
            }

            @Override
            public void onFinish() {
                mGridItems.addAll(gridItems);
                // Queues every item now in mGridItems, including any that were present before this
                // load.
                for (CuiGridItem gridItem : mGridItems) {
                    mAsyncBitmapLoader.load(gridItem, CuiGridShortcutModel.this);
                }
                // Loaded is signalled before any bitmap arrives, so listeners first see items
                // without icons and then get one change event for each item the loader completes.
                setLoaded();
            }
        });
    }

    @Override
    public CuiGridHandler.CuiGridType getType() {
        return CuiGridHandler.CuiGridType.GRID_SHORTCUTS;
    }
}

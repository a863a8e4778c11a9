/*
 * Grid model that lists the activities reported by the package handler as app leaves sorted by
 * label, with icons and label bitmaps produced afterwards by a background loader. load posts a
 * worker task that collects the activities that have a usable label and sorts them. It then
 * publishes them to the model's item list and only after that asks the bitmap loader for each
 * item, with the model itself as the listener. Icon size and density follow the desktop icon
 * setting through a settings listener. onDestroy closes the loader and unregisters that listener.
 */
package com.midevo.home.cui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.midevo.flix.util.Worker;
import com.midevo.home.HomeApplication;
import com.midevo.home.R;
import com.midevo.home.bitmap.IconUtilities;
import com.midevo.home.data.ActivityItem;
import com.midevo.home.model.PackageHandler;
import com.midevo.home.model.ResourceHandler;
import com.midevo.home.model.ResourceItem;
import com.midevo.home.presenter.resource.ActivityResource;
import com.midevo.home.settings.UserSettings;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CuiGridAppModel extends CuiGridModel {

    private final ResourceHandler mResourceHandler;

    private final PackageHandler mPackageHandler;

    /**
     * Guards mIconSize and mIconDpi together so that a loader thread never pairs a new size with
     * an old density.
     */
    private final Object mIconSizeLock;

    private int mIconSize;

    private int mIconDpi;

    private final UserSettings mUserSettings;

    private final UserSettings.UserSettingsListener mUserSettingsListener;

    /**
     * Label text size in pixels, read once; unlike the icon size, it does not follow settings
     * changes.
     */
    private final float mTextSize;

    private final AsyncBitmapLoader<CuiGridItem> mAsyncBitmapLoader;

    public CuiGridAppModel(final Context context, final ResourceHandler resourceHandler,
            final PackageHandler packageHandler, final UserSettings userSettings) {
        super(context, CuiGridHandler.getGrid(CuiGridHandler.CuiGridType.GRID_APPS, context));
        mResourceHandler = resourceHandler;
        mPackageHandler = packageHandler;
        mIconSizeLock = new Object();
        mIconSize = userSettings.getIconSize(UserSettings.IconType.DESKTOP_ICON);
        mIconDpi = IconUtilities.getIconDpi(mIconSize);
        mUserSettings = userSettings;
        mUserSettingsListener = new UserSettings.UserSettingsListener.Adapter() {

            @Override
            public void onIconSizeChanged() {
                synchronized (mIconSizeLock) {
                    mIconSize = mUserSettings.getIconSize(UserSettings.IconType.DESKTOP_ICON);
                    mIconDpi = IconUtilities.getIconDpi(mIconSize);
                }
            }
        };
        // Registered here and removed in onDestroy.
        userSettings.addUserSettingsListener(mUserSettingsListener);
        mTextSize = HomeApplication.getResourceManager(mContext).getDimensionPixelSize(
                R.dimen.appselector_grid_icon_label_size);

        mAsyncBitmapLoader = new AsyncBitmapLoader<CuiGridItem>() {

            @Override
            protected BitmapLoaderItem loadBitmaps(final CuiGridItem gridItem) {

                Bitmap imageBitmap = null;
                final CuiGridResource resource = gridItem.getResource();
                imageBitmap = resource.getIconBitmap();
                if (imageBitmap == null && gridItem.getItem() instanceof ActivityItem) {
                    final ActivityItem activityItem = (ActivityItem) gridItem.getItem();

                    final PackageHandler.AppInfo appInfo = mPackageHandler.getActivityResolveInfo(activityItem);

                    if (appInfo != null) {
                        final int iconSize;
                        final int iconDpi;

                        // Copied under the lock so that one load uses a consistent pair even if
                        // the setting changes while the load runs.
                        synchronized (mIconSizeLock) {
                            iconSize = mIconSize;
                            iconDpi = mIconDpi;
                        }

                        final Drawable drawable = IconUtilities.loadIcon(appInfo, iconDpi);

                        imageBitmap = IconUtilities.createIconBitmap(mContext, iconSize, iconSize,
                                drawable);
                    }
                }

                final Bitmap labelBitmap = createBitmapFromLabel(gridItem.getResource().getLabel(),
                        mTextSize, 1);

                return new BitmapLoaderItem(imageBitmap, labelBitmap);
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

            // Filled by onExecute and merged into mGridItems only in onFinish, so the shared list
            // is touched in one place.
            private final List<CuiGridItem> gridItems = new ArrayList<CuiGridItem>();

            private final Collator mCollator = Collator.getInstance();

            @Override
            public void onExecute() {
                final Collection<EntryData> sortedActivities = getActivitiesSorted();
                for (final EntryData sortData : sortedActivities) {
                    // Each activity becomes a 1 x 1 app leaf whose resource carries the label and
                    // any bitmap the resource handler already holds.
                    final CuiGridLabelAndIconResource cuiResource = new CuiGridLabelAndIconResource(
                            null, sortData.label, sortData.bitmap, null);
                    final CuiGridItem gridItem = new CuiGridItem(CuiGridItem.CuiGridItemType.ITEM_APP_LEAF, cuiResource,
                            new ActivityItem(sortData.item), 1, 1);
                    gridItems.add(gridItem);
                }
            }

            @Override
            public void onFinish() {
                mGridItems.addAll(gridItems);
                // Requests bitmaps for every item in mGridItems, including any that were present
                // before this load. The model is marked loaded only after all items have been
                // added and their loads queued.
                for (CuiGridItem gridItem : mGridItems) {
                    mAsyncBitmapLoader.load(gridItem, CuiGridAppModel.this);
                }
                setLoaded();
            }

            private Collection<EntryData> getActivitiesSorted() {
                List<EntryData> sortedList = new ArrayList<EntryData>();
                final Collection<PackageHandler.AppInfo> activityInfos = mPackageHandler.getActivityResolveInfos();

                for (final PackageHandler.AppInfo appInfo : activityInfos) {
                    final ActivityItem activityItem = new ActivityItem(appInfo);
                    final ResourceItem resource = mResourceHandler.fetchResource(activityItem);
                    // Activities without an ActivityResource or without a label are left out of
                    // the grid.
                    if (resource != null && resource instanceof ActivityResource) {
                        final String label = resource.getLabel();
                        if (label != null) {
                            final Bitmap bitmap = ((ActivityResource) resource).getBitmap();
                            sortedList.add(new EntryData(activityItem, label, bitmap));
                        }
                    }
                }

                // The Collator orders labels by the rules of the default locale rather than by raw
                // character codes.
                Collections.sort(sortedList, new Comparator<EntryData>() {
                    @Override
                    public int compare(EntryData entry1, EntryData entry2) {
                        return mCollator.compare(entry1.label, entry2.label);
                    }
                });
                return sortedList;
            }

            class EntryData {

                public final ActivityItem item;

                public final String label;

                public Bitmap bitmap;

                public EntryData(ActivityItem item, String label, Bitmap bitmap) {
                    this.item = item;
                    this.label = label;
                    this.bitmap = bitmap;
                }
            }
        });
    }

    @Override
    public CuiGridHandler.CuiGridType getType() {
        return CuiGridHandler.CuiGridType.GRID_APPS;
    }
}

/*
 * Builds the wallpaper grid. A worker task fetches every wallpaper item from WallpaperProvider
 * and, on finish, appends them to the shared grid list. It then queues each grid item for
 * asynchronous bitmap loading and marks the model loaded. Loading renders a cell-sized preview for
 * wallpaper leaves, reuses the resource's icon for the more-picker entry, and renders a label
 * bitmap for every item.
 */
package com.midevo.home.cui;

import android.content.Context;
import android.graphics.Bitmap;

import com.midevo.flix.util.Worker;
import com.midevo.home.R;

import java.util.ArrayList;
import java.util.List;

public class CuiGridWallpaperModel extends CuiGridModel {

    private final AsyncBitmapLoader<CuiGridItem> mAsyncBitmapLoader;
    private final float mTextSize;

    public CuiGridWallpaperModel(Context context) {
        super(context, CuiGridHandler.getGrid(CuiGridHandler.CuiGridType.GRID_WALLPAPERS, context));

        mTextSize = context.getResources().getDimension(R.dimen.ui_grid_view_text_span);

        mAsyncBitmapLoader = new AsyncBitmapLoader<CuiGridItem>() {
            @Override
            protected BitmapLoaderItem loadBitmaps(CuiGridItem item) {
                Bitmap iconBitmap = null;
                // Items of any other type get a null icon, but the label bitmap is still produced.
                if (item.getGridItemType() == CuiGridItem.CuiGridItemType.ITEM_WALLPAPER_LEAF) {
                    CuiGridWallpaperItem wallpaperItem = (CuiGridWallpaperItem) item;
                    // The preview is requested at the grid's cell size, with no further reduction,
                    // unlike the widget model.
                    int width = mGrid.getCellWidth();
                    int height = mGrid.getCellHeight();
                    iconBitmap =
                            WallpaperProvider.getWallpaperPreview(wallpaperItem.getThumbnailPath(),
                                    width, height);
                } else if (item.getGridItemType() == CuiGridItem.CuiGridItemType.ITEM_WALLPAPERS_MORE_PICKER) {
                    iconBitmap = item.getResource().getIconBitmap();
                }

                Bitmap labelBitmap =
                        createBitmapFromLabel(item.getResource().getLabel(), mTextSize, 2);
                return new BitmapLoaderItem(iconBitmap, labelBitmap);
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mAsyncBitmapLoader.close();
    }

    @Override
    public void load() {
        mWorker.post(new Worker.Task() {
            // Filled on the worker thread in onExecute and read in onFinish. It is reassigned
            // rather than appended to, so the provider's list replaces the initial empty one.
            private List<CuiGridWallpaperItem> gridItems = new ArrayList<CuiGridWallpaperItem>();

            @Override
            public void onExecute() {
                WallpaperProvider provider = new WallpaperProvider(mContext);
                gridItems = provider.getAllWallpaperItems();
            }

            @Override
            public void onFinish() {
                // Items are appended to any existing contents, and bitmap loading is queued for
                // every entry in mGridItems, including entries present before this call.
                mGridItems.addAll(gridItems);
                for (CuiGridItem item : mGridItems) {
                    mAsyncBitmapLoader.load(item, CuiGridWallpaperModel.this);
                }
                // The model is marked loaded once the bitmap loads are queued, not when they
                // complete.
                setLoaded();
            }
        });
    }

    @Override
    public CuiGridHandler.CuiGridType getType() {
        return CuiGridHandler.CuiGridType.GRID_WALLPAPERS;
    }
}

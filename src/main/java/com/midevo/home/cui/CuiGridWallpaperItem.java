/*
 * Grid item for a wallpaper that keeps a full image path and a thumbnail path beside the common
 * item data, passing fixed values of 1 and 1 to the base constructor.
 */
package com.midevo.home.cui;

import com.midevo.home.data.Item;

public class CuiGridWallpaperItem extends CuiGridItem {

    private final String mImagePath;
    private final String mThumbnailPath;

    public CuiGridWallpaperItem(CuiGridItemType itemType, CuiGridResource resource, Item item,
            String imagePath, String thumbnailPath) {
        super(itemType, resource, item, 1, 1);

        mImagePath = imagePath;
        mThumbnailPath = thumbnailPath;
    }

    public String getImagePath() {
        return mImagePath;
    }

    public String getThumbnailPath() {
        return mThumbnailPath;
    }
}

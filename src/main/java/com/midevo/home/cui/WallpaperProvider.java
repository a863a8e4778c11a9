/*
 * Builds the list of wallpaper entries for a grid, and applies or previews the one chosen.
 * getAllWallpaperItems asks the package manager for activities that handle ACTION_SET_WALLPAPER
 * and turns each into a picker item, indexing it by package in a map the caller supplies. It then
 * moves two fixed packages from that map to the front and appends image-and-thumbnail pairs
 * scanned from two directories named in resources. Picker items launch their activity through
 * startWallpaperPicker, while static items carry file paths that SetWallpaperTask writes to the
 * system wallpaper and getWallpaperPreview scales and center-crops. The only shared state is the
 * Context given to the constructor.
 */
package com.midevo.home.cui;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.midevo.home.R;
import com.midevo.home.data.ActivityItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class WallpaperProvider {
    private static final String LOGTAG = "WallpaperProvider";
    private static final String[] IMAGE_EXTENSIONS = {"jpg", "jpeg", "png"};

    private static final String THUMBNAIL_SUFFIX = "_small";
    /**
     * Built from IMAGE_EXTENSIONS by index, so the two arrays must stay aligned; the result is
     * _small.jpg, _small.jpeg and _small.png.
     */
    private static final String[] THUMBNAIL_FILE_SUFFIX =
            { THUMBNAIL_SUFFIX + "." + IMAGE_EXTENSIONS[0], THUMBNAIL_SUFFIX + "."
                    + IMAGE_EXTENSIONS[1], THUMBNAIL_SUFFIX + "." + IMAGE_EXTENSIONS[2] };
    private final Context mContext;

    public WallpaperProvider(final Context context) {
        mContext = context;
    }

    /**
     * Reads both directory paths and their priorities from resources, scans each directory, and
     * concatenates the results with the higher-priority directory first.
     */
    private List<CuiGridWallpaperItem> loadStaticWallpapersSync() {

        List<CuiGridWallpaperItem> staticWallpaperItems = new ArrayList<CuiGridWallpaperItem>();

        Resources resources = mContext.getResources();
        try {
            // Load the configuration values
            String productDir = resources.getString(R.string.productrw_wallpapers_directory);
            String cdfDir = resources.getString(R.string.cdf_wallpapers_directory);
            int cdfPriority = resources.getInteger(R.integer.cdf_wallpapers_priority);
            int productPriority = resources.getInteger(R.integer.product_wallpapers_priority);

            // Get the wallpapers defined in the corresponding configuration paths.
            List<CuiGridWallpaperItem> cdfItems = getWallpaperItems(cdfDir);
            List<CuiGridWallpaperItem> productItems = getWallpaperItems(productDir);

            // Insert the wallpapers items based on the configuration values.
            if (cdfPriority > productPriority) {
                staticWallpaperItems.addAll(cdfItems);
                staticWallpaperItems.addAll(productItems);
            } else {
                staticWallpaperItems.addAll(productItems);
                staticWallpaperItems.addAll(cdfItems);
            }

        } catch (Resources.NotFoundException e) {
            // Every resource lookup comes before any addAll, so a missing resource yields an empty
            // list rather than a partial one.
            Log.e(LOGTAG, "Resource not found " + e.getMessage());
        }
        return staticWallpaperItems;
    }

    /**
     * Returns a list of wallpapers present in the specified path.
     * @param path The path where the wallpapers are located.
     * @return The list of wallpapers, if any
     */
    private List<CuiGridWallpaperItem> getWallpaperItems(final String path) {
        List<CuiGridWallpaperItem> staticWallpaperItems = new ArrayList<CuiGridWallpaperItem>();

        final File picturesDir = new File(path);
        if (!picturesDir.isDirectory()) {
            Log.e(LOGTAG, path + " is not a valid directory!");
        } else {
            // File.list() returns null on an I/O error, even though the directory check above has
            // passed.
            String[] list = picturesDir.list();
            if (list == null) {
                Log.e(LOGTAG, path + " doesn't have any files");
            } else {
                for (String filename : list) {
                    // Thumbnails drive the scan, so a full-size image without a matching _small
                    // file is never listed.
                    if (isThumbnailFile(filename)) {
                        String fileImage = getImageFileName(filename);
                        if (fileImage == null) {
                            Log.e(LOGTAG, "Failed to get image from " + filename);
                            continue;
                        }

                        // The path is joined to the image name with no separator, so this check
                        // only finds the image when the configured path already ends with one.
                        File thumb = new File(path + fileImage);
                        if (thumb.exists()) {
                            String fullPath = picturesDir.getAbsolutePath();
                            String thumbFullPath = fullPath + "/" + filename;
                            String image = fullPath + "/" + fileImage;
                            // Static items get an empty label-and-icon resource and no activity
                            // item, which makes startWallpaperPicker ignore them; they hold the
                            // image and thumbnail absolute paths instead.
                            CuiGridResource resource =
                                    new CuiGridLabelAndIconResource(null, null, null, null);
                            CuiGridWallpaperItem staticWallpaperItem =
                                    new CuiGridWallpaperItem(CuiGridItem.CuiGridItemType.ITEM_WALLPAPER_LEAF,
                                            resource, null, image, thumbFullPath);
                            staticWallpaperItems.add(staticWallpaperItem);
                        }
                    }
                }
            }
        }
        return staticWallpaperItems;
    }

    private boolean isThumbnailFile(final String filename) {
        boolean isThumb = false;

        // Locale.US keeps case folding independent of the device locale, so a Turkish-locale
        // device still matches .JPG.
        String lowerCase = filename.toLowerCase(Locale.US);
        for (String suffix : THUMBNAIL_FILE_SUFFIX) {
            if (lowerCase.endsWith(suffix)) {
                isThumb = true;
                break;
            }
        }

        return isThumb;
    }

    private static String getImageFileName(final String thumbFileName) {
        // e.g., wl017_8_small.jpg
        String fileName = null;
        // The lowercased copy is used only to find the index, and the slices come from the
        // original name so its case is kept; for wl017_8_small.jpg, begin is 7, giving wl017_8
        // plus .jpg = wl017_8.jpg.
        int begin = thumbFileName.toLowerCase(Locale.US).lastIndexOf(THUMBNAIL_SUFFIX);
        if (begin != -1) {
            fileName = thumbFileName.substring(0, begin)
                    + thumbFileName.substring(THUMBNAIL_SUFFIX.length() + begin);
        } else {
            Log.e(LOGTAG, "The thumb file doesn't have the suffix :" + THUMBNAIL_SUFFIX);
        }

        return fileName;
    }

    /**
     * The map starts empty and is filled by the picker scan, which must run before
     * getPrioritizedWallpaperPickers reads it.
     */
    public List<CuiGridWallpaperItem> getAllWallpaperItems() {
        List<CuiGridWallpaperItem> items = new ArrayList<CuiGridWallpaperItem>();

        Map<String, CuiGridWallpaperItem> wallpaperCategoryMap =
                new HashMap<String, CuiGridWallpaperItem>();
        List<CuiGridWallpaperItem> wallpaperPickerItems =
                getAllWallpaperPickerItemsExceptXperia(wallpaperCategoryMap);

        // The prioritized items are the same objects held in the map, so removeAll on the full
        // picker list drops them there and keeps them from being listed twice.
        List<CuiGridWallpaperItem> prioritizedWallpaperPickerItems =
                getPrioritizedWallpaperPickers(wallpaperCategoryMap);

        // Remove the prioritized categories from the wallpaper
        // pickers.
        wallpaperPickerItems.removeAll(prioritizedWallpaperPickerItems);

        // Pre-installed wallpapers have lower priority.
        List<CuiGridWallpaperItem> wallpapersPrioritizedByUX = loadStaticWallpapersSync();

        // 1. The prioritized pickers 2. All other wallpaper pickers 3. Static wallpapers
        items.addAll(prioritizedWallpaperPickerItems);
        // The final order is the prioritized pickers, then the remaining pickers in
        // package-manager order, then the static wallpapers.
        items.addAll(wallpaperPickerItems);
        items.addAll(wallpapersPrioritizedByUX);
        return items;
    }

    /**
     * Get all wallpaper picker items.
     * @param wallpaperCategoryMap Filled with the picker items, keyed by package name
     * @return All wallpaper picker items
     */
    public List<CuiGridWallpaperItem> getAllWallpaperPickerItemsExceptXperia(Map<String, CuiGridWallpaperItem> wallpaperCategoryMap)
    {
        List<CuiGridWallpaperItem> wallpaperPickerItems = new ArrayList<CuiGridWallpaperItem>();

        Resources resources = mContext.getResources();
        PackageManager pm = mContext.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_SET_WALLPAPER);
        // Passing flags 0 returns every matching activity, whether or not it is marked as default.
        List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo info : infos) {
            String pkgName = info.activityInfo.packageName;
            // This one package is left out of both the list and the map, so it can never be
            // prioritized either.
            if("com.sonyericsson.wallpaperpicker".equals(pkgName)){
                continue;
            }
            CharSequence text = info.loadLabel(pm);
            String title = text != null ? text.toString() : "";
            String className = info.activityInfo.name;

            // Every picker item uses the same "more wallpapers" icon.
            Bitmap icon = BitmapFactory.decodeResource(resources,
                    R.drawable.icon_wallpapers_more);
            // The icon is decoded again for each picker, so every item holds its own Bitmap.
            CuiGridResource resource = new CuiGridLabelAndIconResource(null, title, icon, null);
            CuiGridWallpaperItem wallpaperItem =
                    new CuiGridWallpaperItem(CuiGridItem.CuiGridItemType.ITEM_WALLPAPERS_MORE_PICKER, resource,
                            new ActivityItem(pkgName, className), null, null);

            wallpaperPickerItems.add(wallpaperItem);
            // When one package has several matching activities, all of them are listed but the map
            // keeps only the last, and that is the one prioritization can pick.
            wallpaperCategoryMap.put(pkgName,  wallpaperItem);
        }

        return wallpaperPickerItems;
    }

    /**
     * Looks up two fixed packages in the map and returns those present, in a fixed order; an
     * absent package is simply skipped, so the result has zero to two items.
     */
    private List<CuiGridWallpaperItem> getPrioritizedWallpaperPickers(Map<String, CuiGridWallpaperItem> wallpaperCategoryMap) {
        List<CuiGridWallpaperItem> prioritizedWallpaperPickerItems = new ArrayList<CuiGridWallpaperItem>();

        // Album then Android Live wallpapers (in this order)
        if(wallpaperCategoryMap.containsKey("com.sonyericsson.album")){
            CuiGridWallpaperItem wallpaperItem = wallpaperCategoryMap.get("com.sonyericsson.album");
            prioritizedWallpaperPickerItems.add(wallpaperItem);
        }

        if(wallpaperCategoryMap.containsKey("com.android.wallpaper.livepicker")){
            CuiGridWallpaperItem wallpaperItem = wallpaperCategoryMap.get("com.android.wallpaper.livepicker");
            prioritizedWallpaperPickerItems.add(wallpaperItem);
        }

        return prioritizedWallpaperPickerItems;
    }

    public static void startWallpaperPicker(final CuiGridWallpaperItem cuiGridWallpaperItem,
            final Context context) {
        Intent intent = new Intent(Intent.ACTION_SET_WALLPAPER);

        try {
            // Static wallpaper items carry a null item, so for them no activity is started.
            ActivityItem item = (ActivityItem) cuiGridWallpaperItem.getItem();
            if (item != null) {
                intent.setClassName(item.getPackageName(), item.getName());
                // NEW_TASK lets the activity start from a Context that is not an Activity;
                // CLEAR_TOP brings an existing instance of the picker to the front.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            Log.e(LOGTAG, "ActivityNotFoundException " + e.getMessage());
        }
    }

    /**
     * Writes an image file to the system wallpaper off the UI thread; execute it with the image
     * path as its first argument.
     */
    public static class SetWallpaperTask extends AsyncTask<String, Void, Void> {

        final Context mContext;

        public SetWallpaperTask(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(String... arg0) {
            // Only the first argument is used, and any further paths are ignored.
            String imagePath = arg0[0];
            WallpaperManager wallManager = WallpaperManager.getInstance(mContext);
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(imagePath);
                // setStream reads the whole file and replaces the current system wallpaper with
                // it; a read failure is only logged.
                wallManager.setStream(fis);
            } catch (IOException e) {
                Log.e(LOGTAG, "IOException " + e.getMessage());
            } finally {
                // fis stays null when the file cannot be opened, so the close is guarded.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        Log.e(LOGTAG, "IOException " + e.getMessage());
                    }
                }
            }
            return null;
        }

    }

    /**
     * Returns null when the file cannot be decoded; otherwise returns a bitmap of exactly width by
     * height.
     */
    public static Bitmap getWallpaperPreview(String filePath, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);

        if (bitmap != null) {
            bitmap = scaleAndCropBitmap(bitmap, width, height);
        }

        return bitmap;
    }

    /**
     * Scales the bitmap along the side whose size is closer to the target, keeping the aspect
     * ratio, then crops the centre; e.g. 1000x800 to 400x400 gives differences 600 and 400, so it
     * scales by height (0.5) to 500x400 and crops from x=50.
     */
    private static Bitmap scaleAndCropBitmap(Bitmap bitmap, int toWidth, int toHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newWidth, newHeight;
        // With 500x1000 to 400x400 the differences are 100 and 600, so this branch scales by width
        // (0.8) to 400x800 and crops from y=200.
        if (Math.abs(width - toWidth) < Math.abs(height - toHeight)) {
            float scale = ((float) toWidth) / width;
            newHeight = Math.round(scale * height);
            newWidth = toWidth;
            // Raising the other side to at least the target keeps the crop rectangle inside the
            // scaled bitmap, at the cost of stretching it when the scaled side would come out
            // short.
            newHeight = Math.max(newHeight, toHeight);
        } else {
            float scale = ((float) toHeight) / height;
            newWidth = Math.round(scale * width);
            newHeight = toHeight;
            newWidth = Math.max(newWidth, toWidth);
        }

        // Halving the excess centres the crop, and integer division drops an odd leftover pixel
        // from the far edge.
        int offsetX = (newWidth - toWidth) / 2;
        int offsetY = (newHeight - toHeight) / 2;
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        Bitmap result = Bitmap.createBitmap(scaledBitmap, offsetX, offsetY, toWidth, toHeight);
        return result;
    }
}

package com.midevo.home.bitmap;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;

import com.midevo.flix.util.Utils;
import com.midevo.home.model.PackageHandler;

/**
 * Class with icon utilities.
 * <p>
 * This class transforms resources into bitmaps according to different needs, such as scaling,
 * padding, mirroring and grayscale conversion.
 */
public class IconUtilities {

    private static final String LOG_TAG = IconUtilities.class.getSimpleName();

    /** Desired icon densities */
    private static final int[] ICON_DENSITY_BUCKETS = {
            120, 160, 240, 320, 480, 640
    };

    /**
     * Create a scaled bitmap with padding around the original bitmap.
     *
     * @param originalIcon Bitmap image of the original icon.
     * @param padding Size of the padding to add to the original bitmap.
     * @return Bitmap image with the original icon with added padding.
     */
    public static Bitmap createPaddedBitmap(Bitmap originalIcon, int padding) {
        // A null icon or a padding of zero or less returns the same instance rather than a copy,
        // so callers must not assume they own the result.
        Bitmap scaledResult = null;
        if (originalIcon != null && padding > 0) {
            // Padding is added on both sides: a 48x48 icon with padding 4 becomes a 56x56 bitmap
            // with the icon drawn at (4, 4).
            scaledResult = Bitmap.createBitmap(originalIcon.getWidth() + padding * 2,
                    originalIcon.getHeight() + padding * 2, Bitmap.Config.ARGB_8888);
            Canvas canvasResult = new Canvas(scaledResult);
            canvasResult.drawBitmap(originalIcon, padding, padding, null);
        } else {
            // No padding, will not scale, so just return original bitmap.
            scaledResult = originalIcon;
        }
        return scaledResult;
    }

    /**
     * Create a scaled bitmap with padding around the original bitmap.
     *
     * @param originalIcon Bitmap image of the original icon.
     * @param padding Rect including the padding to apply to the original bitmap.
     * @return Bitmap image with the original icon with added padding.
     */
    public static Bitmap createPaddedBitmap(Bitmap originalIcon, Rect padding) {
        Bitmap scaledResult = null;
        // The Rect itself must not be null; only the icon is null-checked. Negative sides still
        // count as unpadded only if no side is positive.
        boolean padded = originalIcon != null && (padding.top > 0 || padding.left > 0 || padding.bottom > 0 || padding.right > 0);

        if (padded) {
            // Each side is added independently: a 48x48 icon with left 2, right 6, top 0, bottom 4
            // becomes 56x52.
            scaledResult = Bitmap.createBitmap(originalIcon.getWidth() + padding.left + padding.right, originalIcon.getHeight() + padding.top + padding.bottom, Bitmap.Config.ARGB_8888);
            Canvas canvasResult = new Canvas(scaledResult);
            canvasResult.drawBitmap(originalIcon, padding.left, padding.top, null);
        } else {
            // No padding, will not scale, so just return original bitmap.
            scaledResult = originalIcon;
        }
        return scaledResult;
    }

    /**
     * Create an icon Bitmap from a Drawable.
     *
     * @param context Context used to get screen density.
     * @param width Width of the resulting icon.
     * @param height Height of the resulting icon.
     * @param originalIcon The original icon.
     * @param padding Padding to add to the original icon.
     * @param scaleUp If bitmap should be scaled up, if needed.
     * @return Icon Bitmap generated from the given Drawable.
     */
    public static Bitmap createIconBitmap(Context context, int width, int height,
            Drawable originalIcon, int padding, boolean scaleUp) {

        Bitmap scaledBitmap = null;
        // A BitmapDrawable goes through the density-aware path, which can keep its size when it
        // already fits; any other drawable is always rendered at exactly width x height, and
        // scaleUp is ignored.
        if (originalIcon instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable)originalIcon;
            Bitmap b = bitmapDrawable.getBitmap();
            scaledBitmap = createIconBitmap(b, context, width, height, padding, scaleUp);
        } else {
            scaledBitmap = createBitmapFromDrawable(originalIcon, width, height, padding);
        }

        return scaledBitmap;
    }

    /**
     * Create an icon Bitmap from a Drawable.
     *
     * @param context Context used to get screen density.
     * @param width Width of the resulting icon.
     * @param height Height of the resulting icon.
     * @param originalIcon The original icon.
     * @return Icon Bitmap generated from the given Drawable.
     */
    public static Bitmap createIconBitmap(Context context, int width, int height,
            Drawable originalIcon) {
        // Padding 0 and no upscaling, so a bitmap that already fits at screen density keeps its
        // size.
        return createIconBitmap(context, width, height, originalIcon, 0, false);
    }

    /**
     * Create an icon Bitmap from another Bitmap.
     *
     * @param originalBitmap The original bitmap to scale and padd.
     * @param context Context used to get screen density.
     * @param maxWidth Max width to allow the scaled bitmap to be.
     * @param maxHeight Max height to allow the scaled bitmap to be.
     * @param padding Padding to add to the scaled bitmap.
     * @param scaleUp If bitmap should be scaled up, if needed.
     * @return Icon Bitmap generated from the given original Bitmap.
     */
    public static Bitmap createIconBitmap(Bitmap originalBitmap, Context context, int maxWidth,
            int maxHeight, int padding, boolean scaleUp) {

        // The target density is the screen's densityDpi, so the max size is measured in screen
        // pixels.
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int targetDensity = displayMetrics.densityDpi;
        return createIconBitmap(originalBitmap, targetDensity, maxWidth, maxHeight, padding,
                scaleUp);

    }

    /**
     * Create an icon Bitmap from another Bitmap.
     *
     * @param originalBitmap The original bitmap to scale and padd.
     * @param targetBitmapDensity Density to which the bitmap is going to be displayed.
     * @param maxWidth Max width to allow the scaled bitmap to be.
     * @param maxHeight Max height to allow the scaled bitmap to be.
     * @param padding Padding to add to the scaled bitmap.
     * @param scaleUp If original bitmap should be scaled up, if needed.
     * @return Icon Bitmap generated from the given original Bitmap.
     */
    public static Bitmap createIconBitmap(Bitmap originalBitmap, int targetBitmapDensity,
            int maxWidth, int maxHeight, int padding, boolean scaleUp) {
        Bitmap scaledBitmap = null;

        if (originalBitmap != null) {
            // A bitmap with no density is treated as already at the target density, so it is not
            // rescaled for density alone. This mutates the caller's bitmap.
            if (originalBitmap.getDensity() == Bitmap.DENSITY_NONE) {
                originalBitmap.setDensity(targetBitmapDensity);
            }

            // Size the bitmap would have on screen: a 96px bitmap at 320 dpi shown at 160 dpi
            // measures 48px.
            int absoluteWidth = originalBitmap.getScaledWidth(targetBitmapDensity);
            int absoluteHeight = originalBitmap.getScaledHeight(targetBitmapDensity);
            // Scale when either side is too large, or, with scaleUp, when both sides are smaller
            // than the box.
            if ((absoluteWidth > maxWidth || absoluteHeight > maxHeight) ||
                (scaleUp && (absoluteWidth < maxWidth && absoluteHeight < maxHeight))) {
                // Need to scale bitmap
                float scaleRatio = (float)absoluteWidth / absoluteHeight;
                int scaledWidth = 0;
                int scaledHeight = 0;

                // The side with the larger ratio to its limit is pinned to that limit and the
                // other follows the aspect ratio. Example: 100x50 into 48x48 gives width ratio
                // about 2.1 against about 1.0, so the result is 48x24.
                if ((float)absoluteWidth / maxWidth > (float)absoluteHeight / maxHeight) {
                    scaledWidth = maxWidth;
                    scaledHeight = Math.round(scaledWidth / scaleRatio);
                } else {
                    scaledHeight = maxHeight;
                    scaledWidth = Math.round(scaledHeight * scaleRatio);
                }
                // Set so the density matches the target after scaling; the caller's bitmap is
                // modified.
                originalBitmap.setDensity(targetBitmapDensity);
                scaledBitmap = createScaledPaddedBitmap(originalBitmap, scaledWidth, scaledHeight,
                        padding);
            } else {
                // Need only adjust density
                if (originalBitmap.getDensity() != targetBitmapDensity) {
                    originalBitmap.setDensity(targetBitmapDensity);
                    // Redraws at the density-adjusted size, so a 96px, 320 dpi bitmap targeted at
                    // 160 dpi becomes a new 48px bitmap.
                    scaledBitmap = createScaledPaddedBitmap(originalBitmap, absoluteWidth,
                            absoluteHeight, padding);
                } else {
                    // Density already matches and the size fits, so only padding is applied; with
                    // padding 0 this returns the same instance.
                    scaledBitmap = createPaddedBitmap(originalBitmap, padding);
                }
            }
        }
        return scaledBitmap;
    }

    /**
     * Creates a smaller Bitmap to fit into a certain box.
     *
     * @param bitmap The original bitmap to be resized.
     * @param maxEdgeWidth The maximum width of the bitmap.
     * @param maxEdgeHeight The maximum height of the bitmap.
     * @return A bitmap no larger than maxEdgeSize in either dimension.
     */
    public static Bitmap createSmallerBitmap(Bitmap bitmap, int maxEdgeWidth, int maxEdgeHeight) {
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        // Only shrinks; a bitmap already inside the box is returned unchanged as the same
        // instance.
        if (width > maxEdgeWidth || height > maxEdgeHeight) {
            int newWidth = maxEdgeWidth;
            int newHeight = maxEdgeHeight;

            // The larger ratio marks the limiting side. Example: 200x100 into 50x50 gives width
            // ratio 4 against height ratio 2, so the result is 50x25.
            float heightRatio = height / maxEdgeHeight;
            float widthRatio = width / maxEdgeWidth;
            if (heightRatio > widthRatio) {
                newWidth = Math.round(maxEdgeHeight * width / height);
            } else {
                newHeight = Math.round(maxEdgeWidth * height / width);
            }
            // Filtered scaling; the input bitmap is left as is and a new one is returned.
            bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        }

        return bitmap;
    }

    /**
     * Create a Bitmap of an item with a mirror effect applied.
     *
     * @param context Application context.
     * @param originalBitmap The original bitmap to apply the reflection.
     * @param mirrorSize Size of the reflection.
     * @param landscape Whether the reflection is horizontal or vertical.
     * @return Bitmap image with the original bitmap and reflection applied.
     */
    public static Bitmap createMirrorBitmap(Context context, Bitmap originalBitmap,
            int mirrorSize, boolean landscape) {

        // Landscape places the reflection to the right, otherwise below.
        int mirrorPos = landscape ? MirrorBitmapDrawable.MIRROR_RIGHT :
            MirrorBitmapDrawable.MIRROR_BOTTOM;
        Drawable mirrorD = new MirrorBitmapDrawable(originalBitmap, mirrorPos, mirrorSize);

        // The intrinsic size already includes the reflection, so the result is rendered at full
        // size with no scaling.
        int bitmapWidth = mirrorD.getIntrinsicWidth();
        int bitmapHeight = mirrorD.getIntrinsicHeight();
        return createIconBitmap(context, bitmapWidth, bitmapHeight, mirrorD);
    }

    /**
     * Create a scaled bitmap with padding around the original bitmap.
     *
     * @param unscaledBitmap Original bitmap image.
     * @param width Width of the given bitmap.
     * @param height Height of the given bitmap.
     * @param padding Padding to apply to the original bitmap.
     * @return Bitmap with the original bitmap surrounded by the given padding.
     */
    private static Bitmap createScaledPaddedBitmap(Bitmap unscaledBitmap, int width, int height,
            int padding) {
        // Filtering smooths the image when the source is resampled into a different-sized
        // destination.
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        Bitmap result = Bitmap.createBitmap(width + padding * 2, height + padding * 2,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Rect src = new Rect(0, 0, unscaledBitmap.getWidth(), unscaledBitmap.getHeight());
        // The whole source is stretched into width x height, offset by the padding on every side.
        Rect dst = new Rect(padding, padding, width + padding, height + padding);
        canvas.drawBitmap(unscaledBitmap, src, dst, paint);
        return result;
    }

    /**
     * Creates a bitmap from a drawable.
     *
     * @param drawable The drawable to convert.
     * @param width The width of the new bitmap.
     * @param height The height of the new bitmap.
     * @param padding The padding of the bitmap (ends up adding twice the padding to the resulting
     *        bitmap size).
     * @return The new bitmap.
     */
    public static Bitmap createBitmapFromDrawable(Drawable drawable, int width, int height,
            int padding) {
        Bitmap bitmap = Bitmap.createBitmap(width + padding * 2, height + padding * 2,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds start at the padding offset, so the drawable fills the inner area and the border
        // stays transparent.
        drawable.setBounds(padding, padding, width + padding, height + padding);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Decodes a resource into a bitmap and scales it to the given size.
     *
     * @param res The resources.
     * @param id The id of the resource to be decoded into a bitmap.
     * @param maxWidth The maximum allowed width after scaling.
     * @param maxHeight The maximum allowed height after scaling.
     * @return The resulting bitmap, or null if the resource could not be turned into a bitmap.
     */
    public static Bitmap decodeLargeBitmapResource(Resources res, int id, int maxWidth,
            int maxHeight) {
        Bitmap scaledBitmap = null;

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // First pass reads only the dimensions, so the full-size image is never held in memory.
        bitmapOptions.inJustDecodeBounds = true;

        // Decode the bounds of the bitmap
        BitmapFactory.decodeResource(res, id, bitmapOptions);

        // Non-positive bounds mean the resource is not a decodable bitmap, for example a vector or
        // XML drawable; it is then drawn through its Drawable instead.
        if (bitmapOptions.outWidth > 0 && bitmapOptions.outHeight > 0) {
            // Subsampling reduces memory use while decoding; the exact fit is done by the scaling
            // step below.
            bitmapOptions.inSampleSize = Utils.calculateSampleSizeToFit(bitmapOptions.outWidth,
                    bitmapOptions.outHeight, maxWidth, maxHeight, true);
            bitmapOptions.inJustDecodeBounds = false;
            scaledBitmap = BitmapFactory.decodeResource(res, id, bitmapOptions);
        } else {
            // Fallback method
            Drawable d = res.getDrawable(id, null);
            scaledBitmap = Utils.createBitmapFromDrawable(d, -1, -1, 0, Bitmap.Config.ARGB_8888);
        }

        if (scaledBitmap != null) {
            float scale = Utils.calculateScalingToFit(scaledBitmap.getWidth(),
                    scaledBitmap.getHeight(), maxWidth, maxHeight, false);
            // Truncation can reach 0 for very thin images, so each side is clamped to at least 1
            // because a bitmap cannot have a zero size.
            int realWidth = (int)(scaledBitmap.getWidth() * scale);
            int realHeight = (int)(scaledBitmap.getHeight() * scale);
            if (realWidth <= 0) {
                realWidth = 1;
            }
            if (realHeight <= 0) {
                realHeight = 1;
            }
            return Bitmap.createScaledBitmap(scaledBitmap, realWidth, realHeight, true);
        }
        return null;
    }

    /**
     * Find the icon density bucket that would be used when displaying an icon in a specific size.
     * <p>
     * The idea is to choose the lowest density bucket whose icon is still at least as large as
     * the wanted size. Sizes above the largest bucket get the maximum density.
     * <p>
     * Assumes an icon size of 48 dp.
     *
     * @param wantedPixelSize Desired size of the icon in pixels.
     * @return Lowest icon dpi that would be appropriate for this icon size.
     */
    public static int getIconDpi(int wantedPixelSize) {
        // This value is returned when the wanted size is not above the largest bucket's icon size.
        int iconDpi = 640; // max dpi
        // Walk from the highest bucket down and stop at the first bucket whose icon is too small.
        // Example: 100px stops at 320 dpi (96px), so 480 dpi (144px) is returned.
        for (int i = ICON_DENSITY_BUCKETS.length - 1; i >= 0; i--) {
            // 48 dp expressed in pixels at this bucket: 640 dpi gives 192, 120 dpi gives 36.
            int currIconSize = ICON_DENSITY_BUCKETS[i] * 48 / 160;
            // Returns 640 when the wanted size is above 192px, and 120 when it is 36px or less.
            if (wantedPixelSize > currIconSize) {
                break;
            }
            iconDpi = ICON_DENSITY_BUCKETS[i];
        }
        return iconDpi;
    }

    /**
     * Loads an icon of a package with a desired dpi.
     *
     * @param context The context used to get the resources.
     * @param info ResolveInfo with the info of the package we want to load.
     * @param dpi The dpi we need for the icon resource.
     * @return The Drawable instance of the icon.
     */
    public static Drawable loadIcon(Context context, ResolveInfo info, int dpi) {
        Drawable d = null;
        try {
            int iconRes = info.getIconResource();
            // 0 means no icon resource, which goes to the default icon.
            if (iconRes != 0) {
                Resources resources = context.getPackageManager().getResourcesForApplication(
                        info.activityInfo.applicationInfo);
                d = resources.getDrawableForDensity(iconRes, dpi);
            }
        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException | OutOfMemoryError e) {
            // Ignore, will just revert to fallback icon
        }
        if (d == null) {
            return getDefaultIcon(dpi);
        }
        return d;
    }

    /**
     * Loads an icon of a {@link PackageHandler.AppInfo AppInfo}.
     *
     * @param icon The {@link PackageHandler.AppInfo AppInfo} of which the icon is to be loaded.
     * @param dpi The dpi we need for the icon resource.
     * @return The Drawable version of the icon.
     */
    public static Drawable loadIcon(PackageHandler.AppInfo icon, int dpi) {
        Drawable d = null;
        try {
            d = icon.getIcon(dpi);
        } catch (OutOfMemoryError e) {
            Log.e(LOG_TAG, "Error loading icon: " + icon, e);
            // Ignore, will just revert to fallback icon
        }
        if (d == null) {
            return getDefaultIcon(dpi);
        }
        return d;
    }

    /**
     * Loads an icon of a application that corresponds to a certain package name.
     *
     * @param context The used resources.
     * @param packageName The name of the package whose icon will be returned.
     * @param dpi The dpi we need for the icon resource.
     * @return a Drawable instance of the icon, or null if packageName is null.
     */
    public static Drawable loadIconForApplication(Context context, String packageName,
            int dpi) {
        Drawable d = null;
        if (packageName != null) {
            try {
                PackageManager pm = context.getPackageManager();
                ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
                if (appInfo != null && appInfo.icon != 0) {
                    Resources res = pm.getResourcesForApplication(appInfo);
                    if (res != null) {
                        d = res.getDrawableForDensity(appInfo.icon, dpi, null);
                    }
                }
            } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
                // Don't throw exception, will just revert to fallback icon if the method does not
                // succeed.
            }
            if (d == null) {
                return getDefaultIcon(dpi);
            }
            return d;
        } else {
            // Only a null package name returns null; every other failure returns the default icon.
            return null;
        }
    }

    /**
     * Get the default icon to be used when other fails.
     *
     * @param dpi The dpi of the icon.
     * @return A Drawable version of the default icon.
     */
    private static Drawable getDefaultIcon(int dpi) {
        // Icon from the system resources, so it is available even when app resources fail to load.
        return Resources.getSystem().getDrawableForDensity(
                android.R.drawable.sym_def_app_icon, dpi, null);
    }

    /**
     * Get a bitmap of the default app icon for a certain size (square).
     *
     * @param context The context that is used to get the resources and screen density.
     * @param density The density of the icon.
     * @param pixelSize The size of the icon inside the bitmap.
     * @return The Bitmap version of the icon with the size pixelSize * pixelSize plus padding.
     */
    public static Bitmap getDefaultAppIcon(Context context, int density, int pixelSize) {
        Drawable d = Resources.getSystem().getDrawableForDensity(
                    android.R.drawable.sym_def_app_icon, density);
        // add 1px padding around the icon
        return createIconBitmap(context, pixelSize, pixelSize, d, 1, false);
    }

    /**
     * Convert a bitmap to gray scale format.
     *
     * @param bitmap the bitmap to be converted.
     */
    public static void convertBitmapToGrayscale(Bitmap bitmap) {
        // Drawing the bitmap onto itself needs a separate source, so a snapshot is taken first.
        Bitmap originalBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        ColorMatrix colorMatrix = new ColorMatrix();
        // Saturation 0 maps each color to its gray value and keeps alpha.
        colorMatrix.setSaturation(0);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        // The grayscale copy is drawn over the original. Opaque pixels become fully gray;
        // semi-transparent pixels are blended with the original colors.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(originalBitmap, 0, 0, paint);
    }

    /**
     * Get a bitmap representation from a Drawable.
     *
     * @param drawable The drawable to be converted.
     * @param suggestedWidth The suggested width of the icon, in case a new bitmap
     *                   has to be created.
     * @param suggestedHeight The suggested height of the icon, in case a new bitmap
     *                   has to be created.
     * @return The bitmap representation of the given drawable.
     */
    public static Bitmap getBitmapFromDrawable(Drawable drawable, int suggestedWidth,
            int suggestedHeight) {

        Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable) {
            // Returns the drawable's own bitmap, not a copy, and ignores the suggested size.
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable != null) {
            // A null drawable returns null.
            bitmap = createBitmapFromDrawable(drawable, suggestedWidth, suggestedHeight, 0);
        }
        return bitmap;
    }
}

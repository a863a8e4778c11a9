/*
 * Builds a preview bitmap for a widget grid item, bounded by a maximum width and height.
 * loadWidgetPreviewBitmap resolves the resources of the item's icon package and decodes the
 * preview resource, drawing its drawable into a bitmap if decoding gives null. For an item owned
 * by a user other than the main user, it pads the bitmap when it is too small for a badge and asks
 * PackageManager to draw that user's badge into a computed corner rect. A missing package or
 * resource raises Resources.NotFoundException, which is caught, and the system default app icon is
 * used instead.
 */
package com.midevo.home.cui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;
import android.view.View;

import com.midevo.home.R;
import com.midevo.home.bitmap.IconUtilities;

/**
 * Holds only static helpers and no state.
 */
final class CuiWidgetPreviewLoader {

    /**
     * Every path that leaves preview null ends at createDefaultIcon, so a null result can only
     * come from that helper.
     */
    public static Bitmap loadWidgetPreviewBitmap(Context context, PackageManager packageManager,
            int maxPreviewWidth, int maxPreviewHeight, CuiGridWidgetBaseItem widgetItem,
            UserHandle mainUser) {
        Bitmap preview = null;
        try {
            int previewResourceId = widgetItem.getIconResourceId();

            // An id of 0 means the item has no preview resource, so control goes straight to the
            // default icon.
            if (previewResourceId != 0) {
                String iconPackageName = widgetItem.getIconPackageName();
                // Throws Resources.NotFoundException when the package cannot be resolved; the
                // catch below then skips decoding and badging together.
                Resources resources =
                        CuiWidgetPreviewLoader.getResourcesForApplication(packageManager,
                                iconPackageName);
                preview =
                        IconUtilities.decodeLargeBitmapResource(resources, previewResourceId,
                                maxPreviewWidth, maxPreviewHeight);

                // If the resource cannot be decoded as a bitmap, its drawable is rendered into a
                // bitmap bounded by the same maximum size.
                if (preview == null) {
                    Drawable previewDrawable = resources.getDrawable(previewResourceId, null);
                    if (previewDrawable != null) {
                        preview =
                                IconUtilities.createBitmapFromDrawable(previewDrawable,
                                        maxPreviewWidth, maxPreviewHeight, 0);
                    }
                }

                UserHandle user = widgetItem.getUser();
                // A null user counts as the main user, so only items of other profiles get a
                // badge; mainUser must be non-null whenever user is.
                boolean notMainUser = user != null && !mainUser.equals(user);
                if (notMainUser && preview != null) {
                    Bitmap bmp =
                            CuiWidgetPreviewLoader.createBadgedBitmap(context, packageManager,
                                    user, preview, maxPreviewWidth, maxPreviewHeight);
                    // A null result means the preview could not be padded to fit a badge within
                    // the maximum size, so the unbadged preview is kept.
                    if (bmp != null) {
                        preview = bmp;
                    }
                }
            }
        } catch (Resources.NotFoundException e) {
            // Skip
        }

        // Covers a resource id of 0, a missing package or resource, and both decode paths
        // returning null.
        if (preview == null) {
            preview = CuiWidgetPreviewLoader.createDefaultIcon(context, maxPreviewWidth,
                    maxPreviewHeight);
        }
        return preview;
    }

    /**
     * Returns a {@link Resources} object for the package with the name <code>packageName</code>.
     *
     * @return a Resources object that can be used to load resources from that package
     * @throws Resources.NotFoundException if unable to find resources for the package
     */
    private static Resources getResourcesForApplication(PackageManager packageManager,
            String packageName) {
        Resources resources = null;
        try {
            // GET_UNINSTALLED_PACKAGES makes the lookup also match packages that are uninstalled
            // but still have their data kept.
            ApplicationInfo info =
                    packageManager.getApplicationInfo(packageName,
                            PackageManager.GET_UNINSTALLED_PACKAGES);
            if (info != null) {
                resources = packageManager.getResourcesForApplication(info);
            }
        } catch (PackageManager.NameNotFoundException exc) {
            // Ignore this exception.
        }
        // A NameNotFoundException and a null ApplicationInfo both end here, so callers only need
        // to handle Resources.NotFoundException.
        if (resources == null) {
            throw new Resources.NotFoundException("Unable to find package named:" + packageName);
        }
        return resources;
    }

    /**
     * Loads the platform's default app icon and renders it into a bitmap bounded by the maximum
     * preview size.
     */
    private static Bitmap createDefaultIcon(Context context, int maxPreviewWidth,
            int maxPreviewHeight) {
        int defaultIconSize =
                context.getResources().getDimensionPixelSize(R.dimen.cui_widget_preview_default_icon_size);
        // The target pixel size is turned into a density, and that density selects which variant
        // of the system icon is loaded.
        int defaultIconDpi = IconUtilities.getIconDpi(defaultIconSize);

        Drawable defaultIcon =
                Resources.getSystem().getDrawableForDensity(
                        android.R.drawable.sym_def_app_icon, defaultIconDpi, null);
        return IconUtilities.createIconBitmap(context, maxPreviewWidth, maxPreviewHeight,
                defaultIcon, 0, false);
    }

    /**
     * Returns null when the preview cannot be padded to make room for a badge. Otherwise it
     * returns the result of addBadgeToBitmap, which may be the padded bitmap without a badge.
     */
    private static Bitmap createBadgedBitmap(Context context, PackageManager packageManager,
            UserHandle user, Bitmap unBadgedBitmap, int maxPreviewWidth, int maxPreviewHeight) {
        int badgeSize = CuiWidgetPreviewLoader.getUserProfiledBadgeSize(context);
        int badgeMargin = CuiWidgetPreviewLoader.getUserProfiledBadgeMargin(context);

        Rect paddingRect = new Rect();

        Bitmap preview =
                createPaddedBitmapToMakeRoomForBadgeIfNeeded(unBadgedBitmap, maxPreviewWidth,
                        maxPreviewHeight, badgeSize, badgeMargin, paddingRect);

        // If the bitmap could be prepared for a badge, add the badge
        Bitmap badgedBitmap = null;
        if (preview != null) {
            int badgeLeftMargin = 0;
            // The margin is offset from the side edge of the bitmap. With a badge of 26, a margin
            // of 4, left padding of 3 and a width of 30, the sum is 33, which is more than 30. The
            // second test, 30 <= 30, passes, so the margin is 4. If neither test passes, the
            // margin is 0.
            if (badgeSize + badgeMargin + paddingRect.left <= preview.getWidth()) {
                // We have room, preserve the padding, allow an extra margin around the icon
                badgeLeftMargin = badgeMargin + paddingRect.left;
            } else if (badgeSize + badgeMargin <= preview.getWidth()) {
                // We don't have room to keep the padding around the icon, still put the first
                // margin in
                badgeLeftMargin = badgeMargin;
            }
            int badgeRightMargin = 0;
            // In spite of its name, badgeRightMargin is the vertical margin, measured from the
            // bottom edge in addBadgeToBitmap, and it uses the top padding.
            if (badgeSize + badgeMargin + paddingRect.top <= preview.getHeight()) {
                badgeRightMargin = badgeMargin + paddingRect.top;
            } else if (badgeSize + badgeMargin <= preview.getHeight()) {
                badgeRightMargin = badgeMargin;
            }
            badgedBitmap =
                    addBadgeToBitmap(context, packageManager, user, preview, badgeSize,
                            badgeLeftMargin, badgeRightMargin);
        }
        return badgedBitmap;
    }

    /**
     * Returns the input bitmap unchanged when the badge plus its margins doesn't fit, or when the
     * badged result is not a BitmapDrawable.
     */
    private static Bitmap addBadgeToBitmap(Context context, PackageManager packageManager,
            UserHandle user, Bitmap unBadgedBitmap, int badgeSize, int leftMargin, int rightMargin) {
        int width = unBadgedBitmap.getWidth();
        int height = unBadgedBitmap.getHeight();
        Bitmap badgedBitmap = unBadgedBitmap;
        if (leftMargin + badgeSize <= width && rightMargin + badgeSize <= height) {
            Resources resources = context.getResources();
            int topLeftAnchor = 0;
            // In left-to-right layouts the badge goes in from the right edge by leftMargin;
            // otherwise it goes in from the left edge.
            if (resources.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
                topLeftAnchor = width - badgeSize - leftMargin;
            } else {
                topLeftAnchor = leftMargin;
            }
            // The vertical anchor is measured from the bottom, so the badge sits in a bottom
            // corner. With a 40x40 bitmap, a badge of 26 and both margins at 4, the LTR rect is
            // (10, 10, 36, 36).
            int topRightAnchor = height - badgeSize - rightMargin;
            Rect hitRect = new Rect(topLeftAnchor, topRightAnchor, topLeftAnchor
                    + badgeSize, topRightAnchor + badgeSize);
            Drawable badgedDrawable =
                    packageManager.getUserBadgedDrawableForDensity(new BitmapDrawable(resources,
                            unBadgedBitmap), user, hitRect, 0);
            if (badgedDrawable instanceof BitmapDrawable) {
                badgedBitmap = ((BitmapDrawable) badgedDrawable).getBitmap();
            }
        }
        return badgedBitmap;
    }

    /**
     * @param outPaddingRect the rectangle to fill with padding. The padding values are positive.
     * @return the bitmap with the padding, or null if the bitmap cannot be padded to make
     *          space for the badge.
     */
    private static Bitmap createPaddedBitmapToMakeRoomForBadgeIfNeeded(Bitmap unPaddedBitmap,
            int maxBitmapWidth, int maxBitmapHeight, int badgeSize, int badgeMargin,
            Rect outPaddingRect) {
        // Padding is needed only on an axis where the bitmap is smaller than the badge plus its
        // margin.
        boolean hasHorizontalPadding = unPaddedBitmap.getWidth() < badgeSize + badgeMargin;
        boolean hasVerticalPadding = unPaddedBitmap.getHeight() < badgeSize + badgeMargin;

        if (hasHorizontalPadding || hasVerticalPadding) {
            // Avoid horizontal padding if we would increase width over maxBitmapWidth
            Bitmap paddedBitmap = null;
            if (hasHorizontalPadding) {
                // Half the shortfall goes on each side, rounded up. With a badge of 26, a margin
                // of 4 and a width of 21, the padding is ceil(4.5) = 5 per side, giving a width of
                // 31.
                int xPadding =
                        (int) Math.ceil((badgeSize + badgeMargin - unPaddedBitmap.getWidth()) * 0.5);
                // If padding would push the bitmap past the maximum width, the method gives up and
                // returns null, and no badge is drawn.
                if (2 * xPadding + unPaddedBitmap.getWidth() <= maxBitmapWidth) {
                    outPaddingRect.left = xPadding;
                    outPaddingRect.right = xPadding;
                } else {
                    // The item is not wide enough and padding will make the item too wide
                    return null;
                }
            }
            // Avoid vertical padding if we would increase height over maxBitmapHeight
            if (hasVerticalPadding) {
                int yPadding =
                        (int) Math.ceil((badgeSize + badgeMargin - unPaddedBitmap.getHeight()) * 0.5);
                if (2 * yPadding + unPaddedBitmap.getHeight() <= maxBitmapHeight) {
                    outPaddingRect.top = yPadding;
                    outPaddingRect.bottom = yPadding;
                } else {
                    // The item is not tall enough and padding will make the item too tall
                    return null;
                }
            }

            // A copy of the padding rect is passed, so outPaddingRect keeps the values that
            // createBadgedBitmap reads afterwards.
            paddedBitmap =
                    IconUtilities.createPaddedBitmap(unPaddedBitmap, new Rect(outPaddingRect));
            return paddedBitmap;
        } else {
            // No padding is needed, so the same bitmap is returned and outPaddingRect stays all
            // zero.
            return unPaddedBitmap;
        }
    }

    /**
     * The badge size is 26% of the base dimension, truncated; a base of 100px gives 26px.
     */
    private static int getUserProfiledBadgeSize(Context context) {
        final int badgeWidth =
                context.getResources().getDimensionPixelSize(R.dimen.cui_widget_preview_badge_base_size);
        return (int) (badgeWidth * 0.26f);
    }

    /**
     * The margin is 4% of the same base dimension, truncated; a base of 100px gives 4px, and a
     * base under 25px gives 0.
     */
    private static int getUserProfiledBadgeMargin(Context context) {
        final int badgeWidth =
                context.getResources().getDimensionPixelSize(R.dimen.cui_widget_preview_badge_base_size);
        return (int) (badgeWidth * 0.04f);
    }
}

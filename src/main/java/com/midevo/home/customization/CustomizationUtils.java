package com.midevo.home.customization;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.midevo.home.bitmap.IconUtilities;
import com.midevo.home.data.InternalFunctionItem;
import com.midevo.home.data.ItemLocation;
import com.midevo.home.data.ShortcutItem;

import java.net.URISyntaxException;

/**
 * Customization helper methods.
 */
public class CustomizationUtils {

    private static final String TAG = CustomizationUtils.class.getSimpleName();

    /**
     * Get the fully qualified name for the activity in the given package
     * (packageName). The activity name may start with '.' if it is
     * relative to the package.
     * 
     * @param className The name of the activity.
     * @param packageName The name of the package.
     * @return the fully qualified name or null
     */
    public static String getQualifiedName(String className, String packageName) {
        // Only a name starting with a dot is prefixed; e.g. ".Main" in "com.app" gives
        // "com.app.Main". An empty className throws.
        if (packageName != null && className != null && className.charAt(0) == '.') {
            return packageName + className;
        }
        return className;
    }

    /**
     * Get folder name for the category that matches the given string.
     * 
     * @param categories List of categories.
     * @param categoryNames The names of the categories. (We assume there is a
     *            category name for each category)
     * @param category The category to look for. If not found the first
     *            category name is given back.
     * @return The custom folder name.
     */
    public static String getFolderName(String[] categories, String[] categoryNames, String category) {
        int index = getCategoryIndex(categories, category);
        // Assumes categoryNames has an entry for every index; an unknown or null category falls
        // back to index 0, so an empty array throws.
        return categoryNames[index];
    }

    /**
     * @param iconFilename The filename of the file to draw.
     * @return A padded bitmap with the shortcut icon, or null if it couldn't be decoded.
     */
    public static Bitmap createShortcutImage(String iconFilename) {
        Bitmap shortcutImage = null;
        if (iconFilename != null) {
            // The file name is appended to a fixed directory without any checks.
            Bitmap icon = BitmapFactory.decodeFile("/etc/customization/content/com/sonyericssonm/"
                    + "home/" + iconFilename);
            if (icon != null) {
                shortcutImage = IconUtilities.createPaddedBitmap(icon, 1);
            }
        }

        return shortcutImage;
    }

    /**
     * Construct a shortcut item from an intent URI.
     * 
     * @param pageViewName The name of the page view to place the shortcut on.
     * @param title The title of the shortcut.
     * @param uri The intent URI to build the intent.
     * @return The shortcut item, or null if the URI is invalid.
     */
    public static ShortcutItem createShortcutItem(String pageViewName, String title, String uri) {
        // Uses an empty icon package, page 0, and -1 for position and coordinates.
        return createShortcutItem(pageViewName, title, uri, "", 0, -1, -1, -1, null, null);
    }

    /**
     * Construct a shortcut item from an intent URI.
     * 
     * @param pageViewName The name of the page view to place the shortcut on.
     * @param title The title of the shortcut.
     * @param uri The intent URI to build the intent.
     * @param iconPackage The name of the package containing the icon, also used
     *            when the intent has no package.
     * @param page The page number to place the shortcut on.
     * @param position The position to place the shortcut on.
     * @param x The x coordinate to place the shortcut on.
     * @param y The y coordinate to place the shortcut on.
     * @param iconResource The resource name for the icon.
     * @param iconFilename The name of the file containing the icon bitmap or null.
     * @return The shortcut item, or null if the URI is invalid.
     */
    public static ShortcutItem createShortcutItem(String pageViewName, String title, String uri,
            String iconPackage, int page, int position, int x, int y,
            String iconResource, String iconFilename) {
        ShortcutItem shortcut = null;
        try {
            Intent localIntent = Intent.parseUri(uri, 0);
            String packageName = localIntent.getPackage();
            // An intent without a package takes the icon package instead.
            if (packageName == null) {
                packageName = iconPackage;
            }
            shortcut = new ShortcutItem(packageName, title, localIntent);
            // Shortcuts always occupy a single 1 by 1 cell.
            ItemLocation location = new ItemLocation(page, position, x, y, 1, 1);
            shortcut.setLocation(location);
            shortcut.setPageViewName(pageViewName);

            if (iconFilename != null) {
                // The icon may be null if decoding failed; it is still set as shortcut data.
                Bitmap icon = createShortcutImage(iconFilename);
                shortcut.setShortcutData(icon, null, null);
            } else {
                shortcut.setShortcutData(iconPackage, iconResource);
            }
        } catch (URISyntaxException e) {
            // An invalid URI is only printed and the method returns null.
            e.printStackTrace();
        }
        return shortcut;
    }

    /**
     * Construct the internal function item to be used in the given page view.
     * 
     * @param pageViewName The name of the page view to place the item on.
     * @param page The page number to place the item on.
     * @param position The position to place the item on.
     * @param x The x coordinate to place the item on.
     * @param y The y coordinate to place the item on.
     * @param func The
     *            {@link com.midevo.home.data.InternalFunctionItem}
     *            internal function string to be used for the item.
     * @return The internal function item, or null if the function string
     *         is invalid or unsupported.
     */
    public static InternalFunctionItem createInternalFunctionItem(String pageViewName, int page,
            int position, int x, int y, String func, Context context) {
        InternalFunctionItem internalFunctionItem = null;
        try {
            internalFunctionItem = new InternalFunctionItem(func, context);
            ItemLocation location = new ItemLocation(page, position, x, y, 1, 1);
            internalFunctionItem.setLocation(location);
            internalFunctionItem.setPageViewName(pageViewName);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, e);
        }
        return internalFunctionItem;
    }

    private static int getCategoryIndex(String[] categories, String category) {
        if (category != null) {
            for (int i = 0; i < categories.length; ++i) {
                // Matching ignores case; the first match wins when names repeat.
                if (categories[i].equalsIgnoreCase(category)) {
                    return i;
                }
            }
        }
        // category not found, use the first category
        return 0;
    }
}

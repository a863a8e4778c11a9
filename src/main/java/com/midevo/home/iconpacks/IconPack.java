/*
 * Reads an installed icon pack's "appfilter" XML into a map from component to drawable name, lists
 * of back, mask and upon layer names, and folder settings, then decodes those layers at the
 * density chosen for a given icon size. load parses the XML and returns null when nothing usable
 * was found; resize rebuilds the pack for another size from the same parsed data. Icon generation
 * picks one random index across the layer lists and composes back layer, app icon (masked or
 * clipped) and upon layer into a square bitmap padded by the badge size on every side. Compositing
 * reuses two shared canvases, which is why the drawing method is synchronized.
 */
package com.midevo.home.iconpacks;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.midevo.home.bitmap.IconUtilities;
import com.midevo.home.data.ActivityItem;
import com.midevo.home.data.Item;
import com.midevo.home.data.ShortcutItem;
import com.midevo.home.util.HomeDebug;
import com.midevo.home.util.MathUtil;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Class representing one icon pack.
 */
public class IconPack {
    private static final String LOG_TAG = HomeDebug.makeLogTag(IconPack.class);

    /**
     * Extra factor applied on top of the fit-to-preview scaling; load only accepts values above
     * zero, and the default is 1.
     */
    private final float mIconScale;
    private final float mFolderScale;

    /**
     * Determines the density at which layers are decoded, and is compared in resize to decide
     * whether a rebuild is needed.
     */
    private final int mIconSize;

    /**
     * Values are fully qualified "package:drawable/name" strings, resolved later with
     * getIdentifier.
     */
    private final Map<ComponentName, String> mIconMap;

    /**
     * Raw layer names are kept so that resize can decode them again at another size.
     */
    private final ArrayList<String> mIconBacks;
    private final ArrayList<String> mIconMasks;
    private final ArrayList<String> mIconUpons;

    private final Bitmap mFolderBackBitmap;
    private final Bitmap mFolderMaskBitmap;
    private final Bitmap mFolderUponBitmap;

    /**
     * Layers that fail to decode are dropped, so these lists can be shorter than the name lists
     * and their indices need not line up with them.
     */
    private final List<Bitmap> mIconBackBitmaps;
    private final List<Bitmap> mIconMaskBitmaps;
    private final List<Bitmap> mIconUponBitmaps;

    private final String mPackageName;
    private final Resources mResources;

    private final String mFolderBack;
    private final String mFolderMask;
    private final String mFolderUpon;

    private final int mFolderLayout;

    /**
     * True when at least one folder layer decoded; otherwise generateFolderIcon returns its input
     * unchanged.
     */
    private final boolean mSupportsCustomFolderIcon;
    /**
     * True when any of the three icon layer lists decoded at least one bitmap.
     */
    private final boolean mSupportsCustomIcons;

    private final Random mRandom;

    /**
     * Both canvases are reused across calls and rebound to a new bitmap each time.
     */
    private final Canvas mIconCanvas = new Canvas();
    private final Canvas mIconMaskCanvas = new Canvas();
    private final Paint mFilteredPaint;
    /**
     * DST_OUT erases the destination (the app icon) wherever the mask is opaque and keeps it
     * wherever the mask is transparent.
     */
    private final Paint mMaskPaint;

    /**
     * All layer bitmaps are decoded here, so building an instance costs resource loading; both
     * load and resize call it.
     */
    private IconPack(Resources resources, String packageName, Map<ComponentName, String> iconMap,
            ArrayList<String> iconBacks, ArrayList<String> iconMasks, ArrayList<String> iconUpons,
            float iconScale, int iconSize, String folderBack, String folderMask,
            String folderUpon, float folderIconScale, int folderLayout) {

        mResources = resources;
        mPackageName = packageName;
        mIconMap = iconMap;
        mIconBacks = iconBacks;
        mIconMasks = iconMasks;
        mIconUpons = iconUpons;
        mIconScale = iconScale;
        mFolderBack = folderBack;
        mFolderMask = folderMask;
        mFolderUpon = folderUpon;
        mFolderScale = folderIconScale;

        mRandom = new Random();

        mFilteredPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        mMaskPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        mIconSize = iconSize;
        // The pack's layers are decoded at the density matching the requested icon size, not the
        // device's current density.
        int iconDpi = IconUtilities.getIconDpi(iconSize);

        mIconBackBitmaps = loadIconsFromResources(iconBacks , iconDpi);
        mIconMaskBitmaps = loadIconsFromResources(iconMasks , iconDpi);
        mIconUponBitmaps = loadIconsFromResources(iconUpons , iconDpi);
        mSupportsCustomIcons =
                !mIconBackBitmaps.isEmpty() || !mIconMaskBitmaps.isEmpty()
                        || !mIconUponBitmaps.isEmpty();

        mFolderBackBitmap = loadIconFromResources(folderBack, iconDpi);
        mFolderMaskBitmap = loadIconFromResources(folderMask, iconDpi);
        mFolderUponBitmap = loadIconFromResources(folderUpon, iconDpi);
        mSupportsCustomFolderIcon = mFolderBackBitmap != null ||
                mFolderMaskBitmap != null || mFolderUponBitmap != null;

        mFolderLayout = folderLayout;
    }

    /**
     * Returns null when the package has no "appfilter" XML resource, when parsing finds nothing
     * usable, or when any exception is thrown, for example when the package cannot be found.
     */
    public static IconPack load(PackageManager pm, String packageName, int iconSize) {
        try {
            Resources resources = pm.getResourcesForApplication(packageName);
            int resId =
                    resources.getIdentifier("appfilter", "xml", packageName);
            // getIdentifier returns 0 for a missing resource; execution then falls through to the
            // final null return.
            if (resId != 0) {
                XmlResourceParser parser = resources.getXml(resId);
                Map<ComponentName, String> iconMap = new HashMap<>();
                ArrayList<String> iconBacks = new ArrayList<>();
                ArrayList<String> iconMasks = new ArrayList<>();
                ArrayList<String> iconUpons = new ArrayList<>();
                float iconScale = 1F;
                String folderBack = null;
                String folderMask = null;
                String folderUpon = null;
                float folderScale = 1F;
                // 0 = grid, 1 = stack
                int folderLayout = 0;
                int eventType = parser.next();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        switch (parser.getName()) {
                            case "item":
                                try {
                                    String componentString =
                                            parser.getAttributeValue(null, "component");
                                    String drawable =
                                            parser.getAttributeValue(null, "drawable");

                                    // For "ComponentInfo{com.example/com.example.Main}", the text
                                    // between the first "{" and the last "}" splits on "/" into
                                    // "com.example" and "com.example.Main". A null string or one
                                    // without braces throws, and the catch below logs it.
                                    String[] names = componentString.substring(
                                            componentString.indexOf("{") + 1,
                                            componentString.lastIndexOf("}")).split("/");

                                    if (names.length == 2) {

                                        ComponentName key =
                                                new ComponentName(names[0], names[1]);
                                        // For a duplicate component, the first entry is kept
                                        // unless its drawable name does not resolve to a resource;
                                        // in that case the later entry replaces it.
                                        if (!iconMap.containsKey(key)) {
                                            iconMap.put(key, packageName + ":drawable/"
                                                    + drawable);
                                        } else {
                                            int drawableId = resources.getIdentifier(
                                                    iconMap.get(key), null, null);
                                            if (drawableId == 0) {
                                                iconMap.put(key, packageName + ":drawable/"
                                                        + drawable);
                                            }
                                        }

                                    } else {
                                        Log.w(LOG_TAG, "Problem Loading item: "
                                                + componentString);
                                    }
                                } catch (Exception e) {
                                    Log.w(LOG_TAG, "Problem Loading item: "
                                            + parser.getAttributeValue(null, "component"));
                                }
                                break;
                            case "iconback":
                                // Every non-empty attribute value is collected whatever its
                                // attribute name, so <iconback img1="a" img2="b"/> adds "a" and
                                // "b".
                                addAttributes(parser, iconBacks);
                                break;
                            case "iconmask":
                                addAttributes(parser, iconMasks);
                                break;
                            case "iconupon":
                                addAttributes(parser, iconUpons);
                                break;
                            case "scale":
                                // A missing, unparseable or non-positive factor leaves the
                                // previous scale in place.
                                float newScale = parseFloatAttribute(parser, "factor", 1F);

                                if (newScale > 0) {
                                    iconScale = newScale;
                                }
                                break;
                            case "folder":
                                // A later folder tag overwrites an earlier one, and any attribute
                                // it lacks becomes null.
                                folderBack = parser.getAttributeValue(null, "back");
                                folderMask = parser.getAttributeValue(null, "mask");
                                folderUpon = parser.getAttributeValue(null, "upon");

                                newScale = parseFloatAttribute(parser, "scale", 1F);

                                if (newScale > 0) {
                                    folderScale = newScale;
                                }

                                // An unrecognized layout falls back to grid; a missing attribute
                                // keeps the value from any earlier folder tag.
                                String layoutString = parser.getAttributeValue(null, "layout");
                                if (layoutString != null) {
                                    switch (layoutString) {
                                        case "grid":
                                            folderLayout = 0;
                                            break;
                                        case "stack":
                                            folderLayout = 1;
                                            break;
                                        default:
                                            folderLayout = 0;
                                            break;
                                    }
                                }

                                break;
                            default:
                                // Unsupported/invalid tag.
                                break;
                        }
                    }

                    eventType = parser.next();
                }

                // A pack that only sets scale or folder layout, with no mappings or layers, is
                // treated as empty.
                if (iconMap.isEmpty()
                        && iconBacks.isEmpty()
                        && iconMasks.isEmpty()
                        && iconUpons.isEmpty()
                        && folderBack == null
                        && folderMask == null
                        && folderUpon == null) {
                    return null;
                } else {
                    return new IconPack(resources, packageName, iconMap, iconBacks, iconMasks,
                            iconUpons, iconScale, iconSize, folderBack, folderMask,
                            folderUpon, folderScale, folderLayout);
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error loading icon pack: " + packageName + e);
        }
        return null;
    }

    /**
     * Returns the parsed value, or the fallback when the attribute is absent or not a number;
     * "0.8" gives 0.8 and "abc" gives the fallback. "NaN" parses, but the callers'
     * greater-than-zero check rejects it.
     */
    private static float parseFloatAttribute(XmlResourceParser parser, String attribute,
            float fallback) {
        String attributeString =
                parser.getAttributeValue(null, attribute);
        try {
            if (attributeString != null) {
                fallback = Float.valueOf(attributeString);
            }
        } catch (NumberFormatException ignore) {
            // Ignore, use fallback
        }

        return fallback;
    }

    /**
     * The new instance shares this one's map and name lists rather than copying them, and decodes
     * every layer again at the new size.
     */
    public IconPack resize(int size) {
        if (size != mIconSize) {
            return new IconPack(mResources, mPackageName, mIconMap, mIconBacks, mIconMasks,
                    mIconUpons, mIconScale, size, mFolderBack, mFolderMask, mFolderUpon,
                    mFolderScale, mFolderLayout);
        } else {
            return this;
        }
    }

    private static void addAttributes(XmlResourceParser parser, ArrayList<String> imagesList) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attributeValue = parser.getAttributeValue(i);
            if (attributeValue != null && !attributeValue.isEmpty()) {
                imagesList.add(attributeValue);
            }
        }
    }

    public String getPackageName() {
        return mPackageName;
    }

    public Resources getResources() {
        return mResources;
    }

    /**
     * The returned read-only view stays backed by the live map.
     */
    public Map<ComponentName, String> getIconMap() {
        return Collections.unmodifiableMap(mIconMap);
    }

    public int getFolderLayout() {
        return mFolderLayout;
    }

    /**
     * Activity items are looked up by package and activity name, and launcher shortcuts by package
     * and class name. Any other item, or a shortcut missing either name, gives null.
     */
    public String getIconResourceName(Item item) {
        String iconResName = null;
        if (item instanceof ActivityItem) {
            ComponentName component = new ComponentName(item.getPackageName(),
                    ((ActivityItem) item).getName());
            iconResName = mIconMap.get(component);
        } else if (item instanceof ShortcutItem && ((ShortcutItem) item).isLauncherShortcut()) {
            ShortcutItem shortcutItem = (ShortcutItem) item;
            String packageName = shortcutItem.getPackageName();
            String className = shortcutItem.getClassName();

            if (packageName != null && className != null) {
                ComponentName component = new ComponentName(packageName, className);
                iconResName = mIconMap.get(component);
            }
        }

        return iconResName;
    }

    /**
     * An index past the list end falls back to the first entry. For example, with three backs, one
     * mask and index 2, the third back and the only mask are used.
     */
    private static Bitmap getAvailableIcon(List<Bitmap> list, int desiredIndex) {

        Bitmap result = null;
        if (list != null && !list.isEmpty()) {
            if (desiredIndex < list.size()) {
                result = list.get(desiredIndex);
            } else {
                result = list.get(0);
            }
        }
        return result;
    }

    /**
     * When folder layers exist, the icon is composed with them and the folder scale instead of the
     * per-app layers and icon scale.
     */
    public Bitmap generateFolderIcon(Bitmap icon, int previewSize, int badgeSize) {

        if (mSupportsCustomFolderIcon) {
            return generateIcon(icon, mFolderBackBitmap, mFolderMaskBitmap,
                    mFolderUponBitmap, previewSize, mFolderScale, badgeSize);
        } else {
            return icon;
        }
    }

    /**
     * The drawable is rendered to a previewSize square first; if that fails, the method returns
     * null.
     */
    public Bitmap generateIcon(Drawable defaultIcon, int previewSize, int badgeSize) {
        Bitmap defaultIconBitmap = IconUtilities.getBitmapFromDrawable(defaultIcon, previewSize,
                previewSize);
        if (defaultIconBitmap == null) {
            return null;
        } else {
            return generateIcon(defaultIconBitmap, previewSize, badgeSize);
        }
    }

    public Bitmap generateIcon(Bitmap defaultIcon, int previewSize, int badgeSize) {
        int backCount = mIconBackBitmaps == null ? 0 : mIconBackBitmaps.size();
        int maskCount = mIconMaskBitmaps == null ? 0 : mIconMaskBitmaps.size();
        int uponCount = mIconUponBitmaps == null ? 0 : mIconUponBitmaps.size();
        // The longest layer list bounds the random index, so shorter lists reach their fallback
        // through getAvailableIcon.
        int iconCount = MathUtil.max(backCount, maskCount, uponCount);
        // The zero guard is needed because Random.nextInt(0) throws IllegalArgumentException.
        int randomIconIndex = iconCount == 0 ? 0 : mRandom.nextInt(iconCount);
        Bitmap backBitmap = getAvailableIcon(mIconBackBitmaps, randomIconIndex);
        Bitmap maskBitmap = getAvailableIcon(mIconMaskBitmaps, randomIconIndex);
        Bitmap uponBitmap = getAvailableIcon(mIconUponBitmaps, randomIconIndex);

        return generateIcon(defaultIcon, backBitmap, maskBitmap, uponBitmap, previewSize,
                mIconScale, badgeSize);
    }

    /**
     * Synchronized because every call draws through the same two canvases.
     */
    private synchronized Bitmap generateIcon(Bitmap bitmap, Bitmap backBitmap,
            Bitmap maskBitmap, Bitmap uponBitmap, int previewSize, float iconScale, int badgeSize) {

        // For example, preview 96 with badge 8 gives a 112 square, with the icon area inset by 8
        // on each side.
        int compositeIconSize = previewSize + badgeSize * 2;

        Bitmap compositeBitmap =
                Bitmap.createBitmap(compositeIconSize, compositeIconSize,
                        Bitmap.Config.ARGB_8888);

        mIconCanvas.setBitmap(compositeBitmap);

        Rect scaledIconRectWithBadge = new Rect(badgeSize, badgeSize, previewSize + badgeSize,
                previewSize + badgeSize);

        // With no layers, the icon is simply stretched into the inset area.
        if (backBitmap == null && maskBitmap == null && uponBitmap == null) {
            mIconCanvas.drawBitmap(bitmap, null, scaledIconRectWithBadge,
                    mFilteredPaint);
            mIconCanvas.setBitmap(null);
            return compositeBitmap;
        } else {
            float defaultIconWidth = bitmap.getWidth();
            float defaultIconHeight = bitmap.getHeight();
            float defaultIconScale;

            // Scale the default icon so its larger side fits the preview size.
            if (defaultIconWidth > defaultIconHeight) {
                // For example, a 192x144 icon with preview 96 gets a scale of 0.5, giving 96x72;
                // with iconScale 0.8 the rect becomes round(76.8)=77 by round(57.6)=58.
                defaultIconScale = previewSize / defaultIconWidth;
            } else {
                defaultIconScale = previewSize / defaultIconHeight;
            }

            //Apply the scaling factor specified in the xml additionally to the icon.
            RectF scaledDefaultIconRectF = new RectF(0, 0, Math.round(defaultIconWidth *
                    defaultIconScale * iconScale)
                    , Math.round(defaultIconHeight * defaultIconScale * iconScale));
            // Centers the rect in a preview-sized square at the origin; continuing the example,
            // the offset is (9.5, 19). The badge offset is added later.
            scaledDefaultIconRectF.offset(
                    (previewSize - scaledDefaultIconRectF.width()) / 2,
                    (previewSize - scaledDefaultIconRectF.height()) / 2);

            // The back layer is drawn first so that it sits behind the icon.
            if (backBitmap != null) {
                mIconCanvas.drawBitmap(backBitmap, null, scaledIconRectWithBadge,
                        mFilteredPaint);
            }

            if (maskBitmap != null) {
                // Masking is done on a separate bitmap so that DST_OUT erases only icon pixels and
                // not the back layer already on the composite.
                Bitmap maskedIcon =
                        Bitmap.createBitmap(previewSize, previewSize, Bitmap.Config.ARGB_8888);
                mIconMaskCanvas.setBitmap(maskedIcon);
                mIconMaskCanvas.drawBitmap(bitmap, null, scaledDefaultIconRectF,
                        mFilteredPaint);

                Rect scaledIconRect = new Rect(0, 0, previewSize, previewSize);
                // The mask is stretched over the whole preview square, whatever the icon's scaled
                // rect is.
                mIconMaskCanvas.drawBitmap(maskBitmap, null, scaledIconRect, mMaskPaint);
                mIconMaskCanvas.setBitmap(null);

                // Placed at the badge inset; no paint is needed because no scaling happens here.
                mIconCanvas.drawBitmap(maskedIcon, badgeSize, badgeSize, null);
            } else {
                // Without a mask, the rect is shifted into the inset area and clipped to it, so an
                // iconScale above 1 cannot spill into the badge margin.
                scaledDefaultIconRectF.offset(badgeSize, badgeSize);
                mIconCanvas.save();
                mIconCanvas.clipRect(scaledIconRectWithBadge);
                mIconCanvas.drawBitmap(bitmap, null, scaledDefaultIconRectF,
                        mFilteredPaint);
                mIconCanvas.restore();
            }

            // The upon layer is drawn last, over both the back layer and the icon.
            if (uponBitmap != null) {
                mIconCanvas.drawBitmap(uponBitmap, null, scaledIconRectWithBadge,
                        mFilteredPaint);
            }

            // Unbinding leaves the shared canvas free of a reference to the returned bitmap.
            mIconCanvas.setBitmap(null);

            return compositeBitmap;
        }
    }

    public boolean supportsCustomIcons() {
        return mSupportsCustomIcons;
    }

    public boolean supportsCustomFolderIcon() {
        return mSupportsCustomFolderIcon;
    }

    /**
     * Returns null when the activity has no mapping or its drawable name does not resolve.
     */
    public Drawable loadIcon(ActivityItem app, int density) {
        String iconResName = getIconResourceName(app);
        if (iconResName == null) {
            return null;
        } else {
            return loadDrawable(iconResName, density);
        }
    }

    /**
     * drawableName must be fully qualified, since getIdentifier is called with null type and
     * package.
     */
    private Drawable loadDrawable(String drawableName, int density) {
        int id = mResources.getIdentifier(drawableName, null, null);
        if (id != 0) {
            return mResources.getDrawableForDensity(id, density, null);
        } else {
            return null;
        }
    }

    /**
     * Names that do not resolve, or that are not bitmap drawables, are skipped, so the result may
     * be empty.
     */
    private ArrayList<Bitmap> loadIconsFromResources(ArrayList<String> listIconNames, int density) {
        ArrayList<Bitmap> entryIcons;

        entryIcons = new ArrayList<>();

        for (int i = 0; i < listIconNames.size(); i++) {
            Bitmap entryIconBitmap = loadIconFromResources(listIconNames.get(i), density);

            if (entryIconBitmap != null) {
                entryIcons.add(entryIconBitmap);
            }
        }

        return entryIcons;

    }

    /**
     * Any drawable that is not a BitmapDrawable yields null, so a layer like that is treated as
     * absent.
     */
    private Bitmap loadIconFromResources(String iconName, int density) {
        Bitmap result;

        if (iconName != null) {
            Drawable drawable = loadDrawable(mPackageName + ":drawable/" + iconName, density);

            if (drawable instanceof BitmapDrawable) {
                result = ((BitmapDrawable) drawable).getBitmap();
            } else {
                result = null;
            }
        } else {
            result = null;
        }

        return result;
    }

}

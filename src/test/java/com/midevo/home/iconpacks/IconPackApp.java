/*
 * Stands in, on the Robolectric device, for an installed icon pack app. install registers the
 * package and an activity that matches the first LAUNCHER_INTENT_DATA entry, then files a new
 * instance in ShadowPackageManager.resources under the package name. Each instance answers
 * getIdentifier with id 1 for the appfilter XML and ids 2 upward for the listed drawable names. It
 * serves the appfilter text through a proxy parser and draws every drawable as a 48 px square of
 * one colour. getXml and getDrawableForDensity ignore the id, so only getIdentifier decides
 * whether a resource exists.
 */
package com.midevo.home.iconpacks;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Xml;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

/**
 * The host's part: an icon pack app on the Robolectric device. It answers the icon pack action,
 * and its apk's resources (an appfilter XML and one-colour drawables) are served as the package
 * manager serves another app's resources; Robolectric cannot load another apk's resource table.
 */
final class IconPackApp extends Resources {

    /**
     * The package name that getIdentifier requires for the appfilter and as the drawable name
     * prefix.
     */
    private final String mPackage;
    /**
     * The appfilter XML text; when null, getIdentifier reports no appfilter (id 0).
     */
    private final String mAppFilter;
    /**
     * Drawable names without prefix; a name's position plus 2 is its id.
     */
    private final List<String> mDrawables;
    /**
     * The ARGB colour every drawable is filled with.
     */
    private final int mColor;

    private IconPackApp(Resources base, String pkg, String appFilter, int color,
            String... drawables) {
        // Built on the context's assets, metrics and configuration, so members not overridden here
        // behave as the app's own resources do.
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
        mPackage = pkg;
        mAppFilter = appFilter;
        mColor = color;
        mDrawables = Arrays.asList(drawables);
    }

    /** Installs the pack, listed under the action and category IconPacksFragment queries. */
    static ComponentName install(Context context, String pkg, String label, String appFilter,
            int color, String... drawables) {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = pkg;
        app.nonLocalizedLabel = label;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = app;
        shadowOf(context.getPackageManager()).installPackage(info);
        ComponentName component = new ComponentName(pkg, pkg + ".IconPack");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(component)
                .nonLocalizedLabel = label;
        // Read by reflection from IconPacksFragment, so the filter matches exactly what it
        // queries: element 1 of the first entry becomes the action and element 2 the category.
        String[][] launchers = ReflectionHelpers.getStaticField(
                IconPacksActivity.IconPacksFragment.class, "LAUNCHER_INTENT_DATA");
        IntentFilter filter = new IntentFilter(launchers[0][1]);
        filter.addCategory(launchers[0][2]);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
        // Keyed by package name, so resources asked for this package come from this instance.
        ShadowPackageManager.resources.put(pkg, new IconPackApp(context.getResources(), pkg,
                appFilter, color, drawables));
        return component;
    }

    @Override
    public int getIdentifier(String name, String type, String pkg) {
        if ("xml".equals(type)) {
            // 1 only for "appfilter" in this package and only when text exists; 0 means not found,
            // as Resources.getIdentifier reports it.
            return mPackage.equals(pkg) && "appfilter".equals(name) && mAppFilter != null ? 1 : 0;
        }
        // Only a fully qualified "package:drawable/name" matches, and the pkg argument is not
        // consulted. With drawables ("a", "b") in pack "p", "p:drawable/b" finds index 1 and gets
        // id 3, while a bare "b" gets 0.
        String prefix = mPackage + ":drawable/";
        int index = name.startsWith(prefix) ? mDrawables.indexOf(name.substring(prefix.length()))
                : -1;
        return index < 0 ? 0 : index + 2;
    }

    @Override
    public XmlResourceParser getXml(int id) {
        // A new parser per call, so every getXml reads the appfilter from its start.
        final XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(new StringReader(mAppFilter));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Close does nothing; every other call invokes the given Method on the pull parser. This
        // works for the methods XmlResourceParser inherits from XmlPullParser.
        return (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {XmlResourceParser.class},
                (proxy, method, args) -> "close".equals(method.getName()) ? null
                        : method.invoke(parser, args));
    }

    @Override
    public Drawable getDrawableForDensity(int id, int density, Theme theme) {
        // The same 48 by 48 fill whatever id, density or theme is asked for.
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(mColor);
        return new BitmapDrawable(this, bitmap);
    }
}

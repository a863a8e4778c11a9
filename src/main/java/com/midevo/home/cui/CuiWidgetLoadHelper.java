/*
 * Turns installed widget providers into grid leaf items, and files widgets that declare a category
 * into group items. It handles two kinds of widget: regular app widgets known to AppWidgetManager
 * (type 1) and advanced widgets, which are activities in packages with fixed name prefixes and
 * whose details come from activity metadata (type 2). setupAdvWidget scans a package's activities
 * and, for each supported and available advanced widget, either adds it to a category group
 * through categorizeWidget or adds it as a standalone leaf. loadWidget resolves one provider
 * component: loadProviderInfo finds or builds its provider info, loadActivityInfo reads its
 * metadata, and the span and order are taken from that metadata or from WidgetSizeCalculator.
 */
package com.midevo.home.cui;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.UserHandle;
import android.util.Log;
import android.util.Pair;

import com.midevo.home.HomeApplication;
import com.midevo.home.model.UserComponentName;
import com.midevo.home.ui.widget.AdvWidgetProviderHelper;
import com.midevo.home.ui.widget.HomeAppWidgetManager;
import com.midevo.home.ui.widget.WidgetSizeCalculator;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 *
 * Helper class for CuiGridWidgetSecondLevelModel to load all widgets into grid item or
 * category them
 */
public class CuiWidgetLoadHelper {

    private final Context mContext;

    private final PackageManager mPackageManager;

    private final WidgetSizeCalculator mWidgetSizeCalculator;

    /**
     * Reads advanced-widget version and minimum spans from activity metadata.
     */
    private final AdvWidgetProviderHelper mAdvWidgetProviderHelper;

    /**
     * Advanced widgets are always tied to this process's user, whatever user the caller passes.
     */
    private final UserHandle mMainUser;

    public CuiWidgetLoadHelper(Context context, PackageManager packageManager,
            WidgetSizeCalculator widgetSizeCalculator) {
        mContext = context;
        mPackageManager = packageManager;
        mWidgetSizeCalculator = widgetSizeCalculator;
        mAdvWidgetProviderHelper =
                new AdvWidgetProviderHelper(HomeApplication.getResourceManager(mContext));
        mMainUser = android.os.Process.myUserHandle();
    }

    public void onDestroy() {
    }

    /**
     * Fills widgetItems with uncategorized advanced widgets and widgetGroupMap with categorized
     * ones from the given package; a package that cannot be found only logs and adds nothing.
     */
    public void setupAdvWidget(ArrayList<CuiGridWidgetBaseItem> widgetItems,
            Map<String, CuiGridWidgetGroupItem> widgetGroupMap, String packageName) {
        try {
            PackageInfo packageInfo =
                    mPackageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES
                            | PackageManager.GET_META_DATA);

            // Disabled applications, and packages with no activities, contribute nothing.
            if (packageInfo.applicationInfo != null && packageInfo.applicationInfo.enabled
                    && packageInfo.activities != null) {
                for (ActivityInfo info : packageInfo.activities) {
                    Bundle metaData = info.metaData;
                    if (metaData != null) {
                        float version = mAdvWidgetProviderHelper.getVersion(info);
                        if (AdvWidgetProviderHelper.isVersionSupported(version)
                                && isAvailable(info)) {
                            addAdvWidget(info, widgetGroupMap, widgetItems);
                        }
                    }
                }
            }
        } catch (NameNotFoundException e) {
            Log.e("CuiWidgetLoadHelper", "NameNotFoundException " + e.getMessage());
        }
    }

    /**
     * Returns true when the activity names no config class; otherwise the named class is loaded
     * from the target package's code, built with its no-argument constructor, and its
     * isAvailable(Context, ComponentName) method is called with the package context.
     */
    private boolean isAvailable(ActivityInfo info) {
        boolean isAvailable = true;
        Bundle metaData = info.metaData;
        if (metaData != null) {
            String configClassName = metaData.getString("com.sonyericssonm.advwidget.configclass");
            if (configClassName != null) {
                try {
                    Context c = mContext.createPackageContext(info.packageName,
                            Context.CONTEXT_INCLUDE_CODE);
                    Class<?> clazz = c.getClassLoader().loadClass(configClassName);
                    Object instance = clazz.newInstance();
                    Method method =
                            clazz.getMethod("isAvailable", new Class[] {
                                    Context.class, ComponentName.class
                            });

                    isAvailable = (Boolean)method.invoke(instance, new Object[] {
                            c, new ComponentName(info.packageName, info.name)
                    });
                } catch (Exception e) {
                    // Any failure counts as unavailable: a missing class or method, a constructor
                    // or call that throws, or a null result that fails to unbox.
                    isAvailable = false;
                    Log.w("CuiWidgetLoadHelper", "Cannot load or call Config class"
                            + e.getMessage());
                }
            }
        }
        return isAvailable;
    }

    private void addAdvWidget(ActivityInfo info,
            Map<String, CuiGridWidgetGroupItem> widgetGroupMap,
            ArrayList<CuiGridWidgetBaseItem> widgetItems) {
        // A widget that has a category goes only into its group and is not also added as a
        // standalone leaf.
        boolean added = categorizeWidget(info, widgetGroupMap, mMainUser);
        if (!added) {
            AppWidgetProviderInfo providerInfo = new AppWidgetProviderInfo();
            providerInfo.previewImage = info.icon;
            CharSequence label = info.loadLabel(mPackageManager);
            if (label != null) {
                providerInfo.label = label.toString();
            }
            ComponentName component = new ComponentName(info.packageName, info.name);
            providerInfo.provider = component;
            // Builds a provider info by hand, using the activity icon as preview and the activity
            // label, and marks the leaf as type 2.
            CuiGridWidgetLeafItem leafItem = new CuiGridWidgetLeafItem(
                    info.name, info.packageName, providerInfo, 2);
            int[] bounds = getWidgetSpan(info);
            leafItem.setSpanX(bounds[0]);
            leafItem.setSpanY(bounds[1]);

            widgetItems.add(leafItem);
        }
    }

    /**
     * Returns true and records the widget in the group for its category id; returns false when the
     * activity has no metadata or no category id, leaving the map unchanged.
     */
    public boolean categorizeWidget(ActivityInfo info,
            Map<String, CuiGridWidgetGroupItem> widgetGroupMap, UserHandle user) {
        Bundle metaData = info.metaData;
        if (metaData != null) {
            String cat = metaData.getString("com.sonyericssonm.widget.category.id");
            if (cat != null) {
                // Category ids are lowercased with a fixed locale, so "Clock" and "CLOCK" share
                // one group whatever the device locale is.
                String catLowerCase = cat.toLowerCase(Locale.US);
                CuiGridWidgetGroupItem groupItem = widgetGroupMap.get(catLowerCase);
                if (groupItem == null) {
                    groupItem = new CuiGridWidgetGroupItem(
                            catLowerCase);
                    widgetGroupMap.put(catLowerCase, groupItem);
                }
                // The first widget in a group that supplies a label sets it; later widgets cannot
                // replace it.
                if (groupItem.getLabel() == null) {
                    int labelId = metaData.getInt("com.sonyericssonm.widget.category.label");
                    if (labelId != 0) {
                        CharSequence label = mPackageManager.getText(info.packageName, labelId,
                                info.applicationInfo);
                        if (label != null) {
                            groupItem.setLabel(label.toString());
                        }
                    }
                }
                // Likewise the first nonzero preview resource sets the group icon, stored with its
                // package so it can be resolved from that package's resources.
                if (groupItem.getIconResourceId() == 0) {
                    int id = metaData.getInt("com.sonyericssonm.widget.category.preview");
                    if (id != 0) {
                        groupItem.setIconResourceId(id);
                        groupItem.setIconPackageName(info.packageName);
                    }
                }

                AppWidgetProviderInfo providerInfo = new AppWidgetProviderInfo();
                // This provider entry holds only the package with an empty class name; the full
                // component goes to addWidgetProvider below.
                providerInfo.provider = new ComponentName(info.packageName, "");
                providerInfo.previewImage = info.icon;
                CharSequence label = info.loadLabel(mPackageManager);
                if (label != null) {
                    providerInfo.label = label.toString();
                }
                groupItem.mProviders.add(providerInfo);
                // Every widget added here is later resolved by loadWidget with this component and
                // user.
                groupItem.addWidgetProvider(new UserComponentName(
                        info.packageName, info.name, user));
                return true;
            }
        }
        return false;
    }

    private int[] getWidgetSpan(ActivityInfo info) {
        // Falls back to a 1x1 span when the package's resources cannot be loaded.
        int[] result = new int[] {
                1, 1
        };
        Resources packageResource;
        try {
            packageResource = mPackageManager.getResourcesForApplication(info.applicationInfo);
            result[0] = mAdvWidgetProviderHelper.getMinWidgetSpanX(info, packageResource);
            result[1] = mAdvWidgetProviderHelper.getMinWidgetSpanY(info, packageResource);
        } catch (NameNotFoundException e) {
            Log.w("CuiWidgetLoadHelper", "Resource not found for : " + info.name);
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    public static Bitmap getWidgetPreviewBitmap(Context context, PackageManager packageManager,
            int cellWidth, int cellHeight, CuiGridWidgetBaseItem widgetItem, UserHandle mainUser) {
        return CuiWidgetPreviewLoader.loadWidgetPreviewBitmap(context, packageManager,
                cellWidth, cellHeight, widgetItem, mainUser);
    }

    /**
     * Returns null when the provider is not found, its metadata cannot be read, its
     * advanced-widget version is unsupported, or the size calculator gives no span for a regular
     * widget.
     */
    public CuiGridWidgetLeafItem loadWidget(ComponentName provider, UserHandle user) {
        Pair<Boolean, AppWidgetProviderInfo> result = loadProviderInfo(provider, user);
        if (result == null) {
            return null;
        }
        boolean advWidget = result.first;
        AppWidgetProviderInfo providerInfo = result.second;

        ActivityInfo activityInfo = loadActivityInfo(provider, advWidget);
        if (activityInfo == null) {
            return null;
        }

        final int spanX;
        final int spanY;
        int type;
        // AdvancedWidgets
        if (advWidget) {
            // Version is checked again here because a widget stored in a group may have been
            // updated since it was categorized.
            float version = mAdvWidgetProviderHelper.getVersion(activityInfo);
            if (!AdvWidgetProviderHelper.isVersionSupported(version)) {
                return null;
            }
            type = 2;
            int[] bounds = getWidgetSpan(activityInfo);
            spanX = bounds[0];
            spanY = bounds[1];
        } else {
            type = 1;
            // Regular widget spans come from the size calculator and the provider info rather than
            // from metadata.
            int[] spanXY = mWidgetSizeCalculator.getResizedWidgetSpanXY(mContext, providerInfo);
            if (spanXY == null) {
                return null;
            }
            spanX = spanXY[0];
            spanY = spanXY[1];
        }

        CuiGridWidgetLeafItem widgetLeaf = null;
        if (providerInfo != null) {
            String label = advWidget ? providerInfo.label :
                providerInfo.loadLabel(mPackageManager);
            widgetLeaf = new CuiGridWidgetLeafItem(
                    providerInfo.provider.getClassName(), providerInfo.provider.getPackageName(),
                    providerInfo, type, advWidget ? mMainUser : user, label);
            Bundle metaData = activityInfo.metaData;
            if (metaData != null) {
                // A widget with metadata but no order key gets 50; one with no metadata at all
                // keeps the leaf's default order.
                int order = metaData.getInt("com.sonyericssonm.widget.category.order", 50);
                widgetLeaf.setOrder(order);
            }

            widgetLeaf.setSpanX(spanX);
            widgetLeaf.setSpanY(spanY);
        }
        return widgetLeaf;
    }

    /**
     * Loads provider info for given component name and user.
     *
     * @param provider component name to load
     * @param user used to load AppWidgetProviderInfo
     * @return null if no provider info is found, otherwise a pair of (isAdvancedWidget,
     *         AppWidgetProviderInfo).
     */
    private Pair<Boolean, AppWidgetProviderInfo> loadProviderInfo(ComponentName provider,
            UserHandle user) {
        boolean advWidget = false;
        String packageName = provider.getPackageName();
        AppWidgetProviderInfo providerInfo = null;

        // Only providers for the given user's profile are searched, and only those in the home
        // screen category can match.
        List<AppWidgetProviderInfo> widgetInfos =
                AppWidgetManager.getInstance(mContext).getInstalledProvidersForProfile(user);
        for (AppWidgetProviderInfo info : widgetInfos) {
            if (HomeAppWidgetManager.isHomeScreenCategory(info)
                    && provider.equals(info.provider)) {
                providerInfo = info;
                break;
            }
        }
        try {
            // When no regular provider matches, the component is treated as an advanced widget,
            // but only for packages with one of the two advanced-widget name prefixes.
            if (providerInfo == null
                    && (packageName.startsWith("com.sonyericssonm.advancedwidget.")
                    || packageName.startsWith("com.midevo.advancedwidget."))) {
                ActivityInfo info = mPackageManager.getActivityInfo(provider,
                        PackageManager.GET_META_DATA);
                // The synthetic provider info copies the activity's icon and label, as
                // addAdvWidget does.
                providerInfo = new AppWidgetProviderInfo();
                providerInfo.previewImage = info.icon;
                providerInfo.provider = provider;
                CharSequence label = info.loadLabel(mPackageManager);
                if (label != null) {
                    providerInfo.label = label.toString();
                }
                advWidget = true;
            }
        } catch (NameNotFoundException e) {
            // A missing activity is logged and the method returns null, as when nothing matched.
            Log.e("CuiWidgetLoadHelper", e.getMessage());
        }
        return providerInfo != null ? new Pair<Boolean, AppWidgetProviderInfo>(advWidget,
                providerInfo) : null;
    }

    private ActivityInfo loadActivityInfo(ComponentName provider, boolean advWidget) {
        ActivityInfo activityInfo = null;
        try {
            // Advanced widgets are activities and regular widgets are broadcast receivers, so each
            // needs a different lookup to read its metadata.
            if (advWidget) {
                activityInfo = mPackageManager.getActivityInfo(provider,
                        PackageManager.GET_META_DATA);
            } else {
                activityInfo = mPackageManager.getReceiverInfo(provider,
                        PackageManager.GET_META_DATA);
            }
        } catch (NameNotFoundException e) {
            Log.e("CuiWidgetLoadHelper", e.getMessage());
        }
        return activityInfo;
    }
}

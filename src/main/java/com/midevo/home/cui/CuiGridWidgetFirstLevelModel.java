/*
 * Builds the top-level widget picker grid. A worker task collects advanced widgets from packages
 * that share this app's uid, plus home-screen app widget providers for every user profile.
 * Categorized widgets are merged into group items keyed in a shared map. Everything is then sorted
 * by label, and each labelled entry is wrapped as a grid item. On finish, the more-shortcuts
 * entry, and the more-apps entry when preferences allow, are placed before the collected items.
 * Every grid item is then queued for asynchronous bitmap loading and the model is marked loaded.
 */
package com.midevo.home.cui;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;

import com.midevo.flix.util.Worker;
import com.midevo.home.HomeApplication;
import com.midevo.home.R;
import com.midevo.home.data.WidgetItem;
import com.midevo.home.desktop.DesktopPreferences;
import com.midevo.home.ui.widget.HomeAppWidgetManager;
import com.midevo.home.ui.widget.WidgetSizeCalculator;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CuiGridWidgetFirstLevelModel extends CuiGridModel {

    private final PackageManager mPackageManager;
    private final UserManager mUserManager;
    /**
     * Orders widgets by label through mLabelComparator, with non-null items before null ones.
     * mLabelComparator is read only when compare runs, after construction, so it can be declared
     * after this field.
     */
    private final Comparator<CuiGridWidgetBaseItem> mWidgetComparator =
            new Comparator<CuiGridWidgetBaseItem>() {

                @Override
                public int compare(CuiGridWidgetBaseItem lhs, CuiGridWidgetBaseItem rhs) {
                    if (lhs != null && rhs != null) {
                        return mLabelComparator.compare(lhs.getLabel(), rhs.getLabel());
                    }
                    if (lhs != null && rhs == null) {
                        return -1;
                    }
                    if (lhs == null && rhs != null) {
                        return 1;
                    }
                    return 0;
                }
            };
    /**
     * Compares labels with the default-locale Collator. Non-null labels come before null ones and
     * two nulls compare equal, so an unlabelled entry sorts to the end.
     */
    private final Comparator<String> mLabelComparator = new Comparator<String>() {
        private final Collator mCollator = Collator.getInstance();

        @Override
        public int compare(String lhs, String rhs) {
            if (lhs != null && rhs != null) {
                return mCollator.compare(lhs, rhs);
            }
            if (lhs != null && rhs == null) {
                return -1;
            }
            if (lhs == null && rhs != null) {
                return 1;
            }
            return 0;
        }
    };
    private final float mTextSize;

    private final AsyncBitmapLoader<CuiGridItem> mAsyncBitmapLoader;
    /**
     * Shared by the load helper and by getAppWidgets, which uses it to compute each provider's
     * resized span.
     */
    private final WidgetSizeCalculator mWidgetSizeCalculator;
    private final UserHandle mMainUser;
    private final DesktopPreferences mDesktopPreferences;

    public CuiGridWidgetFirstLevelModel(Context context, DesktopPreferences desktopPreferences) {
        super(context, CuiGridHandler.getGrid(CuiGridHandler.CuiGridType.GRID_WIDGETS, context));

        mPackageManager = context.getPackageManager();
        mUserManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        mTextSize = context.getResources().getDimension(R.dimen.ui_grid_view_text_span);
        mWidgetSizeCalculator = new WidgetSizeCalculator(
                HomeApplication.getResourceManager(mContext));
        // This calling-process user is passed when rendering every widget preview, whatever
        // profile the item itself belongs to.
        mMainUser = android.os.Process.myUserHandle();
        mDesktopPreferences = desktopPreferences;

        mAsyncBitmapLoader = new AsyncBitmapLoader<CuiGridItem>() {
            @Override
            protected BitmapLoaderItem loadBitmaps(CuiGridItem item) {
                final Bitmap iconBitmap;
                CuiGridResource resource = item.getResource();
                // Leaves and groups are both WidgetItems through the base class, so both get a
                // rendered preview. The more entries hold a null item, fail this test and keep
                // their preset icon.
                if (item.getItem() instanceof WidgetItem) {
                    // The preview box is 94% of the cell width and half its height. For example, a
                    // 200x240 cell gives 188x120.
                    int width = (int) (mGrid.getCellWidth() * 0.94f);
                    int height = (int) (mGrid.getCellHeight() * 0.5f);
                    iconBitmap =
                            CuiWidgetLoadHelper.getWidgetPreviewBitmap(mContext, mPackageManager,
                                    width,
                                    height, (CuiGridWidgetBaseItem) item.getItem(), mMainUser);
                } else {
                    iconBitmap = resource.getIconBitmap();
                }
                Bitmap labelBitmap =
                        createBitmapFromLabel(item.getResource().getLabel(), mTextSize, 1);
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

            // Filled on the worker thread by addGridItems and read in onFinish.
            private final List<CuiGridItem> gridItems = new ArrayList<CuiGridItem>();

            @Override
            public void onExecute() {
                CuiWidgetLoadHelper widgetLoadHelper = new CuiWidgetLoadHelper(mContext,
                        mPackageManager, mWidgetSizeCalculator);
                ArrayList<CuiGridWidgetBaseItem> widgetItems =
                        new ArrayList<CuiGridWidgetBaseItem>();
                Map<String, CuiGridWidgetGroupItem> widgetGroupMap =
                        new HashMap<String, CuiGridWidgetGroupItem>();

                // Both collectors append leaves to widgetItems and share widgetGroupMap, so both
                // sources can contribute to the same group.
                getAdvWidgets(widgetLoadHelper, widgetItems, widgetGroupMap);
                getAppWidgets(widgetLoadHelper, widgetItems, widgetGroupMap);

                // Add all the groups to the list of the category.
                ArrayList<CuiGridWidgetGroupItem> groupItems =
                        new ArrayList<CuiGridWidgetGroupItem>(widgetGroupMap.values());
                for (CuiGridWidgetGroupItem groupItem : groupItems) {
                    widgetItems.add(groupItem);
                }

                // Sort the final list by label.
                Collections.sort(widgetItems, mWidgetComparator);

                addGridItems(widgetItems);

                // The helper is created for each load and released here on the worker thread once
                // the list is built.
                widgetLoadHelper.onDestroy();
            }

            private void getAdvWidgets(CuiWidgetLoadHelper widgetLoadHelper,
                    ArrayList<CuiGridWidgetBaseItem> widgetItems,
                    Map<String, CuiGridWidgetGroupItem> widgetGroupMap) {
                // Advanced widgets come from packages sharing the home app's uid
                // whose names begin with "com.sonyericssonm.advancedwidget." or
                // "com.midevo.advancedwidget."
                ApplicationInfo myAppInfo = mContext.getApplicationInfo();
                // Only packages running under the same uid as this app are considered.
                int myUid = myAppInfo.uid;
                String[] homeUidPackages = mPackageManager.getPackagesForUid(myUid);
                // getPackagesForUid can return null, in which case no advanced widgets are added.
                if (homeUidPackages != null) {
                    for (String homeUidPackage : homeUidPackages) {
                        if ((homeUidPackage.startsWith("com.sonyericssonm.advancedwidget."))
                                || (homeUidPackage.startsWith("com.midevo.advancedwidget."))) {
                            widgetLoadHelper.setupAdvWidget(widgetItems, widgetGroupMap,
                                    homeUidPackage);
                        }
                    }
                }
            }

            private void getAppWidgets(CuiWidgetLoadHelper widgetLoadHelper,
                    ArrayList<CuiGridWidgetBaseItem> widgetItems,
                    Map<String, CuiGridWidgetGroupItem> widgetGroupMap) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
                // Every profile of the user is scanned, so providers from other profiles appear
                // with their own UserHandle.
                List<UserHandle> userHandles = mUserManager.getUserProfiles();
                for (UserHandle userHandle : userHandles) {
                    List<AppWidgetProviderInfo> providers = appWidgetManager
                            .getInstalledProvidersForProfile(userHandle);
                    for (AppWidgetProviderInfo provider : providers) {
                        // Providers not meant for the home screen are skipped entirely.
                        if (HomeAppWidgetManager.isHomeScreenCategory(provider)) {
                            boolean useClassification = false;
                            ComponentName cn = provider.provider;
                            // Only providers under the two listed package prefixes are offered to
                            // categorizeWidget. When it returns true, the widget is represented
                            // through a group and no standalone leaf is added.
                            if (cn.getPackageName().startsWith("com.sonyericsson.")
                                    || cn.getPackageName().startsWith("com.sonymobile.")) {
                                try {
                                    ActivityInfo activityInfo = mPackageManager.getReceiverInfo(cn,
                                            PackageManager.GET_META_DATA);
                                    useClassification = widgetLoadHelper.categorizeWidget(
                                            activityInfo, widgetGroupMap, userHandle);
                                } catch (PackageManager.NameNotFoundException e) {
                                    Log.e("CuiWidgetFirstLevel",
                                            "NameNotFoundException " + e.getMessage());
                                }
                            }

                            if (!useClassification) {
                                // A null label stays null. The leaf's getLabel then falls back to
                                // the provider info's label before addGridItems decides whether to
                                // keep it.
                                CharSequence label = provider.loadLabel(mPackageManager);
                                CuiGridWidgetLeafItem widgetItem = new CuiGridWidgetLeafItem(
                                        cn.getClassName(), cn.getPackageName(), provider,
                                        1, userHandle,
                                        label != null ? label.toString() : null);
                                int[] spans = mWidgetSizeCalculator.getResizedWidgetSpanXY(
                                        mContext, provider);
                                // A null span result drops the provider from the list.
                                if (spans != null) {
                                    widgetItem.setSpanX(spans[0]);
                                    widgetItem.setSpanY(spans[1]);
                                    widgetItems.add(widgetItem);
                                }
                            }
                        }
                    }
                }
            }

            private void addGridItems(ArrayList<CuiGridWidgetBaseItem> widgetItems) {
                for (CuiGridWidgetBaseItem item : widgetItems) {
                    // Entries without a label are skipped, including groups whose label was never
                    // set.
                    String label = item.getLabel();
                    if (label != null) {
                        // Groups keep a 1x1 size, and leaves take their stored spans.
                        int spanX = 1;
                        int spanY = 1;
                        CuiGridItem.CuiGridItemType type;
                        if (item instanceof CuiGridWidgetLeafItem) {
                            CuiGridWidgetLeafItem leafItem = (CuiGridWidgetLeafItem) item;
                            spanX = leafItem.getSpanX();
                            spanY = leafItem.getSpanY();
                            type = CuiGridItem.CuiGridItemType.ITEM_WIDGET_LEAF;
                        } else {
                            type = CuiGridItem.CuiGridItemType.ITEM_WIDGETS_GROUP;
                        }
                        // The resource carries only the label; the icon and label bitmaps are
                        // rendered later by the async loader.
                        CuiGridLabelAndIconResource resource = new CuiGridLabelAndIconResource(null,
                                label, null, null);
                        // The CuiGridItem constructor takes spanY before spanX.
                        gridItems.add(new CuiGridItem(type, resource, item, spanY, spanX));
                    }
                }
            }

            @Override
            public void onFinish() {
                // When preferences allow adding apps, the more-apps entry comes first. Otherwise
                // the more-shortcuts entry heads the list.
                if (mDesktopPreferences.allowUserToAddAppsToDesktop()) {
                    mGridItems.add(createMoreItem(
                            CuiGridItem.CuiGridItemType.ITEM_WIDGETS_MORE_APP_GROUP,
                            R.string.ui_more_app_widgets));
                }
                mGridItems.add(createMoreItem(
                        CuiGridItem.CuiGridItemType.ITEM_WIDGETS_MORE_SHORTCUT_GROUP,
                        R.string.ui_more_shortcut_widgets));
                // Collected widgets follow the more entries and keep their sorted order.
                mGridItems.addAll(gridItems);

                // The more entries are queued too. Their item is null, so the loader reuses the
                // icon bitmap already stored in their resource.
                for (CuiGridItem item : mGridItems) {
                    mAsyncBitmapLoader.load(item, CuiGridWidgetFirstLevelModel.this);
                }

                // The model is marked loaded once loads are queued, not when the bitmaps arrive.
                setLoaded();
            }

            private CuiGridItem createMoreItem(CuiGridItem.CuiGridItemType gridType, int resId) {
                Resources res = mContext.getResources();
                String more = res.getString(resId);
                // This label bitmap is built immediately with argument 2, whereas widget labels
                // are rendered later with 1.
                Bitmap textBitmap = createBitmapFromLabel(more, mTextSize, 2);
                Bitmap iconBitmap = BitmapFactory.decodeResource(res,
                        R.drawable.ui_grid_more_app_widgets);
                // The item is null, which routes these entries to the resource icon in
                // loadBitmaps, and their size is 1x1.
                return new CuiGridItem(gridType, new CuiGridLabelAndIconResource(
                        textBitmap, more, iconBitmap, null), null, 1, 1);
            }
        });
    }

    @Override
    public CuiGridHandler.CuiGridType getType() {
        return CuiGridHandler.CuiGridType.GRID_WIDGETS;
    }

}

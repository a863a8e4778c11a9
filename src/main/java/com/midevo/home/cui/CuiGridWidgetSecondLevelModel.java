/*
 * Loads and shows the widgets of one widget group as the second level of the widget grid. load()
 * posts a worker task whose onExecute resolves each provider of the group through
 * CuiWidgetLoadHelper, sorts the results by their order value, and builds one labelled grid item
 * per widget. onFinish then appends those items to the shared mGridItems, queues a preview and
 * label bitmap load for every grid item, and marks the model loaded. onDestroy closes the bitmap
 * loader, so no further loads should be queued after it.
 */
package com.midevo.home.cui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.UserHandle;

import com.midevo.flix.util.Worker;
import com.midevo.home.HomeApplication;
import com.midevo.home.R;
import com.midevo.home.model.UserComponentName;
import com.midevo.home.ui.widget.WidgetSizeCalculator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CuiGridWidgetSecondLevelModel extends CuiGridModel {

    private final CuiGridWidgetGroupItem mGroupItem;

    private final PackageManager mPackageManager;

    private final float mTextSize;

    private final WidgetSizeCalculator mWidgetSizeCalculator;

    private final UserHandle mMainUser;

    private final AsyncBitmapLoader<CuiGridItem> mAsyncBitmapLoader;

    /**
     * Sorts by ascending order value, so an item with order 10 against one with 50 gives -40 and
     * comes first; a non-null item sorts before a null one, and two nulls compare equal.
     */
    private static final Comparator<CuiGridWidgetLeafItem> sWidgetOrderComparator =
            new Comparator<CuiGridWidgetLeafItem>() {
                @Override
                public int compare(CuiGridWidgetLeafItem lhs, CuiGridWidgetLeafItem rhs) {
                    int result = 0;
                    if (lhs != null && rhs != null) {
                        result = lhs.getOrder() - rhs.getOrder();
                    } else if (lhs != null && rhs == null) {
                        result = -1;
                    } else if (lhs == null && rhs != null) {
                        result = 1;
                    }
                    return result;
                }
            };

    public CuiGridWidgetSecondLevelModel(Context context, CuiGridWidgetGroupItem groupItem) {
        // The second level reuses the grid geometry of the widget grid type, and getType reports
        // the same type.
        super(context, CuiGridHandler.getGrid(CuiGridHandler.CuiGridType.GRID_WIDGETS, context));
        mGroupItem = groupItem;
        mPackageManager = context.getPackageManager();
        mTextSize = context.getResources().getDimension(R.dimen.cui_widget_label_text_size);
        mWidgetSizeCalculator =
                new WidgetSizeCalculator(HomeApplication.getResourceManager(mContext));
        // Previews are loaded for the user this process runs as.
        mMainUser = android.os.Process.myUserHandle();
        mAsyncBitmapLoader = new AsyncBitmapLoader<CuiGridItem>() {
            @SuppressWarnings("deprecation")
            @Override
            protected BitmapLoaderItem loadBitmaps(CuiGridItem widgetItem) {
                // The preview is fitted into 94% of the cell width and half the cell height,
                // leaving room for the label below; a 200x300 cell gives a 188x150 preview box.
                Bitmap iconBitmap = CuiWidgetLoadHelper.getWidgetPreviewBitmap(
                        mContext, mPackageManager,
                        (int) (mGrid.getCellWidth() * 0.94F),
                        (int) (mGrid.getCellHeight() * 0.5F),
                        (CuiGridWidgetBaseItem)widgetItem.getItem(), mMainUser
                );
                // The label bitmap is drawn again here from the item's resource label, replacing
                // the one built in load().
                Bitmap labelBitmap = createBitmapFromLabel(
                        widgetItem.getResource().getLabel(), mTextSize, 1);
                return new BitmapLoaderItem(iconBitmap, labelBitmap);
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closed after the base class cleanup so bitmap loading stops with the model.
        mAsyncBitmapLoader.close();
    }

    public String getWidgetGroupLabel() {
        return mGroupItem.getLabel();
    }

    public CuiGridWidgetGroupItem getWidgetGroupItem() {
        return mGroupItem;
    }

    @Override
    public void load() {
        mWorker.post(new Worker.Task() {

            // Filled on the worker in onExecute and only handed to the shared mGridItems in
            // onFinish.
            private final List<CuiGridItem> gridItems = new ArrayList<CuiGridItem>();

            @Override
            public void onExecute() {
                // A fresh helper per load; it is released with onDestroy once all providers are
                // resolved.
                CuiWidgetLoadHelper widgetLoadHelper = new CuiWidgetLoadHelper(
                        mContext, mContext.getPackageManager(), mWidgetSizeCalculator);

                ArrayList<CuiGridWidgetLeafItem> widgetLeafItems =
                        new ArrayList<CuiGridWidgetLeafItem>();
                UserComponentName[] providers = mGroupItem.getWidgetProviders();
                for (UserComponentName providerUser : providers) {
                    final CuiGridWidgetLeafItem item = widgetLoadHelper.loadWidget(
                            providerUser.getComponentName(), providerUser.getUser());
                    // Providers that no longer resolve, have an unsupported version or have no
                    // usable span come back null and are dropped.
                    if (item != null) {
                        widgetLeafItems.add(item);
                    }
                }

                // Widgets without order metadata all carry the same value from the helper, so
                // their relative order depends on the sort's stability.
                Collections.sort(widgetLeafItems, sWidgetOrderComparator);

                for (CuiGridWidgetLeafItem item : widgetLeafItems) {
                    String label = item.getLabel();
                    // Widgets without a label are left out of the grid.
                    if (label != null) {
                        final int spanX = item.getSpanX();
                        final int spanY = item.getSpanY();
                        Bitmap labelBitmap = createBitmapFromLabel(
                                label, mTextSize, 1);
                        CuiGridLabelAndIconResource cuiResource =
                                new CuiGridLabelAndIconResource(labelBitmap, label, null, null);
                        CuiGridItem cuiItem = new CuiGridItem(
                                CuiGridItem.CuiGridItemType.ITEM_WIDGET_LEAF,
                                cuiResource, item, spanY, spanX);
                        gridItems.add(cuiItem);
                    }
                }
                widgetLoadHelper.onDestroy();
            }

            @Override
            public void onFinish() {
                mGridItems.addAll(gridItems);
                // Every item in mGridItems is queued, including any that were already present
                // before this append.
                for (CuiGridItem gridItem : mGridItems) {
                    mAsyncBitmapLoader.load(gridItem, CuiGridWidgetSecondLevelModel.this);
                }
                setLoaded();
            }
        });
    }

    @Override
    public CuiGridHandler.CuiGridType getType() {
        return CuiGridHandler.CuiGridType.GRID_WIDGETS;
    }

}

/*
 * Supplies the fixed entries of the main menu grid: each entry's icon comes from the
 * ResourceManager, its label from string resources, and a one-line label bitmap is rendered from
 * that text. The work is posted to the model's Worker; items collect in a task-local list and are
 * appended to mGridItems in onFinish, after which setLoaded tells the listeners.
 */
package com.midevo.home.cui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.midevo.flix.util.Worker;
import com.midevo.home.HomeApplication;
import com.midevo.home.R;
import com.midevo.home.resources.ResourceManager;

import java.util.ArrayList;
import java.util.List;

public class CuiGridMainMenuModel extends CuiGridModel {
    private final float mTextSize;
    /**
     * Read once from resources; decides on every load whether the themes entry is added.
     */
    private final boolean mEnableThemes;

    public CuiGridMainMenuModel(Context context) {
        super(context, CuiGridHandler.getGrid(CuiGridHandler.CuiGridType.GRID_MAIN_MENU, context));

        Resources res = context.getResources();
        mTextSize = res.getDimension(R.dimen.label_text_size);
        mEnableThemes = res.getBoolean(R.bool.cui_main_menu_grid_themes_enabled);
    }

    @Override
    public void load() {
        mWorker.post(new Worker.Task() {
            // Kept apart from mGridItems so that the shared list changes only in onFinish.
            private final List<CuiGridItem> gridItems = new ArrayList<CuiGridItem>();

            @Override
            public void onExecute() {
                addGridItem(R.drawable.cui_main_menu_widgets_apps, R.string.cui_main_menu_widgets_and_apps,
                        CuiGridItem.CuiGridItemType.ITEM_MAIN_MENU_WIDGETS_AND_APPS);

                addGridItem(R.drawable.cui_main_menu_wallpapers, R.string.cui_main_menu_wallpapers,
                        CuiGridItem.CuiGridItemType.ITEM_MAIN_MENU_WALLPAPERS);

                // With themes disabled the grid gets three items, otherwise four, with themes
                // placed before settings.
                if (mEnableThemes) {
                    addGridItem(R.drawable.cui_main_menu_themes, R.string.cui_main_menu_themes,
                            CuiGridItem.CuiGridItemType.ITEM_MAIN_MENU_THEMES);
                }
                addGridItem(R.drawable.cui_main_menu_settings, R.string.cui_main_menu_settings,
                        CuiGridItem.CuiGridItemType.ITEM_MAIN_MENU_SETTINGS);
            }

            private void addGridItem(int bitmapResId, int labelResId, CuiGridItem.CuiGridItemType type) {
                Resources resources = mContext.getResources();
                ResourceManager rm = HomeApplication.getResourceManager(mContext);
                Bitmap bitmap = rm.getBitmap(bitmapResId);
                String label = resources.getString(labelResId);
                // One line at mTextSize, rendered by createBitmapFromLabel into a width of 90% of
                // the cell width.
                Bitmap labelBitmap = createBitmapFromLabel(label, mTextSize, 1);
                gridItems.add(new CuiGridItem(type, new CuiGridLabelAndIconResource(labelBitmap,
                        label, bitmap, null), null, 1, 1));
            }

            @Override
            public void onFinish() {
                mGridItems.addAll(gridItems);

                setLoaded();
            }

        });
    }

    @Override
    public CuiGridHandler.CuiGridType getType() {
        return CuiGridHandler.CuiGridType.GRID_MAIN_MENU;
    }
}

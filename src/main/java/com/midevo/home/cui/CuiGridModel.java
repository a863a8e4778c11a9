package com.midevo.home.cui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.TextView;

import com.midevo.flix.util.Utils;
import com.midevo.flix.util.Worker;
import com.midevo.grid.Grid;
import com.midevo.home.HomeApplication;
import com.midevo.home.R;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.textview.TextViewUtilities;
import com.midevo.home.util.HomeDebug;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abstract class providing base functionality for the grid models used in the
 * CUI.
 */
public abstract class CuiGridModel implements AsyncBitmapLoader.BitmapLoadListener<CuiGridItem> {
    protected final Grid mGrid;
    /** Holding the current list of items to display in the grid */
    protected final List<CuiGridItem> mGridItems = new ArrayList<CuiGridItem>();
    /**
     * Atomic because it may be read from a thread other than the one that sets it in onFinish.
     */
    protected final AtomicBoolean mIsLoaded = new AtomicBoolean(false);
    protected final Worker mWorker = new Worker("CuiGridModelWorker", 0);
    protected final Context mContext;

    /**
     * Holding the CuiGridModelListeners that are listening to updates on the
     * model
     */
    protected final List<CuiGridModelListener> mGridModelListeners =
            new ArrayList<CuiGridModelListener>();
    private static final String TAG = HomeDebug.makeLogTag(CuiGridModel.class);
    /**
     * Shared by all models and created once, the first time any model is built.
     */
    private static Typeface sFont;
    private final int mTextColor;
    private final int mTextShadowColor;

    /**
     * Listener interface
     */
    public interface CuiGridModelListener {
        /**
         * Called when a grid item has changed
         *
         * @param gridItemPosition the position in the grid
         */
        void onModelItemChanged(int gridItemPosition);

        /**
         * Called when the model is fully loaded
         */
        void onModelLoaded();
    }

    protected CuiGridModel(Context context, Grid grid) {
        mContext = context;
        mGrid = grid;
        // The null check is not synchronized; this is harmless only while models are built on one
        // thread.
        if (sFont == null) {
            String typefaceName = context.getResources().getString(R.string.typeface);
            sFont = Typeface.create(typefaceName, Typeface.NORMAL);
        }
        final ResourceManager rm = HomeApplication.getResourceManager(context);
        mTextColor = rm.getColor(R.color.folder_text_color);
        mTextShadowColor = rm.getColor(R.color.folder_text_shadow_color);
    }

    /**
     * Cancels pending worker tasks before clearing, so an unfinished load cannot add items or
     * report loaded later.
     */
    public void onDestroy() {
        mWorker.cancelAll();
        mGridItems.clear();
        mIsLoaded.set(false);
        mGridModelListeners.clear();
    }

    public int getNumberOfRows() {
        return mGrid.getNumRows();
    }

    public int getNumberOfColumns() {
        return mGrid.getNumCols();
    }

    public int getCellWidth() {
        return mGrid.getCellWidth();
    }

    public int getCellHeight() {
        return mGrid.getCellHeight();
    }

    public int getGridItemCount() {
        return mGridItems.size();
    }

    public CuiGridItem getGridItem(int position) {
        CuiGridItem item = mGridItems.get(position);
        return item;
    }

    public CuiGridItem.CuiGridItemType getGridItemType(int position) {
        CuiGridItem item = getGridItem(position);
        return item.getGridItemType();
    }

    public CuiGridResource getResource(int position) {
        // Returns null until loading has finished, even for a valid position.
        return isLoaded() ? getGridItem(position).getResource() : null;
    }

    /**
     * A listener added after loading is told at once, before it joins the list, so it is never
     * notified twice for the same load.
     */
    public void addModelListener(CuiGridModelListener listener) {
        if (isLoaded()) {
            listener.onModelLoaded();
        }
        mGridModelListeners.add(listener);
    }

    public boolean isLoaded() {
        return mIsLoaded.get();
    }

    protected void setLoaded() {
        mIsLoaded.set(true);
        for (CuiGridModelListener listener : mGridModelListeners) {
            listener.onModelLoaded();
        }
    }

    /**
     * Notify listeners that the model item at the position have changed
     *
     * @param position the position of the changed item
     */
    protected void notifyGridItemChanged(int position) {
        for (CuiGridModelListener listener : mGridModelListeners) {
            listener.onModelItemChanged(position);
        }
    }

    protected Bitmap createBitmapFromLabel(String label, float textSize, int maxLines) {
        // Create a TextView and assign the parameters
        final TextView textView = TextViewUtilities.createTextView(mContext, textSize, maxLines);
        textView.setTypeface(sFont);
        textView.setText(label);
        textView.setTextColor(mTextColor);

        if (mTextShadowColor != Color.TRANSPARENT) {
            textView.setShadowLayer(2.0F, 1.0F, 1.0F, mTextShadowColor);
        }
        // Render the label with 4 bits per channel
        Bitmap labelBitmap =
                Utils.createBitmapFromView(textView, (int) (mGrid.getCellWidth() * 0.9f), -1,
                        1, Bitmap.Config.ARGB_4444);

        return labelBitmap;
    }

    @Override
    public void onBitmapLoaded(CuiGridItem key, BitmapLoaderItem bitmaps) {
        int index = mGridItems.indexOf(key);
        // A key no longer in the list, for example after onDestroy cleared it, or a failed load is
        // logged and not applied.
        if (index < 0 || bitmaps == null || key == null) {
            Log.e(TAG, "Loading bitmaps " + bitmaps + " for gridItem " + key + " with index " + index +
                    " failed");
        } else {
            CuiGridResource oldResource = key.getResource();
            Bitmap icon = bitmaps.getIconBitmap();
            Bitmap label = bitmaps.getLabelBitmap();
            // The label string and second bitmap are kept from the old resource; only the icon and
            // label bitmap change.
            key.setResource(new CuiGridLabelAndIconResource(label,
                    oldResource.getLabel(), icon, oldResource.getBitmap2()));
            notifyGridItemChanged(index);
        }
    }

    /**
     * Get the grid type which the model represent
     *
     * @return CuiGridType
     */
    public abstract CuiGridHandler.CuiGridType getType();

    /**
     * Load/Reload data for the grid. When loading is finished the listeners
     * will receive onModelLoaded() event-calls.
     */
    public abstract void load();
}

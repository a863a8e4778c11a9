/*
 * Carries the data of a dragged grid item through the Transferable interface: its component, data
 * item, bitmap, row and column span, grid item and world z. These values are fixed at
 * construction. Only the drop hint bitmap and the cancellable flag can change afterwards, through
 * their setters.
 */
package com.midevo.home.desktop.cui;

import android.graphics.Bitmap;

import com.midevo.flix.components.Component;
import com.midevo.home.cui.AppShortcutGridItemView;
import com.midevo.home.cui.CuiGridItem;
import com.midevo.home.data.Item;
import com.midevo.home.transfer.Transferable;

public class CuiTransferable implements Transferable {
    private final Component mComponent;
    private final Item mItem;
    private final Bitmap mBitmap;
    private final boolean mSupportsHinting;
    private final int mRowSpan;
    private final int mColSpan;
    private final CuiGridItem mGridItem;
    private final float mZ;
    /**
     * Stays null until setDropHintBitmap is called.
     */
    private Bitmap mDropHintBitmap;
    /**
     * Starts true, so a transfer counts as cancellable unless setIsCancellable(false) is called.
     */
    private boolean mCancellable = true;

    public CuiTransferable(Component comp, Item item, Bitmap bitmap, boolean supportsHinting,
            int rowSpan, int colSpan, CuiGridItem gridItem, float z) {
        mComponent = comp;
        mItem = item;
        mBitmap = bitmap;
        mSupportsHinting = supportsHinting;
        mRowSpan = rowSpan;
        mColSpan = colSpan;
        mGridItem = gridItem;
        mZ = z;
    }

    @Override
    public Component getComponent() {
        return mComponent;
    }

    @Override
    public Item getItem() {
        return mItem;
    }

    @Override
    public boolean supportsHinting() {
        return mSupportsHinting;
    }

    @Override
    public int getRowSpan() {
        return mRowSpan;
    }

    @Override
    public int getColSpan() {
        return mColSpan;
    }

    @Override
    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public float getWorldZ() {
        return mZ;
    }

    public CuiGridItem getCuiItem() {
        return mGridItem;
    }

    @Override
    public Bitmap getDropHintBitmap() {
        return mDropHintBitmap;
    }

    @Override
    public void setDropHintBitmap(Bitmap bitmap) {
        mDropHintBitmap = bitmap;
    }

    @Override
    public boolean bitmapContainsIconOnly() {
        // True only when the component is an AppShortcutGridItemView; any other component, or a
        // null one, gives false.
        return mComponent instanceof AppShortcutGridItemView;
    }

    @Override
    public boolean bitmapHasPadding() {
        // Fixed answer: every bitmap this class carries is reported as having no padding.
        return false;
    }

    @Override
    public boolean isCancellable() {
        return mCancellable;
    }

    @Override
    public void setIsCancellable(boolean cancellable) {
        mCancellable = cancellable;
    }
}

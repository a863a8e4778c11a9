/*
 * Adapts a page item view to the transfer interface. It exposes the view's item, component, grid
 * spans, depth and a bitmap, and stores a drop hint bitmap and a cancellable flag set by the
 * caller. How the bitmap is handled depends on whether the view is an icon-label view.
 */
package com.midevo.home.ui.pageview;

import android.graphics.Bitmap;

import com.midevo.flix.components.Component;
import com.midevo.home.data.Item;
import com.midevo.home.presenter.view.IconLabelView;
import com.midevo.home.transfer.Transferable;

public class PageItemViewTransferable implements Transferable {

    protected final PageItemView mPageItemView;

    protected Bitmap mDropHintBitmap;

    protected boolean mCancellable = false;

    public PageItemViewTransferable(PageItemView pageItemView) {
        mPageItemView = pageItemView;
    }

    @Override
    public Item getItem() {
        return mPageItemView.getItem();
    }

    @Override
    public Component getComponent() {
        return mPageItemView;
    }

    @Override
    public boolean supportsHinting() {
        return true;
    }

    @Override
    public int getRowSpan() {
        // Spans come from the item's current grid location, not from the view's size.
        return mPageItemView.getItem().getLocation().grid.rowSpan;
    }

    @Override
    public int getColSpan() {
        return mPageItemView.getItem().getLocation().grid.colSpan;
    }

    @Override
    public Bitmap getBitmap() {
        // Only icon-label views supply a bitmap, taken from their image; any other view gives
        // null.
        return mPageItemView instanceof IconLabelView
                ? ((IconLabelView) mPageItemView).getImage()
                        .getBitmap()
                : null;
    }

    @Override
    public float getWorldZ() {
        return mPageItemView.getWorldZ();
    }

    @Override
    public void setDropHintBitmap(Bitmap bitmap) {
        mDropHintBitmap = bitmap;
    }

    @Override
    public Bitmap getDropHintBitmap() {
        return mDropHintBitmap;
    }

    @Override
    public boolean bitmapContainsIconOnly() {
        // These two answers are always opposite: an icon-label bitmap counts as icon only and
        // unpadded, while any other bitmap counts as padded.
        return mPageItemView instanceof IconLabelView;
    }

    @Override
    public boolean bitmapHasPadding() {
        return !(mPageItemView instanceof IconLabelView);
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

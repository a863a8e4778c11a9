/*
 * Draws a thin divider, inset by a margin on both sides, under suggestion rows of the search list,
 * and reserves space for it. Both getItemOffsets and onDrawOver decorate a child only when its
 * view holder is a SuggestionEntryViewDataBinder and it is not the last adapter item. The divider
 * color and sizes come from resources at construction.
 */
package com.midevo.home.search;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.midevo.home.R;
import com.midevo.home.search.suggest.SuggestionEntryViewDataBinder;

class MarginDividerDecoration extends RecyclerView.ItemDecoration {
    private final int mHeight;
    private final int mMargin;
    private final Paint mPaint;

    public MarginDividerDecoration(Context context) {
        Resources resources = context.getResources();
        mHeight = resources.getDimensionPixelSize(R.dimen.search_list_divider_height);
        mMargin = resources.getDimensionPixelSize(R.dimen.search_list_divider_margin);

        mPaint = new Paint();
        mPaint.setColor(
                ContextCompat.getColor(context, R.color.search_list_divider_color_overlay));
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        final int count = parent.getChildCount();
        for (int i = 0; i < count; ++i) {
            View child = parent.getChildAt(i);
            // Same test as getItemOffsets, so the painted rows match those given extra space.
            if (shouldBeDecorated(child, parent) && !isLast(child, parent, state)) {
                // Despite the names, the rect runs from child.getBottom() - mHeight to
                // child.getBottom(): with a bottom of 200 and height 2 it covers y 198 to 200,
                // from left + mMargin to right - mMargin.
                int bottom = child.getBottom() - mHeight;
                int top = bottom + mHeight;
                int left = child.getLeft() + mMargin;
                int right = child.getRight() - mMargin;
                canvas.drawRect(left, bottom, right, top, mPaint);
            }
        }
    }

    private static boolean shouldBeDecorated(View child, RecyclerView parent) {
        final RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(child);
        // The view holder itself is checked, so only rows bound as suggestion entries get a
        // divider.
        return viewHolder instanceof SuggestionEntryViewDataBinder;
    }

    private static boolean isLast(View child, RecyclerView parent, RecyclerView.State state) {
        int itemPosition = parent.getChildAdapterPosition(child);
        // Compared with the state's item count, so the final item of the whole list has no
        // divider.
        return itemPosition == state.getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View child, RecyclerView parent,
            RecyclerView.State state) {
        if (shouldBeDecorated(child, parent) && !isLast(child, parent, state)) {
            // Adds mHeight below the child only; other rows keep zero offsets.
            outRect.set(0, 0, 0, mHeight);
        }
    }
}

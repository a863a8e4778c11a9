/*
 * Converts a widget provider's pixel sizes into home-grid cell spans. The constructor reads the
 * grid's cell size and its column and row counts from resources once. Each axis adds padding to
 * the provider size, divides by the smaller cell side and rounds up. getResizedWidgetSpanXY then
 * clamps a span that exceeds the grid, if the provider allows resizing on that axis, and returns
 * null when it cannot fit. A static overload derives minimum spans from spans already stored per
 * widget id in HomeAppWidgetManager.
 */
package com.midevo.home.ui.widget;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.Rect;

import com.midevo.home.R;
import com.midevo.home.resources.ResourceManager;

public class WidgetSizeCalculator {

    private final int mHomeGridCellWidth;
    private final int mHomeGridCellHeight;
    private final int mHomeGridColumns;
    private final int mHomeGridRows;

    public WidgetSizeCalculator(ResourceManager resourceManager) {
        mHomeGridCellWidth = resourceManager.getDimensionPixelSize(R.dimen.home_grid_cell_width);
        mHomeGridCellHeight = resourceManager.getDimensionPixelSize(R.dimen.home_grid_cell_height);
        mHomeGridColumns = resourceManager.getInteger(R.integer.home_child_columns);
        mHomeGridRows = resourceManager.getInteger(R.integer.home_child_rows);
    }

    /**
     * @return The resized cell span for widgets, or null if the widget cannot fit
     */
    public final int[] getResizedWidgetSpanXY(Context context, AppWidgetProviderInfo providerInfo) {
        // Takes padding from the app's own dimension resource. getDefaultWidgetSpanXY(Context)
        // uses the platform default padding instead, so the two Context overloads can compute
        // different spans for the same provider.
        final Rect padding = getWidgetDefaultPaddingFromResources(context);
        return getResizedWidgetSpanXY(providerInfo, padding);
    }

    /**
     * resizeWidgetSpanIfNeeded changes spanXY in place and reports a widget that cannot fit by
     * throwing; that exception becomes the null result.
     */
    public final int[] getResizedWidgetSpanXY(AppWidgetProviderInfo providerInfo, Rect padding) {
        final int[] spanXY = getDefaultWidgetSpanXY(providerInfo, padding);
        try {
            resizeWidgetSpanIfNeeded(spanXY, providerInfo, padding);
        } catch (UnsupportedOperationException e) {
            return null;
        }
        return spanXY;
    }

    public final int[] getDefaultWidgetSpanXY(Context context, AppWidgetProviderInfo providerInfo) {
        return getDefaultWidgetSpanXY(providerInfo,
                AppWidgetHostView.getDefaultPaddingForWidget(context, providerInfo.provider, null));
    }

    public int[] getDefaultWidgetSpanXY(AppWidgetProviderInfo providerInfo, Rect padding) {
        final int width = providerInfo.minWidth + padding.left + padding.right;
        final int height = providerInfo.minHeight + padding.top + padding.bottom;
        // Both axes divide by the smaller cell side, treating a cell as a square of that size.
        // Example: cells 80x100, minWidth 150, padding 8 per side: (150+16)/80 = 2.075, rounded up
        // to 3 columns.
        final int smallestDimension = Math.min(mHomeGridCellHeight, mHomeGridCellWidth);
        final int spanCellsX = (int) Math.ceil(width / (double) smallestDimension);
        final int spanCellsY = (int) Math.ceil(height / (double) smallestDimension);
        return new int[] {
                spanCellsX, spanCellsY
        };
    }

    /**
     * Works on one axis at a time with the same rule: first the width against the column count,
     * then the height against the row count.
     */
    private void resizeWidgetSpanIfNeeded(int[] spanXY, AppWidgetProviderInfo providerInfo, Rect padding) {
        final int smallestDimension = Math.min(mHomeGridCellHeight, mHomeGridCellWidth);

        // Adjust width
        final int minResizeWidth = providerInfo.minResizeWidth + padding.left + padding.right;
        final int minResizeCellSpanX = (int) Math.ceil(minResizeWidth / (double) smallestDimension);

        // An axis counts as resizable if its resize flag is set, or if the provider gives a
        // positive minimum resize size smaller than its minimum size.
        boolean resizable = (providerInfo.resizeMode & AppWidgetProviderInfo.RESIZE_HORIZONTAL) != 0;
        resizable |= providerInfo.minResizeWidth > 0 && providerInfo.minResizeWidth < providerInfo.minWidth;
        spanXY[0] = adjustSpan(spanXY[0], mHomeGridColumns, minResizeCellSpanX, resizable);

        // Adjust height
        final int minResizeHeight = providerInfo.minResizeHeight + padding.top + padding.bottom;
        final int minResizeCellSpanY = (int) Math.ceil(minResizeHeight / (double) smallestDimension);

        resizable = (providerInfo.resizeMode & AppWidgetProviderInfo.RESIZE_VERTICAL) != 0;
        resizable |= providerInfo.minResizeHeight > 0 && providerInfo.minResizeHeight < providerInfo.minHeight;
        spanXY[1] = adjustSpan(spanXY[1], mHomeGridRows, minResizeCellSpanY, resizable);
    }

    /**
     * A span that fits is returned unchanged, resizable or not. Example with 4 columns and a span
     * of 5: if resizable with a minimum resize span of 3, the result is 4. A minimum resize span
     * of 5 throws, and a non-resizable axis throws.
     */
    private int adjustSpan(int spanInCells, int maxSpanInCells, int minResizeSpanInCells, boolean resizable) {
        if (spanInCells > maxSpanInCells) {
            if (resizable) {
                if (minResizeSpanInCells > maxSpanInCells) {
                    throw new UnsupportedOperationException(
                            "Could not resize widget since smallest resizable size is larger than the largest accepted size.");
                }
                return maxSpanInCells;
            }
                throw new UnsupportedOperationException("Span needed to be adjusted, but was not allowed to be adjusted");
            
        }
        return spanInCells;
    }

    /**
     * @return The minimum allowed cell span for widgets
     */
    public int[] getMinimumSpan(Context context, AppWidgetProviderInfo providerInfo) {
        final Rect padding = getWidgetDefaultPaddingFromResources(context);
        return getMinimumSpan(providerInfo, padding);
    }

    public int[] getMinimumSpan(AppWidgetProviderInfo providerInfo, Rect padding) {

        // Uses only minResizeWidth and minResizeHeight plus padding and ignores resizeMode. A zero
        // minimum still yields the padding's span, for example 16 px of padding over 80 px cells
        // gives 1.
        final int smallestDimension = Math.min(mHomeGridCellHeight, mHomeGridCellWidth);

        final int minResizeWidth = providerInfo.minResizeWidth + padding.left + padding.right;
        final int minResizeCellSpanX = (int) Math.ceil(minResizeWidth / (double) smallestDimension);

        final int minResizeHeight = providerInfo.minResizeHeight + padding.top + padding.bottom;
        final int minResizeCellSpanY = (int) Math.ceil(minResizeHeight / (double) smallestDimension);

        return new int[] {
                minResizeCellSpanX, minResizeCellSpanY
        };
    }

    /**
     * Starts from the widget's stored default span and lowers each axis to its stored minimum
     * span, but only on axes the resize mode allows. Example: default {3,2}, minimum {2,1},
     * RESIZE_HORIZONTAL gives {2,2}. Any other mode combination leaves the default unchanged. The
     * array from getDefaultSpanXY is changed and returned.
     */
    public static int[] getMinimumSpan(HomeAppWidgetManager appWidgetManager, int widgetId) {
        final int[] defaultMinSpan = appWidgetManager.getDefaultSpanXY(widgetId);
        final int resizeMode = appWidgetManager.getResizeMode(widgetId);
        final boolean resizable = resizeMode != AppWidgetProviderInfo.RESIZE_NONE;
        if (resizable) {
            final int[] minResizeSpan = appWidgetManager.getMinimumSpanXY(widgetId);
            switch (resizeMode) {
                case AppWidgetProviderInfo.RESIZE_HORIZONTAL:
                    defaultMinSpan[0] = Math.min(defaultMinSpan[0], minResizeSpan[0]);
                    break;
                case AppWidgetProviderInfo.RESIZE_VERTICAL:
                    defaultMinSpan[1] = Math.min(defaultMinSpan[1], minResizeSpan[1]);
                    break;
                case (AppWidgetProviderInfo.RESIZE_HORIZONTAL | AppWidgetProviderInfo.RESIZE_VERTICAL):
                    defaultMinSpan[0] = Math.min(defaultMinSpan[0], minResizeSpan[0]);
                    defaultMinSpan[1] = Math.min(defaultMinSpan[1], minResizeSpan[1]);
                    break;
                default:
                    break;
            }
        }
        return defaultMinSpan;
    }

    /**
     * @return The default widget padding, read from resources, on all sides
     */
    public static Rect getWidgetDefaultPaddingFromResources(Context context) {
        // The same single dimension value is used as padding on all four sides.
        final int padding = context.getResources().getDimensionPixelSize(R.dimen.widget_default_padding);
        return new Rect(padding, padding, padding, padding);
    }

}

/*
 * Runs the span calculation under Robolectric against the app's own resources. One test feeds
 * provider infos straight to getResizedWidgetSpanXY; the other binds a widget in the shadow
 * AppWidgetManager and reads its spans back through HomeAppWidgetManager.
 */
package com.midevo.home.ui.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;

import com.midevo.home.HomeApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Widget spans on the 4 x 5 desktop: sizes plus 8dp padding a side over the smaller cell side
 * (80dp = 160 px), rounded up; too wide widgets shrink only when they may be resized.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetSizeCalculatorTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final WidgetSizeCalculator mCalculator =
            new WidgetSizeCalculator(HomeApplication.getResourceManager(mContext));

    /**
     * Every info has one provider and heights of 100, so with padding (132 px) each fits one row
     * and only the width varies.
     */
    private static AppWidgetProviderInfo info(int minWidth, int minResizeWidth, int resizeMode) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName("com.example.notes", "com.example.notes.NoteWidget");
        info.minWidth = minWidth;
        info.minHeight = 100;
        info.minResizeWidth = minResizeWidth;
        info.minResizeHeight = 100;
        info.resizeMode = resizeMode;
        return info;
    }

    @Test
    public void tooWideWidgetShrinksToTheGridOnlyWhenResizable() {
        // 608 + 32 px fill 4 cells, 1 px more takes 5 of the 4 columns
        assertArrayEquals(new int[] {4, 1}, mCalculator.getResizedWidgetSpanXY(mContext,
                info(608, 0, AppWidgetProviderInfo.RESIZE_NONE)));
        // 641 px needs ceil(641 / 160) = 5 columns. Horizontal resizing lets it shrink to the full
        // 4 columns, not to the 3 cells its 300 px resize width would take.
        assertArrayEquals(new int[] {4, 1}, mCalculator.getResizedWidgetSpanXY(mContext,
                info(609, 300, AppWidgetProviderInfo.RESIZE_HORIZONTAL)));
        // a resize width under the width counts as resizable without the flag
        assertArrayEquals(new int[] {4, 1}, mCalculator.getResizedWidgetSpanXY(mContext,
                info(800, 300, AppWidgetProviderInfo.RESIZE_NONE)));
        // Vertical resizing alone never lets the width shrink, so no span fits and null comes
        // back.
        assertNull(mCalculator.getResizedWidgetSpanXY(mContext,
                info(609, 0, AppWidgetProviderInfo.RESIZE_VERTICAL)));
        // 700 + 32 = 732 px still needs 5 columns, so even a horizontally resizable widget cannot
        // fit.
        assertNull(mCalculator.getResizedWidgetSpanXY(mContext,
                info(800, 700, AppWidgetProviderInfo.RESIZE_HORIZONTAL)));
    }

    @Test
    public void minimumSpanShrinksOnlyTheResizableDirection() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(mContext);
        // A resize width of 100 + 32 = 132 px fits one column. The mode forbids vertical
        // shrinking, so the 400 px height keeps its default rows.
        AppWidgetProviderInfo info = info(400, 100, AppWidgetProviderInfo.RESIZE_HORIZONTAL);
        info.minHeight = 400;
        shadowOf(widgets).addBoundWidget(4, info);
        HomeAppWidgetManager manager = new HomeAppWidgetManager(mContext, null,
                HomeApplication.getResourceManager(mContext));
        int[] defaultSpan = manager.getDefaultSpanXY(4);
        assertArrayEquals(new int[] {1, defaultSpan[1]},
                WidgetSizeCalculator.getMinimumSpan(manager, 4));
    }
}

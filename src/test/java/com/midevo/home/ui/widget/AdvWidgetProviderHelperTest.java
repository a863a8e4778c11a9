/*
 * Feeds one ActivityInfo's meta-data to AdvWidgetProviderHelper twice. First it is framework 3,
 * with a plain span and an integer resource id; then framework 5, with dimension resource ids for
 * the minimum sizes. The minimum spans are checked each time.
 */
package com.midevo.home.ui.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.midevo.home.HomeApplication;
import com.midevo.home.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Advanced widget spans from the widget's meta-data: framework 3 gives spans (or an integer
 * resource above 4), framework 5 dimensions that are divided by the advanced widget cell size
 * (88dp x 96dp) and rounded up.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvWidgetProviderHelperTest {

    @Test
    public void spansFromFrameworkVersion3And5MetaData() {
        Context context = RuntimeEnvironment.getApplication();
        AdvWidgetProviderHelper helper =
                new AdvWidgetProviderHelper(HomeApplication.getResourceManager(context));
        ActivityInfo widget = new ActivityInfo();
        widget.metaData = new Bundle();
        widget.metaData.putFloat("com.sonyericssonm.advwidget.frameworkversion", 3.0f);
        widget.metaData.putInt("com.sonyericssonm.advwidget.defaultspanx", 3);
        // R.integer.home_child_columns is a resource id, which the class comment says is read as a
        // resource when above 4; the asserted span of 4 is its resolved value.
        widget.metaData.putInt("com.sonyericssonm.advwidget.defaultspany",
                R.integer.home_child_columns);
        assertEquals(3, helper.getMinWidgetSpanX(widget, context.getResources()));
        assertEquals(4, helper.getMinWidgetSpanY(widget, context.getResources()));

        // 112dp wide and 160dp high take 2 x 2 cells
        widget.metaData.putFloat("com.sonyericssonm.advwidget.frameworkversion", 5.0f);
        // Portrait and landscape get the same dimensions, so the result does not depend on
        // orientation.
        widget.metaData.putInt("com.sonyericssonm.advwidget.minwidthport",
                R.dimen.appselector_widget_grid_width);
        widget.metaData.putInt("com.sonyericssonm.advwidget.minwidthland",
                R.dimen.appselector_widget_grid_width);
        widget.metaData.putInt("com.sonyericssonm.advwidget.minheightport",
                R.dimen.appselector_wallpaper_grid_height);
        widget.metaData.putInt("com.sonyericssonm.advwidget.minheightland",
                R.dimen.appselector_wallpaper_grid_height);
        // 112 / 88 = 1.27 rounds up to 2 columns, and 160 / 96 = 1.67 rounds up to 2 rows.
        assertEquals(2, helper.getMinWidgetSpanX(widget, context.getResources()));
        assertEquals(2, helper.getMinWidgetSpanY(widget, context.getResources()));
    }
}

/*
 * Framework widget provider info with added hardware-layer and scrollable flags; scrollable starts
 * true and hardware layer starts false.
 */
package com.midevo.home.ui.widget;

import android.appwidget.AppWidgetProviderInfo;

public class AdvWidgetProviderInfo extends AppWidgetProviderInfo {

	public boolean hardwareLayer;

	public boolean isScrollable;

	public AdvWidgetProviderInfo() {
		super();
		isScrollable = true;
	}
}

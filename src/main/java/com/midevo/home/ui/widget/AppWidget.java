/*
 * Pairs a widget's provider package and class name, both fixed at construction, with a widget id
 * and a host view that are assigned later through setters. Until setAppWidgetId is called the id
 * reads as 0, and the host view stays null until setAppWidgetHostView is called.
 */
package com.midevo.home.ui.widget;

import android.appwidget.AppWidgetHostView;

public class AppWidget {

	private final String mPackageName;

	private final String mClassName;

	private int mAppWidgetId;

	private AppWidgetHostView mAppWidgetHostView;

	public AppWidget(String appWidgetPackage, String appWidgetClassName) {
		mPackageName = appWidgetPackage;
		mClassName = appWidgetClassName;
	}

	public int getAppWidgetId() {
		return mAppWidgetId;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public String getClassName() {
		return mClassName;
	}

	public void setAppWidgetId(int appWidgetId) {
		mAppWidgetId = appWidgetId;
	}

	public AppWidgetHostView getAppWidgetHostView() {
		return mAppWidgetHostView;
	}

	public void setAppWidgetHostView(AppWidgetHostView appWidgetHostView) {
		mAppWidgetHostView = appWidgetHostView;
	}
}

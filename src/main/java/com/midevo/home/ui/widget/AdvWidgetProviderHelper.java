/*
 * Reads an advanced widget's settings from its activity meta-data and the widget package's
 * resources: minimum and minimum-resize cell spans, resize mode, and the hardware-layer and
 * scrollable flags. The framework version in the meta-data decides how getCellSpan reads the
 * spans. Values stored as resource ids are resolved through the package resources. Missing keys or
 * resources fall back to fixed defaults. Cell sizes for the conversion come from the home app's
 * ResourceManager.
 */
package com.midevo.home.ui.widget;

import android.appwidget.AppWidgetProviderInfo;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.midevo.home.R;
import com.midevo.home.resources.ResourceManager;

public class AdvWidgetProviderHelper {

	private static final String TAG = AdvWidgetProviderHelper.class.getSimpleName();

	private final ResourceManager mResourceManager;

	/**
	 * Read once; when true the landscape minimum is not read and the portrait size stands in for
	 * both orientations.
	 */
	private final boolean mPortraitOnly;

	public AdvWidgetProviderHelper(ResourceManager resourceManager) {
		mResourceManager = resourceManager;
		mPortraitOnly = mResourceManager.getBoolean(R.bool.portrait_only_mode_enabled_bool);
	}

	/**
	 * Gives 1 when the version is below 3 or when either size key is missing from version 5
	 * meta-data.
	 */
	public int getMinWidgetSpanX(ActivityInfo activityInfo, Resources widgetResources) {
		float version = getVersion(activityInfo);
		return getCellSpan(activityInfo, widgetResources, true, version,
				"com.sonyericssonm.advwidget.minwidthport",
				"com.sonyericssonm.advwidget.minwidthland",
				"com.sonyericssonm.advwidget.defaultspanx", 1);
	}

	public int getMinWidgetSpanY(ActivityInfo activityInfo, Resources widgetResources) {
		float version = getVersion(activityInfo);
		return getCellSpan(activityInfo, widgetResources, false, version,
				"com.sonyericssonm.advwidget.minheightport",
				"com.sonyericssonm.advwidget.minheightland",
				"com.sonyericssonm.advwidget.defaultspany", 1);
	}

	public int getMinResizeWidgetSpanX(ActivityInfo activityInfo, Resources widgetResources) {
		float version = getVersion(activityInfo);
		return getCellSpan(activityInfo, widgetResources, true, version,
				"com.sonyericssonm.advwidget.minresizewidthport",
				"com.sonyericssonm.advwidget.minresizewidthland",
				"com.sonyericssonm.advwidget.minresizewidth", 1);
	}

	public int getMinResizeWidgetSpanY(ActivityInfo activityInfo, Resources widgetResources) {
		float version = getVersion(activityInfo);
		return getCellSpan(activityInfo, widgetResources, false, version,
				"com.sonyericssonm.advwidget.minresizeheightport",
				"com.sonyericssonm.advwidget.minresizeheightland",
				"com.sonyericssonm.advwidget.minresizeheight", 1);
	}

	/**
	 * Gives 0 when there is no meta-data or no version key, which getCellSpan treats as having no
	 * sizes, so the default span is used.
	 */
	public float getVersion(ActivityInfo activityInfo) {
		return activityInfo.metaData != null
				? activityInfo.metaData.getFloat("com.sonyericssonm.advwidget.frameworkversion", 0.0f)
				: 0.0f;
	}

	public static boolean isVersionSupported(float version) {
		return version >= 3.0f;
	}

	/**
	 * The value is matched by substring, so "horizontal|vertical" sets both flags, while a missing
	 * value or any other text leaves RESIZE_NONE.
	 */
	public int getResizeMode(ActivityInfo activityInfo, Resources packageResources) {
		int resizeMode = AppWidgetProviderInfo.RESIZE_NONE;
		Bundle metaData = activityInfo.metaData;
		if (metaData != null) {
			String widgetResizeValue = getStringFromMetaData(metaData, packageResources,
					"com.sonyericssonm.advwidget.resizemode", null);
			if (widgetResizeValue != null) {
				if (widgetResizeValue.contains("horizontal")) {
					resizeMode |= AppWidgetProviderInfo.RESIZE_HORIZONTAL;
				}
				if (widgetResizeValue.contains("vertical")) {
					resizeMode |= AppWidgetProviderInfo.RESIZE_VERTICAL;
				}
			}
		}
		return resizeMode;
	}

	/**
	 * Stays true when the meta-data or key is missing or the referenced resource cannot be found;
	 * getIsScrollable below behaves the same way.
	 */
	public boolean getUseHardwareLayer(ActivityInfo activityInfo, Resources packageResources) {
		boolean useHardwardLayer = true;
		Bundle metaData = activityInfo.metaData;
		if (metaData != null) {
			useHardwardLayer = getBooleanFromMetaData(metaData, packageResources,
					"com.sonyericssonm.advwidget.hardwarelayer", true);
		}
		return useHardwardLayer;
	}

	public boolean getIsScrollable(ActivityInfo activityInfo, Resources packageResources) {
		boolean isScrollable = true;
		Bundle metaData = activityInfo.metaData;
		if (metaData != null) {
			isScrollable = getBooleanFromMetaData(metaData, packageResources,
					"com.sonyericssonm.advwidget.scrollable", true);
		}
		return isScrollable;
	}

	// From framework version 5 the sizes are dimension resources; version 3 gives a span
	// directly or, for values above 4, an integer resource id.
	private int getCellSpan(ActivityInfo activityInfo, Resources widgetResources, boolean isDirectionHorizontal,
			float version, String v5PortKey, String v5LandKey, String v3Key, int defaultValue) {
		int result = defaultValue;
		Bundle metaData = activityInfo.metaData;
		if (version >= 5.0f) {
			// Dimensions come from the widget's resources in pixels and are rounded up; a missing
			// key or resource leaves -1, and since ceil(-1) is still -1 the default span is kept.
			int minPort = (int) Math.ceil(getDimenFromMetadata(metaData, widgetResources, v5PortKey, -1f));
			int minLand;
			if (mPortraitOnly) {
				minLand = minPort;
			} else {
				minLand = (int) Math.ceil(getDimenFromMetadata(metaData, widgetResources, v5LandKey, -1f));
			}
			if (minPort != -1 && minLand != -1) {
				if (isDirectionHorizontal) {
					result = getMinCellSpanWidth(minPort, minLand);
				} else {
					result = getMinCellSpanHeight(minPort, minLand);
				}
			}
		} else if (version >= 3.0f) {
			// metaData is non-null here because getVersion returns 0 without it. Values up to 4,
			// including 0 or negatives, are used as the span itself, while larger values are
			// looked up as integer resources and a failed lookup keeps the default.
			int value = metaData.getInt(v3Key, defaultValue);
			if (value > 4) {
				try {
					result = widgetResources.getInteger(value);
				} catch (Resources.NotFoundException e) {
					Log.w(TAG, "Resource not found for " + activityInfo.name + " : " + v3Key);
				}
			} else {
				result = value;
			}
		}
		return result;
	}

	/**
	 * Accepts a literal String or an Integer resource id; -1, a missing resource, a missing key or
	 * any other type gives the default, and getBooleanFromMetaData follows the same rules for
	 * Boolean values.
	 */
	private String getStringFromMetaData(Bundle metaData, Resources packageResources, String key, String defaultValue) {
		String result = defaultValue;
		Object value = metaData.get(key);
		if (value instanceof String) {
			result = (String) value;
		} else if (value instanceof Integer) {
			int resourceId = (Integer) value;
			if (resourceId != -1) {
				try {
					result = packageResources.getString(resourceId);
				} catch (Resources.NotFoundException e) {
					// Do nothing
				}
			}
		}
		return result;
	}

	private boolean getBooleanFromMetaData(Bundle metaData, Resources packageResources, String key,
			boolean defaultValue) {
		boolean result = defaultValue;
		Object value = metaData.get(key);
		if (value instanceof Boolean) {
			result = (Boolean) value;
		} else if (value instanceof Integer) {
			int resourceId = (Integer) value;
			if (resourceId != -1) {
				try {
					result = packageResources.getBoolean(resourceId);
				} catch (Resources.NotFoundException e) {
					// Do nothing
				}
			}
		}
		return result;
	}

	/**
	 * Only an int entry counts, because Bundle.getInt returns the -1 fallback for a missing key or
	 * a value of another type.
	 */
	private float getDimenFromMetadata(Bundle metaData, Resources packageResources, String key, float defaultValue) {
		float result = defaultValue;
		int id = metaData.getInt(key, -1);
		if (id != -1) {
			try {
				result = packageResources.getDimension(id);
			} catch (Resources.NotFoundException e) {
				// Do nothing
			}
		}
		return result;
	}

	private int getMinCellSpanWidth(float minWidthPort, float minWidthLand) {
		return getMinCellSpan(minWidthPort, minWidthLand,
				mResourceManager.getDimension(R.dimen.adv_widget_cell_width_port),
				mResourceManager.getDimension(R.dimen.adv_widget_cell_width_land));
	}

	private int getMinCellSpanHeight(float minHeightPort, float minHeightLand) {
		return getMinCellSpan(minHeightPort, minHeightLand,
				mResourceManager.getDimension(R.dimen.adv_widget_cell_height_port),
				mResourceManager.getDimension(R.dimen.adv_widget_cell_height_land));
	}

	/**
	 * Takes the larger ratio across both orientations and rounds it up: 250 px over a 100 px
	 * portrait cell is 2.5 and 300 px over a 160 px landscape cell is 1.875, so the span is
	 * ceil(2.5) = 3.
	 */
	private int getMinCellSpan(float minValuePort, float minValueLand, float cellSizePort, float cellSizeLand) {
		return (int) Math.ceil(Math.max(minValuePort / cellSizePort, minValueLand / cellSizeLand));
	}
}

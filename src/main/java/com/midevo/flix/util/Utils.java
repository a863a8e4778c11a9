package com.midevo.flix.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import java.util.Random;

public class Utils {

	private static final float[] RGB_TO_ALPHA = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
			0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.33333334f, 0.33333334f, 0.33333334f, 0.0f, 0.0f};
	private static final ViewGroup.LayoutParams sLayoutParamsWrapContent =
			new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
	private static final Random sRandom = new Random();

	/**
	 * Creates a bitmap from the view. The view is first measured with
	 * {@code Utils.measureView(view, widthMeasureSpec, heightMeasureSpec)}.
	 *
	 * @param view The view to draw to bitmap.
	 * @param widthMeasureSpec Max width argument for
	 * {@link #measureView(View, int, int)}.
	 * @param heightMeasureSpec Max height argument for
	 * {@link #measureView(View, int, int)}.
	 * @param padding The additional padding around the generated bitmap.
	 * @param config The bitmap config for the generated bitmap.
	 *
	 * @return A new bitmap containing the referenced view.
	 */
	public static Bitmap createBitmapFromView(final View view, final int widthMeasureSpec,
			final int heightMeasureSpec, final int padding, final Bitmap.Config config) {
		measureView(view, widthMeasureSpec, heightMeasureSpec);
		// Size is rounded up to an even number, e.g. 101 -> 102, and the view is laid out at that
		// size.
		final int width = roundUpToNearest(view.getMeasuredWidth(), 2);
		final int height = roundUpToNearest(view.getMeasuredHeight(), 2);

		final Bitmap bitmap = Bitmap.createBitmap(width + padding * 2, height + padding * 2,
				config);
		final Canvas canvas = new Canvas(bitmap);
		canvas.translate(padding, padding);
		view.layout(0, 0, width, height);
		view.draw(canvas);

		return bitmap;
	}

	public static Bitmap createBitmapFromDrawable(final Drawable drawable, final int width,
			final int height, final int padding, final Bitmap.Config config) {
		// -1 selects the drawable's intrinsic size for that dimension.
		final int drawableWidth = width == -1 ? drawable.getIntrinsicWidth() : width;
		final int drawableHeight = height == -1 ? drawable.getIntrinsicHeight() : height;

		final Bitmap bitmap = Bitmap.createBitmap(drawableWidth + padding * 2,
				drawableHeight + padding * 2, config);
		final Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(padding, padding, drawableWidth + padding, drawableHeight + padding);
		drawable.draw(canvas);

		return bitmap;
	}

	/**
	 * Measures the view using the specified max width and height. If a max
	 * width or height of -1 is supplied, the view's layout parameter for that
	 * dimension will be used (if width or height is >= 0), otherwise
	 * MeasureSpec.UNSPECIFIED will be used. In the case that a max width or
	 * height is 0 or less than -1, MeasureSpec.UNSPECIFIED will be used. In all
	 * other cases, MeasureSpec.AT_MOST is used.
	 *
	 * @param view The view to measure.
	 * @param maxWidth The max width to measure against.
	 * @param maxHeight The max height to measure against.
	 */
	public static void measureView(final View view, final int maxWidth, final int maxHeight) {
		measureView(view, maxWidth, maxHeight, false);
	}

	public static void measureView(final View view, final int maxWidth, final int maxHeight, final boolean forceSize) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp == null) {
			// Without layout params the view is measured as wrap_content; the shared instance is
			// then attached to the view.
			lp = sLayoutParamsWrapContent;
			view.setLayoutParams(lp);
		}
		final int widthMeasureSpec;
		final int heightMeasureSpec;
		if (maxWidth > 0) {
			if (forceSize) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);
			} else {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
			}
		} else if (maxWidth == -1 && lp.width >= 0) {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
		} else {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		if (maxHeight > 0) {
			if (forceSize) {
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);
			} else {
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
			}
		} else if (maxHeight == -1 && lp.height >= 0) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
		} else {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		view.measure(widthMeasureSpec, heightMeasureSpec);
	}

	public static float calculateScalingToFit(final float srcWidth, final float srcHeight,
			final float destWidth, final float destHeight, final boolean overflow) {
		final float scalingX = destWidth / srcWidth;
		final float scalingY = destHeight / srcHeight;

		return overflow ? Math.max(scalingX, scalingY) : Math.min(scalingX, scalingY);
	}

	public static int calculateSampleSizeToFit(final int srcWidth, final int srcHeight,
			final int destWidth, final int destHeight, final boolean overflow) {
		final float scaling = calculateScalingToFit(srcWidth, srcHeight, destWidth,
				destHeight, overflow);
		// Inverse scale truncated, e.g. scaling 0.3 -> 3; upscaling always gives 1.
		return scaling < 1.0f ? (int) (1.0f / scaling) : 1;
	}

	public static float linear(final float start, final float end, final float t) {
		return start + (end - start) * t;
	}

	public static float clamp(final float value, final float min, final float max) {
		if (value > max) {
			return max;
		} else if (value < min) {
			return min;
		} else {
			return value;
		}
	}

	public static boolean equals(final float value1, final float value2) {
		return Math.abs(value1 - value2) < 0.0001f;
	}

	public static boolean equals(final Object object1, final Object object2) {
		boolean result;
		// Objects of different classes are never equal here, even when their equals would say so.
		if (object1 == object2) {
			result = true;
		} else if (object1 != null && object2 != null
				&& object1.getClass() == object2.getClass()) {
			result = object1.equals(object2);
		} else {
			result = false;
		}
		return result;
	}

	public static int ceil(final float value) {
		// Adds just under 1 before truncating; non-positive values truncate toward zero, which
		// rounds up for negatives. Very small positive fractions below about 1e-7 give 0.
		return value > 0.0f ? (int) (value + 0.9999999) : (int) value;
	}

	public static int roundUpToNearest(final float value, final int multiple) {
		return ceil(value / multiple) * multiple;
	}

	public static class ColorUtils {

		public static int multiplyAlpha(final int color, final float alpha) {
			final int currAlpha = ((color >> 24) & 0xff);
			// The alpha byte is scaled and rounded, e.g. 255*0.5 -> 128, and the RGB bits are
			// kept; alpha above 1 can overflow into the sign bit.
			return (Math.round(currAlpha * alpha) << 24) | 0x00ffffff & color;
		}
	}
}

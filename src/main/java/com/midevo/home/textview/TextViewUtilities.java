package com.midevo.home.textview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Class with static methods for creating TextView instances.
 */
public class TextViewUtilities {
    /* Initialized once to reduce amount of allocated objects. */
    private static final ViewGroup.LayoutParams LAYOUT_PARAMS_WRAP_CONTENT = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    /**
     * Creates a single line TextView.
     * @param context Context of the TextView.
     * @param textSize Size of the text.
     * @return The TextView.
     */
    public static TextView createTextView(Context context, float textSize) {
        return createTextView(context, textSize, 1);
    }

    /**
     * Creates a TextView with the given line limit and a drop shadow.
     */
    public static TextView createTextView(Context context, float textSize, int maxLines) {
         return createTextView(context, textSize, maxLines, true);
    }

    /**
     * Creates a TextView with the given maximum number of lines.
     * @param context Context of the TextView.
     * @param textSize Size of the text.
     * @param maxLines Maximum number of lines.
     * @param showShadow Flag to show shadow
     * @return The TextView.
     */
    public static TextView createTextView(Context context, float textSize, int maxLines, boolean showShadow) {
        TextView textView = new TextView(context);
        // All views share one params instance; changing a view's params object in place would
        // affect every view created here.
        textView.setLayoutParams(LAYOUT_PARAMS_WRAP_CONTENT);
        textView.setTextColor(Color.WHITE);
        // Size is in raw pixels, so callers must scale for density themselves.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // A maxLines of 0 or less is treated as single line.
        if (maxLines > 1) {
            textView.setSingleLine(false);
            textView.setMaxLines(maxLines);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            textView.setSingleLine(true);
            // Single-line text keeps left gravity even in right-to-left layouts.
            textView.setGravity(Gravity.LEFT);
        }
        // Marquee only scrolls while the view is selected; otherwise the long text is cut off with
        // a fade at the edge.
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        textView.setHorizontalFadingEdgeEnabled(true);
        if (showShadow) {
            textView.setShadowLayer(2, 1, 1, Color.BLACK);
        }
        return textView;
    }

    /**
     * Creates a TextView.
     * @param context Context of the TextView.
     * @param text Text to be shown.
     * @param maxLines Maximum number of lines.
     * @param textColor Color of the text.
     * @param padding Text padding.
     * @return The TextView.
     */
    public static TextView createTextView(Context context, String text, float textSize, int maxLines, int textColor,
            Rect padding, Typeface font, int gravity) {
        TextView textView = new TextView(context);
        textView.setLayoutParams(LAYOUT_PARAMS_WRAP_CONTENT);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        if (maxLines > 1) {
            textView.setSingleLine(false);
            textView.setMaxLines(maxLines);
        } else {
            textView.setSingleLine(true);
        }
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        textView.setGravity(gravity);
        textView.setTextColor(textColor);
        // padding must not be null.
        textView.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        // Setting the typeface on the paint directly skips TextView's own font handling; a later
        // setTypeface call replaces it.
        textView.getPaint().setTypeface(font);
        textView.setText(text);
        return textView;
    }
}

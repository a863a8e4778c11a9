package com.midevo.home.presenter.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.Image;
import com.midevo.flix.components.Scene;
import com.midevo.flix.util.Utils;
import com.midevo.home.HomeApplication;
import com.midevo.home.R;
import com.midevo.home.resources.ResourceManager;

/**
 * The WidgetPlaceholderView is a Component drawn as a placeholder for a widget.
 * The placeholder is a rounded rectangle and a label worded by the label given
 * in the constructor is added by the view.
 * <p>
 * The size is set in {@link WidgetPlaceholderView#setSize(float, float)} by
 * subtracting the avg_widget_placeholder dimension specified in the current
 * resource configuration.
 * </p>
 */
public class WidgetPlaceholderView extends Component {

    private final Image mLabelView;
    private final int mCornerRadius;
    private final String mLabel;

    public WidgetPlaceholderView(Scene scene, String label) {
        super(scene);

        // Lets onDraw draw the rounded rectangle with this component's paint.
        prepareForDrawing();

        // Create name label view
        mLabelView = new Image(scene);
        addChild(mLabelView);

        mLabel = label;

        // Set color
        getPaint().setColor(0x99666666);

        mCornerRadius = scene.getContext().getResources()
                .getDimensionPixelSize(R.dimen.widget_placeholder_corner_radius);
    }

    /**
     * The placeholder margin is subtracted from both dimensions, so a value smaller than the
     * margin gives a negative size. The label bitmap is rebuilt on every call to fit the new width
     * and height.
     */
    @Override
    public void setSize(float width, float height) {
        Context context = getScene().getContext();
        ResourceManager rm = HomeApplication.getResourceManager(context);
        // Margin subtracted from the given size
        int placeholderMargin = rm.getDimensionPixelSize(R.dimen.avg_widget_placeholder);
        // Padding of the label
        int labelPadding = rm.getDimensionPixelSize(R.dimen.avg_widget_placeholder_text);

        // Casting to int truncates. For example, a height of 200.7 with a margin of 16 gives 184.
        int newHeight = (int) (height - placeholderMargin);
        int newWidth = (int) (width - placeholderMargin);

        super.setSize(newWidth, newHeight);

        // Create label bitmap
        TextView labelTextView = createTextView(context);
        labelTextView.setMaxHeight(newHeight);
        labelTextView.setPadding(labelPadding, labelPadding, labelPadding, labelPadding);
        // getWidth() here already returns the reduced width set just above, so the label fits
        // inside the rectangle.
        Bitmap labelBmp = Utils.createBitmapFromView(labelTextView, (int) getWidth(), -1, 1,
                Bitmap.Config.ARGB_4444);
        mLabelView.setBitmap(labelBmp);
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), mCornerRadius, mCornerRadius, getPaint());
    }

    private TextView createTextView(Context context) {
        TextView labelView = new TextView(context);
        labelView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        labelView.setTextColor(Color.BLACK);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Marquee ellipsizing with a fading edge shows overlong labels faded at the edge instead
        // of cut with an ellipsis.
        labelView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        labelView.setHorizontalFadingEdgeEnabled(true);
        labelView.setGravity(Gravity.CENTER);
        labelView.setText(mLabel);
        return labelView;
    }
}

/*
 * Builds a full-size overlay with a solid background, a centred icon and a multi-line,
 * centre-aligned message, with an optional button below the message. When added to a parent it
 * first sets the message's maximum width from the scene width and a resource factor, then places
 * every child at fixed fractions of its own height. The background swallows touch and hover events
 * inside its bounds, so input does not reach components beneath the overlay. setTutorialButton
 * only stores the reference: this class never adds the button as a child, and only a later
 * layout() call positions it.
 */
package com.midevo.home.tutorial.components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.Image;
import com.midevo.flix.components.Label;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.TouchArea;
import com.midevo.flix.components.util.Layouter;
import com.midevo.home.HomeApplication;
import com.midevo.home.R;
import com.midevo.home.resources.ResourceManager;

/**
 * Simple tutorial overlay with a background, an icon and a message.
 * An optional {@link TutorialButton} can be set to be placed below the message.
 */
public class SimpleTutorialOverlay extends Component {

    private TutorialButton mButton;
    private final Background mBackground;
    private final Image mIcon;
    private final Label mLabel;
    /**
     * Field initializers run after the super constructor and before the constructor body, so
     * mScene is already set when this reads its context.
     */
    private final ResourceManager mResourceManager = HomeApplication.getResourceManager(
            mScene.getContext());

    public SimpleTutorialOverlay(Scene scene, int iconResId, String text,
            int backgroundColorArgb) {
        super(scene);

        mBackground = new Background(mScene, backgroundColorArgb);
        addChild(mBackground);

        mIcon = new Image(mScene, iconResId);
        addChild(mIcon);

        mLabel = new Label(mScene, text);
        mLabel.setTextMaxLinesUnlimited();
        mLabel.setTextSizeSp(20.0f);
        mLabel.setSize(500.0f, 500.0f);
        mLabel.setLayoutAlignment(Layout.Alignment.ALIGN_CENTER);
        mLabel.setLayoutLineSpacing(1.0f, 10.0f);
        addChild(mLabel);
    }

    @Override
    public void onAddedTo(Component parent) {
        super.onAddedTo(parent);
        // Runs before layout() so the label has its width limit for the current scene width before
        // it is placed.
        updateConfiguration();
        layout();
    }

    private float getTextWidthFactor() {
        TypedValue value = new TypedValue();
        // Passing true resolves resource references, and getFloat only yields a meaningful value
        // when the resource holds a float.
        mResourceManager.getValue(R.dimen.text_width_factor, value, true);
        return value.getFloat();
    }

    public void setTutorialButton(TutorialButton button) {
        mButton = button;
    }

    public void updateConfiguration() {
        // Here we define the maximum width for the text.

        // Get the screen width factor
        float screenWidthFactor = getTextWidthFactor();
        // Get the width as a fraction of the scene width
        float width = mScene.getWidth() * screenWidthFactor;

        // Example: a scene width of 1080 with a factor of 0.8 gives a maximum text width of 864.
        mLabel.setTextMaxWidth(width);
    }

    public void layout() {
        setSizeToParent();
        mBackground.setSizeToParent();

        // Anchor fractions of the overlay height: with a height of 1920, the icon centre sits at
        // 489.6 and the label's top edge at 864, because its anchor y is 0 and the text grows
        // downward. The button centre sits at 1286.4.
        Layouter.place(mIcon, 0.5f, 0.5f, this, 0.5f, 0.255f);
        Layouter.place(mLabel, 0.5f, 0, this, 0.5f, 0.45f);

        if (mButton != null) {
            Layouter.place(mButton, 0.5f, 0.5f, this, 0.5f, 0.67f);
        }
    }

    /**
     * Fills its whole area with one ARGB colour and consumes input, and its alpha follows both
     * that colour and the component alpha.
     */
    private static class Background extends TouchArea {
        private final Paint mPaint;
        private final int mColorArgb;
        private final Rect mArea;

        public Background(Scene scene, int colorArgb) {
            super(scene);
            prepareForDrawing();
            mColorArgb = colorArgb;
            mPaint = getPaint();
            mPaint.setColor(mColorArgb);
            mArea = new Rect();
        }

        /**
         * Claims only touches inside its area, so touches outside can still go to other
         * components.
         */
        @Override
        public boolean onTouch(int type, boolean insideArea, float x, float y,
                MotionEvent event) {
            // Just consume the event
            return insideArea;
        }

        @Override
        public boolean onHover(int type, boolean hoverIn, float x, float y, MotionEvent event) {
            // Just consume the event
            return hoverIn;
        }

        @Override
        public void setAlpha(float alpha) {
            // The unsigned shift yields the colour's own alpha byte as 0 to 255 without sign
            // extension. That value is scaled by the component alpha: a colour alpha of 204 at
            // alpha 0.5 gives 102.
            int a = (int) (((mColorArgb >>> 24) * alpha));
            mPaint.setAlpha(a);
            super.setAlpha(alpha);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The rectangle is rebuilt on every draw so it follows size changes, and the width and
            // height are truncated to whole pixels.
            mArea.set(0, 0, (int) getWidth(), (int) getHeight());
            canvas.drawRect(mArea, mPaint);
        }
    }
}

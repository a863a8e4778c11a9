/*
 * Builds and lays out the delete area: a nine-patch background, plus a content group holding a
 * remove or cancel icon and a text label, placed over a drop zone sized to the area.
 * updateConfiguration runs when the view is added to a parent. It picks the area size for
 * landscape or portrait, refreshes the background, icon and label, and redoes the layout. show
 * repeats the icon, label and layout steps for the chosen remove or cancel mode, then animates the
 * view in. enter and exit switch a red tint on the icon and label, dropItem fades and shrinks a
 * dropped image, and hide animates the view out and leaves it invisible.
 */
package com.midevo.home.deletearea;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.util.TypedValue;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.Image;
import com.midevo.flix.components.Label;
import com.midevo.flix.components.NinePatchImage;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.util.ComponentAnimation;
import com.midevo.flix.components.util.Layouter;
import com.midevo.flix.util.Animation;
import com.midevo.home.HomeApplication;
import com.midevo.home.R;
import com.midevo.home.bitmap.IconUtilities;
import com.midevo.home.presenter.HomeAnimationUtils;
import com.midevo.home.resources.ResourceManager;
import com.midevo.home.util.LayoutUtils;

/**
 * View of the delete area: a background, a delete icon and a label around the drop zone.
 */
public class DeleteDropZoneView extends DeleteDropZoneViewBase {

    /**
     * Showing uses a decelerating curve and hiding an accelerating one.
     */
    private static final Interpolator SHOW_ANIM_INTERPOLATOR = HomeAnimationUtils
            .getDecelerateInterpolator();
    private static final Interpolator HIDE_ANIM_INTERPOLATOR = HomeAnimationUtils
            .getAccelerateInterpolator();
    /**
     * Public curve for the fade-and-shrink of a dropped item.
     */
    public static final Interpolator REMOVE_ANIMATION_INTERPOLATOR = new DecelerateInterpolator(
            1.5f);

    // Holds the delete icon and the label
    private final Component mContent;
    private final Image mDeleteIcon;
    private final NinePatchImage mBackground;
    private final Label mRemoveLabel;

    /**
     * Tallest icon allowed, in pixels; taller bitmaps are scaled down in updateDeleteIcon.
     */
    private final int mDeleteIconMaxHeight;
    /**
     * Used as the icon's right padding, which spaces it from the label placed to its right.
     */
    private final int mIconTextMargin;

    // Size of the delete area, set in updateConfiguration().
    private float mDeleteDropZoneWidth;
    private float mDeleteDropZoneHeight;

    /**
     * Created lazily by getColorFilter and shared by enter and the presenter's drag tint.
     */
    private ColorFilter mColorFilter;

    /**
     * Selects the cancel icon and label instead of the remove ones; only show sets it, and it
     * takes effect on the next icon and label update.
     */
    private boolean mShowCancel = false;

    /**
     * Read once in the constructor; when true, layout ends by mirroring the finished layout.
     */
    private boolean mUseLayoutDirectionRtl = false;

    public DeleteDropZoneView(Scene scene) {
        super(scene);
        ResourceManager rm = HomeApplication.getResourceManager(scene.getContext());

        // Check for layout direction flag
        mUseLayoutDirectionRtl = LayoutUtils.useRtlLayoutDirection(scene);
        TypedValue outValue = new TypedValue();
        rm.getValue(R.fraction.delete_area_float_unused, outValue, true);

        // Default images and sizes. Updated in updateConfiguration().
        mDeleteIconMaxHeight = rm.getDimensionPixelSize(R.dimen.delete_area_icon_max_height);
        mIconTextMargin = rm.getDimensionPixelSize(R.dimen.delete_area_icon_text_margin);
        mDeleteIcon = new Image(scene);
        mBackground = new NinePatchImage(scene, R.drawable.delete_area_background);
        mRemoveLabel = new Label(scene);
        mRemoveLabel.setTextSizeDimen(R.dimen.delete_area_text_size);
        int textColor = rm.getColor(R.color.delete_area_text_color);
        int textShadowColorArgb = rm.getColor(R.color.delete_area_text_shadow_color);
        mRemoveLabel.setTextColor(textColor);
        // A zero shadow colour means no shadow. Otherwise the top byte becomes the shadow alpha
        // and the low 24 bits its RGB; for example 0x80000000 gives 128 / 255, about 0.50, with a
        // black shadow.
        if (textShadowColorArgb != 0) {
            float alpha = (textShadowColorArgb >>> 24) / 255f;
            mRemoveLabel.setTextShadow(2.0f, 1.0f, 1.0f, alpha, (textShadowColorArgb & 0xFFFFFF));
        }
        // Icon and label share one group so they are sized and placed as a unit; the background is
        // added before that group.
        mContent = new Component(scene);
        mContent.addChild(mDeleteIcon);
        mContent.addChild(mRemoveLabel);
        addChild(mBackground);
        addChild(mContent);
    }

    @Override
    public void onAddedTo(Component parent) {
        // Each attach to a parent re-reads the sizes and redoes the whole layout.
        updateConfiguration();
    }

    @Override
    public void updateConfiguration() {
        Resources res = mScene.getContext().getResources();
        boolean useVerticalMode = LayoutUtils.useLandscapeLayout(mScene);
        // In landscape the area is a fixed block from the landscape dimensions; otherwise it spans
        // the full scene width with a fixed height.
        if (useVerticalMode) {
            mDeleteDropZoneWidth = res.getDimensionPixelSize(R.dimen.delete_area_width_landscape);
            mDeleteDropZoneHeight = res.getDimensionPixelSize(R.dimen.delete_area_height_landscape);
        } else {
            mDeleteDropZoneWidth = mScene.getWidth();
            mDeleteDropZoneHeight = res.getDimensionPixelSize(R.dimen.delete_area_height);
        }
        // The size fields must be set first, because background sizing and layout both read them.
        updateBackgroundIcon();
        updateDeleteIcon();
        updateLabels(useVerticalMode);
        layout(useVerticalMode);
    }

    private void updateBackgroundIcon() {
        mBackground.setNinePatchBitmap(R.drawable.delete_area_background);
        mBackground.setContentSize(mDeleteDropZoneWidth, mDeleteDropZoneHeight);
        mBackground.setVisible(true);
    }

    private void updateDeleteIcon() {
        Context context = mScene.getContext();
        ResourceManager rm = HomeApplication.getResourceManager(context);
        Bitmap bitmap = rm.getBitmap(mShowCancel ? R.drawable.delete_area_cancel_icon : R.drawable.delete_area_remove_icon);
        // Only the height is capped; the original width is passed on unchanged when the bitmap is
        // scaled.
        if (bitmap.getHeight() > mDeleteIconMaxHeight) {
            bitmap = IconUtilities.createSmallerBitmap(bitmap, bitmap.getWidth(), mDeleteIconMaxHeight);
        }
        mDeleteIcon.setBitmap(bitmap);
        mDeleteIcon.setPadding(0, 0, mIconTextMargin, 0);
    }

    private void updateLabels(boolean useVerticalMode) {
        // In landscape only the icon shows and the label is hidden.
        if (useVerticalMode) {
            mRemoveLabel.setVisible(false);
        } else {
            mRemoveLabel.setVisible(true);
            int strId = (mShowCancel ? R.string.delete_area_cancel_label : R.string.delete_area_remove_label);
            mRemoveLabel.setText(mScene.getContext().getResources(), strId);
        }
    }

    private void layout(boolean useVerticalMode) {
        if (useVerticalMode) {
            // In landscape the content group wraps just the icon. Otherwise the label is anchored
            // at its left middle to the icon's right middle, and the group then wraps both.
            Layouter.envelop(mContent, mDeleteIcon);
        } else {
            Layouter.place(mRemoveLabel, 0, 0.5f, mDeleteIcon, 1f, 0.5f);
            Layouter.envelopDescendants(mContent);
        }

        // The content is centred on this view, with the vertical anchor moved by the offset
        // fraction read on each layout.
        Layouter.place(mContent, 0.5f, 0.5f, this, 0.5f, 0.5f + getContentVerticalOffset());

        // The drop zone gets the area size and is centred on the background, whose content size is
        // the same, so the two cover the same region.
        mDropZone.setSize(mDeleteDropZoneWidth, mDeleteDropZoneHeight);
        Layouter.place(mDropZone, 0.5f, 0.5f, mBackground, 0.5f, 0.5f);

        // This view is wrapped around its children after all placement, and mirroring runs last so
        // it works on the final positions.
        Layouter.envelopDescendants(this);
        if (mUseLayoutDirectionRtl) {
            mirrorLayout();
        }
    }

    /**
     * Reads a fraction resource as a plain float; for example 0.1 moves the content anchor from
     * 0.5 to 0.6.
     */
    private float getContentVerticalOffset() {
        ResourceManager rm = HomeApplication.getResourceManager(mScene.getContext());
        TypedValue outValue = new TypedValue();
        rm.getValue(R.fraction.delete_area_content_vertical_offset, outValue, true);
        return outValue.getFloat();
    }

    /**
     * Tints the icon and label with the shared filter while an item is over the zone.
     */
    public void enter() {
        mRemoveLabel.getPaint().setColorFilter(getColorFilter());
        mDeleteIcon.getPaint().setColorFilter(getColorFilter());
    }

    /**
     * Clears the tint. There is no exit animation, so a given listener gets onStart and onFinish
     * at once, each with a null animation.
     */
    public void exit(Animation.Listener animationListener) {
        mRemoveLabel.getPaint().setColorFilter(null);
        mDeleteIcon.getPaint().setColorFilter(null);
        if (animationListener != null) {
            animationListener.onStart(null);
        }
        if (animationListener != null) {
            animationListener.onFinish(null);
        }
    }

    /**
     * With no bitmap nothing can animate, so the listener is called directly; the presenter relies
     * on it firing either way to finish the drop.
     */
    public void dropItem(Image dropItem, Animation.Listener dropAreaExitListener) {
        if (dropItem.getBitmap() != null) {
            ComponentAnimation animation = createFadeOutToPointAnimation(dropItem, getWorldX(),
                    getWorldY());
            if (dropAreaExitListener != null) {
                animation.addListener(dropAreaExitListener);
            }
            mScene.addTask(animation);
        } else if (dropAreaExitListener != null) {
            dropAreaExitListener.onStart(null);
            dropAreaExitListener.onFinish(null);
        }
    }

    /**
     * Over 300 ms, the image and its descendants fade from opaque to transparent while the image
     * shrinks to a quarter of its scale.
     */
    private ComponentAnimation createFadeOutToPointAnimation(Image dropItem, float x, float y) {
        ComponentAnimation animation = new ComponentAnimation(dropItem);
        animation.setDuration(300);
        animation.setInterpolator(REMOVE_ANIMATION_INTERPOLATOR);
        animation.setDescendantAlpha(1f, 0f);
        animation.setAlpha(1f, 0f);
        animation.setScaling(1f, 0.25f);

        return animation;
    }

    /**
     * The animation object is reused through reset. It waits 250 ms, then over 300 ms moves the
     * component from one height lower in Y to its current Y, stays fully opaque and stays visible
     * at the end.
     */
    public void show(ComponentAnimation animation, boolean showCancel) {
        mShowCancel = showCancel;

        boolean showHorizontal = LayoutUtils.useLandscapeLayout(mScene);
        updateDeleteIcon();
        updateLabels(showHorizontal);

        layout(showHorizontal);

        animation.reset();
        animation.setDelay(250);
        animation.setDuration(300);
        animation.setDescendantAlpha(1.0f, 1.0f);
        Component animatedComponent = animation.getComponent();
        animation.setY(animatedComponent.getY() - animatedComponent.getHeight(),
                animatedComponent.getY());
        animation.setInterpolator(SHOW_ANIM_INTERPOLATOR);
        animation.setVisibleOnStart(true);
        animation.setInvisibleOnEnd(false);
        mScene.addTask(animation);
    }

    /**
     * Starts at once and over 200 ms fades the descendants out while moving Y from its current
     * value to one height lower, then leaves the component invisible.
     */
    public void hide(ComponentAnimation animation) {
        animation.reset();
        animation.setDelay(0);
        animation.setDuration(200);
        animation.setDescendantAlpha(1.0f, 0.0f);
        Component animatedComponent = animation.getComponent();
        animation.setY(animatedComponent.getY(),
                animatedComponent.getY() - animatedComponent.getHeight());
        animation.setInterpolator(HIDE_ANIM_INTERPOLATOR);
        animation.setVisibleOnStart(true);
        animation.setInvisibleOnEnd(true);
        mScene.addTask(animation);
    }

    /**
     * A LightingColorFilter multiplies each channel by the first colour and then adds the second.
     * Green and blue are multiplied by zero and red is kept, then 0x44 is added to every channel,
     * so white becomes 0xFF4444, a red.
     */
    public ColorFilter getColorFilter() {
        if (mColorFilter == null) {
            mColorFilter = new LightingColorFilter(0xFFFF0000, 0xFF444444);
        }
        return mColorFilter;
    }

}

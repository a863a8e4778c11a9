package com.midevo.home.cui;

import android.graphics.Bitmap;
import android.graphics.ColorFilter;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.Image;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.accessibility.AccessibleButton;
import com.midevo.flix.components.accessibility.KeyboardFocusManager;
import com.midevo.home.presenter.view.ClickAnimation;
import com.midevo.home.presenter.view.ClickColorFilterCache;
import com.midevo.home.presenter.view.HomeAccessibleButton;

/**
 * Base view for one cell of a CUI grid: an icon image, a label image and an invisible accessible
 * button on top that turns press, release, cancel, click and long press into click animations and
 * listener calls.
 */
public abstract class CuiGridItemView extends Component implements KeyboardFocusManager.Focusable,
        ClickAnimation.ClickAnimationView {
    /**
     * Interface which describes the events from the CuiGridItemView.
     */
    public interface CuiGridItemEventListener {
        /**
         * Called when the CuiGridItem has been clicked
         *
         * @param item the item which has been clicked
         */
        void onGridItemClicked(CuiGridItem item);

        /**
         * Called when the CuiGridItem has been long pressed
         *
         * @param view the view which has been long pressed
         * @param x the x coordinate of the long press
         * @param y the y coordinate of the long press
         */
        void onGridItemLongPressed(CuiGridItemView view, float x, float y);
    }

    protected CuiGridItemEventListener mGridItemEventListener;
    protected CuiGridItem mCuiGridItem;
    protected Bitmap mIcon;
    protected final String mLabel;
    protected Bitmap mLabelBitmap;
    protected Image mIconView;
    protected Image mLabelView;
    protected AccessibleButton mButton;
    private ClickAnimation mClickAnim;
    private int mClickAlpha;

    /**
     * The label string is fixed for the life of the view; setLabel changes only the bitmap,
     * visibility and button description.
     */
    public CuiGridItemView(Scene scene, CuiGridItemEventListener gridItemEventListener,
            CuiGridItem cuiGridItem, Bitmap icon, String label, Bitmap labelBitmap) {
        super(scene);
        mGridItemEventListener = gridItemEventListener;
        mCuiGridItem = cuiGridItem;
        mIcon = icon;
        mLabel = label;
        mLabelBitmap = labelBitmap;

        // Set name and enable culling
        setName(label);
        setCullingEnabled(true);

        mButton = new HomeAccessibleButton(getScene()) {
            @Override
            public void onPress() {
                CuiGridItemView.this.animatePress();
            };

            @Override
            public void onRelease() {
                CuiGridItemView.this.animateRelease();
            };

            @Override
            public void onCancel() {
                CuiGridItemView.this.animateCancel();
            }

            @Override
            public void onClick(float x, float y) {
                CuiGridItemView.this.doClick();
            }

            @Override
            public void onLongPress(float x, float y) {
                CuiGridItemView.this.doLongPress(x, y);
            }
        };
        // Ends the press state when a long press fires, so the release animation runs before the
        // long-press callback goes on to the listener.
        mButton.setReleaseOnLongPress(true);
        // Keeps the keyboard focus manager from focusing the button by itself; focus reaches it
        // only through onKeyboardFocusEvent of this view.
        mButton.setProperty("KeyboardFocusManager.NotFocusable");
    }

    /**
     * Return the item corresponding to this view
     *
     * @return the grid item of this view
     */
    public CuiGridItem getCuiGridItem() {
        return mCuiGridItem;
    }

    /**
     * Lays out and scales the view for the given dimensions.
     *
     * @param width the given width.
     * @param height the given height.
     */
    public final void layout(int width, int height) {
        // Order matters: the size must be set before the child views exist, because setIcon and
        // setLabel call onLayout with getWidth and getHeight, and the click area is sized last
        // from the same values.
        setSize(width, height);
        setUpViews();
        onLayout(width, height);

        // Set up click area
        setUpClickArea();
    }

    /**
     * Implementing classes should position and size all their members in this method.
     *
     * @param width the width to scale the views for.
     * @param height the height to scale the views for.
     */
    protected abstract void onLayout(int width, int height);

    /**
     * Implementing classes should release all their members in this method.
     */
    public abstract void onRelease();

    /**
     * Requires setUpViews to have run, since mIconView is used unchecked. A null icon hides the
     * view and skips layout; a non-null icon triggers a full onLayout.
     */
    public void setIcon(Bitmap icon) {
        // Set the icon
        mIcon = icon;
        mIconView.setBitmap(mIcon);

        // Display or hide the view
        if (icon != null) {
            mIconView.setVisible(true);
            onLayout((int) getWidth(), (int) getHeight());
        } else {
            // Hide the icon
            mIconView.setVisible(false);
        }
    }

    /**
     * The label shows only when both the string and the bitmap are non-null; otherwise it is
     * hidden and the button description is left as it was.
     */
    public void setLabel(Bitmap labelBitmap, String label) {
        // Set the label
        mLabelBitmap = labelBitmap;
        mLabelView.setBitmap(labelBitmap);

        // Display or hide the view
        if (label != null && labelBitmap != null) {
            mLabelView.setVisible(true);
            onLayout((int) getWidth(), (int) getHeight());

            // Set label (description) on the button
            if (mButton != null) {
                mButton.setDescription(label);
            }
        } else {
            // Hide the label
            mLabelView.setVisible(false);
        }
    }

    /**
     * Release the CuiGridItemView
     */
    public final void release() {
        // Remove any animation from the click area
        removeClickAnimation();

        // Release the views
        // Label
        removeChild(mLabelView);
        mLabelView = null;

        // Icon
        removeChild(mIconView);
        mIconView = null;
        mIcon = null;

        // Click area
        removeChild(mButton);
        mButton = null;

        mGridItemEventListener = null;
        mCuiGridItem = null;

        onRelease();
    }

    @Override
    public boolean onKeyboardFocusEvent(KeyboardFocusManager source, int type, Component previous,
            int direction) {
        // Focus events are handled by the button
        return mButton != null ? mButton.onKeyboardFocusEvent(source, type, previous, direction) : true;
    }

    /**
     * Handle click actions
     */
    public final boolean doClick() {
        return doHandleClick();
    }

    /**
     * Long presses are dropped silently after release, when the listener is null.
     */
    private void doLongPress(float x, float y) {
        if (mGridItemEventListener != null) {
            mGridItemEventListener.onGridItemLongPressed(this, x, y);
        }
    }

    public Image getIcon() {
        return mIconView;
    }

    /**
     * Implemented by subclasses to handle the CuiGridItemView's click action.
     *
     * @return true if the click was passed on to a listener, false otherwise.
     */
    protected boolean doHandleClick() {
        if (mGridItemEventListener == null) {
            return false;
        } else {
            mGridItemEventListener.onGridItemClicked(mCuiGridItem);
            return true;
        }
    }

    /**
     * Creates new icon and label images on every call, so calling layout again adds another pair
     * of children.
     */
    protected void setUpViews() {
        Scene scene = getScene();

        // Set up icon view
        mIconView = new Image(scene);
        this.addChild(mIconView);

        // Set up label view
        mLabelView = new Image(scene);
        this.addChild(mLabelView);

        // Set values on all views that can change
        setIcon(mIcon);
        setLabel(mLabelBitmap, mLabel);
    }

    /**
     * Adds the button after the icon and label, so it is the last child and covers the whole cell.
     */
    private void setUpClickArea() {
        mButton.setSize(getWidth(), getHeight());
        mButton.setDescription(mLabel);
        addChild(mButton);
    }

    /**
     * Any running animation is cancelled and recycled first, so only one click animation is ever
     * held.
     */
    protected void animatePress() {
        removeClickAnimation();
        mClickAnim = ClickAnimation.obtainPressAnimation(this);
        mClickAnim.start();
    }

    protected void animateRelease() {
        removeClickAnimation();
        mClickAnim = ClickAnimation.obtainReleaseAnimation(this);
        mClickAnim.start();
    }

    protected void animateCancel() {
        removeClickAnimation();
        mClickAnim = ClickAnimation.obtainCancelAnimation(this);
        mClickAnim.start();
    }

    protected void setClickColorFilter(ColorFilter colorFilter) {
        if (mIconView != null) {
            mIconView.getPaint().setColorFilter(colorFilter);
        }
    }

    // ClickAnimationView start
    @Override
    public void setClickAlpha(int alpha) {
        // Skips work when the alpha has not changed. Zero or less clears the filter; a positive
        // value takes a cached filter for that alpha.
        if (mClickAlpha != alpha) {
            mClickAlpha = alpha;
            if (alpha > 0) {
                setClickColorFilter(ClickColorFilterCache.getColorFilter(alpha));
            } else {
                setClickColorFilter(null);
            }
        }
    }

    @Override
    public int getClickAlpha() {
        return mClickAlpha;
    }

    @Override
    public void onClickAnimationFinish() {
        // Assumes an animation is still held; a finish callback after removeClickAnimation has
        // cleared it would throw.
        mClickAnim.recycle();
        mClickAnim = null;
    }

    private void removeClickAnimation() {
        if (mClickAnim != null) {
            mClickAnim.cancel();
            mClickAnim.recycle();
            mClickAnim = null;
        }
    }

    @Override
    public void invalidate() {
        mScene.invalidateComponent(this);
    }
}

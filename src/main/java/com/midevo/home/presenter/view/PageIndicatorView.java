/*
 * Draws a row of page dots, one deselected and one selected image per page, and cross-fades
 * between neighbouring dots as a fractional page position moves. setNbrPages builds both rows and
 * hides every selected dot, then setIndicatorPosition shows and blends the two dots around the
 * position. Touches along the row are turned into a fractional page position and sent to the
 * listener as press, drag or release. With auto hide on, a delayed scheduler task starts a
 * spring-driven fade of the view's alpha, and touches are rejected while it is mostly faded.
 */
package com.midevo.home.presenter.view;

import android.view.MotionEvent;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.Image;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.TouchArea;
import com.midevo.flix.components.util.Layouter;
import com.midevo.flix.debug.Logx;
import com.midevo.flix.util.Scheduler;
import com.midevo.flix.util.SpringDynamics;
import com.midevo.flix.util.Utils;
import com.midevo.home.HomeApplication;

import java.util.List;

public class PageIndicatorView extends TouchArea {

    public static interface Listener {
        void onIndicatorPressed(float pos);

        void onIndicatorReleased(float pos);

        void onIndicatorDragged(float pos);
    }

    /**
     * The templates supply the bitmap for every dot and the sizes used for spacing, touch padding
     * and touch mapping.
     */
    protected final Image mDeselectedTemplate;

    protected final Image mSelectedTemplate;

    /**
     * Horizontal distance between dot origins: 1.5 times the dot width with tablet layout, 1.2
     * times otherwise.
     */
    protected final float mIconSpacing;

    /**
     * Equal to the dot height; calculateTouchPosition also subtracts it, so an x of this padding
     * plus half a dot width maps to page 0.
     */
    protected final float mTouchPaddingX;

    protected Component mDeselected;

    protected Component mSelected;

    protected int mNbrPages;

    protected boolean mAutoHide = false;

    /**
     * Spring whose value becomes the alpha of the view and its descendants; its target tells
     * animatePageIndicatorAlphaTo whether a fade is already heading there.
     */
    protected final SpringDynamics mFadeDynamics = new SpringDynamics();

    protected final FadeTask mFadeTask = new FadeTask();

    protected Listener mListener;

    /**
     * Page whose selected dot, together with the next page's, is currently shown;
     * Integer.MIN_VALUE means none, so the next setIndicatorPosition for a real page enters the
     * page-change branch.
     */
    protected int mPage = Integer.MIN_VALUE;

    protected float mIndicatorPosition = Float.NaN;

    /**
     * Created lazily by hidePageIndicator and reused so it can be removed from the scene before
     * being scheduled again.
     */
    protected Scheduler.Task mFadeOutTask;

    public PageIndicatorView(Scene scene, int deselectedImage, int selectedImage) {
        super(scene);
        mDeselectedTemplate = new Image(scene, deselectedImage);
        mSelectedTemplate = new Image(scene, selectedImage);
        mFadeDynamics.setSpring(100, 1);

        if (HomeApplication.useTabletLayout()) {
            mIconSpacing = mDeselectedTemplate.getWidth() * 1.5f;
        } else {
            mIconSpacing = mDeselectedTemplate.getWidth() * 1.2f;
        }

        mTouchPaddingX = mDeselectedTemplate.getHeight();
        float touchPaddingYTop = 0;

        if (HomeApplication.useTabletLayout()) {
            touchPaddingYTop = mDeselectedTemplate.getHeight() * 0.3f;
        }

        setTouchPadding(mTouchPaddingX, touchPaddingYTop, mTouchPaddingX, touchPaddingYTop);

        setTrackTouchDragging(true);
    }

    /**
     * Returns false and does nothing when the count is unchanged; otherwise it rebuilds both rows,
     * places dot i at i times mIconSpacing, sizes the containers to their children and returns
     * true.
     */
    public boolean setNbrPages(int nbrPages) {
        if (mNbrPages == nbrPages)
            return false;
        clear();
        mNbrPages = nbrPages;
        mDeselected = new Component(getScene());
        mSelected = new Component(getScene());

        for (int i = 0; i < nbrPages; i++) {
            float px = i * mIconSpacing;

            Image image = new Image(getScene(), mDeselectedTemplate.getBitmap());
            mDeselected.addChild(image);
            image.setPosition(px, 0);
            Layouter.snapToPixel(image);

            image = new Image(getScene(), mSelectedTemplate.getBitmap());
            mSelected.addChild(image);
            image.setPosition(px, 0);
            Layouter.snapToPixel(image);
        }

        Layouter.envelopDescendants(mDeselected);
        Layouter.envelopDescendants(mSelected);

        addChild(mDeselected);
        addChild(mSelected);

        Layouter.snapToPixel(mSelected);
        Layouter.envelopDescendants(this);

        // All selected dots start hidden, and the reset of mPage makes the next position call show
        // the right pair.
        List<Component> selectedList = mSelected.getChildrenSorted();
        if (selectedList != null) {
            for (Component c : selectedList) {
                c.setVisible(false);
            }
        }
        mPage = Integer.MIN_VALUE;
        mIndicatorPosition = Float.NaN;

        return true;
    }

    /**
     * Shows the selected dots of page floor(pos) and page+1 and splits alpha between selected and
     * deselected images. For pos 2.25, page 2 gets selected alpha 0.75 and deselected 0.25, while
     * page 3 gets selected 0.25 and deselected 0.75. Pages outside 0 to mNbrPages-1 are skipped,
     * so pos -0.5 only blends page 0, at half each.
     */
    public void setIndicatorPosition(float pos) {
        mIndicatorPosition = pos;
        int page = (int) Math.floor(pos);
        // When the pair changes, the old pair's selected dots are hidden and its deselected dots
        // restored to full alpha before the new pair is shown.
        if (page != mPage) {
            if (exists(mPage)) {
                mSelected.getChild(mPage).setVisible(false);
                mDeselected.getChild(mPage).setAlpha(1);
            }
            if (exists(mPage + 1)) {
                mSelected.getChild(mPage + 1).setVisible(false);
                mDeselected.getChild(mPage + 1).setAlpha(1);
            }
            if (exists(page)) {
                mSelected.getChild(page).setVisible(true);
            }
            if (exists(page + 1)) {
                mSelected.getChild(page + 1).setVisible(true);
            }
            mPage = page;
        }
        float f;
        if (exists(page)) {
            f = pos - page;
            mSelected.getChild(page).setAlpha(1 - f);
            mDeselected.getChild(page).setAlpha(f);
        }
        if (exists(page + 1)) {
            f = (page + 1) - pos;
            mSelected.getChild(page + 1).setAlpha(1 - f);
            mDeselected.getChild(page + 1).setAlpha(f);
        }
    }

    /**
     * Enable/disable auto hiding of the view.
     *
     * @param autoHide {@code true} to hide the page indicator, {@code false}
     *            otherwise.
     */
    public void setAutoHide(boolean autoHide) {
        mAutoHide = autoHide;
        if (mAutoHide) {
            hidePageIndicator(1000);
        } else {
            showPageIndicator();
        }
    }

    /**
     * Show the page indicator, if auto hiding of the page indicator has been
     * enabled.
     */
    public void showPageIndicatorIfAutoHidingIsEnabled() {
        if (mAutoHide) {
            showPageIndicator();
        }
    }

    /**
     * Hide the page indicator, if auto hiding of the page indicator has been
     * enabled.
     */
    public void hidePageIndicatorIfAutoHidingIsEnabled() {
        if (mAutoHide) {
            hidePageIndicator(1000);
        }
    }

    /**
     * Bounds check used before every child lookup, so out-of-range positions never index a missing
     * dot.
     */
    protected boolean exists(int page) {
        return page >= 0 && page < mNbrPages;
    }

    /**
     * Show the page indicator.
     */
    public void showPageIndicator() {
        if (mFadeOutTask != null) {
            getScene().removeTask(mFadeOutTask);
        }
        animatePageIndicatorAlphaTo(1);
    }

    /**
     * Hide the page indicator after delay.
     *
     * @param delay Hide the page indicator only after this delay in
     *            milliseconds.
     */
    public void hidePageIndicator(long delay) {
        if (mFadeOutTask == null) {
            mFadeOutTask = new Scheduler.Task() {

                @Override
                public boolean onUpdate(long time) {
                    animatePageIndicatorAlphaTo(0);
                    // Returning false, as FadeTask does once at rest, makes this a one-shot task.
                    return false;
                }
            };
        }
        // Removing first leaves only one pending fade-out, so repeated calls restart the delay; a
        // delay of zero or less starts the fade at once.
        getScene().removeTask(mFadeOutTask);
        if (delay > 0) {
            getScene().addDelayedTask(mFadeOutTask, delay, 0);
        } else {
            animatePageIndicatorAlphaTo(0);
        }
    }

    /**
     * Hide the page indicator.
     */
    public void hidePageIndicator() {
        hidePageIndicator(0);
    }

    protected void animatePageIndicatorAlphaTo(float alpha) {
        // A fade already aiming at this alpha is left running; otherwise the spring is reset and
        // retargeted, and its task is removed and re-added to the scene.
        if (!Utils.equals(mFadeDynamics.getTarget(), alpha)) {
            Scene scene = getScene();
            mFadeDynamics.reset();
            mFadeDynamics.setTarget(alpha);
            scene.removeTask(mFadeTask);
            scene.addTask(mFadeTask);
        }
    }

    /**
     * @see com.midevo.flix.components.TouchArea#onTouch(int, boolean, float,
     *      float, android.view.MotionEvent)
     */
    @Override
    public boolean onTouch(int type, boolean insideTouchableArea, float x, float y, MotionEvent event) {
        if (mAutoHide && getDescendantAlpha() < 0.3f) {
            // If we have auto-hide enabled and our current visibility is
            // less than 30% we always abort the touch gesture.
            abortTouchGesture();
            // Report the touch as outside the area
            return false;
        }
        // With no listener, the event is only reported as inside or outside the area.
        if ((mListener != null)) {
            float pos = calculateTouchPosition(x);

            // Types 0 and 15 are reported as a release, 1 as a press and 2 as a drag; anything
            // else is only logged.
            switch (type) {
                case 0:
                case 15:
                    mListener.onIndicatorReleased(pos);
                    break;
                case 1:
                    mListener.onIndicatorPressed(pos);
                    break;
                case 2:
                    mListener.onIndicatorDragged(pos);
                    break;
                default:
                    Logx.w("onTouch(): Unknown touch event: " + type);
            }
        }
        return insideTouchableArea;
    }

    /**
     * Maps x linearly onto 0 to mNbrPages-1, measured from the first dot's center. With 5 pages,
     * half-width 10, padding 20 and width 200, an x of 30 gives 0, 120 gives 2 and 210 gives 4;
     * results outside that range are not clamped. A single page always gives 0.
     */
    protected float calculateTouchPosition(float x) {
        float iconHalfWidth = mDeselectedTemplate.getWidth() * 0.5f;
        if (mNbrPages == 1) {
            return 0;
        }
        return (mNbrPages - 1) * (-iconHalfWidth - mTouchPaddingX + x) / (getWidth() - 2 * iconHalfWidth);
    }

    /**
     * @see com.midevo.flix.components.TouchArea#onHover(int, boolean, float,
     *      float, android.view.MotionEvent)
     */
    @Override
    public boolean onHover(int type, boolean insideTouchableArea, float x, float y, MotionEvent event) {
        return insideTouchableArea;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Each frame advances the spring and applies its value as the alpha of the view and its
     * descendants, invalidating the view and staying scheduled until the spring is at rest.
     */
    private class FadeTask implements Scheduler.Task {

        /**
         * @see com.midevo.flix.util.Scheduler.Task#onUpdate(long)
         */
        @Override
        public boolean onUpdate(long time) {
            boolean keepRunning = false;
            mFadeDynamics.update(time);
            setDescendantAlpha(mFadeDynamics.getValue());
            if (!mFadeDynamics.isAtRest()) {
                getScene().invalidateComponent(PageIndicatorView.this);
                keepRunning = true;
            }
            return keepRunning;
        }

    }
}

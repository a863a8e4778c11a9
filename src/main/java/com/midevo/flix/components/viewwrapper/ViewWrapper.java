package com.midevo.flix.components.viewwrapper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.ComponentTransform;
import com.midevo.flix.components.Scene;
import com.midevo.flix.components.TouchArea;
import com.midevo.flix.debug.FlixUsageWarnings;
import com.midevo.flix.util.Utils;

/**
 * Component which wraps an Android view.
 * <p></p>
 * The wrapped view is placed in a ViewWrapperContainer which is added to the view hierarchy of
 * the scene's ViewWrappersRoot. The view is drawn by the ViewWrapper, and touch and hover events
 * received by the ViewWrapper are forwarded to it in local coordinates.
 * <p></p>
 * While the ViewWrapper is invisible or culled, the wrapped view is set to INVISIBLE, unless
 * automatic visibility updates are disabled.
 * <p>
 * {@link ViewWrapper#setCachedDrawingEnabled(boolean)} can be used to render the wrapped view
 * through a hardware layer.
 */

/* IMPLEMENTATION DETAILS
 * ======================
 *
 * sLayerPaint
 * The paint used for the hardware layer of wrapped views with cached drawing enabled. It is
 * shared between all instances.
 */
public class ViewWrapper extends TouchArea {
    protected static Paint sLayerPaint;

    /* A reference to the wrapped view */
    protected final View mView;
    protected int mRequestedWidth, mRequestedHeight;
    protected boolean mAutoUpdateViewBounds;
    protected boolean mAlphaChanged;
    protected boolean mAutoUpdateViewVisibility;
    protected boolean mAutoUpdateViewHierarchy;
    protected boolean mCachedDrawingEnabled;


    /**
     * The ViewGroup holding the wrapped View. It is the one added to the view hierarchy of the
     * ViewWrappersRoot, and it reports invalidations of the wrapped View back to this ViewWrapper.
     * */
    protected final ViewWrapperContainer mContainer;

    /*
     * The current and the previous dirty area on screen
     */
    protected RectF mPrevDirty, mDirty;

    /* Flag used to update size on add by default */
    protected boolean mSetSizeOnAdd;

    public ViewWrapper(Scene scene, View view) {
        this(scene, view, -1, -1);
    }

    public ViewWrapper(Scene scene, View view, int width, int height) {
        this(scene, view, width, height, null);
    }

    public ViewWrapper(Scene scene, View view, float width, float height, ViewWrapperContainer container) {
        this(scene, view, Math.round(width), Math.round(height), container);
    }
    public ViewWrapper(Scene scene, View view, int width, int height, ViewWrapperContainer container) {
        super(scene);
        // A view already inside a ViewWrapperContainer belongs to another wrapper; this check runs
        // first so the message can name that wrapper instead of reporting a generic parent.
        if (view.getParent() instanceof ViewWrapperContainer) {
            throw new IllegalArgumentException("View already has a ViewWrapper: " + view +
                    ", wrapper: " + scene.getViewWrappersRoot().findViewWrapper(view));
        }
        if (view.getParent() != null) {
            throw new IllegalArgumentException("View already has a parent: " + view);
        }
        mView = view;
        mAutoUpdateViewVisibility = true;
        mAutoUpdateViewHierarchy = true;

        mRequestedWidth = width;
        mRequestedHeight = height;

        // An alpha set on the view before wrapping is flagged as changed, so the first onDraw
        // overwrites it with this component's alpha.
        if (mView.getAlpha() < 1.0f) {
            mAlphaChanged = true;
        }

        if (container != null) {
            mContainer = container;
        } else {
            mContainer = new ViewWrapperContainer(scene.getContext());
        }
        // The container always holds exactly this one view; its onMeasure and onLayout read only
        // child 0.
        mContainer.addView(view);
        // Must be set before any invalidation reaches the container, since invalidateChildInParent
        // calls straight into the wrapper.
        mContainer.setViewWrapper(this);

        mPrevDirty = new RectF();
        mDirty = new RectF();
        mSetSizeOnAdd = true;

        //Set the default value for whether we intercept touch move events or not when they are outside the viewport.
        setTrackTouchDragging(true);

        // Runs last, after mContainer, mDirty and mPrevDirty exist, so drawing setup never sees
        // unset fields.
        prepareForDrawing();
    }

    /**
     * Returns the underlying wrapped View.
     */
    public <T extends View> T getView() {
        return (T) mView;
    }

    /**
     * Enable or disable a hardware layer for the wrapped view.
     */
    public void setCachedDrawingEnabled(boolean enable) {
        // Only a real change of state touches the layer type, so repeated calls with the same
        // value do nothing to the view.
        if (enable && !mCachedDrawingEnabled) {
            // One Paint is created lazily and shared by every instance that enables cached
            // drawing.
            if (sLayerPaint == null) {
                sLayerPaint = new Paint();
            }
            mView.setLayerType(View.LAYER_TYPE_HARDWARE, sLayerPaint);
        } else if (!enable && mCachedDrawingEnabled) {
            mView.setLayerType(View.LAYER_TYPE_NONE, null);
        }
        mCachedDrawingEnabled = enable;
    }

    /**
     * Move the container along with the drawn position of the ViewWrapper when set to true.
     * Defaults to false.
     */
    public void setAutoUpdateViewBounds(boolean enable) {
        mAutoUpdateViewBounds = enable;

        // Remove eventually added translations from the view position.
        if (!enable) {
            // Translation is only written by onDraw while bounds tracking is on; resetting here
            // keeps a stale offset from being left on the container.
            mContainer.setTranslationX(0);
            mContainer.setTranslationY(0);
        }
    }

    /**
     * Add the ViewWrapper to the ViewWrappersRoot of the scene.
     * If the scene's ViewWrappersRoot has not yet been set up a warning will be shown.
     */
    public void addViewToHierarchy() {
        ViewWrappersRoot viewWrappersRoot = mScene.getViewWrappersRoot();
        if (viewWrappersRoot != null) {
            // The hierarchy flag is passed on so that wrappers with mAutoUpdateViewHierarchy off
            // are still registered for focus lookup without their container being added.
            viewWrappersRoot.addComponent(this, mAutoUpdateViewHierarchy);
        } else {
            FlixUsageWarnings.ViewWrapperWarnings.viewWrappersRootNotSetUp(this);
        }
    }

    /**
     * Remove the ViewWrapper from the ViewWrappersRoot of the scene.
     */
    public void removeViewFromHierarchy() {
        ViewWrappersRoot viewWrappersRoot = mScene.getViewWrappersRoot();
        if (viewWrappersRoot != null) {
            viewWrappersRoot.removeComponent(this, mAutoUpdateViewHierarchy);
        }
    }

    /**
     * Call this when the wrapped view requested layout to re-measure the container at its current size.
     */
    protected void handleOnMeasure() {
        // Re-measures at the last measured size with EXACTLY specs, so a layout request from the
        // view never changes the component's size.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(mContainer.getMeasuredWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(mContainer.getMeasuredHeight(), View.MeasureSpec.EXACTLY);
        mContainer.measure(widthSpec, heightSpec);
    }

    /**
     * Call this when the wrapped view requested layout to lay out the container.
     */
    protected void handleOnLayout() {
        mContainer.layout(0, 0, mContainer.getMeasuredWidth(), mContainer.getMeasuredHeight());
    }

    /**
     * Tell the scene that the area bound by this view and the previous area that was bound by
     * the view needs to be redrawn. A full redraw of the scene can be requested instead.
     */
    protected void invalidate(boolean fullInvalidate) {
        if (fullInvalidate) {
            // A full redraw makes the whole scene the previous dirty area, so the next partial
            // invalidate also repaints everything the view might have covered.
            mScene.invalidate();
            mPrevDirty.set(0f, 0f, mScene.getWidth(), mScene.getHeight());
        } else {
            ComponentTransform.calculateComponentBoundingRectOnScreen(this, mDirty);
            // The area redrawn is the union of the new and old bounds, so the spot the view moved
            // away from is cleared. Example: old 0,0,10,10 and new 5,0,15,10 give 0,0,15,10, and
            // the new bounds become the previous ones.
            if (!mDirty.equals(mPrevDirty)) {
                final float oldLeft = mDirty.left;
                final float oldTop = mDirty.top;
                final float oldRight = mDirty.right;
                final float oldBottom = mDirty.bottom;
                // The new bounds are saved before the union because union mutates mDirty in place.
                mDirty.union(mPrevDirty);
                mPrevDirty.set(oldLeft, oldTop, oldRight, oldBottom);
            }
            mScene.invalidate(mDirty);
        }
    }

    @Override
    public void onAddedTo(Component parent) {
        addViewToHierarchy();
        // With mSetSizeOnAdd off, the size requested at construction is kept but not applied when
        // added.
        if (mSetSizeOnAdd) {
            setSize(mRequestedWidth, mRequestedHeight);
        }
    }

    @Override
    public void onRemovedFrom(Component parent) {
        removeViewFromHierarchy();

    }

    /**
     * Sets the components size.
     * If either of the parameters are negative the size of the parameter for the ViewWrapper is
     * set to the size given by the contained ViewGroup.
     */
    @Override
    public void setSize(float width, float height) {
        // Negative values are kept as requested sizes; the component then takes the container's
        // measured size for that axis. Example: setSize(-1, 40) with a container measuring 120
        // wide gives a 120 by 40 component.
        mRequestedWidth = Math.round(width);
        mRequestedHeight = Math.round(height);
        Utils.measureView(mContainer, mRequestedWidth, mRequestedHeight,
                true);
        final int viewMeasuredWidth = mContainer.getMeasuredWidth();
        final int viewMeasuredHeight = mContainer.getMeasuredHeight();
        // Lays out at the origin; on-screen placement comes only from the translation in onDraw,
        // and only when bounds tracking is on.
        mContainer.layout(0, 0, viewMeasuredWidth, viewMeasuredHeight);
        super.setSize(
                (width < 0) ? mContainer.getMeasuredWidth() : width,
                (height < 0) ? mContainer.getMeasuredHeight() : height);
    }

    @Override
    protected void visibilityChanged(boolean visible) {
        super.visibilityChanged(visible);
        updateViewVisibility();
    }

    @Override
    protected void cullingChanged(boolean culled) {
        super.cullingChanged(culled);
        updateViewVisibility();
    }

    protected void updateViewVisibility() {
        // Hide the wrapped view while the ViewWrapper is invisible or culled
        if (mAutoUpdateViewVisibility) {
            // INVISIBLE rather than GONE keeps the view's layout and size, so showing it again
            // needs no re-measure.
            mView.setVisibility((mVisible && !mCulled) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Marks the alpha as changed so that it is applied to the wrapped view on the next draw.
     * */
    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        mAlphaChanged = true;
    }

    public void setSizeOnAdd(boolean setSizeOnAdd) {
        mSetSizeOnAdd = setSizeOnAdd;
    }

    @Override
    public boolean onTouch(int action, boolean selected, float localX, float localY, MotionEvent original) {
        if (original != null) {
            // The original event is copied before its location is rewritten, so the caller's event
            // keeps its coordinates; the copy is recycled after dispatch.
            MotionEvent fwdEvent = MotionEvent.obtain(original);
            fwdEvent.setLocation(localX, localY);
            boolean result = mView.dispatchTouchEvent(fwdEvent);
            fwdEvent.recycle();
            return result;
        }
        // Without a platform event there is nothing to forward; the selection state is returned as
        // the handled result.
        return selected;
    }

    @Override
    public boolean onHover(int action, boolean selected, float localX, float localY, MotionEvent original) {
        if (selected) {
            if (original != null) {
                MotionEvent fwdEvent = MotionEvent.obtain(original);
                fwdEvent.setLocation(localX, localY);
                // Codes 16, 17 and 18 are turned into hover exit, enter and move; any other code
                // keeps the action copied from the original event.
                switch (action) {
                    case 16:
                        fwdEvent.setAction(MotionEvent.ACTION_HOVER_EXIT);
                        break;
                    case 17:
                        fwdEvent.setAction(MotionEvent.ACTION_HOVER_ENTER);
                        break;
                    case 18:
                        fwdEvent.setAction(MotionEvent.ACTION_HOVER_MOVE);
                        break;
                }
                boolean result = mView.dispatchGenericMotionEvent(fwdEvent);
                fwdEvent.recycle();
                return result;
            }
        }
        return selected;
    }

    public void onViewWrapperFocusEvent(int type, ViewWrapper source, View view, int direction) {
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Apply a changed alpha to the wrapped view
        if (mAlphaChanged) {
            // The flag is cleared before use so the view's alpha is written once per change, not
            // on every frame.
            mAlphaChanged = false;
            mView.setAlpha(getAlpha());
        }

        // If autoUpdateViewBounds is enabled, we need to use translation to move the container as
        // specified by the ViewWrapper component's viewport.
        // Otherwise, just draw the child as we normally do.
        if (mAutoUpdateViewBounds) {
            // The container follows the drawn position so that the view's own coordinates, such as
            // focus rectangles, match where it appears.
            mContainer.setTranslationX(mDrawnLeft);
            mContainer.setTranslationY(mDrawnTop);
            mContainer.drawChild(canvas, mView);
        } else {
            mContainer.drawChild(canvas, mView);
        }
    }

    protected ViewGroup getContainer() {
        return mContainer;
    }


    public static class ViewWrapperContainer extends ViewGroup {
        /* This flag is set to true when someone calls invalidate on the ViewWrapperContainer, to signal that
          * the ViewWrapper needs to be invalidated in full instead of taking a shortcut. */
        private boolean mFullInvalidate;
        private ViewWrapper mViewWrapper;

        public ViewWrapperContainer(Context context) {
            super(context);
            // Drawing is done by the wrapper through drawChild, not by the normal view pass.
            setWillNotDraw(true);
            setWillNotCacheDrawing(true);
        }

        protected void setViewWrapper(ViewWrapper viewWrapper) {
            mViewWrapper = viewWrapper;
        }

        @Override
        public void invalidate() {
            super.invalidate();
            // Any direct invalidate of the container makes the next invalidation of the wrapper
            // repaint the whole scene instead of only the view's bounds.
            mFullInvalidate = true;
        }

        @Override
        public void invalidate(int l, int t, int r, int b) {
            super.invalidate(l, t, r, b);
            mFullInvalidate = true;
        }

        @Override
        public void invalidate(Rect dirty) {
            super.invalidate(dirty);
            mFullInvalidate = true;
        }

        /*****************************************************************
         * ViewGroup implementation
         ****************************************************************/

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            View plainChild = getChildAt(0);
            // The single child fills the whole area given to the container.
            plainChild.layout(l, t, r, b);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            View plainChild = getChildAt(0);
            plainChild.measure(widthMeasureSpec, heightMeasureSpec);
            // resolveSize keeps the child's size within the spec; with EXACTLY it returns the spec
            // size whatever the child measured.
            final int width = resolveSize(plainChild.getMeasuredWidth(), widthMeasureSpec);
            final int height = resolveSize(plainChild.getMeasuredHeight(), heightMeasureSpec);
            setMeasuredDimension(width, height);
        }

        /**
         * Draw a child of this container. Meant to be called by the host ViewWrapper.
         */
        protected void drawChild(Canvas canvas, View child) {
            drawChild(canvas, child, getDrawingTime());
        }

        @Override
        public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
            mViewWrapper.invalidate(mFullInvalidate);
            mFullInvalidate = false;
            // Returning null stops the invalidation from climbing further up the view hierarchy;
            // the scene is invalidated through the wrapper instead.
            return null;
        }

        protected ViewParent invalidateChildInParentFast(int left, int top, Rect dirty) {
            mViewWrapper.invalidate(mFullInvalidate);
            mFullInvalidate = false;
            return null;
        }
    }
}

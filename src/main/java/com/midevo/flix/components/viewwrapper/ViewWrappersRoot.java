package com.midevo.flix.components.viewwrapper;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.graphics.Canvas;
import android.view.FocusFinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import com.midevo.flix.debug.FlixUsageWarnings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * ViewWrapperRoot is the parent of all the wrapped views occurring in a Scene.
 * <p></p>
 * It keeps track of the ViewWrappers in the scene and handles focus between their views.
 */
public class ViewWrappersRoot {
    /* An interface to implement if you need to be notified of events related to focused ViewWrappers. */
    public interface ViewWrapperFocusListener {
        /**
         * Called with type 1 when a ViewWrapper gains focus, with the newly focused view.
         * Called with type 0 when focus is lost, with the view that lost focus.
         * Called with type 2 when focus moves within the focused ViewWrapper, with the newly
         * focused view.
         * Called with type 3 when focus is cleared, with the previously focused wrapped view.
         * The component is the ViewWrapper of the view, or null if none is found.
         */
        public void onViewWrapperFocusEvent(ViewWrappersRoot host, int type, ViewWrapper component, View view, int direction);
    }

    /**
     * This is the view that is attached to the view hierarchy.
     * Its only purpose is to provide the basis for the focus mechanism.
     */
    public class RootView extends ViewGroup {
        protected View mFocusedBaseView;
        protected boolean mReturnFocus;

        public RootView(Context context) {
            super(context);

            init();
        }
        private void init() {
            setWillNotDraw(true);
            setWillNotCacheDrawing(true);
            // Descendant focus starts blocked; it is only opened by setFocus, so wrapped views
            // cannot take focus by themselves.
            setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }

        /**
         * Set the focus in a view in the view hierarchy.
         * A null view clears and blocks focus.
         */
        protected boolean setFocus(View view, int direction) {
            if (view != null) {
                // Focus is unblocked just before the request; a failed request leaves descendants
                // focusable.
                setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
                final boolean result = view.requestFocus(direction);
                if (result) {
                    final View focusedView = findFocus();
                    // Stores the outermost wrapped view, not the leaf that has focus, so later
                    // searches can stay inside its container.
                    mFocusedBaseView = findWrappedView(focusedView);

                    notifyViewWrapperFocusEvent(1, focusedView, direction);
                }
                return result;
            } else {
                // The focused view is read before clearing, because findFocus returns null
                // afterwards.
                final View lastFocusedView = findFocus();
                clearAndBlockFocus();
                notifyViewWrapperFocusEvent(0, lastFocusedView, direction);
                return true;
            }
        }
        protected void focusLost() {
            // The field is copied first because clearAndBlockFocus sets it to null.
            final View lastFocusedWrappedBaseView = mFocusedBaseView;
            clearAndBlockFocus();
            notifyViewWrapperFocusEvent(3, lastFocusedWrappedBaseView, View.FOCUS_DOWN);
        }
        protected void returnFocus() {
            mReturnFocus = true;
        }
        private void clearAndBlockFocus() {
            blockFocus();
            super.clearFocus();
        }

        private void blockFocus() {
            setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            mFocusedBaseView = null;
        }

        /**
         * Returns the Flix wrapped view that parents the given view.
         */
        protected View findWrappedView(View view) {
            if (view != null) {
                ViewParent parent = view.getParent();
                // Climbs parents until a ViewWrapperContainer is reached; the view just below it
                // is the wrapped view. A chain that ends in null or in a non-View parent gives
                // null, and a null input gives null.
                while (!(parent instanceof ViewWrapper.ViewWrapperContainer)) {
                    if (parent != null) {
                        if (parent instanceof View) {
                            view = ((View) parent);
                            parent = view.getParent();
                        } else {
                            return null;
                        }
                    } else {
                        return null;
                    }
                }
            }
            return view;
        }

        @Override
        public View focusSearch(int direction) {
            View nextFocus;
            // While a wrapped view holds focus, the search is kept inside its container, so
            // directional keys never jump to another wrapper.
            if (mFocusedBaseView != null) {
                nextFocus = findNextFocusInFocusedBaseView(null, direction);
            } else {
                nextFocus = super.focusSearch(direction);
            }

            return handleFocusSearch(null, nextFocus, direction);
        }

        @Override
        public View focusSearch(View focused, int direction) {
            View nextFocus;
            if (mFocusedBaseView != null) {
                nextFocus = findNextFocusInFocusedBaseView(focused, direction);
            } else {
                nextFocus = super.focusSearch(focused, direction);
            }
            return handleFocusSearch(focused, nextFocus, direction);
        }

        private View findNextFocusInFocusedBaseView(View focused, int direction) {
            View nextFocus;
            // A search starting from a view outside the focused wrapped view finds nothing.
            if (mFocusedBaseView != null && (focused == null || mFocusedBaseView == findWrappedView(focused))) {
                // Search only within the container of the focused base view
                if (mFocusedBaseView.getParent() instanceof ViewWrapper.ViewWrapperContainer) {
                    ViewWrapper.ViewWrapperContainer container = (ViewWrapper.ViewWrapperContainer) mFocusedBaseView.getParent();
                    nextFocus = FocusFinder.getInstance().findNextFocus(container, focused, direction);
                } else {
                    nextFocus = null;
                }
            } else {
                nextFocus = null;
            }
            return nextFocus;
        }

        protected View handleFocusSearch(View focused, View nextFocus, int direction) {
            View newFocus;
            // A search that lands on the current view counts as no move and returns null without
            // notifying.
            if (focused == nextFocus) {
                newFocus = null;
            } else if (nextFocus == null) {
                // Focus is about to vanish, we'd better remove focus from stray views in hierarchy
                notifyViewWrapperFocusEvent(0, focused, direction);
                // Focus is blocked only when nothing still holds it and returnFocus was not
                // called; the returnFocus flag applies to one search only and is cleared either
                // way.
                if (!mReturnFocus && findFocus() == null) {
                    blockFocus();
                }
                mReturnFocus = false;
                newFocus = null;
            } else {
                View nextFocusBaseView = findWrappedView(nextFocus);
                // No base view is focused yet, take the new one
                if (mFocusedBaseView == null) {
                    mFocusedBaseView = nextFocusBaseView;
                    newFocus = nextFocus;
                    notifyViewWrapperFocusEvent(1, nextFocus, direction);
                } else if (nextFocusBaseView == mFocusedBaseView) {
                    // We're shifting focus within the same base view, tell the hierarchy
                    newFocus = nextFocus;
                    notifyViewWrapperFocusEvent(2, nextFocus, direction);
                } else {
                    // We're shifting focus across base views, focus is about to vanish
                    notifyViewWrapperFocusEvent(0, focused, direction);
                    if (!mReturnFocus && findFocus() == null) {
                        blockFocus();
                    }
                    mReturnFocus = false;
                    newFocus = null;
                }
            }
            return newFocus;
        }

        /*****************************************************************
         * No-View and ViewGroup implementations
         ****************************************************************/
        @Override
        public boolean isLayoutRequested() {
            // Always reporting no pending layout keeps requests from wrapped views from causing
            // relayouts of the outer hierarchy; measure and layout of wrappers are done in
            // onMeasure and onLayout below.
            return false;
        }
        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // Touch events are not dispatched to the wrapped views from here
            return false;
        }
        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            // Generic motion events are not dispatched to the wrapped views from here
            return false;
        }
        @Override
        protected void dispatchDraw(Canvas canvas) {
        }
        @Override
        public void draw(Canvas canvas) {
        }
        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            getViewTreeObserver().addOnGlobalFocusChangeListener(mGlobalFocusChangeListener);
        }
        @Override
        protected void onDetachedFromWindow() {
            getViewTreeObserver().removeOnGlobalFocusChangeListener(mGlobalFocusChangeListener);
            super.onDetachedFromWindow();
        }

        /**
         * Re-measure the ViewWrappers whose view has requested layout.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The map is guarded by its own lock; every access to it locks it the same way.
            synchronized (mViewWrapperMap) {
                for (Map.Entry<View, ViewWrapper> entry : mViewWrapperMap.entrySet()) {
                    View view = entry.getKey();
                    // Only wrappers whose view asked for layout are re-measured, each at its
                    // current size.
                    if (view.isLayoutRequested()) {
                        ViewWrapper wrapper = entry.getValue();
                        wrapper.handleOnMeasure();
                    }
                }
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        /**
         * Lay out the ViewWrappers whose view has requested layout.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            synchronized (mViewWrapperMap) {
                for (Map.Entry<View, ViewWrapper> entry : mViewWrapperMap.entrySet()) {
                    View view = entry.getKey();
                    if (view.isLayoutRequested()) {
                        ViewWrapper wrapper = entry.getValue();
                        wrapper.handleOnLayout();
                    }
                }
            }
        }
    }

    protected RootView mRootView;

    // Fast access to a view's owning Flix view to avoid traversing the hierarchy each time
    // when a ViewWrapper's focus status changes.
    protected HashMap<View, ViewWrapper> mViewWrapperMap = new HashMap<View, ViewWrapper>();

    protected ViewWrapperFocusListener mFocusListener;

    private ViewTreeObserver.OnGlobalFocusChangeListener mGlobalFocusChangeListener;

    public ViewWrappersRoot(Context context) {
        mRootView = new RootView(context);

        mGlobalFocusChangeListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
            @Override
            public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                // A null new focus means focus left the root; this clears state and reports type
                // 3.
                if (newFocus == null) {
                    clearFocus();
                }
            }
        };
    }

    /**
     * Add the view hierarchy to its parent view.
     */
    public void attachTo(ViewGroup parent) {
        parent.addView(mRootView);
    }

    /**
     * Remove the view hierarchy from its parent view.
     */
    public void detach() {
        if (mRootView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mRootView.getParent()).removeView(mRootView);
        }
    }

    /**
     * Add a ViewWrapper to the list of living ViewWrappers and, if requested, add its container
     * to the view hierarchy. Returns true if the container was added.
     */
    public boolean addComponent(ViewWrapper viewWrapper, boolean addViewToHierarchy) {
        View view = viewWrapper.getView();

        synchronized (mViewWrapperMap) {
            // The map is keyed by the wrapped view, so wrapping another view with the same wrapper
            // adds a second entry.
            mViewWrapperMap.put(view, viewWrapper);
        }

        // Clear the root namespace flag of app widget host views
        if (view instanceof AppWidgetHostView) {
            try {
                Method setIsRootNamespace = View.class.getDeclaredMethod("setIsRootNamespace", boolean.class);
                setIsRootNamespace.invoke(view, false);
            } catch (NoSuchMethodException e) {
                FlixUsageWarnings.PlatformWarnings.reflectionAccessFailed();
            } catch (IllegalAccessException e) {
                FlixUsageWarnings.PlatformWarnings.reflectionAccessFailed();
            } catch (InvocationTargetException e) {
                FlixUsageWarnings.PlatformWarnings.reflectionAccessFailed();
            }
        }

        if (addViewToHierarchy) {
            ViewGroup container = viewWrapper.getContainer();
            // A container that already has a parent is left where it is and false is returned.
            if (container.getParent() == null) {
                mRootView.addView(container);
                return true;
            }
        }
        return false;
    }

    /**
     * Remove a ViewWrapper from the list of living ViewWrappers and, if requested, remove its
     * container from the view hierarchy.
     */
    public void removeComponent(ViewWrapper viewWrapper, boolean removeViewFromHierarchy) {
        if (removeViewFromHierarchy) {
            ViewGroup container = viewWrapper.getContainer();
            // The container is removed before the map entry, so the view can still be looked up
            // while it leaves the hierarchy.
            mRootView.removeView(container);
        }
        synchronized (mViewWrapperMap) {
            mViewWrapperMap.remove(viewWrapper.getView());
        }
    }


    /**
     * Sets the focus to the given view wrapper.
     */
    public boolean focus(ViewWrapper viewWrapper, int direction) {
        View view = viewWrapper.getView();

        boolean success = mRootView.setFocus(view, direction);
        return success;
    }

    /**
     * Clears focus from the scene completely.
     */
    public void clearFocus() {
        mRootView.focusLost();
    }

    /**
     * Keeps focus from being blocked when the next focus search finds no view.
     */
    public void returnFocus() {
        mRootView.returnFocus();
    }

    /**
     * @param focusListener Add a listener to be notified of focus changes on ViewWrappers
     */
    public void setFocusListener(ViewWrapperFocusListener focusListener) {
        mFocusListener = focusListener;
    }

    /**
     * Returns the ViewWrapper whose wrapped view is the given view or contains it, or null.
     */
    public ViewWrapper findViewWrapper(View view) {
        synchronized (mViewWrapperMap) {
            // Maps any view, including one nested inside a wrapped view, to its wrapper; views
            // outside every wrapper give null.
            return mViewWrapperMap.get(mRootView.findWrappedView(view));
        }
    }

    protected void notifyViewWrapperFocusEvent(int type, View view, int direction) {
        // A null view sends no events at all. The listener is still called when no wrapper is
        // found, with a null component.
        if (view != null) {
            ViewWrapper component = findViewWrapper(view);
            if (component != null) {
                component.onViewWrapperFocusEvent(type, component, view, direction);
            }

            if (mFocusListener != null) {
                mFocusListener.onViewWrapperFocusEvent(this, type, component, view, direction);
            }
        }
    }
}

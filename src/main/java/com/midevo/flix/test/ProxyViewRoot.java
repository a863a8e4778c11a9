package com.midevo.flix.test;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.ComponentTransform;
import com.midevo.flix.components.Scene;

/**
 * Mirrors the visible components of a scene as plain views laid over them, so that view based
 * tools (instrumentation tests, injected touch, accessibility) can find them by content
 * description and act at their bounds. The proxies take no touch themselves: touch at a proxy
 * falls through to the scene view below. They are brought up to date before every draw.
 */
public class ProxyViewRoot extends FrameLayout implements ViewTreeObserver.OnPreDrawListener {

    /** Mask for components that take touch ({@link Scene.Touchable}). */
    public static final int TOUCHABLE = 1;
    /** Mask for components that show text ({@link Component.TextComponent}). */
    public static final int TEXT = 2;
    /** Mask for components that have a name. */
    public static final int NAMED = 4;

    private final Scene mScene;
    private final int mRequiredComponentTypes;
    private final RectF mBounds = new RectF();

    public ProxyViewRoot(Context context, Scene scene) {
        this(context, scene, TOUCHABLE | TEXT);
    }

    /**
     * @param requiredComponentTypes the kinds of components that get a proxy, a mask of
     * {@link #TOUCHABLE}, {@link #TEXT} and {@link #NAMED}
     */
    public ProxyViewRoot(Context context, Scene scene, int requiredComponentTypes) {
        super(context);
        mScene = scene;
        mRequiredComponentTypes = requiredComponentTypes;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered only while attached, so proxies are brought up to date only while the root is
        // in a window.
        getViewTreeObserver().addOnPreDrawListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onPreDraw() {
        // Proxies are reused by position in depth-first order. Those left past the last match are
        // removed from the end.
        int used = addProxies(mScene, 0);
        if (used < getChildCount()) {
            removeViews(used, getChildCount() - used);
        }
        // Returning true lets the draw go on.
        return true;
    }

    /** Gives the proxies from index used on to the matching components at and below component. */
    private int addProxies(Component component, int used) {
        // A hidden or culled component hides its whole subtree, so none of its descendants get
        // proxies.
        if (!component.isVisible() || component.isCulled()) {
            return used;
        }
        CharSequence description = getDescription(component);
        if (description != null) {
            View proxy = used < getChildCount() ? getChildAt(used) : null;
            if (proxy == null) {
                proxy = new View(getContext());
                // These are FrameLayout.LayoutParams, which the cast below depends on.
                addView(proxy, new LayoutParams(0, 0));
            }
            // The tag lets tools map a proxy back to its component.
            proxy.setTag(component);
            proxy.setContentDescription(description);
            ComponentTransform.calculateComponentBoundingRectOnScreen(component, mBounds);
            LayoutParams params = (LayoutParams) proxy.getLayoutParams();
            // Params are only set when they change, since setting them requests a new layout. The
            // int casts truncate toward zero.
            if (params.leftMargin != (int) mBounds.left || params.topMargin != (int) mBounds.top
                    || params.width != (int) mBounds.width()
                    || params.height != (int) mBounds.height()) {
                params.leftMargin = (int) mBounds.left;
                params.topMargin = (int) mBounds.top;
                params.width = (int) mBounds.width();
                params.height = (int) mBounds.height();
                proxy.setLayoutParams(params);
            }
            used++;
        }
        for (int i = 0; i < component.getNbrChildren(); i++) {
            used = addProxies(component.getChild(i), used);
        }
        return used;
    }

    /** The text, name or class of a matching component, or null if it gets no proxy. */
    private CharSequence getDescription(Component component) {
        int types = (component instanceof Scene.Touchable ? TOUCHABLE : 0)
                | (component instanceof Component.TextComponent ? TEXT : 0)
                | (component.getName() != null ? NAMED : 0);
        if ((types & mRequiredComponentTypes) == 0) {
            return null;
        }
        // Text wins whenever present, even when TEXT is not in the required mask. Under NAMED
        // alone, a named text component is still described by its text.
        if ((types & TEXT) != 0 && ((Component.TextComponent) component).getText() != null) {
            return ((Component.TextComponent) component).getText();
        }
        // Touchable components without text or name fall back to their class name.
        return component.getName() != null ? component.getName()
                : component.getClass().getSimpleName();
    }
}

package com.midevo.flix.components.accessibility;

import android.view.View;

import com.midevo.flix.components.Component;
import com.midevo.flix.components.ComponentListeners;
import com.midevo.flix.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Basic support for figuring out which component should be focused in response to keyboard arrow
 * input. Uses manually or automatically {@linkplain #add(Component) added} components to find
 * the next "focus".
 */
public class KeyboardFocusManager {
    
    /**
     * Event when the component has lost focus.
     */
    public static final int KEY_EVENT_LOST_FOCUS = 1;
    /**
     * Event when the component has gained focus.
     */
    public static final int KEY_EVENT_GAIN_FOCUS = 2;
    /**
     * Event when the focused component has been selected.
     */
    public static final int KEY_EVENT_HOLD_BEGIN = 4;
    /**
     * Event when the selected component has been activated.
     */
    public static final int KEY_EVENT_CLICK = 8;
    
    /**
     * Implemented by Components that can be focused.
     * <p>
     * Implementing this instead of adding {@link FocusHandler FocusHandlers} allows a component to
     * implement a "custom" behavior for itself, such as selecting an icon instead of the full item.
     * </p>
     */
    public static interface Focusable {

        /**
         * The event is the KEY_EVENT_XXX values specified in {@code KeyboardFocusManager}. If lost
         * focus is the previously focused view.
         * 
         * @param mgr The {@link KeyboardFocusManager} used for the event.
         * @param event The KEY_EVENT_XXX value.
         * @param focused The component itself.
         * @param fromDirection Direction where focus was moved from or {@code 0} if it
         *            was not relevant.
         * 
         * @return {@code true} if the event was consumed and the default handling should be skipped.
         */
        public boolean onKeyboardFocusEvent(KeyboardFocusManager mgr, int event, Component focused, int fromDirection);

    }
    
    /**
     * Implemented by components that are not {@link Focusable} themselves but handle being focused,
     * for example by focusing one of their children.
     */
    public static interface FocusDelegate {
        
        /**
         * @param mgr The {@link KeyboardFocusManager} used for the event.
         * @param fromDirection Direction where the focus came from.
         * 
         * @return {@code true} if the focus was successfully handled.
         */
        public boolean onDelegateKeyboardFocus(KeyboardFocusManager mgr, int fromDirection);
    }

    /**
     * A single handler for all focusable components, this object will get all focus events in the
     * same way that a focusable watches its own focus change, for example to change appearance / start some
     * animation.
     * 
     * <p>
     * Set using {@link KeyboardFocusManager#setDefaultFocusHandler(FocusHandler)}.
     * </p>
     * 
     * @see KeyboardFocusManager.Focusable
     */
    public static interface FocusHandler {
        /**
         * Event when the component receives focus, loses focus, is selected, or is activated.
         * The event value is the KEY_EVENT_XXX values specified in {@code KeyboardFocusManager}.
         * <p>
         * If lost focus is the previously focused view.
         * </p>
         * 
         * @param mgr The {@link KeyboardFocusManager} used for the event.
         * @param event The KEY_EVENT_XXX value.
         * @param component The component itself.
         * @param fromDirection Direction where focus was moved from or {@code 0} if it
         *            was not relevant.
         */
        void onKeyboardFocusEvent(KeyboardFocusManager mgr, int event, Component component, int fromDirection);
    }
    

    /**
     * Explicit neighbours per direction. Only getNext reads them, and add() stores a null entry,
     * so getNext falls back to the geometric search.
     */
    static class FocusProperties {
        WeakReference<Component> mNextLeft;
        WeakReference<Component> mNextRight;
        WeakReference<Component> mNextUp;
        WeakReference<Component> mNextDown;
    }

    protected FocusHandler mDefaultFocusEventHandler;
    /**
     * Weak keys let removed components be collected without an explicit remove().
     */
    protected WeakHashMap<Component, FocusProperties> mFocusables = new WeakHashMap<Component, FocusProperties>();
    protected WeakHashMap<Component, ComponentListeners.HierarchyChangeListener> mAutoAddChangeListeners = new WeakHashMap<Component, ComponentListeners.HierarchyChangeListener>();
    
    protected ArrayList<FocusHandler> mFocusListeners;

    protected WeakReference<Component> mFocused;
    protected WeakReference<Component> mLastFocused;
    protected WeakReference<Component> mSelected;

    /**
     * Only the full angle is stored; findClosest halves it for the scan.
     */
    protected float mAllowedAngle;
    protected float mAnglePenalty;
    protected boolean mAllowInvisible;
    protected int mHorizAlign;
    protected int mVertAlign;
    private boolean mFocusAllowed;
    
    
    public KeyboardFocusManager() {
        setAllowFocus(true);
        setAllowedAngle(120);
        setAnglePenalty(0.5f);
        
        setDefaultFocusHandler(new FocusHandler() {

            @Override
            public void onKeyboardFocusEvent(KeyboardFocusManager mgr, int event, Component component, int fromDirection) {
                KeyboardFocusManager.this.handleEventDefault(event, component, fromDirection);
            }
        });
    }

    /**
     * Sets the handler used for focus events that focusables don't consume.
     */
    public void setDefaultFocusHandler(FocusHandler handler) {
        mDefaultFocusEventHandler = handler;
    }

    public void add(Component component) {
        // A null value means no explicit neighbours. Adding a component again resets any
        // properties it had.
        mFocusables.put(component, null);
    }
    
    public void addFocusables(Component root) {
        // The NotFocusable property excludes only this component; its children are still scanned.
        if (root instanceof Focusable && !root.hasProperty("KeyboardFocusManager.NotFocusable")) {
            add(root);
        }            
        int nbrChildren = root.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            addFocusables(root.getChild(i));  
        }
    }

    public void removeFocusables(Component root) {
        // Unlike addFocusables, the NotFocusable property is not checked, which is harmless
        // because remove on an absent key does nothing.
        if (root instanceof Focusable) {
            remove(root);
        }
        int nbrChildren = root.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            removeFocusables(root.getChild(i));
        }
    }
    
    /**
     * Enables automatic adding of {@link Focusable Focusables} in the sub-hierarchy, 
     * as components below {@code subRoot} are added and removed dynamically.
     */    
    public void enableAutoAddFocusables(Component subRoot) {
        ComponentListeners.HierarchyChangeListener listener = new ComponentListeners.HierarchyChangeListener.Recursive() {
            
            @Override
            public void onComponentRemoved(Component component, Component removedFrom) {
                removeFocusables(component);
            }
            
            @Override
            public void onComponentAdded(Component component, Component addedTo) {
                addFocusables(component);
            }
        };
        subRoot.getListeners().addListener(listener);
        // Registering twice for the same subRoot replaces the map entry, but the earlier listener
        // stays attached to the component.
        mAutoAddChangeListeners.put(subRoot, listener);
    }
    
    public void remove(Component component) {
        mFocusables.remove(component);
    }
    
    /**
     * Sets whether a component may be focused while nothing is focused.
     */
    public void setAllowFocus(boolean allow) {
        mFocusAllowed = allow;
    }

    /**
     * Should be less than <em>180</em> degrees.
     * 
     */
    public void setAllowedAngle(float degrees) {
        mAllowedAngle = degrees;
    }

    /**
     * @param power Clamped to {@code [0, 1]}; higher values penalize candidates off the straight
     *            direction more. The default value is {@code 0.5}.
     */
    public void setAnglePenalty(float power) {
        power = Utils.clamp(power, 0, 1);
        // Maps [0, 1] onto [0, infinity). For example 0.5 gives 1/0.75 - 1 = 0.333, and 1 gives
        // infinity.
        mAnglePenalty = 1f / (1f - power * power) - 1f;
    }
    
    /**
     * Changes focus to the next component in the specified direction, i.e., to the right if
     * {@link View#FOCUS_RIGHT} is used.
     * 
     * @see #focus(Component, int)
     */
    public boolean focusNext(int direction) {
        // With focus disallowed and nothing focused, no search is done; an existing focus may
        // still move.
        if (mFocusAllowed || mFocused != null) {
            Component next = getNext(direction);
            return next != null ? focus(next, direction) : false;
        } else {
            return false;
        }
    }
    
    /**
     * Changes focus to the specified component, forwarding to {@link #focus(Component, int)}.
     * 
     * @see #focus(Component, int)
     */
    public boolean focus(Component component) {
        // Clearing with null is always allowed.
        return (mFocusAllowed || mFocused != null || component == null) ? focus(component, 0) : false;
    }

    /**
     * Changes focus to the specified component. Nulls are allowed even when focus is disabled.
     * 
     * @param component The component to focus, or {@code null} to clear all focus states.
     * @param fromDirection Direction where focus was moved from or {@code 0} if it
     *            was not relevant.
     * 
     * @return {@code true} if the focus changed.
     * 
     * @see #setAllowFocus(boolean)
     * @see Focusable
     */
    public boolean focus(Component component, int fromDirection) {
        if (mFocusAllowed || mFocused != null || component == null) {
            if (component != null && !(component instanceof Focusable)) {
                if (component instanceof KeyboardFocusManager.FocusDelegate) {
                    return ((KeyboardFocusManager.FocusDelegate)component).onDelegateKeyboardFocus(this, fromDirection);                    
                }
                // Not focusable, try the first focusable found in a depth first search of its children.
                return focus(findFirstFocusable(component), fromDirection);
            }
            Component current = getFocused();
            if (component != current) {
                if (current != null) {
                    // The current focus becomes the last focused.
                    mLastFocused = mFocused;
                }
                if (component != null) {
                    mFocused = new WeakReference<Component>(component);
                } else {
                    mFocused = null;                    
                }
                if (current != null) {
                    // LOST is sent before GAIN, with mFocused already updated, so handlers see the
                    // new focus.
                    notifyEventListeners(KEY_EVENT_LOST_FOCUS, current, fromDirection);
                }
                if (component != null) {
                    notifyEventListeners(KEY_EVENT_GAIN_FOCUS, component, fromDirection);
                }
                // Any focus change cancels a pending select(), so activate() then does nothing.
                mSelected = null; // Clear the current selection.
                return true;
            } 
        }
        return false;
    }

    /**
     * Null focus.
     * @see #focus(Component)
     */
    public void clearFocus() {
        focus(null);
    }
    
    public Component getFocused() {
        return mFocused != null ? mFocused.get() : null;
    }
    
    /**
     * The previous non null focus if any.
     */
    public Component getLastFocused() {
        return mLastFocused != null ? mLastFocused.get() : null;
    }

    /**
     * Useful upon returning to a screen if {@link #clearFocus()} was called.
     */
    public void setLastFocused(Component c) {
        mLastFocused = c != null ? new WeakReference<Component>(c) : null;
    }
    
    /**
     * Next component in the direction from the focused one.
     * 
     * @see #getNext(int, Component)
     */
    public Component getNext(int direction) {
        return getNext(direction, getFocused());
    }
    
    public Component getNext(int direction, Component from) {
        if (from != null) {
            FocusProperties fp = mFocusables.get(from);
            if (fp != null) {
                Component next = null;
                switch (direction) {
                    case View.FOCUS_LEFT: next = fp.mNextLeft != null ? fp.mNextLeft.get() : null; break;
                    case View.FOCUS_RIGHT: next = fp.mNextRight != null ? fp.mNextRight.get() : null; break;
                    case View.FOCUS_UP: next = fp.mNextUp != null ? fp.mNextUp.get() : null; break;
                    case View.FOCUS_DOWN: next = fp.mNextDown != null ? fp.mNextDown.get() : null; break;
                    default: 
                        break;
                }
                if (next != null) {
                    return next;
                }
            }
            return findClosest(direction, mAllowedAngle, from.getWorldX(), from.getWorldY(), from);
        } else {
            // With nothing focused, the search starts at the world origin with no exclusion and no
            // edge margin.
            return findClosest(direction, mAllowedAngle, 0, 0, null);
        }
    }
    
    /**
     * Recursively searches for the first focusable in the specified hierarchy, depth first.
     * 
     * @param c
     * @return Null if not found.
     */
    public Component findFirstFocusable(Component c) {
        if (!(c instanceof Focusable)) {
            int nbrChildren = c.getNbrChildren();
            for (int i = 0; i < nbrChildren; i++) {
                Component focusable = findFirstFocusable(c.getChild(i));
                if (focusable != null) {
                    return focusable;
                }
            }
            return null;            
        } else {
            return c;
        }
    }

    /**
     * Does an absolute search, ignoring the current focus location.
     */
    public Component findClosest(float focusX, float focusY) {
        // Direction 0 is a plain nearest search; the scan angle is ignored.
        return findClosest(0, 0, focusX, focusY, null);
    }
    
    /**
     * Selects the focused component.
     * 
     * <p>
     * The selection remains until an activation or until focus changes.
     * </p>
     * 
     * @see #getSelected()
     * @see #activate()
     */
    public void select() {
        Component focused = getFocused();
        if (focused != null) {
            mSelected = new WeakReference<Component>(focused);
            notifyEventListeners(KEY_EVENT_HOLD_BEGIN, focused, 0);
        }
    }
    
    /**
     * Returns the selected component or {@code null} if there's none.
     * 
     * @see #select()
     */
    public Component getSelected() {
        return mSelected != null ? mSelected.get() : null;
    }
    
    /**
     * Activates the selected component and clears the selection.
     * Will not do anything if nothing is selected.
     * 
     * @see #select()
     */
    public void activate() {
        Component previous = getSelected();
        if (previous != null) {
            mSelected = null;
            notifyEventListeners(KEY_EVENT_CLICK, previous, 0);
        }
    }

    protected Component findClosest(int direction, float scanAngle, float x, float y, Component source) {
        float scanSlope;
        scanAngle *= 0.5f;
        // Half the angle is clamped just below 90 degrees, because tan(90) is infinite. The
        // default 120 gives a 60 degree half-angle and a slope of about 1.73.
        if (scanAngle >= 90) {
            scanAngle = 89.99999f;
        } else if (scanAngle < 0) {
            scanAngle = 0;
        }
        scanSlope = (float)Math.tan(Math.toRadians(scanAngle));
        
        // When searching from a component, candidates must lie at least half a unit away
        // in the search direction.
        float edge = source != null ? 0.5f : 0;
        
        Component closest = null;
        float closestDistance = Float.POSITIVE_INFINITY;
        double closestCoordDif = 0;
        for (Map.Entry<Component, FocusProperties> entry : mFocusables.entrySet()) {
            Component c = entry.getKey();
            if (c != null && (c != source) && (mAllowInvisible || c.isVisible())) {
                float cx = c.getWorldX() - x;
                float cy = c.getWorldY() - y;
                float distance = (float)Math.sqrt(cx * cx + cy * cy);
                float adx = Math.abs(cx);
                float ady = Math.abs(cy);
                if (direction == 0) {
                    distance = onChangeDistance(direction, source, c, distance);
                    if (distance < closestDistance) {
                        closestDistance = distance;
                        closest = c;
                    }
                } else if (direction == View.FOCUS_LEFT && cx <= -edge 
                        || direction == View.FOCUS_RIGHT && cx >= edge ) {
                    // For a horizontal search the candidate must satisfy ady < adx * slope; with a
                    // slope of 1.73 an offset of (10, 17) passes and (10, 18) is dropped.
                    if (adx * scanSlope <= ady) {
                        continue;
                    }
                    // Penalize candidates that deviate further from the straight direction.
                    float deviationCoeff = ady / adx;
                    deviationCoeff = deviationCoeff * deviationCoeff * deviationCoeff * deviationCoeff;
                    // The penalty grows with the fourth power of the off-axis ratio. With a ratio
                    // of 0.5 and a penalty of 0.333, the distance is multiplied by 1.0208.
                    distance = distance *= 1 + mAnglePenalty * deviationCoeff;
                } else if (direction == View.FOCUS_UP && cy <= -edge
                        || direction == View.FOCUS_DOWN && cy >= edge ) {
                    if (ady * scanSlope <= adx) {
                        continue;
                    }
                    // Penalize candidates that deviate further from the straight direction.
                    float deviationCoeff = adx / ady;
                    deviationCoeff = deviationCoeff * deviationCoeff * deviationCoeff * deviationCoeff;
                    distance = distance *= 1 + mAnglePenalty * deviationCoeff;
                } else {
                    continue;
                }
                distance = onChangeDistance(direction, source, c, distance);
                // Candidates within one unit of the closest distance are ordered by their position
                // according to the alignment settings.
                double coordDif = mVertAlign * cy * 0x10000 + mHorizAlign * cx;
                // A candidate wins outright only if it is more than one unit closer. Within one
                // unit the lower coordDif wins, even if it is slightly farther.
                boolean equalDistance = distance < closestDistance - 1; 
                if (!equalDistance && distance < closestDistance + 1) {
                    equalDistance = coordDif < closestCoordDif;
                }
                if (equalDistance) {
                    closestDistance = distance;
                    closestCoordDif = coordDif;
                    closest = c;
                }
            }
        }
        return closest;
    }
    
    /**
     * Can be used to modify the distance used when searching for the closest component.
     * Components with smaller distances are preferred.
     */
    protected float onChangeDistance(int direction, Component from, Component to, float standardDistance) {
        return standardDistance;
    }
    
    public void handleEvent(int event, Component component, int fromDirection) {
        if (mDefaultFocusEventHandler != null) {
            mDefaultFocusEventHandler.onKeyboardFocusEvent(this, event, component, fromDirection);
        } else {
            handleEventDefault(event, component, fromDirection);
        }
    }
    
    public void handleEventDefault(int event, Component component, int fromDirection) {
        switch (event) {
            case KEY_EVENT_GAIN_FOCUS: 
            case KEY_EVENT_CLICK: 
                component.setBackgroundColor(0x7f003fff); 
                break;
            case KEY_EVENT_HOLD_BEGIN:
                component.setBackgroundColor(0xaf00afff);
                break;
            case KEY_EVENT_LOST_FOCUS: 
                component.setBackgroundColor(0x00000000); 
                break;
        }        
    }
    
    protected void notifyEventListeners(int event, Component c, int fromDirection) {
        // A Focusable returning true skips the default handling, but the registered focus
        // listeners are called either way.
        if (!(c instanceof Focusable) 
                || !((Focusable)c).onKeyboardFocusEvent(this, event, c, fromDirection)) {
            handleEvent(event, c, fromDirection);
        }
        int nbrListeners = mFocusListeners != null ? mFocusListeners.size() : 0;
        for (int i = 0; i < nbrListeners; i++) {
            // mFocusListeners is never created in this class, so no listeners are called unless it
            // is set from outside.
            mFocusListeners.get(i).onKeyboardFocusEvent(this, event, c, fromDirection);
        }
    }    
}

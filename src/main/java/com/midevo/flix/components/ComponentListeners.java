/*
 * Keeps four separate listener lists, one per kind of change, each paired with a count that every
 * add and remove sets again from the list's size. Each notify method walks one list by index and
 * calls the matching callback on every listener in the order they were added. All six kinds of
 * change share one list, so a ChangeListener hears every one of them. Hierarchy notifications also
 * filter each listener by whether the parent owns this listener set, unless the listener is
 * Recursive.
 */
package com.midevo.flix.components;

import java.util.ArrayList;

/**
 * The listeners of one component. Component keeps the counters in mind and only calls the notify
 * methods of a kind while listeners of that kind are registered.
 */
public class ComponentListeners {

    /**
     * Each count equals the size of its list after any add or remove, including a remove that
     * finds nothing, so reading the field gives the same answer as asking the list.
     */
    int mNbrChangeListeners;
    int mNbrHierarchyChangeListeners;
    int mNbrBoundsChangeListeners;
    int mNbrVisibilityChangeListeners;

    /**
     * The lists allow duplicates: a listener added twice hears each event twice, and a single
     * remove takes out only its first occurrence.
     */
    private final ArrayList<ChangeListener> mChangeListeners = new ArrayList<ChangeListener>();
    private final ArrayList<HierarchyChangeListener> mHierarchyChangeListeners =
            new ArrayList<HierarchyChangeListener>();
    private final ArrayList<BoundsChangeListener> mBoundsChangeListeners =
            new ArrayList<BoundsChangeListener>();
    private final ArrayList<VisibilityChangeListener> mVisibilityChangeListeners =
            new ArrayList<VisibilityChangeListener>();

    public void addListener(ChangeListener listener) {
        mChangeListeners.add(listener);
        mNbrChangeListeners = mChangeListeners.size();
    }

    public void removeListener(ChangeListener listener) {
        // ArrayList.remove matches by equals; removing a listener that is not registered leaves
        // the list and the count unchanged.
        mChangeListeners.remove(listener);
        mNbrChangeListeners = mChangeListeners.size();
    }

    public void addListener(HierarchyChangeListener listener) {
        mHierarchyChangeListeners.add(listener);
        mNbrHierarchyChangeListeners = mHierarchyChangeListeners.size();
    }

    public void removeListener(HierarchyChangeListener listener) {
        mHierarchyChangeListeners.remove(listener);
        mNbrHierarchyChangeListeners = mHierarchyChangeListeners.size();
    }

    public void addListener(BoundsChangeListener listener) {
        mBoundsChangeListeners.add(listener);
        mNbrBoundsChangeListeners = mBoundsChangeListeners.size();
    }

    public void removeListener(BoundsChangeListener listener) {
        mBoundsChangeListeners.remove(listener);
        mNbrBoundsChangeListeners = mBoundsChangeListeners.size();
    }

    public void addListener(VisibilityChangeListener listener) {
        mVisibilityChangeListeners.add(listener);
        mNbrVisibilityChangeListeners = mVisibilityChangeListeners.size();
    }

    public void removeListener(VisibilityChangeListener listener) {
        mVisibilityChangeListeners.remove(listener);
        mNbrVisibilityChangeListeners = mVisibilityChangeListeners.size();
    }

    void notifyNameChanged(Component component, String name) {
        // The loop reads the size and each element by index on every pass, so a listener may add
        // or remove listeners during dispatch without an exception. One added is called in the
        // same pass. Removing the current one shifts the next listener into index i, and that
        // listener is skipped.
        for (int i = 0; i < mChangeListeners.size(); i++) {
            mChangeListeners.get(i).onNameChanged(component, name);
        }
    }

    void notifyIdChanged(Component component, int id) {
        for (int i = 0; i < mChangeListeners.size(); i++) {
            mChangeListeners.get(i).onIdChanged(component, id);
        }
    }

    void notifyPropertySet(Component component, Object key, Object value) {
        for (int i = 0; i < mChangeListeners.size(); i++) {
            mChangeListeners.get(i).onPropertySet(component, key, value);
        }
    }

    void notifyPropertyRemoved(Component component, Object key, Object value) {
        for (int i = 0; i < mChangeListeners.size(); i++) {
            mChangeListeners.get(i).onPropertyRemoved(component, key, value);
        }
    }

    void notifyOrderSet(Component component, float order) {
        for (int i = 0; i < mChangeListeners.size(); i++) {
            mChangeListeners.get(i).onOrderSet(component, order);
        }
    }

    void notifyAlphaChanged(Component component, float alpha) {
        for (int i = 0; i < mChangeListeners.size(); i++) {
            mChangeListeners.get(i).onAlphaChanged(component, alpha);
        }
    }

    /**
     * Component bubbles hierarchy changes up to every ancestor: a Recursive listener hears them
     * all, a plain one only those of its own component's children.
     */
    void notifyComponentAdded(Component component, Component parent) {
        for (int i = 0; i < mHierarchyChangeListeners.size(); i++) {
            HierarchyChangeListener listener = mHierarchyChangeListeners.get(i);
            // If a child C is added to P, a plain listener on P's set is called. If a grandchild
            // is added to C and the event reaches P's set, the parent is C, so
            // C.mComponentListeners != this and only Recursive listeners on P are called.
            if (listener instanceof HierarchyChangeListener.Recursive
                    || parent.mComponentListeners == this) {
                listener.onComponentAdded(component, parent);
            }
        }
    }

    void notifyComponentRemoved(Component component, Component parent) {
        for (int i = 0; i < mHierarchyChangeListeners.size(); i++) {
            HierarchyChangeListener listener = mHierarchyChangeListeners.get(i);
            // This is the same filter as for additions, so a plain listener hears the removal of
            // exactly those children whose addition it heard.
            if (listener instanceof HierarchyChangeListener.Recursive
                    || parent.mComponentListeners == this) {
                listener.onComponentRemoved(component, parent);
            }
        }
    }

    void notifySizeChanged(Component component, float width, float height) {
        for (int i = 0; i < mBoundsChangeListeners.size(); i++) {
            mBoundsChangeListeners.get(i).onSizeChanged(component, width, height);
        }
    }

    void notifyVisibilityChanged(Component component, boolean visible) {
        for (int i = 0; i < mVisibilityChangeListeners.size(); i++) {
            mVisibilityChangeListeners.get(i).onVisibilityChanged(component, visible);
        }
    }

    void notifyCullingChanged(Component component, boolean culled) {
        for (int i = 0; i < mVisibilityChangeListeners.size(); i++) {
            mVisibilityChangeListeners.get(i).onCullingChanged(component, culled);
        }
    }

    /**
     * An implementation has to provide all six callbacks, since this interface has no adapter.
     */
    public interface ChangeListener {
        void onNameChanged(Component component, String name);

        void onIdChanged(Component component, int id);

        void onPropertySet(Component component, Object key, Object value);

        void onPropertyRemoved(Component component, Object key, Object value);

        void onOrderSet(Component component, float order);

        void onAlphaChanged(Component component, float alpha);
    }

    /**
     * Recursive has no methods of its own and is checked with instanceof at dispatch, so the class
     * of the listener decides whether it hears deeper changes, not how it was registered.
     */
    public interface HierarchyChangeListener {
        void onComponentAdded(Component component, Component parent);

        void onComponentRemoved(Component component, Component parent);

        /** Marks a listener that hears changes anywhere below its component. */
        interface Recursive extends HierarchyChangeListener {
        }
    }

    public interface BoundsChangeListener {
        void onSizeChanged(Component component, float width, float height);
    }

    /**
     * Visibility and culling changes go to the same list, so each listener gets both kinds of
     * callback.
     */
    public interface VisibilityChangeListener {
        void onVisibilityChanged(Component component, boolean visible);

        void onCullingChanged(Component component, boolean culled);
    }
}

package com.midevo.flix.components;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.DisplayMetrics;

import com.midevo.flix.debug.FlixUsageWarnings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Base implementation of a scene graph component.
 * <p>
 * A component is an object that can draw itself on a Canvas. You can implement your own
 * components by implementing the onDraw method. Various aspects of drawing can be adjusted per
 * component through the settings specific to a component. Components can contain child
 * components.
 * <p>
 * A component can be added to a scene hierarchy by adding it as a child to another component
 * ({@link #addChild(Component)}) that is in the scene hierarchy.
 */
@SuppressLint("WrongCall")
public class Component implements Iterable<Component> {

    protected Scene mScene;
    protected Component mParent;
    protected int mId = -1;
    protected String mName;
    protected float mX;
    protected float mY;
    protected float mZ;
    protected float mPivotX;
    protected float mPivotY;
    protected float mPivotZ;
    protected float mScalingX;
    protected float mScalingY;
    protected float mWidth;
    protected float mHeight;
    protected float mOrder;
    protected boolean mVisible;
    protected boolean mSetToVisible;
    protected boolean mCulled;
    protected RectF mInnerMargin;
    protected RectF mPadding;
    protected float mRotationX;
    protected float mRotationY;
    protected float mRotationZ;
    protected float mDescendantAlpha;

    protected ArrayList<Component> mChildren;
    protected Component[] mSorted;

    protected boolean mScaled;
    protected boolean mRotated;
    protected boolean mTransparent;

    protected int mProjection;
    protected Camera mCamera3d;

    protected boolean mHighQuality;
    protected int mDrawnLeft;
    protected int mDrawnTop;

    protected boolean mCullingEnabled;
    protected boolean mPreciseCulling;
    protected boolean mClippingEnabled;
    protected boolean mChildSortingEnabled;
    protected boolean mUserSetCullingArea;
    protected RectF mCullingArea;

    protected boolean mLayoutMirrored;
    protected boolean mPreventLayoutMirroring;
    protected boolean mAffectsDrawingState;

    protected boolean mKeepTransformMatrix;
    protected Matrix mTransformMatrix;

    protected HashMap<Object, Object> mProperties;

    protected Paint mPaint;
    protected Paint mBackgroundPaint;

    protected ComponentIterator<Component> mFastIterator;

    protected ComponentListeners mComponentListeners;

    protected ComponentDebug mDebug;



    /**
     * Constructs a component.
     *
     * @param scene
     *            the scene this component is part of
     */
    public Component(Scene scene) {
        mScene = scene;
        mPadding = new RectF();
        mSetToVisible = true;
        mVisible = true;
        // By default the position refers to the center of the component.
        mPivotX = 0.5f;
        mPivotY = 0.5f;
        mScalingX = 1;
        mScalingY = 1;
        mDescendantAlpha = 1;
        // A component counts as transparent until it gets a paint with non-zero alpha, so plain
        // containers never call onDraw.
        mTransparent = true;
        // Integer.MIN_VALUE marks that the component has never been drawn. See hasBeenDrawn.
        mDrawnLeft = Integer.MIN_VALUE;
        mDrawnTop = Integer.MIN_VALUE;
    }

    /**
     * Returns the scene this component is part of.
     *
     * @return the scene this component is part of, or {@code null} if it is not in a scene
     */
    public final Scene getScene() {
        return mScene;
    }

    /**
     * Sets a name of this component which will make it possible to find the component using
     * {@link #findByName(String)} instead of using {@link #findById(int)}.
     *
     * @param name
     *            the name for this component
     */
    public void setName(String name) {
        mName = name;

        // Notifications are gated on listener counts, so components without listeners do no extra
        // work.
        if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
            mComponentListeners.notifyNameChanged(this, name);
        }
    }

    /**
     * Returns the name of this component.
     *
     * @return the name of this component
     */
    public final String getName() {
        return mName;
    }

    /**
     * Sets an ID of this component. This is an alternative to setting a name.
     *
     * @param id
     *            the id for this component
     */
    public void setId(int id) {
        mId = id;

        if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
            mComponentListeners.notifyIdChanged(this, id);
        }
    }

    /**
     * Returns the id of this component.
     *
     * @return the id of this component
     */
    public final int getId() {
        return mId;
    }

    /**
     * Adds a property to this component. Properties are key-value pairs that can be used to store
     * arbitrary user data on components without the need to subclass components. If the property
     * already exists, it will be replaced.
     *
     * @param key
     *            the key for this property
     */
    public void setProperty(Object key) {
        setProperty(key, null);
    }

    /**
     * Adds a property to this component. Properties are key-value pairs that can be used to store
     * arbitrary user data on components without the need to subclass components. If the property
     * already exists, it will be replaced.
     *
     * @param key
     *            the key for this property
     * @param value
     *            the value for this property
     */
    public void setProperty(Object key, Object value) {
        if (mProperties == null) {
            mProperties = new HashMap<Object, Object>();
        }

        mProperties.put(key, value);

        if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
            mComponentListeners.notifyPropertySet(this, key, value);
        }
    }

    /**
     * Returns the property value for the specified key.
     *
     * @param key
     *            the property key
     * @return the property value, or {@code null} if it does not exist or if the value is set
     *         explicitly to {@code null}
     */
    public <T> T getProperty(Object key) {
        // Values stored as weak references are unwrapped, so a collected referent reads as null.
        return mProperties != null ? (T) getRefValue(mProperties.get(key)) : null;
    }

    /**
     * Returns the property value for the specified key.
     *
     * @param key
     *            the property key
     * @param def
     *            the value to return if the property does not exist
     * @return the property value, or the {@code def} value if the property does not exist
     */
    public <T> T getProperty(Object key, T def) {
        // A key stored with a null value returns null, not def.
        return mProperties != null && mProperties.containsKey(key) ? getProperty(key) : def;
    }

    /**
     * Checks if the specified property exists.
     *
     * @param key
     *            the property key
     * @return {@code true} if the property exists, {@code false} otherwise
     */
    public boolean hasProperty(Object key) {
        return mProperties != null && mProperties.containsKey(key);
    }

    /**
     * Removes the property with the specified key and returns the value for the property.
     *
     * @param key
     *            the property key to remove
     * @return the value of the removed property, or {@code null} if it did not exist, or if the
     *         value is {@code null}
     */
    public <T> T removeProperty(Object key) {
        Object value = null;

        if (mProperties != null && mProperties.containsKey(key)) {
            // The removed value is unwrapped as in getProperty before listeners see it.
            value = getRefValue(mProperties.remove(key));

            if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
                mComponentListeners.notifyPropertyRemoved(this, key, value);
            }
        }

        return (T) value;
    }

    // Unwraps values stored as weak references
    private Object getRefValue(Object value) {
        return value instanceof WeakReference ? ((WeakReference) value).get() : value;
    }

    /**
     * Adds a child at the first position. Subsequent children will be drawn on top of this child.
     *
     * @param child
     *            the component to add
     *
     * @see #addChild(Component)
     * @see #addChildAfter(Component, Component)
     * @see #addChildAt(int, Component)
     */
    public void addChildFirst(Component child) {
        addChildAt(0, child);
    }

    /**
     * Adds a child after another child.
     *
     * @param after
     *            the component whose child to add will be added after in the list of children
     * @param child
     *            the component to add
     * @return {@code true} if {@code after} was found and {@code child} added, {@code false}
     *         otherwise
     *
     * @see #addChild(Component)
     * @see #addChildFirst(Component)
     * @see #addChildAt(int, Component)
     */
    public boolean addChildAfter(Component after, Component child) {
        if (mChildren != null) {
            int index = mChildren.indexOf(after);
            if (index != -1) {
                addChildAt(index + 1, child);
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a child at the specified index. Child layer order for drawing can be adjusted by adding
     * a child at a position after its siblings, which will cause it to render over them, if it
     * overlaps with the siblings. If at the same position as another child, the later added child
     * will render above the earlier added child.
     *
     * @param index
     *            the index at which to position the child
     * @param child
     *            the component to add
     *
     * @see #addChild(Component)
     * @see #addChildFirst(Component)
     * @see #addChildAfter(Component, Component)
     */
    public void addChildAt(int index, Component child) {
        if (child == null) {
            throw new IllegalArgumentException("Cannot add a null child." + print());
        }
        // A child must be detached first. Adding it twice, even to the same parent, throws.
        if (child.mParent != null) {
            throw new IllegalStateException("Component already has a parent." + print());
        }
        if (mChildren == null) {
            // The list is created lazily, so childless components hold no list.
            mChildren = new ArrayList<Component>(6);
        }

        // The index must be within 0..size, or the list throws before any hooks run.
        mChildren.add(index, child);
        childAdded(index, child);
    }

    /**
     * Adds a child. In the common case where components have subsequent layer order values or where
     * all children overlap each other, newly added children will render on top of any already added
     * children.
     *
     * @param child
     *            the component to add
     *
     * @see #addChildAfter(Component, Component)
     * @see #addChildAt(int, Component)
     * @see #addChildFirst(Component)
     */
    public void addChild(Component child) {
        if (child == null) {
            throw new IllegalArgumentException("Cannot add a null child." + print());
        }
        if (child.mParent != null) {
            throw new IllegalStateException("Component already has a parent." + print());
        }
        if (mChildren == null) {
            mChildren = new ArrayList<Component>();
        }

        mChildren.add(child);
        childAdded(mChildren.size() - 1, child);
    }

    /**
     * Removes the child at the specified index.
     *
     * @param index
     *            the index of the child to remove
     * @return the component that was removed
     *
     * @see #removeChild(Component)
     */
    public Component removeChildAt(int index) {
        assertHasChildren();

        Component child = mChildren.remove(index);
        childRemoved(index, child);
        return child;
    }

    /**
     * Removes the specified child.
     *
     * @param child
     *            the component to remove
     * @return the previous index of the child that was removed, or -1 if it did not exist
     *
     * @see #removeChildAt(int)
     */
    public int removeChild(Component child) {
        if (mChildren != null && child != null) {
            int index = mChildren.indexOf(child);
            if (index != -1) {
                mChildren.remove(index);
                childRemoved(index, child);
                return index;
            }
        }
        return -1;
    }

    /**
     * Replaces an existing child with another component.
     *
     * @param replace
     *           the child to replace
     * @param with
     *           the component replacing the child
     * @return {@code true} if {@code replace} was found and replaced, {@code false} otherwise
     *
     * @see #replaceChildAt(int, Component)
     */
    public boolean replaceChild(Component replace, Component with) {
        if (mChildren != null) {
            int index = mChildren.indexOf(replace);
            if (index != -1) {
                replaceChildAt(index, with);
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the component at the specified index with another component.
     *
     * @param index
     *           the index of the child to replace
     * @param with
     *           the component replacing the child
     * @return the previously held component
     *
     * @see #replaceChild(Component, Component)
     */
    public Component replaceChildAt(int index, Component with) {
        assertHasChildren();

        // The new component is set in place before the old one gets its removal callbacks. The new
        // one is not checked for an existing parent.
        Component child = mChildren.set(index, with);
        childRemoved(index, child);
        childAdded(index, with);
        return child;
    }

    /**
     * Removes all child components.
     */
    public void clear() {
        if (mChildren != null) {
            // Removing from the end keeps the indices valid for the remaining children and passes
            // each one its true former index.
            for (int i = mChildren.size() - 1; i >= 0; i--) {
                Component child = mChildren.remove(i);
                childRemoved(i, child);
            }

            // The list is dropped, so hasChildren and the iterator treat this like a
            // never-populated component.
            mChildren = null;
        }
    }

    /**
     * Removes all descendants of this component and their descendants.
     */
    public void clearAllDescendants() {
        if (mChildren != null) {
            for (int i = mChildren.size() - 1; i >= 0; i--) {
                Component child = mChildren.remove(i);
                childRemoved(i, child);
                // The child is detached before its own subtree is cleared, so hierarchy
                // notifications for the grandchildren go only to the child's own listeners.
                child.clearAllDescendants();
            }

            mChildren = null;
        }
    }

    /**
     * Removes this component from its parent, if any.
     *
     * @return {@code true} if the component has a parent and was removed, {@code false} otherwise
     */
    public boolean removeFromScene() {
        boolean removed = false;
        if (mParent != null) {
            mParent.removeChild(this);
            removed = true;
        }
        return removed;
    }

    /**
     * Invoked when a component was added to a parent component.
     * <p>
     * Override the public {@link #onAddedTo(Component)} method and not this method if you need to
     * be notified when the component is added to a parent component.
     *
     * @param index
     *            the index at which the child was added
     * @param child
     *            the component that was added
     *
     * @see #onAddedTo(Component)
     */
    protected void childAdded(int index, Component child) {
        // The index is not used here; subclasses may use it

        // Update the parent for the newly added child
        child.mParent = this;
        // Update the visible flag since children always are painted relative the parent
        child.updateVisibility();
        // Update culling
        child.updateCulling();
        // Notify child that is was added to a parent
        child.onAddedTo(this);

        componentAdded(child, this);
    }

    /**
     * Invoked when a component was removed from a parent component.
     * <p>
     * Override the {@link #onRemovedFrom(Component)} method and not this method if you need to be
     * notified when the component is removed from a parent component.
     *
     * @param index
     *            the index that the child had before it was removed
     * @param child
     *            the component that was removed
     *
     * @see #onRemovedFrom(Component)
     */
    protected void childRemoved(int index, Component child) {
        // The parent is cleared before recomputing, so the child becomes visible and unculled by
        // its own flags alone.
        child.mParent = null;
        // Update the visible flag since children always are painted relative the parent
        child.updateVisibility();
        // Update culling
        child.updateCulling();
        // Notify the child that it was removed from the parent
        child.onRemovedFrom(this);

        componentRemoved(child, this);
    }

    /**
     * Hierarchy notifications bubble to every ancestor, so a listener on the root sees changes
     * anywhere below.
     */
    protected void componentAdded(Component component, Component toParent) {
        if (mComponentListeners != null && mComponentListeners.mNbrHierarchyChangeListeners != 0) {
            mComponentListeners.notifyComponentAdded(component, toParent);
        }
        if (mParent != null) {
            mParent.componentAdded(component, toParent);
        }
    }

    protected void componentRemoved(Component component, Component fromParent) {
        if (mComponentListeners != null && mComponentListeners.mNbrHierarchyChangeListeners != 0) {
            mComponentListeners.notifyComponentRemoved(component, fromParent);
        }
        if (mParent != null) {
            mParent.componentRemoved(component, fromParent);
        }
    }

    /**
     * Returns the child at the specified index.
     *
     * @param index
     *            the index of the child to return
     * @return the child at the specified index
     */
    public Component getChild(int index) {
        assertHasChildren();
        return mChildren.get(index);
    }

    /**
     * Returns the index of the specified child.
     *
     * @param child
     *            the child whose index to return
     * @return the index of the specified child, or -1 if it is not a child of this component
     */
    public int getChildIndex(Component child) {
        return mChildren != null ? mChildren.indexOf(child) : -1;
    }

    /**
     * Finds a child or descendant that matches the specified name.
     *
     * @param name
     *            the name to find
     * @return the first component that matches the specified name, or {@code null} if no such
     *         component was found or the {@code name} parameter was {@code null}
     */
    public <T extends Component> T findByName(String name) {
        // Search is breadth-first per level: direct children are checked before descending, so a
        // shallow match wins over a deeper one found earlier in the list.
        if (name != null) {
            int nbrChildren = mChildren != null ? mChildren.size() : 0;

            // Try direct children first to match name
            Component child;
            for (int i = 0; i < nbrChildren; i++) {
                child = mChildren.get(i);
                if (name.equals(child.mName)) {
                    return (T) child;
                }
            }

            // Then if no direct child matches look recursively in children
            for (int i = 0; i < nbrChildren; i++) {
                child = mChildren.get(i).findByName(name);
                if (child != null) {
                    return (T) child;
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Finds a child or descendant that matches the specified id.
     *
     * @param id
     *            the id to find
     * @return the first component that matches the specified id, or {@code null} if no such
     *         component was found or the {@code id} parameter was {@code -1}
     */
    public <T extends Component> T findById(int id) {
        // -1 is the default id, so it is never searched for.
        if (id != -1) {
            int nbrChildren = mChildren != null ? mChildren.size() : 0;

            // Try direct children first to match id
            Component child;
            for (int i = 0; i < nbrChildren; i++) {
                child = mChildren.get(i);
                if (id == child.mId) {
                    return (T) child;
                }
            }

            // Then if no direct child matches look recursively in children
            for (int i = 0; i < nbrChildren; i++) {
                child = mChildren.get(i).findById(id);
                if (child != null) {
                    return (T) child;
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Returns whether this component has any children.
     *
     * @return {@code true} if this component has children, {@code false} otherwise
     */
    public boolean hasChildren() {
        return mChildren != null && !mChildren.isEmpty();
    }

    /**
     * Returns the number of children this component has.
     *
     * @return the number of children in this component
     */
    public int getNbrChildren() {
        return mChildren != null ? mChildren.size() : 0;
    }

    /**
     * Returns this component's parent component.
     *
     * @return the component that contains this component as a child
     */
    public final Component getParent() {
        return mParent;
    }

    /**
     * Checks if a component is a child of this component.
     *
     * @param component
     *            the component to check
     * @return {@code true} if {@code component} is a child of this component, {@code false}
     *         otherwise
     */
    public boolean hasChild(Component component) {
        return component.mParent == this;
    }

    /**
     * Checks if this component is a descendant of the specified component.
     *
     * @param component
     *            the component to check
     * @return {@code true} if {@code component} is an ancestor of this component, {@code false}
     *         otherwise
     */
    public boolean isDescendantOf(Component component) {
        Component parent = mParent;
        while (parent != null) {
            if (parent == component) {
                return true;
            } else {
                parent = parent.mParent;
            }
        }
        return false;
    }

    /**
     * Returns a list of the children of this component, sorted back to front by their order
     * value.
     * <p>
     * Use {@link #setSortingEnabled(boolean)} to adjust individual sorting on parents.
     *
     * @return a list of the children of this component, sorted back to front, or {@code null} if
     *         this component has no children
     */
    public List<Component> getChildrenSorted() {
        List<Component> result = null;
        if (mChildren != null) {
            // Sorting uses the shared scratch array, which is cleared again after copying.
            sortChildren();

            Component[] sorted = mSorted;
            int nbrChildren = mChildren.size();
            result = new ArrayList<Component>(nbrChildren);
            for (int i = 0; i < nbrChildren; i++) {
                result.add(sorted[i]);
            }

            // Clear the array to avoid leaking references
            Arrays.fill(mSorted, null);
        }
        return result;
    }

    /**
     * Sets the position of this component.
     *
     * @param x
     *            the x position of this component
     * @param y
     *            the y position of this component
     *
     * @see #setPosition(float, float, float)
     * @see #setPosition(float, float, float, float)
     */
    public void setPosition(float x, float y) {
        mX = x;
        mY = y;
    }

    /**
     * Sets the position of this component at the specified point inside the bounds of this
     * component. The default pivot point is (0.5, 0.5), the center of the component, for both
     * dimensions.
     *
     * @param x
     *            the x position of the point inside the component at this component's position
     * @param y
     *            the y position the point inside the component at this component's position
     * @param pivotX
     *            the x pivot point to used with the specified {@code x} coordinate, in range
     *            [0.0, 1.0]
     * @param pivotY
     *            the y pivot point to used with the specified {@code y} coordinate, in range
     *            [0.0, 1.0]
     *
     * @see #setPosition(float, float)
     * @see #setPosition(float, float, float)
     */
    public void setPosition(float x, float y, float pivotX, float pivotY) {
        // Converts a position given at another pivot into the stored pivot. For example, width
        // 100, stored pivot 0.5 and x = 0 at pivot 0 store mX = 50.
        mX = x - (pivotX - mPivotX) * getWidth();
        mY = y - (pivotY - mPivotY) * getHeight();
    }

    /**
     * Sets the 3D position of this component. X and Y are used for 2D projection, and z for 3D
     * projection.
     *
     * @param x
     *            the x position of this component
     * @param y
     *            the y position of this component
     * @param z
     *            the z position of this component
     *
     * @see #setPosition(float, float)
     * @see #setPosition(float, float, float, float)
     */
    public void setPosition(float x, float y, float z) {
        FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, x, y, z);
        mX = x;
        mY = y;
        mZ = z;
    }

    /**
     * Sets the x value of this component.
     *
     * @param x
     *            the x value to use
     */
    public void setX(float x) {
        FlixUsageWarnings.ComponentWarnings.assertLegalValue(this, x);
        mX = x;
    }

    /**
     * Sets the y value of this component.
     *
     * @param y
     *            the y value to use
     */
    public void setY(float y) {
        FlixUsageWarnings.ComponentWarnings.assertLegalValue(this, y);
        mY = y;
    }

    /**
     * Sets the z value of this component.
     *
     * @param z
     *            the z value to use
     */
    public void setZ(float z) {
        FlixUsageWarnings.ComponentWarnings.assertLegalValue(this, z);
        mZ = z;
    }

    /**
     * Offsets this component.
     *
     * @param dx
     *            the x offset to move
     * @param dy
     *            the y offset to move
     */
    public void move(float dx, float dy) {
        FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, dx, dy);
        mX += dx;
        mY += dy;
    }

    /**
     * Offsets this component on the z axis.
     *
     * @param dz
     *            the z offset to move
     */
    public void moveZ(float dz) {
        FlixUsageWarnings.ComponentWarnings.assertLegalValue(this, dz);
        mZ += dz;
    }

    /**
     * Offsets the children of this component.
     *
     * @param dx
     *            the x offset to move
     * @param dy
     *            the y offset to move
     */
    public void moveChildren(float dx, float dy) {
        FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, dx, dy);
        int nbrChildren = mChildren != null ? mChildren.size() : 0;
        for (int i = 0; i < nbrChildren; i++) {
            mChildren.get(i).move(dx, dy);
        }
    }

    /**
     * Offsets the children of this component on the z axis.
     *
     * @param dz
     *            the z offset to move
     */
    public void moveChildrenZ(float dz) {
        FlixUsageWarnings.ComponentWarnings.assertLegalValue(this, dz);
        int nbrChildren = mChildren != null ? mChildren.size() : 0;
        for (int i = 0; i < nbrChildren; i++) {
            mChildren.get(i).moveZ(dz);
        }
    }

    /**
     * Returns the x position of this component.
     *
     * @return the x position of this component
     */
    public float getX() {
        return mX;
    }

    /**
     * Returns the y position of this component.
     *
     * @return the y position of this component
     */
    public float getY() {
        return mY;
    }

    /**
     * Returns the z position of this component.
     *
     * @return the z position of this component
     */
    public float getZ() {
        return mZ;
    }

    /**
     * Returns the x value calculated from the pivot point. The result is an x position inside or
     * outside the component bounds.
     *
     * @param pivotX
     *            the x pivot point, in range [0.0, 1.0]
     * @return the x position inside or outside the component calculated from the passed pivot point
     */
    public float getPointX(float pivotX) {
        // This offset is relative to the position. With the default pivot, 0 gives -width/2 and 1
        // gives +width/2.
        return (pivotX - mPivotX) * getWidth();
    }

    /**
     * Returns the y value calculated from the pivot point. The result is a y position inside or
     * outside the component bounds.
     *
     * @param pivotY
     *            the y pivot point, in range [0.0, 1.0]
     * @return the y position inside or outside the component calculated from the passed pivot point
     */
    public float getPointY(float pivotY) {
        return (pivotY - mPivotY) * getHeight();
    }

    /**
     * Returns the x value calculated from the pivot point. The result is an x position inside or
     * outside the component bounds. An edge value of 1 measures within the padding, a value of 2
     * within the padding and the inner margin, and any other value uses the full bounds.
     *
     * @param pivotX
     *            the x pivot point, in range [0.0, 1.0]
     * @param edge
     *            the bounds to measure within
     * @return the x position inside or outside the component calculated from the passed pivot point
     */
    public float getPointX(float pivotX, int edge) {
        // For edges 1 and 2, offsets start from the outer left edge and step in past the padding,
        // and past the inner margin for edge 2, before applying the pivot across that narrower
        // width.
        float left = -mPivotX * getWidth(); // local left without any offsets
        if (edge == 2) {
            return left + mPadding.left + getInnerMargin().left + getWidth(2) * pivotX;
        } else if (edge == 1) {
            return left + mPadding.left + mWidth * pivotX;
        } else {
            return getPointX(pivotX);
        }
    }

    /**
     * Returns the y value calculated from the pivot point. The result is a y position inside or
     * outside the component bounds. An edge value of 1 measures within the padding, a value of 2
     * within the padding and the inner margin, and any other value uses the full bounds.
     *
     * @param pivotY
     *            the y pivot point, in range [0.0, 1.0]
     * @param edge
     *            the bounds to measure within
     * @return the y position inside or outside the component calculated from the passed pivot point
     */
    public float getPointY(float pivotY, int edge) {
        float top = -mPivotY * getHeight(); // local top without any offsets
        if (edge == 2) {
            return top + mPadding.top + getInnerMargin().top + getHeight(2) * pivotY;
        } else if (edge == 1) {
            return top + mPadding.top + mHeight * pivotY;
        } else {
            return getPointY(pivotY);
        }
    }

    /**
     * Returns the absolute x value.
     *
     * @return the absolute x value of this component, calculated by adding this component's x
     *         position with all the x positions of its ancestors
     */
    public float getWorldX() {
        return getWorldX(null);
    }

    /**
     * Returns the absolute y value.
     *
     * @return the absolute y value of this component, calculated by adding this component's y
     *         position with all the y positions of its ancestors
     */
    public float getWorldY() {
        return getWorldY(null);
    }

    /**
     * Returns the absolute z value.
     *
     * @return the absolute z value of this component, calculated by adding this component's z
     *         position with all the z positions of its ancestors
     */
    public float getWorldZ() {
        return getWorldZ(null);
    }

    /**
     * Returns the absolute x value up to the specified component.
     *
     * @param root
     *            the component to stop at
     * @return the x value of this component up to the specified root component, calculated by
     *         adding this component's x position with all the x positions of its ancestors until
     *         {@code root} is reached
     */
    public float getWorldX(Component root) {
        float x = this.mX;
        Component component = mParent;
        // A null root walks to the top. A root that is not an ancestor throws once the walk passes
        // the top.
        while (component != root) {
            if (component == null) {
                throw new IllegalArgumentException("Supplied root is not an ancestor of this"
                        + " component." + print());
            }
            x += component.mX;
            component = component.mParent;
        }
        return x;
    }

    /**
     * Returns the absolute y value up to the specified component.
     *
     * @param root
     *            the component to stop at
     * @return the y value of this component up to the specified root component, calculated by
     *         adding this component's y position with all the y positions of its ancestors until
     *         {@code root} is reached
     */
    public float getWorldY(Component root) {
        float y = this.mY;
        Component component = mParent;
        while (component != root) {
            if (component == null) {
                throw new IllegalArgumentException("Supplied root is not an ancestor of this"
                        + " component." + print());
            }
            y += component.mY;
            component = component.mParent;
        }
        return y;
    }

    /**
     * Returns the absolute z value up to the specified component.
     *
     * @param root
     *            the component to stop at
     * @return the z value of this component up to the specified root component, calculated by
     *         adding this component's z position with all the z positions of its ancestors until
     *         {@code root} is reached
     */
    public float getWorldZ(Component root) {
        float z = this.mZ;
        Component component = mParent;
        while (component != root) {
            if (component == null) {
                throw new IllegalArgumentException("Supplied root is not an ancestor of this"
                        + " component." + print());
            }
            z += component.mZ;
            component = component.mParent;
        }
        return z;
    }

    /**
     * Sets the width and height of this component. By default a component has a size of 0x0. Note
     * that padding affects size, and if not set to 0 will increase the size on each axis and side.
     *
     * @param width
     *            the new width of the component, in pixels
     * @param height
     *            the new height of the component, in pixels
     *
     * @see #setInnerMargin(RectF)
     * @see #setPadding(RectF)
     * @see #setScaling(float)
     */
    public void setSize(float width, float height) {
        FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, width, height);
        mWidth = width;
        mHeight = height;

        if (mComponentListeners != null && mComponentListeners.mNbrBoundsChangeListeners != 0) {
            mComponentListeners.notifySizeChanged(this, width, height);
        }
    }

    /**
     * Sets the width of this component, not affecting the height. This call has the same effect as
     * {@link #setSize(float, float)} with the same width and the existing height.
     *
     * @param width
     *            the new width for the component, in pixels
     *
     * @see #setSize(float, float)
     */
    public void setWidth(float width) {
        setSize(width, mHeight);
    }

    /**
     * Sets the size of this component to the combined bounds of its visible children. If this
     * component has no children, the size is set to 0x0.
     *
     * @param recursively
     *            if the size calculation should also include the descendants of the children
     *            instead of only the immediate children
     */
    public void setSizeToChildren(boolean recursively) {
        if (hasChildren()) {
            RectF r = measureBounds(false, true, recursively);
            setSize(r.width(), r.height());
        } else {
            setSize(0, 0);
        }
    }

    /**
     * Sets the size of this component to the size of its parent, without copying margins and
     * paddings.
     * <p>
     * See {@link #setSizeToParent(boolean)} for a method allowing copying margins and paddings from
     * the parent.
     *
     * @see #setSizeToParent(boolean)
     */
    public void setSizeToParent() {
        setSizeToParent(false);
    }

    /**
     * Sets the size of this component to the size of its parent. See
     * {@link #setSizeTo(Component, boolean)} for details about the arguments.
     *
     * @see #setSizeToParent()
     * @see #setSizeTo(Component)
     */
    public void setSizeToParent(boolean copyMarginsPaddings) {
        Component parent = getParent();
        if (parent == null) {
            throw new IllegalStateException("Trying to set size to parent, but component has"
                    + " no parent." + print());
        }
        setSizeTo(parent, copyMarginsPaddings);
    }

    /**
     * Sets the size of this component to the size of the specified component, without copying
     * margins and paddings.
     *
     * @param component
     *            the component to copy the size from
     *
     * @see #setSizeTo(Component, boolean)
     */
    public void setSizeTo(Component component) {
        setSizeTo(component, false);
    }

    /**
     * Sets the size of this component to the size of the specified component, with the options to
     * copy the margins and paddings from the source component.
     *
     * @param component
     *            the component to copy the size from
     * @param copyMarginsPaddings
     *            if margins and padding should be copied from the source component
     */
    public void setSizeTo(Component component, boolean copyMarginsPaddings) {
        if (component == null) {
            throw new IllegalStateException("Trying to set size to null component." + print());
        }
        setSize(component.getWidth(), component.getHeight());
        if (copyMarginsPaddings) {
            setInnerMargin(component.getInnerMargin());
            setPadding(component.getPadding());
        }
    }

    /**
     * Returns the component width, including the padding if it has been set.
     *
     * @return the component width, including the padding if it has been set
     *
     * @see #getWidth(int)
     */
    public final float getWidth() {
        // Padding adds to the size. Width 100 with padding 10 on each side reports 120.
        return mWidth + mPadding.left + mPadding.right;
    }

    /**
     * Returns the component height, including the padding if it has been set.
     *
     * @return the component height, including the padding if it has been set
     *
     * @see #getHeight(int)
     */
    public final float getHeight() {
        return mHeight + mPadding.top + mPadding.bottom;
    }

    /**
     * Returns the component width, with the option to limit the width to specific bounds. An edge
     * value of 1 returns the value without the padding, and a value of 2 returns the value without
     * the inner margin and the padding.
     *
     * @param edge
     *            the bounds to measure within
     * @return the width, within specific bounds depending on the edge
     */
    public float getWidth(int edge) {
        if (edge == 1) {
            return mWidth;
        } else if (edge == 2) {
            RectF innerMargin = getInnerMargin();
            // Edge 2 can go negative when margins exceed the inner width. It is not clamped.
            return mWidth - innerMargin.left - innerMargin.right;
        } else {
            return getWidth();
        }
    }

    /**
     * Returns the component height, with the option to limit the height to specific bounds. An
     * edge value of 1 returns the value without the padding, and a value of 2 returns the value
     * without the inner margin and the padding.
     *
     * @param edge
     *            the bounds to measure within
     * @return the height, within specific bounds depending on the edge
     */
    public float getHeight(int edge) {
        if (edge == 1) {
            return mHeight;
        } else if (edge == 2) {
            RectF innerMargin = getInnerMargin();
            return mHeight - innerMargin.top - innerMargin.bottom;
        } else {
            return getHeight();
        }
    }

    /**
     * Returns the visual current width of this component, including any scaling set. The padding is
     * also included.
     *
     * @return the transformed component width
     *
     * @see #getTransformedHeight()
     * @see #setScaling(float)
     */
    public final float getTransformedWidth() {
        return getWidth() * mScalingX;
    }

    /**
     * Returns the visual current height of this component, including any scaling set. The padding
     * is also included.
     *
     * @return the transformed component height
     *
     * @see #getTransformedWidth()
     * @see #setScaling(float)
     */
    public final float getTransformedHeight() {
        return getHeight() * mScalingY;
    }

    /**
     * Requests to make this component visible or not. If a parent component is not visible, this
     * component will not be visible either. If this component has children, calling this method on
     * the parent will ensure all children share the same visibility.
     *
     * @param visible
     *            {@code true} to make this component visible, {@code false} to make it invisible
     * @see #isSetToVisible()
     * @see #isVisible()
     */
    public void setVisible(boolean visible) {
        // Repeated calls with the same value do nothing and send no notifications.
        if (visible != mSetToVisible) {
            mSetToVisible = visible;
            updateVisibility();
        }
    }

    /**
     * Returns if this component has been made visible using the {@link #setVisible(boolean)} method.
     * The component might still be effectively invisible, for example if it has a parent that is
     * not visible.
     *
     * @see #isVisible()
     * @see #setVisible(boolean)
     */
    public final boolean isSetToVisible() {
        return mSetToVisible;
    }

    /**
     * Returns if this component is currently visible.
     *
     * @see #isSetToVisible()
     * @see #setVisible(boolean)
     */
    public boolean isVisible() {
        return mVisible;
    }

    /**
     * Invoked when a component's parent component has changed its visibility. Override the
     * {@link #visibilityChanged(boolean)} method and not this method if you need to be notified
     * when a parent component has changed its visibility.
     *
     * @see #visibilityChanged(boolean)
     */
    protected void updateVisibility() {
        // Calculate whether the child's visibility has changed
        boolean visible =
                mParent != null ? mSetToVisible && mParent.mVisible : mSetToVisible;
        if (visible != mVisible) {
            // Notify the child about the visibility change
            visibilityChanged(visible);
        }
    }

    /**
     * Invoked when the visibility of this component has changed or when a component's parent
     * component has changed its visibility.
     * <p>
     * Note: there is no way to find out if the visibility changing originated from this component
     * directly changing its visibility or from a parent changing its visibility.
     *
     * @param visible
     *            {@code true} if this component is currently visible, {@code false} otherwise
     *
     * @see #updateVisibility()
     */
    protected void visibilityChanged(boolean visible) {
        // Update the visible state of this component
        mVisible = visible;
        if (mComponentListeners != null && mComponentListeners.mNbrVisibilityChangeListeners != 0) {
            // Listeners are notified before the children update, so at that moment descendants
            // still report the old visibility.
            mComponentListeners.notifyVisibilityChanged(this, visible);
        }
        // Update the visible state for all children
        int nbrChildren = mChildren != null ? mChildren.size() : 0;
        for (int i = 0; i < nbrChildren; i++) {
            Component child = mChildren.get(i);
            // Children are updated directly from their own flag. Only children whose effective
            // state changes recurse.
            boolean childVisible = visible && child.mSetToVisible;
            if (childVisible != child.mVisible) {
                child.visibilityChanged(childVisible);
            }
        }
    }

    /**
     * Sets the order of this component, to adjust how this component is sorted in relation to its
     * siblings. The default value is 0.
     *
     * @param order
     *            the order, can be negative
     *
     * @see #setSortingEnabled(boolean)
     */
    public final void setOrder(float order) {
        mOrder = order;

        if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
            mComponentListeners.notifyOrderSet(this, order);
        }
    }

    /**
     * Sets whether the children should be drawn sorted by their order value
     * ({@link #setOrder(float)}). When disabled, the children are drawn in the order of the list
     * of children.
     */
    public void setSortingEnabled(boolean enable) {
        mChildSortingEnabled = enable;
    }

    /**
     * Enables or disables culling of this component.
     *
     * @param enabled
     *            {@code true} to enable culling, {@code false} to disable it
     * @see #setCullingArea(float, float, float, float)
     */
    public void setCullingEnabled(boolean enabled) {
        mCullingEnabled = enabled;
    }

    /**
     * Enables or disables culling of the descendants of this component.
     *
     * @param cullDescendants
     *            {@code true} to enable culling of descendants, {@code false} to disable culling
     *            of descendants
     * @see #setCullingArea(float, float, float, float)
     */
    public void setCullDescendants(boolean cullDescendants) {
        // Enabling creates an empty area that draw then resizes to this component each frame,
        // unless an area was set explicitly. Disabling drops the area but keeps the drawing-state
        // flag.
        if (cullDescendants) {
            if (mCullingArea == null) {
                mCullingArea = new RectF();
            }

            mAffectsDrawingState = true;
        } else {
            mCullingArea = null;
        }
    }

    /**
     * Sets the culling area of this component to a fixed size. If this method is not called, the
     * culling area will by default be set to the size of this component and follow this component.
     *
     * @param left
     *            the left bounds
     * @param top
     *            the top bounds
     * @param right
     *            the right bounds
     * @param bottom
     *            the bottom bounds
     */
    public void setCullingArea(float left, float top, float right, float bottom) {
        mUserSetCullingArea = true;

        if (mCullingArea == null) {
            mCullingArea = new RectF();
        }

        // The area is in the same drawn pixel coordinates that draw compares against, not local
        // coordinates.
        mCullingArea.set(left, top, right, bottom);
        mAffectsDrawingState = true;
    }

    /**
     * Checks if this component is culled. A component is considered not culled if it has not yet
     * been drawn.
     *
     * @return {@code true} if this component is culled, {@code false} if it has not yet been drawn
     *         or is not culled
     * @see #setCullingEnabled(boolean)
     */
    public final boolean isCulled() {
        return mCulled;
    }

    /**
     * Enables or disables clipping of the children of this component. While clipping is supported
     * in 2D mode it is not supported in 3D. Enabling clipping prepares this component for drawing.
     *
     * @param enabled
     *            {@code true} to enable clipping, {@code false} to disable it
     */
    public void setClippingEnabled(boolean enabled) {
        if (enabled) {
            // Clipping only applies in paths that draw this component itself, so a paint is
            // ensured first.
            prepareForDrawing();
        }
        mClippingEnabled = enabled;
    }

    /**
     * Sets the alpha to use when drawing this component. Valid values are in range [0.0, 1.0]. A
     * value of 0.0 will make the component fully transparent, a value of 1.0 will make it fully
     * opaque, and a value in between will make it more or less opaque depending on how close to
     * 1.0 the value is.
     *
     * @param alpha
     *            the value for the alpha channel of this component, in range [0.0, 1.0]
     */
    public void setAlpha(float alpha) {
        if (mPaint == null) {
            FlixUsageWarnings.ComponentWarnings.notPreparedForDrawing(this);
        }
        if (mPaint != null) {
            // 1/510 is half of one 8-bit alpha step. Anything that would round to 0 out of 255 is
            // snapped to fully transparent, and the component is flagged so drawSelf skips onDraw.
            // For example, 0.001 * 255 = 0.255 gives 0.
            if (alpha < 1 / 510f) {
                mPaint.setAlpha(0);
                mTransparent = true;
            } else if (alpha > 509 / 510f) {
                mPaint.setAlpha(255);
                mTransparent = false;
            } else {
                // Intermediate values are stored quantised to 0..255, so getAlpha may not return
                // exactly the value passed. For example, 0.3 stores 77, which reads back as about
                // 0.302.
                mPaint.setAlpha(Math.round(alpha * 255));
                mTransparent = false;
            }

            if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
                mComponentListeners.notifyAlphaChanged(this, alpha);
            }
        }
    }

    /**
     * Returns the alpha used when drawing this component. Valid values are in range [0.0, 1.0]. A
     * value of 0.0 indicates that this component is fully transparent, a value of 1.0 means it is
     * fully opaque, and a value in between indicates that this component is more or less opaque
     * depending on how close to 1.0 the value is.
     *
     * @return the value set for the alpha channel of this component, in range [0.0, 1.0]
     */
    public float getAlpha() {
        if (mPaint == null) {
            FlixUsageWarnings.ComponentWarnings.notPreparedForDrawing(this);
        }
        return mPaint != null ? mPaint.getAlpha() * (1 / 255f) : 0;
    }

    /**
     * Sets the alpha for the children of this component. The alpha set for descendants will
     * multiply with any alpha set on the current descendant being drawn. Valid values are in range
     * [0, 1]. A value of 0.0 will make all children fully transparent, a value of 1.0 will make all
     * children fully opaque, and a value in between will make all children more or less opaque
     * depending on how close to 1.0 the value is.
     *
     * @param alpha
     *            the alpha to set for the descendants of this component, in range [0.0, 1.0]
     */
    public void setDescendantAlpha(float alpha) {
        mDescendantAlpha = alpha;
        // A value of 1 leaves the flag alone, so resetting to 1 keeps the nested-state cost if it
        // was already enabled.
        if (alpha != 1) {
            mAffectsDrawingState = true;
        }
    }

    /**
     * Returns the alpha set for the children of this component. Valid values are in range
     * [0.0, 1.0]. A value of 0.0 will make all children fully transparent, a value of 1.0
     * will make all children fully opaque, and a value in between will make all children more or
     * less opaque depending on how close to 1.0 the value is.
     *
     * @return the specified descendant alpha, in range [0.0, 1.0]
     */
    public float getDescendantAlpha() {
        return mDescendantAlpha;
    }

    /**
     * Sets the background color of this component. Valid values correspond to the
     * {@link android.graphics.Color} int color codes.
     * <p>
     * This method will make the component prepare itself for drawing if a value different from 0 is
     * used.
     *
     * @param color
     *            the color, in int color format
     */
    public void setBackgroundColor(int color) {
        // Color 0 clears an existing background without creating one.
        if (color == 0) {
            if (mBackgroundPaint != null) {
                mBackgroundPaint.setColor(0);
            }
        } else {
            // A non-zero background needs a paint, because drawSelf only runs onDraw and the
            // background for non-transparent components.
            prepareForDrawing();

            if (mBackgroundPaint == null) {
                mBackgroundPaint = new Paint();
            }
            mBackgroundPaint.setColor(color);

            // A color with zero alpha would draw nothing, so a warning is given.
            if (mBackgroundPaint.getAlpha() == 0) {
                FlixUsageWarnings.ComponentWarnings.backgroundColorAlphaZero(this,
                        mBackgroundPaint.getColor());
            }
        }
    }

    /**
     * Sets the paint of this component.
     *
     * @param paint
     *            the paint used for rendering
     */
    public void setPaint(Paint paint) {
        mPaint = paint;
        // The paint must be non-null. Its alpha decides whether drawSelf runs onDraw at all.
        mTransparent = paint.getAlpha() == 0;
    }

    /**
     * Returns the paint of this component.
     *
     * @return the paint, or {@code null} if no paint has been set
     */
    public final Paint getPaint() {
        return mPaint;
    }

    /**
     * Sets the pivot point on this component. Default is 0.5, 0.5, the center of the component.
     * (0, 0) is the top-left corner, and (1, 1) is the bottom-right corner.
     *
     * @param x
     *            x the scaling and rotation transformation origin, in range [0.0, 1.0], relative
     *            to this object's physical dimensions
     * @param y
     *            y the scaling and rotation transformation origin, in range [0.0, 1.0], relative
     *            to this object's physical dimensions
     *
     * @see #setScaling(float)
     * @see #setRotation(float, float, float)
     */
    public void setPivotPoint(float x, float y) {
        mPivotX = x;
        mPivotY = y;
    }

    /**
     * Returns the pivot point on the x axis of this component
     *
     * @return the pivot point value on the x axis, in range [0.0, 1.0]
     *
     * @see #getPivotPointY()
     */
    public final float getPivotPointX() {
        return mPivotX;
    }

    /**
     * Returns the pivot point on the y axis of this component
     *
     * @return the pivot point value on the y axis, in range [0.0, 1.0]
     *
     * @see #getPivotPointX()
     */
    public final float getPivotPointY() {
        return mPivotY;
    }

    /**
     * Sets the scaling of this component. A value of 1 is the default scaling of 100%.
     *
     * @param scaling
     *            the value to scale to
     */
    public void setScaling(float scaling) {
        setScaling(scaling, scaling);
    }

    /**
     * Sets the scaling of this component on each axis. A value of 1 is the default scaling of 100%.
     *
     * @param scalingX
     *            the value to scale to on the x axis
     * @param scalingY
     *            the value to scale to on the y axis
     */
    public void setScaling(float scalingX, float scalingY) {
        FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, scalingX, scalingY);
        mScalingX = scalingX;
        mScalingY = scalingY;
        // The flag lets drawing skip scaling work when both axes are exactly 1.
        mScaled = mScalingX != 1f || mScalingY != 1f;
    }

    /**
     * Adjusts the scaling to cause this component to have the specified size, by modifying the
     * current scaling to scale this component to reach the specified size.  The current width and
     * height can be restored if a default scaling of 1 is used for both dimensions.
     * <p>
     * This method does nothing if the current size values of this component on either dimension are
     * 0.
     *
     * @param width
     *            the width to set, in pixels
     * @param height
     *            the height to set, in pixels
     */
    public void setScalingToSize(float width, float height) {
        float prevWidth = getWidth();
        float prevHeight = getHeight();
        // A zero size on either axis would divide by zero, so the call is ignored.
        if (prevWidth != 0 && prevHeight != 0) {
            setScaling(width / prevWidth, height / prevHeight);
        }
    }

    /**
     * Returns the scaling of this component on the x axis. A value of 1 is the default scaling of
     * 100%.
     *
     * @return the scaling on the x axis, where 1 is the default 100% scaling
     *
     * @see #getScalingY()
     */
    public final float getScalingX() {
        return mScalingX;
    }

    /**
     * Returns the scaling of this component on the y axis. A value of 1 is the default scaling of
     * 100%.
     *
     * @return the scaling on the y axis, where 1 is the default 100% scaling
     *
     * @see #getScalingX()
     */
    public final float getScalingY() {
        return mScalingY;
    }

    /**
     * Returns the scaling of this component on the x axis. A value of 1 is the default scaling of
     * 100%.
     *
     * @return the scaling on the x axis, where 1 is the default 100% scaling
     *
     * @see #getScalingY()
     */
    public final float getScaling() {
        return getScalingX();
    }

    /**
     * Sets the rotation of this component, in degrees.
     *
     * @param x
     *            the value to rotate to on the x axis, in degrees
     * @param y
     *            the value to rotate to on the y axis, in degrees
     * @param z
     *            the value to rotate to on the z axis, in degrees
     */
    public void setRotation(float x, float y, float z) {
        mRotationX = x;
        mRotationY = y;
        mRotationZ = z;
        // Any non-zero axis marks the component rotated. The 2D path only honours the z rotation.
        mRotated = mRotationZ != 0 || mRotationY != 0 || mRotationX != 0;
    }

    /**
     * Returns the rotation on the x axis of this component, in degrees.
     *
     * @return the rotation on the x axis, in degrees
     *
     * @see #getRotationY()
     * @see #getRotationZ()
     */
    public final float getRotationX() {
        return mRotationX;
    }

    /**
     * Returns the rotation on the y axis of this component, in degrees.
     *
     * @return the rotation on the y axis, in degrees
     *
     * @see #getRotationX()
     * @see #getRotationZ()
     */
    public final float getRotationY() {
        return mRotationY;
    }

    /**
     * Returns the rotation on the z axis of this component, in degrees.
     *
     * @return the rotation on the z axis, in degrees
     *
     * @see #getRotationX()
     * @see #getRotationY()
     */
    public final float getRotationZ() {
        return mRotationZ;
    }

    /**
     * Sets the padding around this component. Padding increases the total size of the component on
     * each axis, besides increasing the size of the inner bounds.
     *
     * @param padding
     *            the padding to set, in pixels
     */
    public void setPadding(float padding) {
        setPadding(padding, padding, padding, padding);
    }

    /**
     * Sets the padding around this component. Padding increases the total size of the component on
     * each axis, besides increasing the size of the inner bounds.
     *
     * @param padding
     *            the padding to set, in pixels, a RectF holding the paddings on each side
     */
    public void setPadding(RectF padding) {
        FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, padding.left, padding.top,
                padding.right, padding.bottom);
        mPadding.set(padding);
    }

    /**
     * Sets the padding around this component. Padding increases the total size of the component on
     * each axis, besides increasing the size of the inner bounds.
     *
     * @param left
     *            the padding to apply on the left side, in pixels
     * @param top
     *            the padding to apply on the top side, in pixels
     * @param right
     *            the padding to apply on the right side, in pixels
     * @param bottom
     *            the padding to apply on the bottom side, in pixels
     */
    public void setPadding(float left, float top, float right, float bottom) {
        FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, left, top, right, bottom);
        mPadding.set(left, top, right, bottom);
    }

    /**
     * Returns the padding content around this component. Padding increases the total size of the
     * component on each axis, besides increasing the size of the inner bounds.
     * <br>
     * Modifying the values of the returned container is allowed.
     *
     * @return the padding surrounding this component
     */
    public final RectF getPadding() {
        return mPadding;
    }

    /**
     * Sets the inner margin, if any. The inner margin does not affect the total size of the
     * component, but reduces the bounds inside the padding.
     *
     * @param margin
     *            the margin to set, in pixels
     */
    public void setInnerMargin(float margin) {
        setInnerMargin(margin, margin, margin, margin);
    }

    /**
     * Sets the inner margin, if any. The inner margin does not affect the total size of the
     * component, but reduces the bounds inside the padding.
     *
     * @param margin
     *            the margin to set, in pixels
     */
    public void setInnerMargin(RectF margin) {
        FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, margin.left, margin.top,
                margin.right, margin.bottom);
        getInnerMargin().set(margin);
    }

    /**
     * Sets the inner margin, if any. The inner margin does not affect the total size of the
     * component, but reduces the bounds inside the padding.
     *
     * @param left
     *            the margin to apply on the left side, in pixels
     * @param top
     *            the margin to apply on the top side, in pixels
     * @param right
     *            the margin to apply on the right side, in pixels
     * @param bottom
     *            the margin to apply on the bottom side, in pixels
     */
    public void setInnerMargin(float left, float top, float right, float bottom) {
        FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, left, top, right, bottom);
        getInnerMargin().set(left, top, right, bottom);
    }

    /**
     * Returns the margin which the component can place content inside. This does not affect the
     * total size of the component, but reduces the bounds inside the padding.
     * <br>
     * Modifying the values of the returned container is allowed.
     *
     * @return the inner margin of this component
     */
    public final RectF getInnerMargin() {
        if (mInnerMargin == null) {
            mInnerMargin = new RectF();
        }
        return mInnerMargin;
    }

    // Mirrors the children horizontally around the center of this component, recursively
    public void mirrorLayout() {
        // A preventing component keeps its layout and also stops mirroring of its whole subtree.
        if (!isPreventingLayoutMirroring()) {
            mLayoutMirrored = true;
            int nbrChildren = mChildren != null ? mChildren.size() : 0;
            for (int i = 0; i < nbrChildren; i++) {
                Component child = mChildren.get(i);
                if (!child.isPreventingLayoutMirroring()) {
                    // Each child position is mirrored around the horizontal center of this
                    // component, which is at getPointX(0.5) from its position. The pivot and the
                    // left and right padding are swapped so the child's own box also flips.
                    float leftDelta = child.mX - getPointX(0.5f);
                    child.setPosition(getPointX(0.5f) - leftDelta, child.mY);
                    child.setPivotPoint(1 - child.mPivotX, child.mPivotY);
                    RectF padding = child.mPadding;
                    child.setPadding(padding.right, padding.top, padding.left, padding.bottom);
                    child.mirrorLayout();
                }
            }
        }
    }

    public boolean isPreventingLayoutMirroring() {
        return mPreventLayoutMirroring;
    }

    public RectF measureBounds(boolean includeSelf, boolean includeChildren,
            boolean recursivelyIncludeChildren) {
        // The negative offsets make the bounds relative to this component's own position. Children
        // then end up relative to that same origin, because the offset is advanced by mX and mY
        // below.
        return measureBounds(includeSelf, includeChildren, recursivelyIncludeChildren, null,
                -mX, -mY);
    }

    protected RectF measureBounds(boolean includeSelf, boolean includeChildren,
            boolean recursivelyIncludeChildren, RectF rect, float worldOffsetX, float worldOffsetY) {
        if (rect == null) {
            rect = new RectF();
        }

        float itemLeft;
        float itemTop;
        float itemRight;
        float itemBottom;
        float left;
        float top;
        float right;
        float bottom;

        if (includeSelf) {
            left = mX + worldOffsetX + getPointX(0);
            top = mY + worldOffsetY + getPointY(0);
            right = mX + worldOffsetX + getPointX(1);
            bottom = mY + worldOffsetY + getPointY(1);
        } else {
            // These infinite start values let the first visible child set each edge when self is
            // excluded.
            left = Float.POSITIVE_INFINITY;
            top = Float.POSITIVE_INFINITY;
            right = Float.NEGATIVE_INFINITY;
            bottom = Float.NEGATIVE_INFINITY;
        }

        if (includeChildren) {
            worldOffsetX += mX;
            worldOffsetY += mY;

            int nbrChildren = mChildren != null ? mChildren.size() : 0;
            Component child;
            for (int i = 0; i < nbrChildren; i++) {
                child = mChildren.get(i);
                // Hidden children are skipped by their own flag, not by effective visibility.
                if (child.mSetToVisible) {
                    if (recursivelyIncludeChildren && child.mChildren != null &&
                            child.mChildren.size() != 0) {
                        // For children with children, the shared rect holds that subtree's bounds,
                        // including the child itself, measured in the same coordinates.
                        child.measureBounds(true, true, true, rect, worldOffsetX, worldOffsetY);
                        itemLeft = rect.left;
                        itemTop = rect.top;
                        itemRight = rect.right;
                        itemBottom = rect.bottom;
                    } else {
                        itemLeft = child.mX + worldOffsetX + child.getPointX(0);
                        itemTop = child.mY + worldOffsetY + child.getPointY(0);
                        itemRight = child.mX + worldOffsetX + child.getPointX(1);
                        itemBottom = child.mY + worldOffsetY + child.getPointY(1);
                    }

                    if (itemLeft < left) {
                        left = itemLeft;
                    }
                    if (itemTop < top) {
                        top = itemTop;
                    }
                    if (itemRight > right) {
                        right = itemRight;
                    }
                    if (itemBottom > bottom) {
                        bottom = itemBottom;
                    }
                }
            }

            // With no visible children and self excluded, zero bounds are returned instead of
            // infinities.
            if (left == Float.POSITIVE_INFINITY) {
                left = top = right = bottom = 0;
            }
        }

        rect.set(left, top, right, bottom);
        return rect;
    }

    /**
     * Creates a bitmap of this component using the transformed width and height values for the
     * component.
     *
     * @return a newly created Bitmap, or null if the width or height was 0
     */
    public Bitmap createBitmap() {
        return createBitmap(null, 0);
    }

    /**
     * Creates a bitmap of this component using the transformed width and height values for the
     * component.
     * <p>
     * If the {@code reuse} bitmap is {@code null}, a new bitmap will be created. If it is not
     * {@code null}, it will be used, and the returned bitmap will be this bitmap. This supports
     * recycling Bitmaps. The reuse bitmap will always be erased.
     * <p>
     * The padding is added on each side when calculating the width and height.
     *
     * @param reuse
     *            the reuse bitmap. If {@code null}, creates a new bitmap
     * @param padding
     *            the padding to apply, in pixels
     * @return a newly created Bitmap, or the reuse bitmap; {@code null} if no reuse bitmap was
     *         given and the width or height was 0
     */
    public Bitmap createBitmap(Bitmap reuse, int padding) {
        // Size is rounded up and its sign dropped, so negative scaling still yields a positive
        // size. For example, width 10.2 * -1 gives 11, plus padding on both sides.
        int width = (int) Math.abs(Math.ceil(getTransformedWidth())) + padding * 2;
        int height = (int) Math.abs(Math.ceil(getTransformedHeight())) + padding * 2;

        // The reuse bitmap is erased before the size check, so it comes back cleared even when
        // nothing is drawn.
        if (reuse != null) {
            reuse.eraseColor(0);
        }

        if (width > 0 && height > 0) {
            Bitmap bmp = reuse != null ? reuse :
                    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            // Drawing at pivot (0,0) puts the top-left corner at (padding, padding).
            drawAt(canvas, padding, padding, 0, 0);

            return bmp;
        }

        return reuse;
    }

    /**
     * Returns true if this component has been drawn at least once.
     *
     * @return true if this component has been drawn at least once
     * @see #getDrawnLeft()
     * @see #getDrawnTop()
     */
    public boolean hasBeenDrawn() {
        return mDrawnLeft != Integer.MIN_VALUE;
    }

    /**
     * Returns the left pixel position at which this component was last drawn.
     *
     * @return the left most pixel drawn for this component
     * @see #hasBeenDrawn()
     */
    public final int getDrawnLeft() {
        return mDrawnLeft;
    }

    /**
     * Returns the top pixel position at which this component was last drawn.
     *
     * @return the top most pixel drawn for this component
     * @see #hasBeenDrawn()
     */
    public final int getDrawnTop() {
        return mDrawnTop;
    }

    /**
     * Draws this component to the specified canvas, at the specified position.
     * <p>
     * This method is responsible for calling {@link #onDraw(Canvas)} on this component, applying
     * the transforms required, and delegating to {@link #draw(Canvas, float, float, DrawingState)}
     * to draw children on the canvas.
     *
     * @param canvas
     *            the canvas to draw into
     * @param x
     *            the absolute x position
     * @param y
     *            the absolute y position
     *
     * @see #draw(Canvas)
     */
    public final void drawAt(Canvas canvas, float x, float y) {
        FlixUsageWarnings.ComponentWarnings.assertLegalValues(this, x, y);
        // The position is swapped temporarily so draw can use it, then restored.
        float prevX = mX;
        float prevY = mY;
        mX = x;
        mY = y;
        draw(canvas);
        mX = prevX;
        mY = prevY;
    }

    /**
     * Draws this component to the specified canvas, at a point relative the bounds of this
     * component.
     *
     * <pre>
     * drawAt(c, x, y, 0, 0);     // sets top-left corner of this component to (x, y)
     * drawAt(c, x, y, 0.5, 0.5); // sets center of this component to (x, y)
     * drawAt(c, x, y, 1.0, 1.0); // sets bottom-right corner of this component to (x, y)
     * </pre>
     *
     * @param canvas
     *            the canvas to draw into
     * @param x
     *            the absolute x position
     * @param y
     *            the absolute y position
     * @param pivotX
     *            the relative position on the x axis
     * @param pivotY
     *            the relative position on the y axis
     *
     * @see #draw(Canvas)
     */
    public final void drawAt(Canvas canvas, float x, float y, float pivotX, float pivotY) {
        // The pivot shift uses the transformed size, so scaling is accounted for. For example,
        // transformed width 200, pivot 0.5 and requested pivot 0 move the position right by 100.
        drawAt(canvas, x - (pivotX - mPivotX) * getTransformedWidth(),
                y - (pivotY - mPivotY) * getTransformedHeight());
    }

    /**
     * Draws this component to the specified canvas, at this component's position.
     * <p>
     * In addition to the call of {@link #onDraw(Canvas)}, this method is responsible for applying
     * all the transforms required on the canvas, and delegating to
     * {@link #draw(Canvas, float, float, DrawingState)} to draw any children.
     * <p>
     * If this component is not visible when {@code draw} is called directly, it is temporarily
     * made visible through {@link #setVisible(boolean)} while drawing, and its previous
     * visibility is restored afterwards.
     *
     * @param canvas
     *            the canvas to draw into
     */
    public final void draw(Canvas canvas) {
        // When drawing directly, the component is forced visible even if an ancestor hides it,
        // because mVisible is set after setVisible. Both flags are restored afterwards.
        boolean setVisible = mVisible;
        boolean prevSetVisible = mSetToVisible;
        if (!setVisible) {
            setVisible(true);
            mVisible = true;
        }

        // Without a scene, a fresh drawing state is used, with no camera, culling area or
        // descendant alpha.
        DrawingState drawingState = mScene != null
                ? mScene.getDrawingState() : new DrawingState();
        if (drawingState != null) {
            draw(canvas, 0, 0, drawingState);
        }

        if (!setVisible) {
            setVisible(prevSetVisible);
            mVisible = false;
        }
    }

    /**
     * Draws this component relative to the specified world position.
     *
     * @param canvas
     *            the canvas to draw into
     * @param worldX
     *            the absolute x position to start the drawing from
     * @param worldY
     *            the absolute y position to start the drawing from
     * @param drawingState
     *            state object holding the drawing state, such as culling area or camera
     */
    public void draw(Canvas canvas, float worldX, float worldY, DrawingState drawingState) {
        if (mSetToVisible) {
            float x = this.mX;
            float y = this.mY;
            float left = worldX + x;
            float top = worldY + y;

            // Offset from the pivot position to the top-left corner inside the padding. For
            // example, width 100, padding 10 on each side and pivot 0.5 give -0.5 * 120 + 10 =
            // -50.
            float horizOff = -mPivotX * (mWidth + mPadding.left + mPadding.right)
                    + mPadding.left;
            float vertOff = -mPivotY * (mHeight + mPadding.top + mPadding.bottom)
                    + mPadding.top;
            // The cast truncates toward zero, so negative positions round up. For example, -3.7
            // becomes -3.
            mDrawnLeft = (int) (left + horizOff);
            mDrawnTop = (int) (top + vertOff);

            if (mAffectsDrawingState) {
                // When the culling area was not set by the caller, it follows the area drawn this
                // frame. It excludes the padding and is recalculated before the nested state is
                // created, so descendants cull against the current position.
                if (!mUserSetCullingArea && mCullingArea != null) {
                    mCullingArea.set(mDrawnLeft, mDrawnTop,
                            mDrawnLeft + mWidth, mDrawnTop + mHeight);
                }
                // Only components that change culling, camera or descendant alpha create a nested
                // state. All other components pass the parent's state object through unchanged.
                drawingState = drawingState.createFrom(this);
            }

            // Skip drawing if the component area lies outside the culling area
            if (mCullingEnabled || mCulled) {
                // Precise culling uses the screen bounding box from the stored transform. This
                // only works after a previous draw has kept the matrix. Otherwise the
                // untransformed drawn rectangle is used.
                if (mTransformMatrix != null && mPreciseCulling) {
                    RectF rect = drawingState.mTemps.mRect;
                    ComponentTransform.calculateComponentBoundingRectOnScreen(this, rect);
                    if (cull(canvas, rect.left, rect.top, rect.right, rect.bottom,
                            drawingState.mCullingArea)) {
                        // Returning here skips both this component and all of its descendants.
                        return;
                    }
                } else if (cull(canvas, mDrawnLeft, mDrawnTop,
                            mDrawnLeft + mWidth, mDrawnTop + mHeight, drawingState.mCullingArea)) {
                    return;
                }
            }

            // A camera comes either from this component or from an ancestor through the drawing
            // state. It is shared, so every translate and rotate below is bracketed by save and
            // restore.
            Camera cameraState = drawingState.mCamera3d;
            if (cameraState != null) {
                Matrix transform = drawingState.mTemps.mMatrix;
                Camera camera = cameraState;
                camera.save();

                // Perform rotation relatively pivot point z position
                if (mPivotZ == 0) {
                    // Camera space has y pointing up while canvas y points down, hence the negated
                    // y.
                    camera.translate(x, -y, mZ);

                    if (mRotated) {
                        if (mRotationZ != 0) {
                            camera.rotateZ(mRotationZ);
                        }
                        if (mRotationY != 0) {
                            // The y rotation is negated to match the canvas orientation, like the
                            // translation above.
                            camera.rotateY(-mRotationY);
                        }
                        if (mRotationX != 0) {
                            camera.rotateX(mRotationX);
                        }
                    }
                } else {
                    // Adjust for pivot point z-axis
                    float fAxisY = (float) (Math.cos(mRotationX * (Math.PI / 180)) *
                            Math.sin((-90 - mRotationY) * (Math.PI / 180)));
                    // With a z pivot, the component is pushed back along the rotated axis before
                    // rotating and forward by mPivotZ afterwards, so rotation happens around a
                    // point mPivotZ deep.
                    camera.translate(x, -y, mZ - mPivotZ * 1.4f * fAxisY);

                    if (mRotated) {
                        if (mRotationZ != 0) {
                            camera.rotateZ(mRotationZ);
                        }
                        if (mRotationY != 0) {
                            camera.rotateY(-mRotationY);
                        }
                        if (mRotationX != 0) {
                            camera.rotateX(mRotationX);
                        }
                    }
                    camera.translate(0, 0, mPivotZ);
                }
                // The matrix produced by the camera is applied after scaling and the offset to the
                // top-left corner, which are pre-concatenated below.
                camera.getMatrix(transform);

                if (mScaled) {
                    transform.preScale(mScalingX, mScalingY);
                }
                transform.preTranslate(horizOff, vertOff);
                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                canvas.concat(transform);

                drawSelf(canvas, drawingState);
                // With projection value 2, children are drawn flat in this component's projected
                // plane: the camera is released and cleared from the state for the children, then
                // put back for siblings.
                if (mProjection == 2) {
                    camera.restore();
                    if (null != mChildren) {
                        if (mClippingEnabled) {
                            setupClipping(canvas);
                        }
                        // Translate to the top-left corner of the component
                        canvas.translate(-horizOff, -vertOff);
                        drawingState.mCamera3d = null;
                        drawChildren(canvas, left, top, drawingState);
                        drawingState.mCamera3d = camera;

                        if (mClippingEnabled) {
                            canvas.restore();
                        }
                    }
                    canvas.restore();
                } else {
                    if (mClippingEnabled) {
                        FlixUsageWarnings.ComponentWarnings.clippingNotSupportedIn3d(this);
                    }
                    // Otherwise the canvas transform is dropped before the children draw. The
                    // camera is restored only after them, so each child applies its own camera
                    // transform on top of this component's translation and rotation.
                    canvas.restore();
                    if (null != mChildren) {
                        if (mScaled) {
                            FlixUsageWarnings.ComponentWarnings.scalingChildrenNotSupportedIn3d(
                                    this);
                        }
                        drawChildren(canvas, left, top, drawingState);
                    }
                    camera.restore();
                }
            } else {
                // No camera: plain 2d drawing

                if (!mScaled && mRotationZ == 0) {
                    // Transforming to 2d with no scale or rotation
                    if (mZ != 0 || mRotationX != 0 || mRotationY != 0) {
                        FlixUsageWarnings.ComponentWarnings.projectionShouldBe3d(this);
                    }
                    // A component without a paint has nothing of its own to draw, so the translate
                    // for its own content is skipped unless the matrix must be captured for it.
                    if (mPaint != null || mKeepTransformMatrix) {
                        // Component has a paint or keeps its transform matrix: draw self and children
                        canvas.translate(x + horizOff, y + vertOff);
                        if (mClippingEnabled) {
                            setupClipping(canvas);
                        }

                        drawSelf(canvas, drawingState);

                        // Move to top-left corner of component
                        if (mChildren != null) {
                            canvas.translate(-horizOff, -vertOff);
                            drawChildren(canvas, left, top, drawingState);
                            // The two translations back sum to the forward translate of x +
                            // horizOff and y + vertOff, so the canvas leaves this component
                            // unchanged.
                            canvas.translate(-x, -y);
                        } else {
                            canvas.translate(-horizOff - x, -vertOff - y);
                        }

                        if (mClippingEnabled) {
                            canvas.restore();
                        }
                    } else if (mChildren != null) {
                        // Nothing to draw for this component itself, only draw the children
                        if (x == 0 && y == 0) {
                            drawChildren(canvas, left, top, drawingState);
                        } else {
                            canvas.translate(x, y);
                            drawChildren(canvas, left, top, drawingState);
                            canvas.translate(-x, -y);
                        }
                    }
                } else {
                    if (mZ != 0 || mRotationX != 0 || mRotationY != 0) {
                        FlixUsageWarnings.ComponentWarnings.projectionShouldBe3d(this);
                    }
                    Matrix transform3d = drawingState.mTemps.mMatrix;
                    // Matrix order matters here. The corner offset is applied first, then scaling
                    // and rotation about the pivot position, then the move to the position. This
                    // makes the pivot the origin of both scaling and rotation.
                    transform3d.setTranslate(horizOff, vertOff);

                    if (mScaled) {
                        transform3d.postScale(mScalingX, mScalingY);
                    }
                    if (mRotated) {
                        // The z rotation is negated, so positive values rotate counterclockwise on
                        // screen.
                        transform3d.postRotate(-mRotationZ);
                    }
                    transform3d.postTranslate(x, y);

                    canvas.save(Canvas.MATRIX_SAVE_FLAG);
                    canvas.concat(transform3d);
                    if (mClippingEnabled) {
                        setupClipping(canvas);
                    }
                    drawSelf(canvas, drawingState);

                    if (mChildren != null) {
                        // Move to top-left corner of component
                        canvas.translate(-horizOff, -vertOff);
                        drawChildren(canvas, left, top, drawingState);
                    }

                    // The clip save is nested inside the matrix save and must be restored first.
                    if (mClippingEnabled) {
                        canvas.restore();
                    }
                    canvas.restore();
                }
            }
        }
    }

    protected void drawSelf(Canvas canvas, DrawingState drawingState) {
        // The matrix is captured before onDraw, so it reflects the full transform applied to this
        // component's top-left inner corner.
        if (mKeepTransformMatrix) {
            if (mTransformMatrix == null) {
                mTransformMatrix = new Matrix();
            }
            canvas.getMatrix(mTransformMatrix);
        }
        // A transparent component skips both its background and onDraw, even if a background color
        // was set. Debug rendering below still runs.
        if (!mTransparent) {
            // Uses the same half-step threshold as setAlpha. An inherited descendant alpha that
            // would not change the 8-bit paint alpha takes the cheap path without touching the
            // paint.
            if (drawingState.mDescendantAlpha < 509 / 510f) {
                // The paint alpha is temporarily replaced by the combined alpha and restored after
                // onDraw. The restored value is the quantised one read here, so the paint alpha is
                // unchanged after drawing.
                float alpha = getAlpha();
                float fullAlpha = alpha * drawingState.mDescendantAlpha;
                // A combined alpha of exactly 0 skips the background and onDraw entirely. This
                // happens, for example, when a descendant alpha of 0 is inherited.
                if (fullAlpha > 0) {
                    setAlpha(fullAlpha);
                    // On this reduced-alpha path a background cleared to color 0 is skipped. The
                    // full-alpha path below only checks that a background paint exists.
                    if (mBackgroundPaint != null && mBackgroundPaint.getColor() != 0) {
                        drawBackground(canvas);
                    }
                    onDraw(canvas);
                    setAlpha(alpha);
                }
            } else {
                if (mBackgroundPaint != null) {
                    drawBackground(canvas);
                }
                onDraw(canvas);
            }
        }

        if (ComponentDebug.sDebugRenderAllBorders || (mDebug != null && mDebug.mRenderBorders)) {
            ComponentDebug.renderDebug(this, canvas);
        }
        if (mDebug != null && mDebug.mRenderCullingArea) {
            ComponentDebug.renderCullingArea(this, canvas);
        }
    }

    private void drawBackground(Canvas canvas) {
        int backgroundAlpha = mBackgroundPaint.getAlpha();
        // The background alpha is scaled by the component alpha. Inside the reduced-alpha path
        // this already includes the inherited descendant alpha. For example, background 200 at
        // alpha 0.5 draws with 100.
        int a = Math.round(backgroundAlpha * getAlpha());

        if (a > 0) {
            mBackgroundPaint.setAlpha(a);
            // The background covers only the inner size, starting at the padding-offset origin set
            // up by the caller.
            canvas.drawRect(0, 0, mWidth, mHeight, mBackgroundPaint);
            // The original background alpha is restored so repeated frames do not compound the
            // reduction.
            mBackgroundPaint.setAlpha(backgroundAlpha);
        }
    }

    protected void drawChildren(Canvas canvas, float worldX, float worldY, DrawingState cm) {
        // When sorting is enabled, the cached array is refilled on every draw. It is then cleared
        // so removed children are not kept alive by it.
        if (mChildSortingEnabled) {
            sortChildren();

            // Callers only invoke this when mChildren is non-null.
            int nbrChildren = mChildren.size();

            Component[] sorted = mSorted;
            for (int i = 0; i < nbrChildren; i++) {
                sorted[i].draw(canvas, worldX, worldY, cm);
            }

            // Clear the array to avoid leaking references
            Arrays.fill(mSorted, null);
        } else {
            ArrayList<Component> children = mChildren;
            int nbrChildren = children.size();
            for (int i = 0; i < nbrChildren; i++) {
                children.get(i).draw(canvas, worldX, worldY, cm);
            }
        }
    }

    private void setupClipping(Canvas canvas) {
        // Only the clip is saved. The matching restore in the draw paths must happen before any
        // matrix restore that follows.
        canvas.save(Canvas.CLIP_SAVE_FLAG);
        // Clip to the bounds of the component inside the padding
        canvas.clipRect(0, 0, mWidth, mHeight);
    }

    protected boolean cull(Canvas canvas, float left, float top, float right, float bottom,
            RectF cullingArea) {
        boolean wasCulled = mCulled;
        boolean culled;
        // The culling test is inclusive on edges, so an item touching the area is not culled. A
        // null area never culls.
        if (cullingArea != null
                && (left > cullingArea.right
                || top > cullingArea.bottom
                || right < cullingArea.left
                || bottom < cullingArea.top)) {
            culled = true;
        } else {
            culled = false;
        }

        // State changes and descendant dispatch only happen on a transition, not every frame.
        if (culled != wasCulled) {
            cullingChanged(culled);
            dispatchCullingChanged(culled);
        }

        return culled;
    }

    protected void updateCulling() {
        // A newly attached or detached child takes the parent's culled state, or unculled if it
        // has no parent.
        boolean culled = mParent != null ? mParent.mCulled : false;
        if (culled != mCulled) {
            cullingChanged(culled);
        }
    }

    protected void cullingChanged(boolean culled) {
        // Update the culled state of this component
        mCulled = culled;

        if (mComponentListeners != null && mComponentListeners.mNbrVisibilityChangeListeners != 0) {
            mComponentListeners.notifyCullingChanged(this, culled);
        }
    }

    protected void dispatchCullingChanged(boolean culled) {
        // Update the culled state for all descendants
        int nbrChildren = mChildren != null ? mChildren.size() : 0;
        for (int i = 0; i < nbrChildren; i++) {
            Component child = mChildren.get(i);

            // When unculling, descendants that cull themselves are not force-unculled. They decide
            // for themselves when they draw. Culling is always pushed down.
            if (culled || !child.mCullingEnabled) {
                child.cullingChanged(culled);
            }
            child.dispatchCullingChanged(culled);
        }
    }

    protected void sortChildren() {
        ArrayList<Component> children = mChildren;
        int nbrChildren = children.size();
        // The scratch array is reallocated only when it is too small for the children or more than
        // four times larger than needed. Otherwise it is reused across frames. For example, 3
        // children keep a 12-slot array, and a 13-slot array is reallocated to 3.
        if (mSorted == null || mSorted.length < nbrChildren
                || mSorted.length > nbrChildren * 4) {
            mSorted = new Component[nbrChildren];
        }
        // When the reused array is longer than the list, toArray sets the slot just after the last
        // child to null. Only the first nbrChildren entries are read afterwards.
        mChildren.toArray(mSorted);

        // Perform an insertion sort to order the children in drawn back-to-front order
        float myOrder;
        Component[] sorted = mSorted;
        Component temp;
        int j;
        // Insertion sort is cheap here because child orders rarely change between frames, so the
        // array is usually already sorted.
        for (int i = 1; i < nbrChildren; i++) {
            temp = sorted[i];
            myOrder = temp.mOrder;
            // Children are only moved when strictly lower than their predecessor. Children with
            // equal order keep their list order, so later-added children still draw on top.
            if (myOrder < sorted[i - 1].mOrder) {
                // Shift all the more important indexes and insert
                // somewhere in between
                sorted[i] = sorted[i - 1];
                j = i - 2;
                // The negated comparison keeps the sort stable: shifting stops at the first
                // earlier element whose order is less than or equal to the one being inserted.
                while (j >= 0 && !(myOrder >= sorted[j].mOrder)) {
                    sorted[j + 1] = sorted[j];
                    j--;
                }

                // We have stepped one more back then we want to insert
                sorted[j + 1] = temp;
            }
        }
    }

    /**
     * Invoked when this component was added to a parent component.
     * <br>
     * See {@link #childAdded(int, Component)} for a detailed description.
     *
     */
    public void onAddedTo(Component parent) {
        // Nothing here by default
    }

    /**
     * Invoked when this component was removed from a parent component.
     * <br>
     * See {@link #childRemoved(int, Component)} for a detailed description.
     *
     */
    public void onRemovedFrom(Component parent) {
        // Nothing here by default
    }

    /**
     * Invoked when this component or one of its parents was added to a scene.
     *
     */
    public void onAddedToScene(Scene scene) {
        // Nothing here by default
    }

    /**
     * Invoked when this component or one of its parents was removed from a scene.
     *
     */
    public void onRemovedFromScene(Scene scene) {
        // Nothing here by default
    }

    /**
     * Invoked when this component is to draw itself on the specified canvas.
     *
     * @param canvas
     *            the canvas onto which the component is to draw
     */
    public void onDraw(Canvas canvas) {
        // Nothing here by default
    }

    /**
     * Returns a String representation of this component with its main position and state values.
     * <p>
     * To retrieve a more detailed String, call {@link #toLongString()}.
     *
     * @return the String representation of this component
     */
    @Override
    public String toString() {
        int nbrChildren = mChildren == null ? 0 : mChildren.size();
        String drawnleft = hasBeenDrawn() ? String.valueOf(mDrawnLeft) : "<never drawn>";
        String drawntop = hasBeenDrawn() ? String.valueOf(mDrawnTop) : "<never drawn>";

        StringBuilder builder = new StringBuilder()
                .append(toShortString())
                .append(" [x=").append(mX)
                .append(", y=").append(mY)
                .append(", w=").append(mWidth)
                .append(", h=").append(mHeight)
                .append(", visible=").append(mVisible)
                .append(", culled=").append(mCulled)
                .append(", wx=").append(getWorldX())
                .append(", wy=").append(getWorldY())
                .append(", drawnleft=").append(drawnleft)
                .append(", drawntop=").append(drawntop)
                .append(", children=").append(nbrChildren)
                .append(", scene=").append(mScene != null ? mScene.toShortString() : null)
                .append(", parent=").append(mParent != null ? mParent.toShortString() : null)
                .append("]");
        return builder.toString();
    }

    /**
     * Returns a detailed String representation, which includes most of the values currently used to
     * render this component.
     * <p>
     * To retrieve a shorter String, call {@link #toString()}.
     *
     * @return a detailed String representation of this component
     */
    public String toLongString() {
        int nbrChildren = mChildren == null ? 0 : mChildren.size();
        String drawnleft = hasBeenDrawn() ? String.valueOf(mDrawnLeft) : "<never drawn>";
        String drawntop = hasBeenDrawn() ? String.valueOf(mDrawnTop) : "<never drawn>";
        String screenBounds = "<never drawn>";
        if (hasBeenDrawn()) {
            if (mKeepTransformMatrix) {
                screenBounds = String.valueOf(
                    ComponentTransform.calculateComponentBoundingRectOnScreen(this));
            } else {
                screenBounds = "<disabled>";
            }
        }
        String localBounds = String.valueOf(mX + getPointX(0)) + ", "
                + (mY + getPointY(0)) + ", "
                + (mX + getPointX(1)) + ", "
                + (mY + getPointY(1));
        String worldBounds = String.valueOf(getWorldX() + getPointX(0)) + ", "
                + (getWorldY() + getPointY(0)) + ", "
                + (getWorldX() + getPointX(1)) + ", "
                + (getWorldY() + getPointY(1));
        // Reading alpha without a paint would trigger a usage warning, so it is only read when
        // prepared.
        String alpha = isPreparedForDrawing() ? String.valueOf(getAlpha()) : "<disabled>";

        StringBuilder builder = new StringBuilder()
                .append(toShortString())
                .append(" [x=").append(mX)
                .append(", y=").append(mY)
                .append(", z=").append(mZ)
                .append(", w=").append(mWidth)
                .append(", h=").append(mHeight)
                .append(", bounds=(").append(localBounds).append(")")
                .append(", visible=").append(mVisible)
                .append(", culled=").append(mCulled)
                .append(", alpha=").append(alpha)
                .append(", descalpha=").append(mDescendantAlpha)
                .append(", worldx=").append(getWorldX())
                .append(", worldy=").append(getWorldY())
                .append(", worldz=").append(getWorldZ())
                .append(", worldbounds=(").append(worldBounds).append(")")
                .append(", scalingx=").append(mScalingX)
                .append(", scalingy=").append(mScalingY)
                .append(", drawnleft=").append(drawnleft)
                .append(", drawntop=").append(drawntop)
                .append(", screenbounds=").append(screenBounds)
                .append(", order=").append(mOrder)
                .append(", children=").append(nbrChildren)
                .append(", scene=").append(mScene != null ? mScene.toShortString() : null)
                .append(", parent=").append(mParent != null ? mParent.toShortString() : null)
                .append("]");
        return builder.toString();
    }

    /**
     * Returns a short String representation of this component, without any information about the
     * internal values, only with information about the component type and optionally the name.
     * Starts with the component name, followed by the component type and the component's hex code
     * in parenthesis.
     * <p>
     * To retrieve a more detailed String, with information besides the short class name and hex
     * string, such as parameter values, call {@link #toString()}.
     *
     * @return the short String representation of this component
     */
    public String toShortString() {
        String name = getClass().getName();
        int index = name.lastIndexOf('.');
        if (index != -1) {
            name = name.substring(index + 1);
        }

        // The hash code distinguishes unnamed components of the same class.
        name += "@" + Integer.toHexString(hashCode());

        if (mName != null) {
            name = mName + " (" + name + ") ";
        }

        return name;
    }

    /**
     * Sets the camera projection used in drawing of this component. A projection value of 3
     * creates a camera for this component.
     *
     * @param projection
     *            the projection to use
     */
    public void setCameraProjection(int projection) {
        if (projection != mProjection) {
            mProjection = projection;
            // Only projection value 3 gets a camera of its own. Switching away drops it.
            if (projection == 3) {
                mCamera3d = new Camera();
                setCameraPerspective(1);
                mAffectsDrawingState = true;
            } else {
                mCamera3d = null;
            }
        }
    }

    /**
     * Adjusts the perspective factor of the camera used for drawing, if any. Smaller values move
     * the camera further away.
     *
     * @param perspectiveFactor
     *            the perspective factor to use. Should preferably be in range (0.0, 1.0]
     */
    public void setCameraPerspective(float perspectiveFactor) {
        // Camera.setLocation requires API level 12, so below that the camera keeps its default
        // location.
        if (mCamera3d != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            float factor = 6200;
            if (mScene != null && mScene.getContext() != null) {
                DisplayMetrics metrics = mScene.getContext().getResources().getDisplayMetrics();
                // The base distance is scaled by density over dpi. For example, density 1 at 160
                // dpi gives 6200 / 160 = 38.75.
                factor *= metrics.density / metrics.densityDpi;
            }
            // Very small factors are clamped to avoid dividing by zero or a camera at infinity.
            // For example, 0 becomes 1e-5.
            float perspective = perspectiveFactor < 1e-5f ? 1e-5f : perspectiveFactor;
            mCamera3d.setLocation(0, 0, factor / perspective);
        }
    }

    /**
     * Returns the x scaling that this component's camera applies at the specified z offset, if it
     * has a camera.
     *
     * @param z
     *          the z offset, in pixels to apply to the camera and component
     *
     * @return the perspective scaling factor of this component, or 1 if it has no camera
     */
    public float getCameraPerspectiveScaling(float z) {
        if (mCamera3d != null) {
            Matrix matrix = new Matrix();
            // The shared camera is saved and restored so this query leaves its drawing state
            // unchanged.
            mCamera3d.save();
            mCamera3d.translate(0, 0, z);
            mCamera3d.getMatrix(matrix);
            mCamera3d.restore();

            float[] m = new float[9];
            matrix.getValues(m);
            // Only the x scale is reported, which equals the y scale for an unrotated camera.
            return m[Matrix.MSCALE_X];
        } else {
            return 1f;
        }
    }

    /**
     * Sets whether this component should use high quality draws.
     *
     * @param highQuality
     *            {@code true} to always draw in high quality
     */
    public void setHighQuality(boolean highQuality) {
        mHighQuality = highQuality;
    }

    /**
     * Prepares this component for drawing by giving it a paint, if it has none. On API level 11
     * and above the paint uses bitmap filtering and anti-aliasing.
     */
    public void prepareForDrawing() {
        if (mPaint == null) {
            // Filtering and anti-aliasing flags are used only from API level 11.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                setPaint(new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
            } else {
                setPaint(new Paint());
            }
        }
    }

    /**
     * Checks if this component has been prepared for drawing, that is if it has a paint.
     *
     * @return {@code true} if this component has been prepared for drawing
     */
    public boolean isPreparedForDrawing() {
        return mPaint != null;
    }

    /**
     * Returns the component listeners container, creating it if needed. The container can be used
     * to register listeners that will be notified when changes occur on this component or within
     * its hierarchy.
     *
     * @see ComponentListeners
     */
    public ComponentListeners getListeners() {
        if (mComponentListeners == null) {
            mComponentListeners = new ComponentListeners();
        }
        return mComponentListeners;
    }

    /**
     * Sets whether the canvas matrix should be stored on this component each time it draws
     * itself, allowing it to be retrieved through {@link #getTransformMatrix()}.
     */
    public void setKeepUpdatedTransformMatrix(boolean update) {
        mKeepTransformMatrix = update;
    }

    /**
     * Returns the transform matrix stored when this component was last drawn, if any. Returns
     * {@code null} unless {@link #setKeepUpdatedTransformMatrix(boolean)} has been enabled and
     * the component has been drawn since.
     */
    public Matrix getTransformMatrix() {
        return mTransformMatrix;
    }

    @Override
    public Iterator<Component> iterator() {
        ComponentIterator<Component> it;
        // A stored fast iterator is reset and returned again, so two iterations over the same
        // component at once would share its position.
        if (mFastIterator != null) {
            mFastIterator.reset();
            it = mFastIterator;
        } else {
            it = new ComponentIterator<Component>();
        }
        return it;
    }

    public class ComponentIterator<T> implements Iterable<T>, Iterator<T> {
        private int mIndex;
        private int mSize;

        {
            // The size is read when the iterator is created.
            mSize = mChildren != null ? mChildren.size() : 0;
        }

        public void reset() {
            mIndex = 0;
            mSize = mChildren != null ? mChildren.size() : 0;
        }

        @Override
        public boolean hasNext() {
            return mIndex < mSize;
        }

        @Override
        public T next() {
            // The size is captured at reset, so children added during iteration are not visited.
            return (T) mChildren.get(mIndex++);
        }

        @Override
        public void remove() {
            mIndex--;
            removeChildAt(mIndex);
            mSize--;
        }

        @Override
        public Iterator<T> iterator() {
            return this;
        }

    }

    protected void assertHasChildren() {
        if (mChildren == null) {
            throw new IllegalStateException("Component has no children." + print());
        }
    }

    protected void assertContext() {
        if (mScene == null || mScene.getContext() == null) {
            throw new IllegalStateException("A Scene with a Context must be provided." + print());
        }
    }

    private String print() {
        return " Component: " + this;
    }

    protected static class DrawingState {
        protected Camera mCamera3d;
        protected DrawingState mNext;

        protected float mDescendantAlpha = 1;
        protected RectF mCullingArea;
        protected Temps mTemps;

        public DrawingState() {
            mTemps = new Temps();
        }

        private DrawingState(Temps temps) {
            mTemps = temps;
        }

        public DrawingState createFrom(Component component) {
            // Each state keeps one child state that is reused. Siblings at the same depth share
            // it, and it is overwritten on every call, so it is valid only during the current draw
            // of that subtree.
            if (mNext == null) {
                // All nested states share the parent's scratch matrix and rect. Nothing may hold
                // them across a nested draw.
                mNext = new DrawingState(mTemps);
            }

            // The nearest camera wins: one already in effect from an ancestor overrides this
            // component's own camera.
            mNext.mCamera3d = mCamera3d == null ? component.mCamera3d : mCamera3d;
            // This component's culling area replaces the inherited one rather than intersecting
            // with it.
            mNext.mCullingArea = component.mCullingArea != null
                    ? component.mCullingArea : mCullingArea;
            // Descendant alphas multiply down the tree. For example, 0.5 under 0.5 gives 0.25.
            mNext.mDescendantAlpha = component.mDescendantAlpha * mDescendantAlpha;
            return mNext;
        }

        protected static class Temps {
            protected Matrix mMatrix = new Matrix();
            protected RectF mRect = new RectF();
        }
    }

    public interface TextComponent {
        CharSequence getText();
    }

}

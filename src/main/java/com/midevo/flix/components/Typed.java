/*
 * Restricts a group's children to instances of one runtime class: each add and replace is checked
 * against that class, and children are handed back already cast to the type parameter. Reads
 * through removeChildAt, replaceChildAt and getChild depend on those checks, because the casts are
 * unchecked after erasure.
 */
package com.midevo.flix.components;

public class Typed {

    /**
     * A group that will only accept a specific type of components as its children, e.g. <br>
     * <code>public static class MyGroup extends Group<MyClass> {}</code>.
     * 
     * @param <T> The accepted component type.
     */
    public static class Group<T extends Component> extends com.midevo.flix.components.Group {

        private Component.ComponentIterator<T> mFastTypedIterator;

        private Class<T> mType;

        /**
         * A null type turns the instance check off, so any non-null component is then accepted.
         */
        public Group(final Scene scene, Class<T> type) {
            super(scene);
            mType = type;

        }

        @Override
        public void addChild(final Component child) {
            if (child == null) {
                throw new IllegalArgumentException("Cannot add a null child.");
            }
            // isInstance also accepts subclasses, e.g. a subclass of MyClass may be added to a
            // Group of MyClass.
            if (mType != null && !mType.isInstance(child)) {
                throw new IllegalArgumentException("Only items of type " + mType.getName()
                        + " may be added to this group");
            }
            super.addChild(child);
        }

        @Override
        public void addChildAt(final int index, final Component child) {
            if (child == null) {
                throw new IllegalArgumentException("Cannot add a null child.");
            }
            if (mType != null && !mType.isInstance(child)) {
                throw new IllegalArgumentException("Only items of type " + mType.getName()
                        + " may be added to this group");
            }
            super.addChildAt(index, child);
        }

        @SuppressWarnings("unchecked")
        @Override
        public T removeChildAt(final int index) {
            // The cast holds only because every add path checked the child against mType.
            return (T) super.removeChildAt(index);
        }

        @SuppressWarnings("unchecked")
        @Override
        public T replaceChildAt(final int index, final Component with) {
            // The replacement is type-checked like the add methods, so typed reads stay valid.
            if (with != null && mType != null && !mType.isInstance(with)) {
                throw new IllegalArgumentException("Only items of type " + mType.getName()
                        + " may be added to this group");
            }
            return (T) super.replaceChildAt(index, with);
        }

        @SuppressWarnings("unchecked")
        @Override
        public T getChild(final int index) {
            return (T) super.getChild(index);
        }

        /**
         * Reuses the cached iterator after resetting it when one exists, and otherwise builds a
         * new one on each call; resetting a shared instance restarts any iteration already in
         * progress on it.
         */
        public Component.ComponentIterator<T> getTypedIterator() {
            final Component.ComponentIterator<T> iterator;
            if (mFastTypedIterator != null) {
                mFastTypedIterator.reset();
                iterator = mFastTypedIterator;
            } else {
                iterator = new Component.ComponentIterator<T>();
            }
            return iterator;
        }
    }
}

/*
 * Checks which listeners on a component hear which changes. Hierarchy listeners hear only direct
 * children unless they also implement Recursive. Visibility and bounds listeners stop hearing once
 * removed. Every listener writes into one shared log that is compared as a whole, so the order of
 * the calls is checked too.
 */
package com.midevo.flix.components;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComponentListenersTest {

    /**
     * One log for all listeners; each entry ends with a comma, so the expected strings list
     * entries in call order.
     */
    private final StringBuilder mLog = new StringBuilder();

    private class Logger implements ComponentListeners.HierarchyChangeListener {
        private final String mName;

        Logger(String name) {
            mName = name;
        }

        @Override
        public void onComponentAdded(Component component, Component parent) {
            // Writes name, '+' and the child's name, e.g. "plain+mid," when mid is added under the
            // listener's component.
            mLog.append(mName).append('+').append(component.getName()).append(',');
        }

        @Override
        public void onComponentRemoved(Component component, Component parent) {
            mLog.append(mName).append('-').append(component.getName()).append(',');
        }
    }

    /**
     * Adds no code: implementing the marker interface alone makes the same logger also hear
     * changes further down the tree.
     */
    private class RecursiveLogger extends Logger
            implements ComponentListeners.HierarchyChangeListener.Recursive {
        RecursiveLogger(String name) {
            super(name);
        }
    }

    private Component named(String name) {
        // Built without a scene, since these tests use only the hierarchy and listeners.
        Component component = new Component(null);
        component.setName(name);
        return component;
    }

    @Test
    public void hierarchyListenersHearChildrenOrAllDescendants() {
        Component root = named("root");
        Component mid = named("mid");
        Component leaf = named("leaf");
        root.getListeners().addListener(new Logger("plain"));
        root.getListeners().addListener(new RecursiveLogger("all"));

        // Both listeners hear mid join, plain first because it was added first; leaf joining and
        // leaving mid is heard only by the recursive one, as leaf is not a direct child of root.
        root.addChild(mid);
        mid.addChild(leaf);
        mid.removeChild(leaf);
        assertEquals("plain+mid,all+mid,all+leaf,all-leaf,", mLog.toString());
    }

    @Test
    public void visibilityAndBoundsListenersHearChangesUntilRemoved() {
        Component root = named("root");
        Component mid = named("mid");
        root.addChild(mid);
        ComponentListeners.BoundsChangeListener bounds = new ComponentListeners.BoundsChangeListener() {
            @Override
            public void onSizeChanged(Component component, float width, float height) {
                mLog.append("size ").append(width).append('x').append(height).append(',');
            }
        };
        mid.getListeners().addListener(bounds);
        mid.getListeners().addListener(new ComponentListeners.VisibilityChangeListener() {
            @Override
            public void onVisibilityChanged(Component component, boolean visible) {
                mLog.append("visible ").append(visible).append(',');
            }

            @Override
            public void onCullingChanged(Component component, boolean culled) {
            }
        });

        // Hiding root is reported to the listener on mid, so a parent's visibility change reaches
        // its child's listeners.
        root.setVisible(false);
        mid.setSize(5, 6);
        // After removal the 7x8 resize is not logged; the floats print as "5.0x6.0".
        mid.getListeners().removeListener(bounds);
        mid.setSize(7, 8);
        assertEquals("visible false,size 5.0x6.0,", mLog.toString());
    }
}

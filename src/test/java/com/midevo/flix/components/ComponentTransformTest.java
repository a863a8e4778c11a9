/*
 * Builds a 480x800 scene with a group scaled by 2 and a child inside it. It then maps points
 * between group and screen coordinates both ways and checks the child's bounding rectangle on
 * screen.
 */
package com.midevo.flix.components;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import com.midevo.flix.SceneView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ComponentTransformTest {

    @Test
    public void mapsPointsThroughScaledAndMovedComponents() {
        SceneView view = new SceneView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 480, 800);
        Scene scene = view.getScene();
        // Children of the scene are placed from its centre, 240,400.
        Component group = new Component(scene);
        group.setSize(200, 100);
        group.setPosition(10, 20);
        group.setScaling(2);
        scene.addChild(group);
        Component child = new Component(scene);
        child.setSize(20, 20);
        child.setPosition(50, 0);
        group.addChild(child);

        float[] point = new float[2];
        ComponentTransform.projectComponentPointOnScreen(group, 0, 0, point);
        // The group's centre sits at 240+10, 400+20 = 250, 420; scaled, it is 400x200, so its
        // corner 0,0 lands at 250-200, 420-100 = 50, 320.
        assertArrayEquals(new float[] {50, 320}, point, 1e-3f);
        assertTrue(ComponentTransform.projectScreenPointOnComponent(group, 250, 420, point));
        // The reverse map of the group's screen centre 250, 420 gives its own centre 100, 50.
        assertArrayEquals(new float[] {100, 50}, point, 1e-3f);
        // With the flag false, screen point 0,0 would map to -25, -160, outside the group, so the
        // call gives false and point keeps 100, 50.
        assertFalse(ComponentTransform.projectScreenPointOnComponent(group, 0, 0, false, point));
        assertArrayEquals(new float[] {100, 50}, point, 1e-3f);

        RectF bounds = ComponentTransform.calculateComponentBoundingRectOnScreen(child);
        // The child's centre is placed 50*2 = 100 right of the group's centre, at 350, 420; its
        // 20x20 size scaled to 40x40 gives 330..370 by 400..440.
        assertEquals(new RectF(330, 400, 370, 440), bounds);
    }
}

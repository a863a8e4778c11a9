/*
 * Checks MathUtil.clamp on ints below, above and inside 0 to 5, and on a float above its upper
 * bound.
 */
package com.midevo.home.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MathUtilTest {

    @Test
    public void clampKeepsValuesInRange() {
        assertEquals(0, MathUtil.clamp(-3, 0, 5));
        assertEquals(5, MathUtil.clamp(9, 0, 5));
        assertEquals(2, MathUtil.clamp(2, 0, 5));
        assertEquals(1f, MathUtil.clamp(1.5f, 0f, 1f), 0f);
    }
}

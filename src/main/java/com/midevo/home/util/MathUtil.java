package com.midevo.home.util;

/**
 * Small numeric helpers.
 */
public class MathUtil {

    private MathUtil() {
    }

    /**
     * Limits value to [min, max]. When min is larger than max, max wins.
     */
    public static int clamp(int value, int min, int max) {
        // max is checked first, which is why max wins. Example: clamp(5, 10, 3) returns 3.
        if (value > max) {
            return max;
        } else if (value < min) {
            return min;
        }
        return value;
    }

    /**
     * Limits value to [min, max]. When min is larger than max, max wins.
     */
    public static float clamp(float value, float min, float max) {
        // NaN fails both comparisons and is returned unchanged.
        if (value > max) {
            return max;
        } else if (value < min) {
            return min;
        }
        return value;
    }

    public static int max(int a, int b, int c) {
        return Math.max(a, Math.max(b, c));
    }

    public static float min(float a, float b, float c) {
        return Math.min(a, Math.min(b, c));
    }
}

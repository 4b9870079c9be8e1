/*
 * Treats doubles or floats as equal when they differ by less than 0.0001, so 0.1 + 0.2 matches
 * 0.3.
 */
package com.renvivex.swstclient.transport;

public class NumberUtils {

    private static final double EPSILON = 0.0001;

    private NumberUtils() {
    }

    public static boolean isNearlyEqual(double a, double b) {
        return Math.abs(a - b) < EPSILON;
    }

    public static boolean isNearlyEqual(float a, float b) {
        return Math.abs(a - b) < EPSILON;
    }
}

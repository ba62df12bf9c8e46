/* Stand-in for the mapping engine: small geometry arithmetic. */
package com.zalberio.util;

public class MathUtil {

    /** The angle in radians of the segment from (x1, y1) to (x2, y2), from the x axis towards y. */
    public static double computeAngle(double x1, double y1, double x2, double y2) {
        return Math.atan2(y2 - y1, x2 - x1);
    }
}

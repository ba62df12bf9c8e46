/* Stand-in for the mapping engine: spreads renditions or colours evenly between a start and an
   end value, for the ranges of a theme. */
package com.zalberio.dp.util;

import com.zalberio.graphics.Rendition;

import java.awt.Color;
import java.util.List;
import java.util.Vector;

public class LinearRenditionSpreader {

    private LinearRenditionSpreader() {
    }

    /** count renditions from start to end: colours and numbers step linearly, other values are the start's. */
    public static Vector spread(int count, Rendition start, Rendition end) {
        Vector out = new Vector();
        List<Rendition.Property> properties = Rendition.getProperties();
        for (int i = 0; i < count; i++) {
            double t = count < 2 ? 0 : (double) i / (count - 1);
            Rendition r = start.getCopy();
            for (Rendition.Property p : properties) {
                Object a = start.getValue(p);
                Object b = end.getValue(p);
                if (a instanceof Color && b instanceof Color) {
                    r.setValue(p, mix((Color) a, (Color) b, t));
                } else if (a instanceof Number && b instanceof Number) {
                    double v = ((Number) a).doubleValue() + t * (((Number) b).doubleValue() - ((Number) a).doubleValue());
                    r.setValue(p, a instanceof Integer ? (Object) Integer.valueOf((int) Math.round(v))
                            : a instanceof Double ? (Object) Double.valueOf(v) : (Object) Float.valueOf((float) v));
                } else if (a == null && b != null) {
                    r.setValue(p, b);
                }
            }
            out.add(r);
        }
        return out;
    }

    /** count colours from start to end. */
    public static Color[] spreadColor(int count, Color start, Color end) {
        Color[] out = new Color[count];
        for (int i = 0; i < count; i++) {
            out[i] = mix(start, end, count < 2 ? 0 : (double) i / (count - 1));
        }
        return out;
    }

    private static Color mix(Color a, Color b, double t) {
        return new Color(step(a.getRed(), b.getRed(), t), step(a.getGreen(), b.getGreen(), t),
                step(a.getBlue(), b.getBlue(), t), step(a.getAlpha(), b.getAlpha(), t));
    }

    private static int step(int a, int b, double t) {
        return (int) Math.round(a + t * (b - a));
    }
}

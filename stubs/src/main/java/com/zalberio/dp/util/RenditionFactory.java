/* Stand-in for the mapping engine: builds renditions from MapBasic style clauses (Pen, Brush,
   Symbol, Font) and from the style parts of a table. Colours are RGB integers; pattern 1 of a
   pen or brush draws nothing, a brush's patterns past 2 draw one tile of its two colours. */
package com.zalberio.dp.util;

import com.zalberio.dp.RenditionType;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.xmlprot.mxtj.RenditionHandler;

import java.awt.Color;
import java.awt.Polygon;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RenditionFactory {

    private static final Pattern CLAUSE = Pattern.compile("(\\w+)\\s*\\(([^)]*)\\)");

    private RenditionFactory() {
    }

    /** A rendition from a definition of the given type: MapBasic clauses, or the engine's XML form. */
    public static Rendition createRenditionFromString(String definition, RenditionType type) throws Exception {
        if (definition == null) {
            return null;
        }
        if (type == RenditionType.mapxtreme) {
            return RenditionHandler.createRendition(definition);
        }
        return createFromMapBasic(definition);
    }

    /**
     * A rendition from MapBasic clauses: Pen or Line (width, pattern, color), Brush (pattern,
     * forecolor[, backcolor]), Symbol (shape, color, size[, font, style, rotation]) or Symbol
     * ("image", color, size, ...), Font ("name", style, size, forecolor[, backcolor]). Pen widths
     * above 10 are in tenths of points plus 10. Other clauses are skipped.
     */
    public static Rendition createFromMapBasic(String definition) {
        Rendition r = new RenditionImpl();
        Matcher m = CLAUSE.matcher(definition);
        boolean found = false;
        while (m.find()) {
            String name = m.group(1).toLowerCase();
            List<String> args = split(m.group(2));
            if (name.equals("pen") || name.equals("line")) {
                double width = toDouble(arg(args, 0, "1"));
                if (width > 10) {
                    width = (width - 10) / 10;
                }
                r.merge(createPenRendition(toInt(arg(args, 1, "2")), width, color(arg(args, 2, "0"))));
            } else if (name.equals("brush")) {
                boolean transparent = args.size() < 3;
                Color back = transparent ? null : color(args.get(2));
                r.merge(createBrushRendition(toInt(arg(args, 0, "2")), transparent, color(arg(args, 1, "0")), back));
            } else if (name.equals("symbol")) {
                Color c = color(arg(args, 1, "0"));
                int size = toInt(arg(args, 2, "12"));
                if (isNumber(arg(args, 0, "35"))) {
                    mergeSymbol(r, (char) toInt(arg(args, 0, "35")), c, size, toDouble(arg(args, 5, "0")));
                    if (args.size() >= 4) {
                        r.setValue(Rendition.FONT_FAMILY, args.get(3));
                    }
                } else {
                    r.setValue(Rendition.SYMBOL_MODE, Rendition.SymbolMode.IMAGE);
                    r.setValue(Rendition.SYMBOL_URL, args.get(0));
                    r.setValue(Rendition.SYMBOL_FOREGROUND, c);
                    r.setValue(Rendition.SYMBOL_SIZE, Integer.valueOf(size));
                }
            } else if (name.equals("font")) {
                r.setValue(Rendition.FONT_FAMILY, arg(args, 0, "SansSerif"));
                int size = toInt(arg(args, 2, "0"));
                if (size > 0) {
                    r.setValue(Rendition.FONT_SIZE, Integer.valueOf(size));
                }
                r.setValue(Rendition.FILL, color(arg(args, 3, "0")));
            } else {
                continue;
            }
            found = true;
        }
        if (!found) {
            throw new IllegalArgumentException("Not a MapBasic style: " + definition);
        }
        return r;
    }

    /** The stroke of a line; pattern 1 gives no stroke. */
    public static Rendition createPenRendition(int pattern, double width, Color color) {
        Rendition r = new RenditionImpl();
        if (pattern == 1) {
            r.setValue(Rendition.STROKE_OPACITY, Float.valueOf(0f));
            return r;
        }
        r.setValue(Rendition.STROKE, color);
        r.setValue(Rendition.STROKE_WIDTH, Float.valueOf((float) width));
        return r;
    }

    /**
     * The fill of an area; pattern 1 gives no fill, 2 (and 0) fills with the foreground colour, any other
     * with a tile of the foreground colour on the background (none when transparent), one for all
     * patterns.
     */
    public static Rendition createBrushRendition(int pattern, boolean transparentBackground, Color foreground,
            Color background) {
        Rendition r = new RenditionImpl();
        if (pattern == 1) {
            r.setValue(Rendition.FILL_OPACITY, Float.valueOf(0f));
            return r;
        }
        if (pattern < 3) {
            r.setValue(Rendition.FILL, foreground);
            return r;
        }
        Rendition tile = new RenditionImpl();
        Rendition half = new RenditionImpl();
        half.setValue(Rendition.FILL, foreground);
        half.setValue(Rendition.STROKE_OPACITY, Float.valueOf(0f));
        tile.setValue(Rendition.SYMBOL_MODE, Rendition.SymbolMode.SHAPE);
        tile.setValue(Rendition.SYMBOL_SHAPE, new Rendition.SymbolShape(new Polygon(new int[] {0, 8, 0}, new int[] {0, 0, 8}, 3), half));
        tile.setValue(Rendition.SYMBOL_FOREGROUND, foreground);
        tile.setValue(Rendition.SYMBOL_BACKGROUND, background);
        tile.setValue(Rendition.SYMBOL_BACKGROUND_OPACITY, Float.valueOf(transparentBackground ? 0f : 1f));
        r.setValue(Rendition.FILL, tile);
        return r;
    }

    /** Sets a font symbol: the character, its colour, size in points and rotation in degrees. */
    public static void mergeSymbol(Rendition rendition, char c, Color color, int pointSize, double angle) {
        rendition.setValue(Rendition.SYMBOL_MODE, Rendition.SymbolMode.FONT);
        rendition.setValue(Rendition.SYMBOL_STRING, String.valueOf(c));
        rendition.setValue(Rendition.SYMBOL_FOREGROUND, color);
        rendition.setValue(Rendition.SYMBOL_SIZE, Integer.valueOf(pointSize));
        if (angle != 0) {
            rendition.setValue(Rendition.SYMBOL_TRANSFORM, AffineTransform.getRotateInstance(Math.toRadians(-angle)));
        }
    }

    private static List<String> split(String args) {
        List<String> out = new ArrayList<String>();
        for (String a : args.split(",")) {
            a = a.trim();
            if (a.length() >= 2 && a.startsWith("\"") && a.endsWith("\"")) {
                a = a.substring(1, a.length() - 1);
            }
            out.add(a);
        }
        return out;
    }

    private static String arg(List<String> args, int index, String missing) {
        return index < args.size() && args.get(index).length() > 0 ? args.get(index) : missing;
    }

    private static boolean isNumber(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static Color color(String rgb) {
        return new Color(toInt(rgb));
    }

    private static int toInt(String s) {
        return (int) Math.round(Double.parseDouble(s));
    }

    private static double toDouble(String s) {
        return Double.parseDouble(s);
    }
}

package com.obbelio.map.tools.themes;

import com.obbelio.map.util.MapJUtil;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.util.LinearRenditionSpreader;
import com.zalberio.graphics.Rendition;
import com.zalberio.mapj.FeatureLayer;

import java.awt.Color;
import java.util.Vector;

public class ThemeUtils {

    /**
     * Returns a name representing the default column value for the symboltheme dialog
     * ("Alpha", "Absolute" or "Relative"), or null for other column types.
     *
     * @param layer
     * @param column
     * @return
     */
    public static String getColumnTypeExpression(FeatureLayer layer, String column) throws Exception {
        // The codes fall into three named groups, and any other code yields null.
        int type = MapJUtil.getColumnType(layer, column);

        // column type codes as returned by MapJUtil.getColumnType
        if (type == 7
                || type == 1
                || type == 8) {
            return "Alpha";
        } else if (type == 2
                || type == 4
                || type == 3) {
            return "Absolute";
        } else if (type == 6
                || type == 5
                || type == 9) {
            return "Relative";
        }
        return null;
    }

    /**
     * Returns rounding value to display with decimal
     * @param value
     * @return i.e.  0.01, 0.1, 1, 10.
     */
    public static double getSymbolThemeRoundByValue(double value) {
        // Zero must return here, because in the loop below the quotient would stay below 10 and
        // the loop would never end.
        if (value == 0) {
            return 0;
        }

        int i = 0;
        double round = 0;
        // Values of 1 or more round to a tenth of their leading power of ten: 250 gives 10 and 5
        // gives 0.1. Smaller values, including every negative one, work on the magnitude: 0.5
        // gives 0.01 and 0.05 gives 0.001.
        if (value >= 1) {
            while ((round = value / Math.pow(10, i)) >= 10) {
                i++;
            }
            round = Math.pow(10, i) / 10;

        } else {
            while ((round = Math.abs(value) / (1 / Math.pow(10, i))) < 10) {
                i++;
            }
            round = 1 / Math.pow(10, i);
        }

        return round;
    }

    /**
     * Both end renditions carry stroke width 2 and are passed to LinearRenditionSpreader to build
     * nbrRange renditions.
     */
    public static Vector buildBreaksRendition(int sColor, int eColor, int nbrRange) {
        Rendition startRendition;
        Rendition endRendition;

        // starting rendition for ranges
        startRendition = new com.zalberio.graphics.RenditionImpl();
        startRendition.setValue(com.zalberio.graphics.Rendition.FILL, new Color(sColor));
        startRendition.setValue(com.zalberio.graphics.Rendition.STROKE_WIDTH, 2);

        // ending rendition for ranges
        endRendition = new com.zalberio.graphics.RenditionImpl();
        endRendition.setValue(com.zalberio.graphics.Rendition.FILL, new Color(eColor));
        endRendition.setValue(com.zalberio.graphics.Rendition.STROKE_WIDTH, 2);

        // Fewer than two ranges, including zero or negative counts, yield only the start
        // rendition.
        if (nbrRange < 2) {
            Vector v = new Vector();
            v.add(startRendition);
            return v;
        } else {
            return LinearRenditionSpreader.spread(nbrRange, startRendition, endRendition);
        }
    }

    /**
     * @param colors in pos 0 => start color, in pos 1=>end color
     * @param nbrRange
     * @param geometryType
     * @param rangesType
     * @return
     */
    public static Vector buildBreaksRendition(int[] colors, int nbrRange, int geometryType, String rangesType) {
        Rendition startRendition;
        Rendition endRendition;

        // if symbols and rangestype = size, then use only 1 color
        if (geometryType == Geometry.TYPE_POINT && rangesType.equalsIgnoreCase("size")) {
            colors[1] = colors[0];
        }
        // starting rendition for ranges 
        startRendition = new com.zalberio.graphics.RenditionImpl();
        startRendition.setValue(com.zalberio.graphics.Rendition.FILL, new Color(colors[0]));
        startRendition.setValue(com.zalberio.graphics.Rendition.STROKE_WIDTH, 2);

        // ending rendition for ranges
        endRendition = new com.zalberio.graphics.RenditionImpl();
        endRendition.setValue(com.zalberio.graphics.Rendition.FILL, new Color(colors[1]));
        endRendition.setValue(com.zalberio.graphics.Rendition.STROKE_WIDTH, 2);

        if (nbrRange < 2) {
            Vector v = new Vector();
            v.add(startRendition);
            return v;
        } else {
            return LinearRenditionSpreader.spread(nbrRange, startRendition, endRendition);
        }
    }
}

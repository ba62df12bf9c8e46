/*
 * Draws a map scale bar: a filled bar along the bottom-left of the view with a distance label to
 * its right. setZoom turns the map zoom into the distance that a 40-pixel bar covers and switches
 * km, m or cm so the number is readable. It then rounds that distance to a tidy value and
 * stretches the bar to match. paint calls setZoom on every draw, so the label and the bar width
 * are shared state rebuilt each time.
 */
package com.obbelio.map.navigator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.text.NumberFormat;

public class ScaleBar {

    /**
     * Upper limit on fraction digits for very small distances; a value needing more gives "N/A"
     * and a zero-width bar.
     */
    private static int MAX_FRACTION_DIGITS = 10;
    /**
     * Digits shown past the first non-zero fraction digit, so 0.03 is shown with 3 fraction
     * digits.
     */
    private static int SIGNIFIANT_FRACTION_DIGITS = 2;

    private String label = "";
    /**
     * Shared formatter whose maximum fraction digits setZoom changes in place, so the setting
     * carries over between calls.
     */
    private NumberFormat nf = NumberFormat.getInstance();
    private static final int height = 5; // height of the bar in pixels
    private static final int vOffset = 5; // vertical offset
    private static final int hOffset = 5; // horizontal offset

    private Font font = new Font("Helvetica",Font.PLAIN,12);
    private static final Color fillColor = new Color(22,101,185);// Main filling color
    private static final Color backgroundColor = new Color(255,255,255);// Background color of the box

    /**
     * Taken from the default Toolkit in the constructor, so text can be measured without a
     * Graphics context.
     */
    private FontMetrics fontMetrics;

    private static final int defaultScaleWidthPixel = 40;
    /**
     * Bar length in pixels; setZoom resets it to 40 and then scales it so it matches the rounded
     * distance in the label.
     */
    private double scaleWidthInPixel = defaultScaleWidthPixel;
    private boolean scaleBarVisibility = true;


    /**
     * Kept in step with metricUnitsVal: each abbreviation's value, at the same index, is its
     * length in metres.
     */
    private String[] metricUnitsAbr = { "km", "m", "cm", "mm" };
    private double[] metricUnitsVal = { 1000.00, 1, 0.01, 0.001 };

    public ScaleBar() {
        fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
    }

    /**
     * Returns metres per unit for the abbreviation; any other string throws, including one that
     * ends in "m" but is not in the table.
     */
    private double lookup(String metricUnit) {
        for(int i=0;i<metricUnitsAbr.length;i++) {
            if(metricUnitsAbr[i].equals(metricUnit)) {
                return metricUnitsVal[i];
            }
        }
        throw new RuntimeException("Unkown unit");
    }

    private final int getHeight(Font font) {
        return fontMetrics.getAscent();
    }

    /**
     * Rounds half up to a tidy value: under 10 is kept, under 100 goes to the nearest 10 (45 gives
     * 50, 44 gives 40), and anything else goes to the nearest 100 (150 gives 200, 149 gives 100).
     */
    private long makeRoundNumber(long distance) {
        if (distance < 10)  {
            return distance;
        }
        else {
            long n = 0;
            if (distance < 100) {
                n = distance / 10;
                if (distance % 10 > 4) n++;
                return (n * 10);
            }
            else {
                n = distance / 100;
                if (distance % 100 > 49) n++;
                return (n * 100);
            }
        }
    }

    private final int getWidth(String string, Font font) {
        return fontMetrics.stringWidth(string);
    }

    public void paint(Graphics g,Dimension d, double zoom, String distanceUnit) {
        if (!scaleBarVisibility) return;
        // Bar top is at height minus 15 and the bar is 5 pixels high, with its left edge fixed at
        // x = 7.
        int y = d.height - hOffset * 2;
        g.setFont(font);
        // Recomputes the label and bar width before any drawing, so both always match the zoom
        // passed in.
        setZoom(d, zoom, distanceUnit);
        g.setColor(fillColor);
        g.fillRect(7,y - vOffset, (int) scaleWidthInPixel, height);
        g.setColor(new Color(217,217,217));
        g.drawRect(7,y - vOffset, (int) scaleWidthInPixel, height);
        //draw String
        g.setColor(Color.white);
        g.setFont(font);
        g.drawString(label,vOffset + (int) scaleWidthInPixel + 11, y + ((fontMetrics.getAscent() / 2) - vOffset));
        g.drawString(label,vOffset + (int) scaleWidthInPixel + 9, y + ((fontMetrics.getAscent() / 2) - vOffset));
        g.drawString(label,vOffset + (int) scaleWidthInPixel + 10, y + ((fontMetrics.getAscent() / 2 - vOffset + 1)));
        g.drawString(label,vOffset + (int) scaleWidthInPixel + 10, y + ((fontMetrics.getAscent() / 2 - vOffset - 1 )));
        g.setColor(Color.black);
        g.drawString(label,vOffset + (int) scaleWidthInPixel + 10, y + ((fontMetrics.getAscent() / 2) - vOffset));
    }

    public void setZoom(Dimension dim, double zoom, String distanceUnit) {
        scaleWidthInPixel = defaultScaleWidthPixel;
        // Convertie la distance de dessin en kilometre
        double scaleWidthInMapUnits = zoom * scaleWidthInPixel / dim.width;
        if(scaleWidthInMapUnits <= 0)
            throw new RuntimeException("The zoom must be > 0");
        long distance = 1;
        // Only units ending in "m" are converted and renamed; others, such as "mi", keep their
        // value and name.
        if(distanceUnit.endsWith("m")) {
            //if meter in km
            scaleWidthInMapUnits = scaleWidthInMapUnits * lookup(distanceUnit) / 1000.0;
            if(scaleWidthInMapUnits < 0.001) {
                // Smaller unit => in centimeter
                scaleWidthInMapUnits = scaleWidthInMapUnits * 100000;
                distanceUnit = "cm";
            } else {
                if(scaleWidthInMapUnits < 1) {
                    // Smaller unit => in meter
                    scaleWidthInMapUnits = scaleWidthInMapUnits * 1000;
                    distanceUnit = "m";
                } else {
                    distanceUnit = "km";
                }
            }
        }
        distance = Math.round(scaleWidthInMapUnits);
        // A positive value under 0.5 rounds to 0, so it is shown with fraction digits instead:
        // 0.03 gives n = 3, label "0.03 unit", and width 40 * 0.03 / 0.03 = 40.
        if((distance == 0) && (scaleWidthInMapUnits > 0)) {
            int n = getNDigitToShow(scaleWidthInMapUnits);
            if(n > MAX_FRACTION_DIGITS) {
                label = "N/A";
                scaleWidthInPixel = 0;
                return;
            }

            nf.setMaximumFractionDigits(n);
            // Reads back the value as it was formatted, with a comma swapped for a dot, so the bar
            // length matches the digits shown rather than the raw value.
            double doubleDistance = new Double(nf.format(scaleWidthInMapUnits).replace(',','.')).doubleValue();
            label = "" + nf.format(scaleWidthInMapUnits) + " " + distanceUnit;
            scaleWidthInPixel = (double)defaultScaleWidthPixel * doubleDistance / scaleWidthInMapUnits;
        }
        else {
            // 370 m rounds to 400, so the label is "400 m" and the bar is 40 * 400 / 370, about 43
            // pixels.
            long tmp = makeRoundNumber(distance);
            label = "" + tmp + " " + distanceUnit;
            scaleWidthInPixel = (long)defaultScaleWidthPixel * tmp / scaleWidthInMapUnits;
        }
    }



    /**
     * Counts how many times the value is multiplied by 10 before it goes above 1, minus one, then
     * adds 2: 0.4 gives 2 and 0.03 gives 3. Zero returns 2 straight away.
     */
    private int getNDigitToShow(double number) {
        if(number == 0) return SIGNIFIANT_FRACTION_DIGITS;
        int n = 0;
        while(true) {
            number *= 10;
            if(number > 1) return n+=SIGNIFIANT_FRACTION_DIGITS;
            n++;
        }
    }
}

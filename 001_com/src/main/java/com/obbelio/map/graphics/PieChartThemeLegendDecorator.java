/*
 * Draws the value labels beside the three stacked pie samples of a variable-size legend. Its
 * preferred size and anchor are worked out lazily from the chart area and the width of the longest
 * formatted value, and each later measurement updates both objects in place. paint writes the
 * largest value at the top and each smaller one below it, never above its own pie's top, joined to
 * that top by light gray lines.
 */
package com.obbelio.map.graphics;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.NumberFormat;

import javax.swing.JComponent;

public class PieChartThemeLegendDecorator extends JComponent {


    private final static BufferedImage img =
            new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

    // off-screen graphics used only to measure text
    private static final Graphics2D GRAPHICS = (Graphics2D) img.getGraphics();

    private static final Toolkit TOOLKIT = Toolkit.getDefaultToolkit();

    /**
     * Extra horizontal pixels between the chart area and the labels.
     */
    int gap = 10;

    double dv1;
    double dv2;
    double dv3;
    String v1;
    String v2;
    String v3;
    int width;
    int height;
    /**
     * Heights of the pies for dv1, dv2 and dv3; each pie's top lies at anchor.y + height - h.
     */
    int h1;
    int h2;
    int h3;
    Dimension size = null;
    Point anchor = new Point();
    
    PieChartThemeLegendDecorator(double v1, double v2, double v3, int width, int height, int h1, int h2, int h3) {
        setFont(new Font("SansSerif", Font.PLAIN, 9));
        dv1 = v1;
        dv3 = v3;
        dv2 = v2;
        this.width = width;
        this.height = height;
        this.h1 = h1;
        this.h2 = h2;
        this.h3 = h3;
    }

    /**
     * Formats v in the component's locale with at most as many fraction digits as the string form
     * of dv3 shows, so all three labels share that precision; with dv3 = 100.0 the limit is one
     * digit and 10, 50 and 100 print without decimals.
     */
    private String round(double v) {
        Double value = new Double(v);
        NumberFormat format = NumberFormat.getInstance(getLocale());
        String s = String.valueOf(dv3);
        if (s.indexOf('.') != -1) {
            format.setMaximumFractionDigits(s.length() - s.indexOf('.') - 1);
        }
        return format.format(value);
    }

    /**
     * Needs size allocated first. The height is the chart plus one text line or, when three lines
     * plus 2 pixels exceed the chart, four lines: with an 11-pixel line a 40-pixel chart gives 51
     * and a 30-pixel chart gives 46. anchor.y is one line, the margin above the chart.
     */
    int getMaxValueStringWidth() {
        v1 = round(dv1);
        v2 = round(dv2);
        v3 = round(dv3);
        String s;
        int width = 0;
        s = "";
        // Picks the longest string by character count, keeping the earlier one on ties.
        if (v1.length() > s.length()) {
            s = v1;
        }
        if (v2.length() > s.length()) {
            s = v2;
        }
        if (v3.length() > s.length()) {
            s = v3;
        }
        FontRenderContext frc = GRAPHICS.getFontRenderContext();
        Rectangle2D rect = getFont().getStringBounds(s, frc);
        if ((3 * rect.getHeight() + 2) > height) {
            size.height = (int) (3 * rect.getHeight() + 2 + rect.getHeight());
        } else {
            size.height = height + (int) rect.getHeight();
        }
        size.width = this.width + (int) rect.getWidth() + 1 + gap + 2;
        
        anchor.x = 0;
        anchor.y = (int) rect.getHeight();
        return (int) rect.getWidth() + 1;
    }

    public Point getAnchor() {
        return anchor;
    }

    @Override
    public Dimension getPreferredSize() {
        // The same Dimension is returned on every call and by the min and max getters, so changing
        // it changes the stored size.
        if (size == null) {
            size = new Dimension();
            getMaxValueStringWidth();
        }
        return size;
    }

    @Override
    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    public void paint(Graphics g) {
        int x,y;
        Graphics2D  g1 = (Graphics2D) g;

        FontRenderContext frc = GRAPHICS.getFontRenderContext();
        // Recomputes the strings and updates size and anchor before drawing.
        getMaxValueStringWidth();
        int offset = 0;

        LineMetrics lm = getFont().getLineMetrics(v3, frc);
        Rectangle2D rect = getFont().getStringBounds(v3, frc);
        // Labels are right-aligned to the component's width; the largest value is centered on
        // anchor.y, the chart's top edge.
        x = size.width - (int) rect.getWidth() - 1;
        y = anchor.y + (int) lm.getAscent()/2;
        offset = y + (int) lm.getDescent();
        g1.drawString(v3, x + 2, y);

        g1.setColor(Color.lightGray);

        g1.drawLine(width, height - h3 + anchor.y, x, y - (int) lm.getAscent() / 2);
        g1.setColor(Color.black);
        lm = getFont().getLineMetrics(v2, frc);
        rect = getFont().getStringBounds(v2, frc);
        x = size.width - (int) rect.getWidth() - 1;
        y = (int) (offset + lm.getLeading() + lm.getAscent());
        // Each label goes just under the previous one but never above its pie's top, so its leader
        // line ends level with or below that top.
        y = (int) (y > anchor.y + height - h2 + lm.getAscent()/2 ? y : anchor.y + height - h2 + lm.getAscent()/2);
        offset = y + (int) lm.getDescent();
        g1.drawString(v2, x + 2, y);
        g1.setColor(Color.lightGray);
        g1.drawLine(width, height - h2 + anchor.y, x, y - (int) lm.getAscent()/2);

        g1.setColor(Color.black);

        lm = getFont().getLineMetrics(v1, frc);
        rect = getFont().getStringBounds(v1, frc);
        x = size.width - (int) rect.getWidth() - 1;
        y = (int) (offset + lm.getLeading() + lm.getAscent());
        y = (int) (y > anchor.y + height - h1 + lm.getAscent()/2 ? y : anchor.y + height - h1 + lm.getAscent()/2);
        offset = y + (int) lm.getDescent();
        g1.drawString(v1, x + 2, y);
        g1.setColor(Color.lightGray);
        g1.drawLine(width, height - h1 + anchor.y, x, y - (int) lm.getAscent()/2);

        g1.setColor(Color.black);


        g1.setColor(Color.lightGray);
        // Short guides from the chart's center to its right edge mark the top of each pie.
        x = width / 2;
        y = height - h3 + anchor.y;
        g1.drawLine(x, y, width, y);
        y = height - h2 + anchor.y;
        g1.drawLine(x, y, width, y);
        y = height - h1 + anchor.y;
        g1.drawLine(x, y, width, y);
    }


}

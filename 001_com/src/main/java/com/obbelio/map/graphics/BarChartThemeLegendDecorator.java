/*
 * Swing component that prints a locale-formatted value to the right of the bar chart icon area and
 * draws a light gray line from the chart toward it. It sizes itself lazily from the text bounds,
 * measured with a font render context taken from a shared 1x1 image. It also exposes anchor, the
 * vertical offset where the caller places the icon.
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

public class BarChartThemeLegendDecorator extends JComponent
{

    /**
     * Off-screen image used only to obtain a FontRenderContext for measuring text without an
     * on-screen Graphics.
     */
    private static final BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    private static final Graphics2D GRAPHICS = (Graphics2D)img.getGraphics();
    private static final Toolkit TOOLKIT = Toolkit.getDefaultToolkit();
    int gap = 10;
    double dv1;
    String v1;
    int width;
    int height;
    int h1;
    Dimension size = null;
    
    Point anchor = new Point();
    
    BarChartThemeLegendDecorator(double v1, int width, int height, int h1)
    {
        setFont(new Font("SansSerif", Font.PLAIN, 9));
        dv1 = v1;
        this.width = width;
        this.height = height;
        this.h1 = h1;
    }

    public Point getAnchor() {
        return anchor;
    }
    
    
    /**
     * Caps the fraction digits at the number written after '.' in String.valueOf(dv1). With dv1
     * 2.5, one digit is kept.
     */
    private String round(double v)
    {
        Double value = new Double(v);
        NumberFormat format = NumberFormat.getInstance(getLocale());
        String s = String.valueOf(dv1);
        if(s.indexOf('.') != -1)
            format.setMaximumFractionDigits((s.length() - s.indexOf('.')) - 1);
        return format.format(value);
    }

    /**
     * Requires size to be non-null, which getPreferredSize ensures. With a text height of 12 and
     * an icon height of 30, 3*12+2=38 exceeds 30, so the height becomes 38+12=50; otherwise it is
     * the icon height plus one text height. The width is icon width + text width + 1 + gap + 2.
     */
    int getMaxValueStringWidth()
    {
        v1 = round(dv1);
        int width = 0;
        String s = "";
        if (v1.length() > s.length()) {
            s =  v1;
        }
        FontRenderContext frc = GRAPHICS.getFontRenderContext();
        Rectangle2D rect = getFont().getStringBounds(s, frc);
        if (3.0 * rect.getHeight() + 2.0 > height) {
            size.height = (int) ((3.0 * rect.getHeight() + 2.0) + rect.getHeight());
        }
        else {
            size.height = height + (int) rect.getHeight();
        }


        size.width = this.width + (int) rect.getWidth() + 1 + gap + 2;  
        anchor.x = 0;
        anchor.y = (int) rect.getHeight();
        return (int) rect.getWidth() + 1;
    }

    public Dimension getPreferredSize()
    {
        if(size == null)
        {
            size = new Dimension();
            getMaxValueStringWidth();
        }
        return size;
    }

    public Dimension getMaximumSize()
    {
        return getPreferredSize();
    }

    public Dimension getMinimumSize()
    {
        return getPreferredSize();
    }

    public void paint(Graphics graphics)
    {
        Graphics2D g = (Graphics2D)graphics;
        FontRenderContext frc = GRAPHICS.getFontRenderContext();
        // Recomputes v1, size and anchor before drawing. x right-aligns the text against the
        // component width.
        int maxWidth = getMaxValueStringWidth();
        int offset = 0;
        
        
        LineMetrics lineMetrics = getFont().getLineMetrics(v1, frc);

        int x = size.width - maxWidth - 1;
        int y = anchor.y +(int)lineMetrics.getAscent()/2;
        offset = y + (int)lineMetrics.getDescent();    
        
        g.drawString(v1, x + 2, y);
          
        g.setColor(Color.lightGray);
        // Runs from the icon's right edge, at height - h1 below the anchor, to the vertical middle
        // of the text.
        g.drawLine(width, height - h1 + anchor.y, x, y - (int)lineMetrics.getAscent()/2);
        g.setColor(Color.black);
    }

}

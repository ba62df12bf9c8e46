/* Stand-in for the mapping engine: the swatch of a legend row, drawing its rendition as a point, line or region. */
package com.zalberio.beans.util;

import com.zalberio.dp.Geometry;
import com.zalberio.graphics.Rendition;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

public class RenditionBox extends JComponent {

    private Rendition rendition;
    private int geometryType;

    /** geometryType is 1 for a point, 2 for a line, 3 for a region. */
    public RenditionBox(Rendition rendition, int geometryType) {
        this.rendition = rendition;
        this.geometryType = geometryType;
        setPreferredSize(new Dimension(24, 16));
    }

    public Rendition getRendition() {
        return rendition;
    }

    public void setRendition(Rendition rendition) {
        this.rendition = rendition;
        repaint();
    }

    protected void paintComponent(Graphics graphics) {
        if (rendition == null) {
            return;
        }
        Graphics2D g = (Graphics2D) graphics.create();
        int w = getWidth() - 1;
        int h = getHeight() - 1;
        Color stroke = rendition.getColor(Rendition.STROKE);
        Float width = rendition.getFloat(Rendition.STROKE_WIDTH);
        g.setStroke(new BasicStroke(width == null ? 1f : width.floatValue()));
        if (geometryType == Geometry.TYPE_POINT) {
            Color fill = rendition.getColor(Rendition.SYMBOL_FOREGROUND);
            int d = Math.min(w, h) / 2;
            g.setColor(fill == null ? Color.BLACK : fill);
            g.fillOval(w / 2 - d / 2, h / 2 - d / 2, d, d);
        } else if (geometryType == Geometry.TYPE_LINE) {
            g.setColor(stroke == null ? Color.BLACK : stroke);
            g.drawLine(1, h / 2, w - 1, h / 2);
        } else {
            Object pattern = rendition.getValue(Rendition.FILL);
            Color fill = pattern instanceof Rendition ? ((Rendition) pattern).getColor(Rendition.SYMBOL_FOREGROUND) : rendition.getColor(Rendition.FILL);
            if (fill != null) {
                g.setColor(fill);
                g.fillRect(1, 1, w - 2, h - 2);
            }
            if (stroke != null) {
                g.setColor(stroke);
                g.drawRect(1, 1, w - 2, h - 2);
            }
        }
        g.dispose();
    }
}

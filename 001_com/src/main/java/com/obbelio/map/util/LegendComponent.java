/*
 * Lays out one legend row as a horizontal strip of AWT components inside an inner Panel and paints
 * it through an off-screen image. createComponent adds the components, places them side by side
 * and sizes the panel. getBounds reports the panel's size at this component's location. paint
 * needs compSize, a shared column layout that LegendPanel.calcComponentSize assigns, and centres
 * each child within its column.
 */
package com.obbelio.map.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class LegendComponent extends CustomComponent implements CustomComponentInterface {
    private static Log log = LogFactory.getLog(CustomPanel.class);
    /**
     * Shared by all instances and incremented on each paint, so every image passed to outputImage
     * gets a distinct name.
     */
    static int imgCount = 0;
    Panel panel = new Panel();
    Rectangle[] compSize;
    int componentLeft;

    /**
     * The no-argument repaint does nothing, so such requests never redraw this component.
     */
    public void repaint() {
    }

    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D)g;

        // Object Properties
        Component[] comps = panel.getComponents();
        Rectangle bounds = this.getBounds();

        // Calculate Panel Sizes
        int width = (int) bounds.getWidth();
        if (compSize == null) {
            log.info("Break for null component size object");
        }
        // Row height is the taller of columns 0 and 2, so compSize needs at least three entries.
        int height = Math.max(compSize[0].height,compSize[2].height);
        BufferedImage imgWidget = new BufferedImage(width,height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D imgGraphics2D = (Graphics2D) imgWidget.getGraphics();

        int i = 0;
        boolean foundHeightZero = false;
        for (Component comp : comps) {
            // Zero-height children are skipped but still advance i, so each drawn child stays
            // paired with its own column.
            if (!(comp.getBounds().getHeight() > 0.0) || foundHeightZero) {
                i += 1;
                continue;
            } else {
                Rectangle new_bounds = comp.getBounds();
                BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                Graphics g2d = img.getGraphics();
                comp.paint(g2d);
                // Centres the child in its column; e.g. a column at x 40 that is 60 wide, holding
                // a child 20 wide, puts the child at x 40 + (60 - 20) / 2 = 60.
                int add_x = compSize[i].x + (compSize[i].width - new_bounds.width)/2;
                int add_y = compSize[i].y + (height - new_bounds.height)/2;
                imgGraphics2D.drawImage(img,add_x,add_y,this);
                i += 1;
            }
        }
        ComponentUtil.outputImage(new int[] {width, height, bounds.x, bounds.y}, imgWidget, this.getName()+ imgCount++);
        g2.drawImage(imgWidget, bounds.x, bounds.y, this);
    }

    /**
     * Returns this instance, not a new one, after adding comps to the inner panel; bounds start at
     * the origin.
     */
    LegendComponent createComponent(String rowName, Component[] comps) {
        LegendComponent component = this;
        for (Component comp : comps) {
            component.panel.add(comp);
        }
        Dimension size = calculateSize(comps);
        Rectangle bounds = new Rectangle(0, 0, size.width, size.height);
        component.setProperties(rowName, size, bounds);
        component.panel.setBounds(bounds);
        component.panel.setPreferredSize(new Dimension(bounds.width, bounds.height));
        return component;
    }


    /**
     * Copies the inner panel's bounds, including its location, onto this component.
     */
    public void resize() {
        this.setBounds(panel.getBounds());
    }

    private static Dimension calculateSize(Component[] comps) {
        int width = 0;
        int height = 0;
        for (Component comp : comps) {
            // Each component is placed at the running x; e.g. preferred widths 16 and 50 give x 0
            // and 16, a total width of 66 and the larger height.
            comp.setBounds(width,0,comp.getPreferredSize().width, comp.getPreferredSize().height);
            width += comp.getPreferredSize().width;
            height = Math.max(comp.getPreferredSize().height,height);
        }
        return new Dimension(width, height);
    }

    /**
     * Size is that of the inner panel and location that of this component; resize copies the
     * panel bounds onto this component.
     */
    public Rectangle getBounds() {
        Rectangle bounds = panel.getBounds();
        bounds.setLocation(getX(), getY());
        return bounds;
    }

    public Component addComponent(Component comp) {
        return super.add(comp);
    }
}

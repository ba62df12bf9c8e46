/*
 * Stacks legend rows or nested panels vertically and paints them into one off-screen image. addRow
 * builds a temporary CartographicLegend for one rendition, takes the innermost row components out
 * of it and wraps them in a LegendComponent. positionNextChild places each child under those
 * already stacked. recalculateSize rebuilds that stack from zero after first resizing nested
 * panels. calcComponentSize aligns columns across the rows of each child StackedLegendPanel by
 * giving all their LegendComponents one shared array of column rectangles.
 */
package com.obbelio.map.util;

import com.obbelio.map.loader.VisualDescriptionRenditionBuilder;
import com.obbelio.map.om.VisualDescription;
import com.zalberio.legend.CartographicLegend;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

class LegendPanel extends CustomPanel implements CustomComponentInterface {
    static int imgCount = 1000;
    boolean framePanel = false;
    Rectangle originalBounds;
    Dimension originalSize;
    CartographicLegend legend;
    Rectangle[] panelCompSize;
    int panelOffset;

    boolean isResizabe() {
        return true;
    }

public CartographicLegend getLegend() {
    return legend;
}
public void setLegend(CartographicLegend c) {
    legend = c;
}
public boolean isFrame() {
    return framePanel;
}
public void setFrame(boolean frame) {
    framePanel = frame;
}

    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D)g;
        Rectangle bounds = this.getBounds();
        if ((this.getName() != null && this.getName().startsWith("Aut Legend")) ) {
            LegendUtils.log.info("Break point!");
        }
        // The image is widened by panelOffset and drawn shifted right by the same amount.
        int width = bounds.width + panelOffset;
        BufferedImage img = new BufferedImage(width, bounds.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D compG2D = (Graphics2D) img.getGraphics();
        // Frame panels draw and fill a rectangle over the whole image before any child paints.
        if (this.isFrame()) {
            compG2D.setBackground(Color.WHITE);
            compG2D.drawRect(0,0,width,bounds.height);
            compG2D.fillRect(0,0,width,bounds.height);
        }
        // Children paint in the image's coordinates, which is why positionNextChild stores their y
        // relative to this panel.
        for (Component comp: comps) {
            comp.paint(compG2D);
        }
        g2.drawImage(img, bounds.x + panelOffset, bounds.y, this);
        ComponentUtil.outputImage(
            new int[] {bounds.width, bounds.height, bounds.x,
            bounds.y}, img, this.getName());
    }

    public void addRow(String type, String rowName, int resolution,
                       VisualDescription vd) throws Exception {
        CartographicLegend buildLegend = new CartographicLegend(
            "Temp Legend", CustomLegend.getObjectType(type));
        VisualDescriptionRenditionBuilder buildRendition =
            new VisualDescriptionRenditionBuilder(resolution, vd);
        buildLegend.addRow(buildRendition.getRendition(), rowName);
        Component[] components = buildLegend.getComponents();
        Component[] rowComponents = null;
        Component[] compImage = null;
        // Walks two levels of containers. compImage ends as the children of the last non-empty
        // second-level container, or stays null, in which case no row is added.
        for (int i = 0; i< components.length; i++) {
            if (components[i] instanceof Container) {
                rowComponents = (
                    (Container)components[i]).getComponents();
                for (int j = 0; j<rowComponents.length; j++) {
                    if ((rowComponents[j] instanceof Container) &&
                        (((
                              (Container)rowComponents[j]).getComponents()).
                         length > 0)) {
                        compImage =
                                ((Container)rowComponents[j]).getComponents();
                    }
                }
            }
        }

        if (compImage != null) {
            LegendComponent legendComponent = new LegendComponent();
            this.add(legendComponent.createComponent(rowName, compImage));
            Rectangle thisBounds = this.getBounds();
            Rectangle compBounds = legendComponent.getBounds();
            // The panel only grows to fit the new component and keeps its location; e.g. 100x20
            // and 120x18 give 120x20.
            thisBounds.width = Math.max(thisBounds.width,compBounds.width);
            thisBounds.height = Math.max(thisBounds.height,compBounds.height);
            this.setBounds(thisBounds);
        }
    }

    public void positionNextChild(Component comp) {
        Rectangle compBounds = comp.getBounds();
        Rectangle bounds = this.getBounds();
        // The child goes just below the rows already stacked, relative to the panel's own top,
        // since children are painted into the panel's image. Height grows by the child height,
        // and width becomes the larger of the
        // two.
        int y = bounds.height;
        compBounds.y = y;
        // e.g. a 120x40 panel and a 90x20 child put the child at y 40 and make the panel 120x60.
        bounds.height += compBounds.height;
        bounds.width = Math.max(bounds.width,compBounds.width);
        comp.setBounds(compBounds);
        this.setPreferredSize(new Dimension(bounds.width,bounds.height));
        this.setBounds(bounds);
    }

    private Component getLastComponent() {
        return this.comps.size()>0?comps.get(comps.size() - 1):null;
    }

    /**
     * Bounds are zeroed so positionNextChild stacks every child again from the top. Nested
     * LegendPanels are recalculated first so their new sizes are used, and isResizabe always
     * returns true, so each one qualifies.
     */
    public Dimension recalculateSize() {
        // Get its own bounds and reset them to zero before repositioning the children.
        Rectangle bounds = this.getBounds();
        bounds.width = 0;
        bounds.height = 0;
        this.setBounds(bounds);

        for (Component comp : this.comps) {
            if ((comp instanceof LegendPanel) && ((LegendPanel)comp).isResizabe()) {
                ((LegendPanel)comp).recalculateSize();  
            }
        }

        for (Component comp : this.comps) {
           positionNextChild(comp);
        }
        
        // AWT's getSize(Dimension) writes the current size into originalSize, or into a new
        // Dimension when it is null, and returns it.
        return getSize(originalSize);
    }

    
    /**
     * Every child must be a StackedLegendPanel holding only LegendComponents, or the casts throw.
     * For each one, a fresh column array sized by the first row's component count is shared by all
     * its rows. Each column keeps the widest and tallest cell seen, and columns sit side by side.
     * The preferred size read on entry becomes the bounds at the end.
     */
    public void calcComponentSize() {
        Dimension dim = this.getPreferredSize();
        for (Component component : comps) {
           StackedLegendPanel legendPanel = (StackedLegendPanel) component;
           LegendComponent firstLegendComp = (LegendComponent)legendPanel.comps.get(0);
           // Replaced for each child panel, so after the loop the field holds the last panel's
           // columns.
           this.panelCompSize =
                   new Rectangle[firstLegendComp.panel.getComponents().length];
           for (int i = 0; i < this.panelCompSize.length; i ++) {
               this.panelCompSize[i] = new Rectangle(0,0,0,0);
           }
           int x = 0;
           boolean first = true;
           for(Component comp : legendPanel.comps) {
               LegendComponent legendComp = (LegendComponent) comp;
               legendComp.compSize = this.panelCompSize;
               if (!first) {
                   // Rows after the first are trimmed to their first component, so they only
                   // affect column 0.
                   while (legendComp.panel.getComponents().length>1) {
                       legendComp.panel.remove(
                          legendComp.panel.getComponents().length - 1);
                   }
               }
               Component[] legendComponents = legendComp.panel.getComponents();
               x = 0;
               for (int i = 0; i < legendComponents.length; i++) {
                  Component legendPanelComponent = legendComponents[i];
                  Rectangle compBounds = legendPanelComponent.getBounds();
                  // e.g. a first row with cells 16 and 50 wide puts columns at x 0 and 16; a later
                  // trimmed row with a 20-wide cell widens column 0 to 20 and leaves column 1 at x
                  // 16.
                  this.panelCompSize[i].x = x;
                  this.panelCompSize[i].width = 
                      Math.max(this.panelCompSize[i].width, compBounds.width);
                  this.panelCompSize[i].height = 
                      Math.max(this.panelCompSize[i].height,
                               compBounds.height);
                  x += this.panelCompSize[i].width;
                  if (!first) {
                      if(i>0) {
                         Rectangle compBounds2 = comp.getBounds();
                         compBounds2.height = 0;
                         comp.setBounds(compBounds2);
                      }
                  }
               }
               first = false;
           }
        }
        Rectangle r = this.getBounds();
        this.setBounds(r.x,r.y,dim.width,dim.height);
    }

    public void setOriginalSize(Dimension d) {
        originalSize = d;
    }

    public void setOriginalBounds(Rectangle r) {
        originalBounds = r;
    }

}

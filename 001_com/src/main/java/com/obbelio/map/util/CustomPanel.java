/*
 * A Swing panel that keeps its own list of child components instead of Swing's child list, and
 * paints them itself. Each child is drawn into an offscreen image that is then copied onto the
 * panel.
 */
package com.obbelio.map.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;

class CustomPanel extends JPanel implements CustomComponentInterface {
	protected List<Component> comps = new ArrayList<Component>();
	JFrame frame;

	public void setFrame(JFrame frame) {
		this.frame = frame;
	}

	/**
	 * Calls paintComponent directly, so Swing's usual border and child painting is skipped.
	 */
	public void paint(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		paintComponent(g2);

	}

	/**
	 * A new ARGB image the size of the panel is allocated for each child on every paint. A zero
	 * width or height makes the BufferedImage constructor throw IllegalArgumentException.
	 */
	public void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		for (Component comp : comps) {
			Rectangle bounds = getBounds();
			int w = (int) bounds.getWidth();
			int h = (int) bounds.getHeight();
			BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics g3 = bi.getGraphics();
			comp.paint(g3);
			g2.drawImage(bi, bounds.x, bounds.y, this);
		}
	}

	/**
	 * Only records the component; it is never given a Swing parent, so it is reached only through
	 * this panel's paint.
	 */
	public Component add(Component c) {
		comps.add(c);
		return c;
	}

	public Component[] getComponents() {
		return comps.toArray(new Component[comps.size()]);
	}

	public void setProperties(String name, Dimension dim, Rectangle rect) {
		ComponentUtil.setProperties(this, name, dim, rect);
	}

	/**
	 * Keeps the current position and changes only the size to the preferred size.
	 */
	public void resize() {
		Dimension d = getPreferredSize();
		Rectangle bounds = getBounds();
		setBounds(bounds.x, bounds.y, d.width, d.height);
	}
}

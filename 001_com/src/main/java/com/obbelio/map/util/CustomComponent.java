package com.obbelio.map.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;

/**
 * A plain legend piece placed at absolute bounds; when given a colour it paints its area with it.
 */
class CustomComponent extends JComponent implements CustomComponentInterface {
	private Color color;

	public void setColor(Color color) {
		this.color = color;
	}

	public void setProperties(String name, Dimension dim, Rectangle rect) {
		ComponentUtil.setProperties(this, name, dim, rect);
	}

	public void paint(Graphics g) {
		if (color != null) {
			g.setColor(color);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
	}

	/**
	 * Keeps the position and takes the preferred size.
	 */
	public void resize() {
		Dimension d = getPreferredSize();
		Rectangle bounds = getBounds();
		setBounds(bounds.x, bounds.y, d.width, d.height);
	}
}

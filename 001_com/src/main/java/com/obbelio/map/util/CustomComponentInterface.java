/*
 * Declares the naming, sizing, layout and painting calls of the custom panels; `CustomPanel`
 * implements it and routes `setProperties` to `ComponentUtil`.
 */
package com.obbelio.map.util;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.Rectangle;

interface CustomComponentInterface {
	public void setProperties(String name, Dimension dim, Rectangle rect);

	public void setLayout(LayoutManager layoutManager);

	public void setPreferredSize(Dimension dim);

	public void setBounds(Rectangle rect);

	public void setName(String n);

	public void paint(Graphics g);

	public void resize();
}

/*
 * Rebuilds a `CartographicLegend`'s children into a `LegendPanel` tree and installs itself as that
 * legend's only child. The two-argument constructor must run first, since it captures the legend's
 * current components and the element panel. `copyLegend` then nests those components, puts
 * `elementPanel` at `parentIdx`, and resizes the legend to this panel's bounds. Painting and
 * `getSize` both delegate to `elementPanel`.
 */
package com.obbelio.map.util;

import com.zalberio.legend.CartographicLegend;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

class CustomLegend extends LegendPanel {
	LegendPanel elementPanel;
	Component[] legendComps;

	public CustomLegend(CartographicLegend legend, LegendPanel parent, int len) {
	}

	/**
	 * `legendComps` was captured before `legend.removeAll()`, so the copy still refers to the old
	 * children.
	 */
	public LegendPanel copyLegend(int parentIdx, int panelIndex) {
		((Container) legendComps[parentIdx]).getComponents();
		LegendPanel copy = copyPanel(legendComps, parentIdx, elementPanel, "Component Panel");
		elementPanel = copy;
		copy.setName("CustomLegendPanel");
		copy.setFrame(true);
		for (int i = 0; i < legendComps.length; i++) {
			positionNextChild(legendComps[i]);
			legendComps[i].setBounds(legendComps[i].getBounds());
		}

		Rectangle bounds = this.getBounds();
		legend.removeAll();
		legend.add(this);

		elementPanel.setBounds(bounds);
		legend.setBounds(bounds);
		legend.setPreferredSize(new Dimension(bounds.width, bounds.height));
		return this;
	}

	// builds a new panel from comps where the component at index is replaced by target
	public LegendPanel copyPanel(Component[] comps, int index, LegendPanel target, String name) {

		// The size stacks the children vertically: width is the widest child and height is the
		// sum. For example, children of 100x20 and 80x30 give 100x50.
		LegendPanel replacementPanel = new LegendPanel();
		replacementPanel.setName(name);
		Rectangle bounds = new Rectangle(0, 0, 0, 0);
		for (int cc = 0; cc < comps.length; cc++) {
			Rectangle bounds2 = comps[cc].getBounds();
			bounds.width = Math.max(bounds2.width, bounds.width);
			bounds.height += bounds2.height;

			if (index == cc) // object to change?
			{
				replacementPanel.add(target);
			} else {
				LegendPanel temp = new LegendPanel();
				temp.add(comps[cc]);
				replacementPanel.add(temp);
			}
		}

		replacementPanel.setBounds(bounds);
		return replacementPanel;
	}

	public void copyBounds(Component c) {
		Rectangle r = c.getBounds();
		elementPanel.setBounds(0, 0, r.width, r.height);
		elementPanel.setPreferredSize(c.getPreferredSize());
	}

	public CustomLegend(CartographicLegend legend, LegendPanel element) {
		this.setName("CustomLegendPanel");
		this.legend = legend;
		this.legendComps = legend.getComponents();
		this.elementPanel = element;
		element.setLegend(legend);
	}

	/**
	 * Case-insensitive: "region" gives 3, "line" 2, "symbol" 1, and anything else 0; a `null`
	 * argument throws `NullPointerException`.
	 */
	public static int getObjectType(String objType) {
		if (objType.equalsIgnoreCase("region"))
			return 3;
		if (objType.equalsIgnoreCase("line"))
			return 2;
		if (objType.equalsIgnoreCase("symbol"))
			return 1;
		return 0;
	}

	public void paint(Graphics g) {
		this.elementPanel.paint(g);
	}

	@Override
	public Dimension getSize() {
		Rectangle bounds = this.elementPanel.getBounds();
		return new Dimension(bounds.width, bounds.height);
	}

}

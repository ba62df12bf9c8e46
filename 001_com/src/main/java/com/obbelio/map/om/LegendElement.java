/*
 * One legend row: a name of any type, an optional display label (overrideName), a visual
 * description, display and others flags, and a feature count. The two constructors fill separate
 * fields: the first sets name and visual description and leaves both flags false, while the second
 * sets the label and flags and leaves the visual description null. The count is set directly or
 * stepped by counting and decounting, and clone copies the visual description while sharing the
 * name.
 */
package com.obbelio.map.om;

import java.io.Serializable;

public class LegendElement implements Serializable,Cloneable {

	static final long serialVersionUID = 6002923633422743051L;
	public static final String DEFAULT = "default";
	private VisualDescription visualDescription;
	private Object name = null;
	private String overrideName = null;
	private boolean display = false;
	private boolean others = false;
	/**
	 * No bound is enforced: decounting from 0 gives -1.
	 */
	private int count = 0;
	public LegendElement(Object name, VisualDescription visualDescription) {
		this.name = name;
		this.visualDescription = visualDescription;
	}
	public LegendElement(String overrideName, boolean display, boolean others) {
		this.overrideName = overrideName;
		this.display = display;
		this.others = others;
	}
	/**
	 * Count of items for custom legend
	 */
	public void counting() {
		count++;
	}
	/**
	 * De-count of items for custom legend
	 */
	public void decounting() {
		count--;
	}
	/**
	 * Get count (used for custom legend)
	 */
	public int getCount() {
		return count;
	}
	public boolean getDisplay() {
		return display;
	}
	public Object getName() {

		return name;
	}
	public boolean getOthers() {
		return others;
	}
	public String getOverrideName() {
		return overrideName;
	}
	public void setOthers(boolean other) {
		others = other;
	}
	public void setOverrideName(String overrideName) {
		this.overrideName = overrideName;
	}
	public VisualDescription getVisualDescription() {
		return visualDescription;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public void resetCount() {
		count = 0;
	}
	public void setName(Object name) {
		this.name = name;
	}
	public void setVisualDescription(VisualDescription visualDescription) {
		this.visualDescription = visualDescription;
	}
	public void setDisplay(boolean bool) {
		display = bool;
	}
	public Object clone() throws CloneNotSupportedException 
	{
		// super.clone shares the name and label; the visual description is cloned only when
		// present, so a null one stays null.
		LegendElement clone = (LegendElement) super.clone();
		if(visualDescription != null)
		{
			clone.visualDescription = (VisualDescription) visualDescription.clone();
		}
		return clone;
	}
}

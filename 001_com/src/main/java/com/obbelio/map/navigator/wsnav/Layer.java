/*
 * Bean holding a workspace layer or layer group as the navigator lists it. Each setter stores its
 * value with no checks, and fields stay 0, false or null until set.
 */
package com.obbelio.map.navigator.wsnav;

/**
 * A layer or layer group of a workspace as handed to the navigator: its id, name, visibility,
 * label and tooltip field.
 */
public class Layer {

	private int id;
	private String name;
	private boolean visible;
	/**
	 * True marks a group rather than a single layer; nothing here links a group to its members.
	 */
	private boolean group;
	/**
	 * Kept apart from visible; setting one never changes the other.
	 */
	private boolean labelVisible;
	private String label;
	private String fieldTooltip;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isGroup() {
		return group;
	}

	public void setGroup(boolean group) {
		this.group = group;
	}

	public boolean isLabelVisible() {
		return labelVisible;
	}

	public void setLabelVisible(boolean labelVisible) {
		this.labelVisible = labelVisible;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getFieldTooltip() {
		return fieldTooltip;
	}

	public void setFieldTooltip(String fieldTooltip) {
		this.fieldTooltip = fieldTooltip;
	}
}

package com.obbelio.map.om;

import java.util.Vector;

/**
 * One frame of a cartographic legend as described by MapBasic: the layer it is drawn from, its
 * border, title, subtitle, column and label with their styles, and its rows.
 */
public class CartographicLegendFrame {

	/** The ID of the layer of the frame, held as a string and parsed when read. */
	private String layerID;

	private String borderStyle;

	private String title;

	private String titleStyle;

	private String subTitle;

	private String subTitleStyle;

	/** <CODE>Using Column &lt;column&gt;</CODE> */
	private String column;

	/** <CODE>Label &lt;expression&gt;</CODE> */
	private String label;

	private String labelStyle;

	/** Vector of CartographicLegendElement objects, in file order. */
	private Vector elements = new Vector();

	public void add(CartographicLegendElement element) {
		elements.addElement(element);
	}

	public CartographicLegendElement get(int index) {
		return (CartographicLegendElement) elements.elementAt(index);
	}

	public int size() {
		return elements.size();
	}

	/**
	 * A null or non-numeric ID throws NumberFormatException.
	 */
	public Integer getLayerID() {
		return Integer.valueOf(layerID);
	}

	public void setLayerID(String layerID) {
		this.layerID = layerID;
	}

	public String getBorderStyle() {
		return borderStyle;
	}

	public void setBorderStyle(String borderStyle) {
		this.borderStyle = borderStyle;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitleStyle() {
		return titleStyle;
	}

	public void setTitleStyle(String titleStyle) {
		this.titleStyle = titleStyle;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	public String getSubTitleStyle() {
		return subTitleStyle;
	}

	public void setSubTitleStyle(String subTitleStyle) {
		this.subTitleStyle = subTitleStyle;
	}

	public String getColumn() {
		return column;
	}

	public void setColumn(String column) {
		this.column = column;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabelStyle() {
		return labelStyle;
	}

	public void setLabelStyle(String labelStyle) {
		this.labelStyle = labelStyle;
	}
}

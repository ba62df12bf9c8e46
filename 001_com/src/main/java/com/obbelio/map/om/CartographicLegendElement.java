package com.obbelio.map.om;

/**
 * One row of a cartographic legend frame as described by MapBasic: its text, the object type
 * (Symbol, Line, Region) and the MapBasic style of that type.
 */
public class CartographicLegendElement {

	/** The row text. <CODE>Text &lt;char string&gt;</CODE> */
	private String description;

	/** The object type keyword that precedes the style. */
	private String objectTypeString;

	/** The MapBasic style clause. */
	private String style;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getObjectTypeString() {
		return objectTypeString;
	}

	public void setObjectTypeString(String objectTypeString) {
		this.objectTypeString = objectTypeString;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}
}

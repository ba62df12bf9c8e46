/*
 * Holds a map symbol's shape, color, size, font and optional bitmap, and renders it as a
 * MapInfo-style Symbol clause. The compatible flag picks the short form with shape, color and
 * size, or the long form that adds font description, style and rotation; a bitmap name overrides
 * both. Cloning copies the font so a copy can change without touching the original, and
 * getDefaultSymbol relies on this to hand out independent copies of a shared default.
 */
package com.obbelio.map.om;

import java.io.Serializable;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Symbol implements Serializable, Cloneable{
	private static Log log=
		  LogFactory.getLog(Symbol.class);


	public Symbol() {
	}

	public Symbol(int shape, int color, int size) {
		this.shape = shape;
		this.color = color;
		this.size = size;
		// Only this constructor marks the symbol compatible; the other constructors leave it
		// false.
		setCompatible(true);
	}

	public Symbol(int shape, int color, int size, Font font, int fontStyle) {
		this.shape = shape;
		this.color = color;
		this.size = size;
		this.font = font;
		this.fontStyle = fontStyle;
		// The font argument must be non-null, since its styles are set here.
		this.font.setStyles(fontStyle);
	}

	public String getBitmapName() {
		return bitmapName;
	}

	public int getColor() {
		return color;
	}

	public int getCustomStyle() {
		return customStyle;
	}

	public String getDescription() {
		return font.getDescription();
	}

	public Font getFont() {
		return font;
	}

	public int getFontStyle() {
		return fontStyle;
	}

	public String getName() {
		return name;
	}

	public int getShape() {
		return shape;
	}

	public int getSize() {
		return size;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setShape(int shape) {
		this.shape = shape;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public void setFontStyle(int fontStyle) {
		this.fontStyle = fontStyle;
	}

	public static Hashtable getFontCorresponding() {
		return fontCorresponding;
	}

	public void setBitmapName(String newBitmapName) {
		// Keeps the text after the last backslash, so C:\icons\pin.bmp is stored as pin.bmp; a
		// null name throws.
		int idx = newBitmapName.lastIndexOf("\\");
		if (idx == -1)
			bitmapName = newBitmapName;
		else
			bitmapName = newBitmapName.substring(idx + 1, newBitmapName.length());
	}

	public void setCustomStyle(int newCustomStyle) {
		customStyle = newCustomStyle;
	}

	public void setCompatible(boolean b){
		compatible=b;
	}

	public boolean isCompatible(){
		return compatible;
	}

	public static Symbol getDefaultSymbol() {
		Symbol symDefault=null;
		try{
			// Returns a clone so callers can edit it freely; if cloning fails the error is logged
			// and null is returned.
			symDefault=(Symbol)_DEFAULT.clone();
		}catch(Exception exception){
			log.error("",exception);
		}
		return symDefault;
	}

	public Object clone() throws CloneNotSupportedException {
		Symbol symbol = (Symbol) super.clone();
		symbol.font = (Font)this.font.clone();
		return symbol;
	}


	
	public String toString(){
		return toString(compatible);
	}

	public String toString(boolean compatible){
		if(bitmapName != null)
			return "Symbol (\"" + bitmapName + "\"" + "," + color + "," + size	+ "," + customStyle + ")";

		// For the default symbol this gives Symbol (35,16711680,24).
		if(compatible)
			return "Symbol (" + shape + "," + color + "," +size + ")";
		else
			return "Symbol (" + shape + "," + color + "," + size	+ ",\"" + font.getDescription() + "\"," + font.getStyle() + "," + getFont().getRotation() + ")";
	}
	
	
	private int shape;
	/**
	 * Defaults to 0xff0000 and the MapInfo Symbols font, so even a symbol built without arguments
	 * has a font to describe and clone.
	 */
	private int color = 0xff0000;
	private int size;
	private Font font = new Font("MapInfo Symbols", 0, 0);
	private int fontStyle;
	private boolean compatible = false;
	private String bitmapName;
	private int customStyle;
	private int type;
	private String name;
	/**
	 * Static and shared: getFontCorresponding returns this same table, so changes made through it
	 * affect every caller.
	 */
	private static transient Hashtable fontCorresponding = new Hashtable();

	static{
		fontCorresponding.put("MapInfo Symbols", "MapInfo Symbols Unicode");
		fontCorresponding.put("Map Symbols", "Map Symbols Unicode");
		fontCorresponding.put("Compatible", "MapInfo Symbols Unicode");
		fontCorresponding.put("MapInfo Cartographic", "MapInfo Cartographic Unicode");
		fontCorresponding.put("MapInfo Transportation", "MapInfo Transportation Unicode");
		fontCorresponding.put("MapInfo Real Estate", "MapInfo Real Estate Unicode");
		fontCorresponding.put("MapInfo Miscellaneous", "MapInfo Miscellaneous Unicode");
		fontCorresponding.put("MapInfo Oil&Gas", "MapInfo Oil&Gas Unicode");
		fontCorresponding.put("MapInfo Weather", "MapInfo Weather Unicode");
		fontCorresponding.put("MapInfo Arrows", "MapInfo Arrows Unicode");
		fontCorresponding.put("MapInfo Shields", "MapInfo Shields Unicode");
	}

	static final long serialVersionUID = 3091995930321376894L;
	private static final Symbol _DEFAULT = new Symbol(35, 0xff0000, 24);
}

/*
 * Holds the settings of a map legend: an ordered list of LegendElement rows, display flags, title
 * and subtitle text, and a font and colour for each text part. Rows are added one at a time, or
 * built and refreshed from a RangesSet by updateLegendElements. In that layout row 0 is a
 * catch-all "all others" row and each later row i mirrors range i-1. getActiveLegendElements
 * filters the rows for display, and the private helpers measure text with the default toolkit's
 * font metrics and wrap strings to a pixel width.
 */
package com.obbelio.map.om;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

public class Legend implements ImageObserver,Serializable,Cloneable{

	/**
	 * Fixed so that serialized legends stay readable while the class keeps the same serial form.
	 */
	static final long serialVersionUID = -398956087199091584L;
	/**
	 * Shared by every instance; the title, subtitle and ranges fonts all start as this same
	 * object.
	 */
	public static java.awt.Font font = new java.awt.Font("sansserif", java.awt.Font.PLAIN, 12);	
	private Vector rowVector = new Vector();
	private String name;
	/**
	 * Overwritten by every measuring helper, so it holds the metrics of whichever font was
	 * measured last.
	 */
	private FontMetrics fontMetrics;
	/**
	 * Cache for the largest symbol size, filled by setMaxSymbolSize while it is 0; being
	 * transient, it is back to 0 after deserialization.
	 */
	private transient int tempSize = 0;
	private static transient Hashtable imgHashTable = null;
	
	private String legendName;
	private boolean display = true;
	private boolean shades = false;
	private boolean symbols = false;
	private boolean lines = false;
	private boolean count = false;
	private boolean ascending = true;
	private String title = null;
	private String subtitle = null;
	private java.awt.Font titleFont = font;
	private java.awt.Font subtitleFont = font;
	private java.awt.Font rangesFont = font;
	private Color titleFontColor = Color.black;
	private Color subtitleFontColor = Color.black;
	private Color rangesFontColor = Color.black;
	
	/**
	 * Static lookup from font names to replacement font names, filled once by the static block
	 * when the class loads.
	 */
	private static transient Hashtable fontCorresponding = new Hashtable();
	
	public void addLegendElement(LegendElement legendElement) 
	{
	    rowVector.addElement(legendElement);
	}
	/**
	 * Inserts the legend element at the given index.
	 * @param legendElement com.obbelio.map.om.LegendElement
	 * @param index int
	 */
	public void insertLegendElement(LegendElement legendElement, int index) 
	{
		// An index equal to the current size appends; a larger or negative index throws
		// ArrayIndexOutOfBoundsException.
		rowVector.insertElementAt(legendElement, index);
		legendElement.getVisualDescription();
	}
	static
	{
		fontCorresponding.put("MapInfo Cartographic", "MapInfo Cartographic Unicode");
		fontCorresponding.put("MapInfo Transportation", "MapInfo Transportation Unicode");
		fontCorresponding.put("MapInfo Real Estate", "MapInfo Real Estate Unicode");
		fontCorresponding.put("MapInfo Miscellaneous", "MapInfo Miscellaneous Unicode");
		fontCorresponding.put("MapInfo Oil&Gas", "MapInfo Oil&Gas Unicode");
		fontCorresponding.put("MapInfo Weather", "MapInfo Weather Unicode");
		fontCorresponding.put("MapInfo Arrows", "MapInfo Arrows Unicode"); 
		fontCorresponding.put("MapInfo Shields", "MapInfo Shields Unicode");
		fontCorresponding.put("MapInfo Symbols", "MapInfo S_ymbols Unicode");
		fontCorresponding.put("Map Symbols", "Map S_ymbols Unicode");
		fontCorresponding.put("Compatible", "MapInfo S_ymbols Unicode");
	}
	
/**
 * Returns exp[pos1..pos2] with both ends included, so pos1=2, pos2=4 gives three characters; pos2
 * < pos1 gives an empty string.
 */
private String charToString(char[] exp, int pos1, int pos2)
{
	String string = "";
	for(int i=pos1; i<=pos2; i++)
	{
		string += exp[i];
	}
	return string;	
}

/**
 * Keeps rows that are displayed and not marked others, so flags (true,false), (true,true),
 * (false,false) keep only the first; range rows built by updateLegendElements have others set and
 * the "all others" row has display false, so both are left out.
 */
public LegendElement[] getActiveLegendElements() {
	Vector vector = new Vector();
	for (int i = 0; i < rowVector.size(); i++) {	
		if( ((LegendElement) rowVector.elementAt(i)).getDisplay() && 
		    !((LegendElement) rowVector.elementAt(i)).getOthers()  ) {
			vector.addElement(rowVector.elementAt(i));
		}
	}
	LegendElement[] LE = new LegendElement[vector.size()];
	vector.copyInto(LE);
	return LE;
}
private int getAscent(java.awt.Font font)
{
	fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
	return fontMetrics.getAscent();
}
public boolean getAscending() 
{
	return ascending;
}
public boolean getCount() 
{
	return count;
}
/**
 * Halves are taken separately with integer division: width 101 and text 41 wide give 50 - 20 = 30.
 */
private int getCentering(String string, java.awt.Font font, int width)
{
	int x = 0;
	x = width / 2 - getWidth(string, font)/2;
	return x;
}
private int getDescent(java.awt.Font font)
{
	fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
	return fontMetrics.getDescent();
}
private int getHeight(java.awt.Font font)
{
	fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
	// Leading is not included, so stacked lines measured this way touch.
	return fontMetrics.getAscent() + fontMetrics.getDescent();
}
public LegendElement[] getLegendElements() 
{
	// The array is new but holds the same element objects, so changes to an element show in the
	// legend.
	LegendElement[] LE = new LegendElement[rowVector.size()];
	rowVector.copyInto(LE);
	return LE;
}
public void resetLegendelements() 
{		
	rowVector.removeAllElements();
}
public String getName() 
{
	return name;
}
/**
 * Returns the index before the first character at which the text starting at pos
 * gets wider than width, or -1 if it always fits.
 */
private int getPosition(char[] exp, int pos, int width, java.awt.Font font)
{
	String string = "";	
	for(int i=pos; i<exp.length; i++)
	{	
		string += exp[i];
		if(getWidth(string, font) > width)
		{
			// This is the last index that still fits: if pos..pos+5 fit and pos+6 does not, it
			// returns pos+5; if the first character alone is too wide, it returns pos-1.
			return i-1;
		}
	}	
	return -1;
}
private String getStringNameFont(String name) 
{
	// Both spellings of the logical sans-serif name become "Arial", any other name is returned
	// unchanged, and a null name throws NullPointerException.
	if(name.equals("SansSerif"))
		return "Arial";
	if(name.equals("sansserif"))
		return "Arial";
	else
		return name;
}
public String getTitle() 
{
	return title;
}
public String getSubTitle() 
{
	return subtitle;
}
private int getWidth(String string, java.awt.Font font)
{
	fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
	return fontMetrics.stringWidth(string);
}
public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) 
{
	// Returning true asks the image producer to keep sending updates for any image this legend
	// observes.
	return true;
}
public void setAscending(boolean ascending) 
{
	this.ascending = ascending;
}
public void setCount(boolean count) 
{
	this.count = count;
}
public void setDisplay(boolean display) 
{
	this.display = display;
}
private void setHashtable() 
{
	if(imgHashTable == null)
		imgHashTable = new Hashtable();
}
public void setLegendName(String legendName) 
{
	this.legendName = legendName;
}
public void setLines(boolean lines) 
{
	this.lines = lines;
}
private void setMaxSymbolSize() 
{
	// Scans only while the cache is 0, so rows added after a nonzero result are not counted; if no
	// row has a symbol larger than 0, it rescans on every call.
	if(tempSize == 0)
	{
		int size = 0;
		for(int i=0; i<rowVector.size(); i++)
		{
			if(((LegendElement)rowVector.elementAt(i)).getVisualDescription() != null)
			{
				Symbol symbol = ((LegendElement)rowVector.elementAt(i)).getVisualDescription().getSymbol();
				if(symbol != null && symbol.getSize() > size)
					size = symbol.getSize();
			}
		}
		tempSize = size;
	}
}
public void setName(String name) 
{
	this.name = name;
}
public void setRangesFont(java.awt.Font rangesFont) 
{
	//do nothing
}
public void setRangesFontColor(int color) 
{
	// The int is packed RGB; Color(int) ignores the top byte, so the colour is always opaque.
	this.rangesFontColor = new Color(color);
}
public void setShades(boolean shades) 
{
	this.shades = shades;
}
public void setSubtitle(String subtitle) 
{
	this.subtitle = subtitle;
}
public void setSubtitleFont(java.awt.Font subtitleFont) 
{
	// The face name keeps its style words, so Arial Bold 10 becomes SansSerif, bold style, size
	// 12: any name containing Arial maps to the logical font, and the size always grows by 2.
	String name = subtitleFont.getFontName();
	if(name.indexOf("Arial") != -1)
		name = "SansSerif";
	this.subtitleFont = new java.awt.Font(name,subtitleFont.getStyle(),subtitleFont.getSize()+2);
}
public void setSubtitleFontColor(int color) 
{
	this.subtitleFontColor = new Color(color);
}
public void setSymbols(boolean symbols) 
{
	this.symbols = symbols;
}
public void setTitle(String title) 
{
	this.title = title;
}
public void setTitleFont(java.awt.Font titleFont) 
{
	// Same mapping as setSubtitleFont: Arial faces become SansSerif and the size is raised by 2.
	String name = titleFont.getFontName();
	if(name.indexOf("Arial") != -1)
		name = "SansSerif";
	this.titleFont = new java.awt.Font(name,titleFont.getStyle(),titleFont.getSize()+2);
}
public void setTitleFontColor(int color) 
{
	this.titleFontColor = new Color(color);
}

public void updateLegendElements(RangesSet rangesSet) throws CloneNotSupportedException
{
	// The first call, with no rows yet, builds the catch-all row and one row per range; later
	// calls update the existing rows in place and add or remove none.
	RangeElement[] rangez = rangesSet.getRangeElements();
	if (rowVector.size() == 0) {
		/** Create a label which contains all others values.
		 */
		rowVector.addElement(new LegendElement("all others",(VisualDescription) VisualDescription.DEFAULT.clone()));
		
		/** Build an element for each range.
		 */
		for (int i=0;i<rangez.length; i++) 
		{
			// The label is the string concatenation of the range bounds, e.g. minimum 0 and
			// maximum 10 give "0 to 10".
			String name = rangez[i].getMinimalValue() + " to " + rangez[i].getMaximalValue();
			LegendElement LE = new LegendElement(name, true, true);
			LE.setOverrideName(name);
			LE.setVisualDescription(rangez[i].getVisualDescription());
			LE.setCount(rangez[i].getNbrFeature());
			rowVector.addElement(LE);
		}
	}
	else 
	{
		// Starts at 1 to skip the catch-all row, so row i takes range i-1; fewer ranges than rows
		// minus one throws ArrayIndexOutOfBoundsException, and ranges beyond the row count are
		// ignored.
		for (int i=1;i<rowVector.size(); i++) 
		{
			LegendElement LE = (LegendElement) rowVector.elementAt(i);
			String name = rangez[i-1].getMinimalValue() + " to " + rangez[i-1].getMaximalValue();
			LE.setName(name);
			LE.setOverrideName(name);
			LE.setVisualDescription(rangez[i-1].getVisualDescription());
			LE.setCount(rangez[i-1].getNbrFeature());
		}
	}
}
/**
 * Splits the string into lines that fit in the given width, breaking on spaces.
 */
private Vector splitString(String string, int width, java.awt.Font font)
{
	int lastPosition=0, temp=0;
	int i=0, j=0;
	int position = 0;
	Vector lignes = new Vector();
		
	char[] exp = new char[string.length()];
	for(i=0;i<string.length();i++)
	{
		exp[i] = string.charAt(i);
	}
	while (lastPosition==0){
		// index is the last character from position that fits in width, or -1 when the whole rest
		// fits.
		int index = getPosition(exp, position, width, font);
		temp=0;
		i=0;
		if(index==-1){
			// The remaining text fits, so it becomes the last line.
			lignes.addElement(charToString(exp, position, exp.length-1));
			break;
		}else { 
			// Searches backward for a space so the line ends after a whole word; the space stays
			// at the end of that line and the next line starts after it.
			for(i = index; i>= position; i--){
				char[] cs = new char[1];
				cs[0] = exp[i];
				if (new String(cs).equals(" ")) {
					lignes.addElement(charToString(exp, position, i));
					temp = i+1;
					break;
				}
			}
			// The loop ran below position, so no space was found in the part that fits, or the
			// first character alone overflows: the line then runs on to the next space, letting
			// one long word overflow, or takes all the rest and returns.
			if(i == position-1){
				for(j = index; j<exp.length; j++){
					char[] cs = new char[1];
					cs[0] = exp[j];
					if(new String(cs).equals(" ")) {
						lignes.addElement(charToString(exp, position, j));
						position = j + 1;
						break;
					}
					if(j == exp.length-1){
						lignes.addElement(charToString(exp, position, exp.length-1));
						position = j;
						return lignes;
					}
				}
			}
		}
		// A temp of 0 means the forward search above already moved position. With equal-width
		// characters and five fitting, "aa bb cc" gives "aa " and then "bb cc".
		if(temp != 0) {
			position = temp;
		}
	}
	return lignes;
}
public boolean getDisplay() 
{
	return display;
}
public boolean getShades() 
{
	return shades;
}
public boolean getSymbols() 
{
	return symbols;
}
public boolean getLines() 
{
	return lines;
}
public java.awt.Font getTitleFont() 
{
	return titleFont;
}
public java.awt.Font getSubtitleFont() 
{
	return subtitleFont;
}
public java.awt.Font getRangesFont() 
{
	return rangesFont;
}
public Color getTitleFontColor() 
{
	return titleFontColor;
}
public Color getSubtitleFontColor() 
{
	return subtitleFontColor;
}
public Color getRangesFontColor() 
{
	return rangesFontColor;
}
public static final boolean debug = true;

public Vector getRowVector() {
    // Returns the live Vector, so changes to it change this legend's rows directly.
    return rowVector;
}
public Object clone()throws CloneNotSupportedException 
{
    // super.clone copies every field shallowly, so the row list, fonts, colours and metrics are
    // replaced below; the title and subtitle strings stay shared.
    Legend legend = (Legend) super.clone();
    java.awt.Font newFont = new java.awt.Font(font.getName(), font.getStyle(), font.getSize());
	font = newFont;
	Vector newVector = new Vector();
	for (int i = 0; i < rowVector.size(); i++) {
		LegendElement LE = (LegendElement) rowVector.elementAt(i);
		if( LE != null ) {
			// Each row is cloned, which also clones its visual description; null entries stay null
			// at the same index.
			newVector.addElement((LegendElement) LE.clone());
		}
		else {
			newVector.addElement(null);
		}
	}
	legend.rowVector = newVector;
	legend.fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(newFont);
	legend.titleFont = new java.awt.Font(titleFont.getName(),titleFont.getStyle(),titleFont.getSize());
	legend.subtitleFont = new java.awt.Font(subtitleFont.getName(),subtitleFont.getStyle(),subtitleFont.getSize());
	legend.rangesFont = new java.awt.Font(rangesFont.getName(),rangesFont.getStyle(),rangesFont.getSize());
	legend.titleFontColor = new Color(titleFontColor.getRGB());
	legend.subtitleFontColor = new Color(subtitleFontColor.getRGB());
	legend.rangesFontColor = new Color(rangesFontColor.getRGB());
    return legend;
}
}

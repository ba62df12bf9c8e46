/*
 * Holds the settings shared by symbol themes: sizing options, position, the field that sizes vary
 * by, a border pen and an ordered list of style brushes.
 */
package com.obbelio.map.om;

import java.util.Vector;

public abstract class SymbolTheme extends AbstractThemeLayer{

	public boolean getFixedSize(){
		return fixedSize;
	}

	public void setFixedSize(boolean fixedSize){
		this.fixedSize=fixedSize;
	}

	public double getMaxSize(){
		return maxSize;
	}

	public void setMaxSize(double maxSize){
		this.maxSize=maxSize;
	}

	public String getMaxSizeUnits(){
		return maxSizeUnits;
	}

	public void setMaxSizeUnits(String maxSizeUnits){
		this.maxSizeUnits=maxSizeUnits;
	}

	public double getAtValue(){
		return atValue;
	}

	public void setAtValue(double atValue){
		this.atValue=atValue;
	}

	public String getPosition(){
		return position;
	}

	public void setPosition(String position){
		this.position=position;
	}

	public String getVarySizeBy(){
		return varySizeBy;
	}

	public void setVarySizeBy(String varySizeBy){
		this.varySizeBy=varySizeBy;
	}

	public Pen getBorderPen(){
		return borderPen;
	}

	public void setBorderPen(Pen borderPen){
		this.borderPen=borderPen;
	}


	public void addStyleBrush(Brush brush){
		styleBrushs.addElement(brush);
	}

	/**
	 * Brushes are addressed by position in insertion order; an index outside the list makes the
	 * Vector throw ArrayIndexOutOfBoundsException.
	 */
	public Brush getStyleBrush(int i){
		return (Brush)styleBrushs.elementAt(i);
	}


	public void removeStyleBrushAt(int i){
		styleBrushs.removeElementAt(i);
	}

	public void addStyleBrushAt(int i,Brush brush){
		styleBrushs.insertElementAt(brush,i);
	}


	/**
	 * These fields have package access, so other classes in this package can read and set them
	 * directly, bypassing the accessors.
	 */
	boolean fixedSize;
	double maxSize;
	String maxSizeUnits;
	double atValue;
	String position;
	String varySizeBy;

	Vector styleBrushs=new Vector();
	private Pen borderPen;
}

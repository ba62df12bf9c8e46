/*
 * A Pen subtype with its own shared default of thickness 1, pattern 2 and white. getDefaultLine
 * hands out a fresh clone of it so callers can change the copy, and a clone failure is logged and
 * returns null.
 */
package com.obbelio.map.om;

import java.awt.Color;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Line extends Pen {
  private static Log log = LogFactory.getLog(Line.class);
  private static final Line _DEFAULT = new Line(1,2,Color.white.getRGB());
  public Line() {
	super();
  }
  public Line(int thickness, int pattern, int color) {
	super(thickness, pattern, color);
  }
  public static Line getDefaultLine()
	{
	try
	{
	return (Line)_DEFAULT.clone();
	}
	catch(Exception e)
	{
	 log.error("",e);return null;
	}
	}
  public Object clone() throws CloneNotSupportedException {    
    return (Line) super.clone();
  }
  public String toString() {
    return "Line ("+thickness+","+pattern+","+color+")";
  }
 }

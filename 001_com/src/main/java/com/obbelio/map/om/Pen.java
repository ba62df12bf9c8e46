/*
 * Stores a pen style as thickness, pattern and packed color ints, plus an optional name, each
 * readable and settable on its own. getDefaultPen returns a clone of a shared default with
 * thickness 1, pattern 2 and color 0. Callers may therefore change the returned pen without
 * touching the shared default, and a clone failure is logged and returns null.
 */
package com.obbelio.map.om;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Pen implements Serializable,Cloneable{
  private static Log log = LogFactory.getLog(Pen.class);
  static final long serialVersionUID = -8934583690557797822L;
  /**
   * Protected so that subclasses such as Line can read these fields directly, for example in
   * toString.
   */
  protected int thickness= 1;
  protected int pattern= 1;
  protected int color= 0;
  private String name;
  private static final Pen _DEFAULT = new Pen(1,2,0);
  public Pen() {
  }
  public Pen(int thickness, int pattern, int color){
    this.thickness = thickness;
    this.pattern = pattern;
    this.color = color;
  }
  public int getColor() {
    return color;
  }
  public String getName() {
    return name;
  }
  public int getPattern() {
    return pattern;
  }
  public int getThickness() {
    return thickness;
  }
  public void setName(String name) {
    this.name = name;
  }
  public void setColor(int color) {
    this.color = color;
  }
  public void setThickness(int thickness) {
    this.thickness = thickness;
  }
  public void setPattern(int pattern) {
    this.pattern = pattern;
  }
  public static Pen getDefaultPen()
  {
    try
    {
    return (Pen)_DEFAULT.clone();
    }
    catch(Exception e)
    {
     log.error("",e);return null;
    }
  }
public Object clone() throws CloneNotSupportedException {
  return (Pen) super.clone();
}
public String toString() {
  return "Pen ("+thickness+","+pattern+","+color+")";
}
}

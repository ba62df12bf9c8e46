package com.obbelio.map.om;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Bean class used to describe a brush following the MapInfo
 * definition. The grammar for the brush definition is: <br>
 * <code>Brush ( pattern, forecolor [, backcolor] )</code><br> <br>
 * <ul>
 * <li><code>pattern</code>, an integer value that determines the area filling
 * pattern, between 1 (empty pattern) and 72. These are the same patterns as the
 * one offered by MapInfo. <br>
 * <li><code>forecolor</code>, an integer corresponding to the value of the
 * object color. The minimum value is 0, meaning opaque black, and the maximum
 * value is 16,777,215 (0xFFFFFF), meaning opaque white.<br>
 * <li><code>backcolor</code>, an integer specifying the background value. If a
 * pattern is void, the background color is transparent.
 * </ul>
 * <br>
 * <br>
 * Example: <br>
 * <code>smBrush ( 10, 0x008080, 0xA0A0A0 )</code><br> Pattern number 10
 * constructed from bluish color (0x008080) on a grey background (0xA0A0A0). <br>
 * <code>smBrush (23, 0xFF00FF) </code> Pattern number 23 constructed from pink
 * color(0xFF00FF) on a transparent color (in its normal form). 
 */
public class Brush implements Serializable, Cloneable {

  /**
   * Static, so it is not part of the serialized state; only getDefaultBrush logs through it.
   */
  private static Log log = LogFactory.getLog(Brush.class);
  /**
   * Brush Pattern
   */
  private int pattern;
  /**
   * brush forecolor.
   */
  private int color;
  /**
   * Brush background color.
   */
  private int backgroundColor;
  /**
   * brush name.
   */
  private String name;
  
  /**
   * Keep this value fixed so brushes serialized earlier still deserialize; change it only when the
   * field layout stops being compatible.
   */
  static final long serialVersionUID = -336305265124314003L;
  /**
   * The default brush, centralized to give the default styles of every layers
   * the same brush.
   */
  private static final Brush _DEFAULT = new Brush(2, 0xFFFFFF, 0x000000);

  /**
   * Create a brush with a <code>pattern=0</code>,
   * <code>forecolor=0</code> and <code>backgroundColor=0</code>
   */
  public Brush() {

  }

  /**
   * Create a brush with a chosen pattern and colors.
   * @param pattern a value between bewteen 1 (empty pattern) and 72.
   * @param forecolor the brush color. 0 means opaque black.
   * @param backgroundColor the back color (in RGB value)
   * @see #setColor(int)
   * @see #setBackgroundColor(int)
   */
  public Brush(int pattern, int forecolor, int backgroundColor) {
    // No range check: a pattern outside 1..72 or a color outside 0..0xFFFFFF is stored as given
    // and printed unchanged by toString.
    this.pattern = pattern;
    this.color = forecolor;
    this.backgroundColor = backgroundColor;
  }

  /**
   * Return the color attribute.
   * @return Returns the forecolor.
   */
  public int getColor() {
    return color;
  }

  /**
   * Store a color (RGB value).
   * @param forecolor The forecolor to set.
   */
  public void setColor(int forecolor) {
    this.color = forecolor;
  }

  /**
   * Set the backgroundcolor (if a pattern is void, the background
   * color is transparent). A value of -1 leaves the background color
   * out of the string representation.
   * @param backgroundColor The backgroundColor to set (between 0 and 16777215).
   */
  public void setBackgroundColor(int backgroundColor) {
    this.backgroundColor = backgroundColor;
  }

  /**
   * Get the backgroundcolor.
   * @return Returns the backgroundColor.
   */
  public int getBackgroundColor() {
    return backgroundColor;
  }

  /**
   * Store the pattern.
   * The pattern value is defined in Mapbasic commands reference.
   * @param pattern a value between bewteen 1 (empty pattern) and 72.
   */
  public void setPattern(int pattern) {
    this.pattern = pattern;
  }

  /**
   * Returns the brush name.
   * @return Returns the name.
   */
  public String getName() {
    return name;
  }

  /**
   * Return a value between 1 (empty pattern) and 72.
   * @return Returns the pattern.
   */
  public int getPattern() {
    return pattern;
  }

  /**
   * Store the brush name (unique identifier in the high level of definition).
   * @param name The name to set.
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * @see java.lang.Object#clone()
   */
  public Object clone() throws CloneNotSupportedException {
    // Shallow copy, which is enough here because every field is a primitive or an immutable
    // String.
    return (Brush) super.clone();
  }

  /**
   * Return the default brush.
   * 
   * @return a copy of _DEFAULT (2, 0xFFFFFF, 0), or null if it cannot be cloned
   */
  public static Brush getDefaultBrush() {
    try {
      // Hands out a copy so a caller that edits its brush cannot change the default shared by
      // every layer style.
      return (Brush) _DEFAULT.clone();
    } catch (Exception e) {
      log.error("", e);
      // Reached only if cloning throws; callers then get null instead of a brush.
      return null;
    }
  }

  /**
   * @see java.lang.Object#toString()
   */
  public String toString() {
    // -1 is the sentinel for "no background", e.g. Brush(2,16777215) instead of
    // Brush(2,16777215,-1). A brush built with the no-argument constructor has background 0, so it
    // prints all three values, Brush(0,0,0).
    if (backgroundColor == -1) {
      // No background color: pattern and forecolor only.
      return "Brush(" + pattern + "," + color + ")";
    }
    return "Brush(" + pattern + "," + color + "," + backgroundColor + ")";
  }

}

package com.obbelio.map.om;

import java.io.Serializable;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class contains properties of a font as described by MapBasic. Every
 * styles are implemented (even if they are not interpreted by the wor
 * parser). by default extStyle is 0 and the background is transparent
 * (set -1 in the backcolor field).
 */
public class Font implements Serializable, Cloneable {

private static Log log = LogFactory.getLog(Font.class);


  /**
   * Keep fixed so fonts serialized earlier still deserialize.
   */
  static final long serialVersionUID = 4408738005199789464L;

  /**
   * WOR Styles definition for bold effect.
   * @link public_static_final
   */
  public final static int WOR_BOLD = 1;

  /**
   * italic.
   * @link public_static_final
   */
  public final static int WOR_ITALIC = 2;

  /**
   * underline.
   * @link public_static_final
   */
  public final static int WOR_UNDERLINE = 4;
  
  /**
   * outline.
   * @link public_static_final
   */
  public final static int WOR_OUTLINE = 16;

  /**
   * shadow.
   * @link public_static_final
   */
  public final static int WOR_SHADOW = 32;

  /** 
   * halo only.  The actuall values are:
   * 
   * STYLE_HALO & EXTSTYLE_HALO.
   * 
   * @link public_static_final
   */
  public final static int WOR_HALO = 256; 

  /**
   * allcaps.
   * @link public_static_final
   */
  public final static int WOR_ALL_CAPS = 512; 

  /** 
   * expanded.
   * @link public_static_final
   */
  public final static int WOR_EXPANDED = 1024; 

  /**
   * the bold style.
   * @link public_static_final
   */
  public final static int STYLE_BOLD = 1;

  /**
   * the italic style.
   * @link public_static_final
   */
  public final static int STYLE_ITALIC = 2;

  /**
   * the underline style.
   * @link public_static_final
   */
  public final static int STYLE_UNDER = 4;

  /**
   * the strike out style.
   * @link public_static_final
   */
  public final static int STYLE_STRIKEOUT = 8;

  /**
   * the outline style.
   * @link public_static_final
   */
  public final static int STYLE_OUTLINE = 16;

  /**
   * the shadow style.
   * @link public_static_final
   */
  public final static int STYLE_SHADOW = 32;

  /**
   * the inverse style.
   * @link public_static_final
   */
  public final static int STYLE_INVERSE = 64;

  /**
   * the blink.
   * @link public_static_final
   */
  public final static int STYLE_BLINK = 128;

  /** 
   * halo standard Halo is a background.
   * @link public_static_final
   */
  public final static int STYLE_HALO = 256; 

  /** 
   * bit 1 in the font extended style corresponding to a halo.
   * @link public_static_final
   */
  public final static int EXTSTYLE_HALO = 1; 

  /** 
   * bit 2 in the font extended style corresponding to the all caps style.
   * @link public_static_final
   */
  public final static int EXTSTYLE_ALL_CAPS = 2;

  /**
   * 4th bit.
   * @link public_static_final
   */
  public final static int EXTSTYLE_DBLSPACE = 4;

  /**
   * The font extended style bit field.
   */
  private int extStyle;

  /**
   * The font color RGB value.
   */
  private int forecolor;

  /**
   * Background color. If different than -1 then draw box.
   */
  private int backcolor = -1;

  /**
   * The size of the font.
   */
  private int size;

  /**
   * name of the font.
   */
  private String description;

  /** 
   * Bitkey/Bitfield model built with constants defined in this context.
   * The 'isMyStyle' functions check if a style is enabled or not. 
   */
  private int style;
  
  /** 
   * Opaque property. Default behavior is opaque (=true). 
   */
  private boolean opaque = true;

  /**
   * The rotation of the label.
   */
  private int rotation;

  /**
   * Constructor for Font.
   */
  public Font() {

  }

  /**
   * Create a font.
   */
  public Font(String description, int rotation) {
    // Stored without surrounding quotes; toString adds them back.
    description = checkDescription(description);
    this.description = description;
    this.rotation = rotation;
  }

  /**
   * Create a font.
   */
  public Font(String description, int style, int rotation) {
    // The style is stored raw here, not translated from WOR bits as in the five-argument
    // constructor, so the two constructors expect different codings.
    description = checkDescription(description);
    this.description = description;
    this.style = style;
    this.rotation = rotation;
  }

  public Font(String description, int worStyle, int size, int forecolor ) {
    // A background of -1 means no box.
    this(description, worStyle, size, forecolor, -1);
  }
  /**
   * Create a font, using the following syntax: <br>
   * <code>Font( name, style, size,
   * forecolor [ , backcolor ] ) </code><br> Example: <br> <code>smFont("Arial
   * Unicode", 64, 12, 17318199, 10233776) <br><br> @param description name of the
   * font that ordinarily can be found in the Fonts directory of Windows. </br>
   * @param worStyle the sum of the different effect flags. Each defects has its
   * own bit.<br>  PS_BOLD 1 <br> PS_ITALIC 2 <br> PS_UNDERLINE 4 <br> PS_OUTLINE
   * 16 <br> PS_SHADOW 32 <br> PS_BLINK 64 <br> PS_INVERSE 128 <br> PS_REGULAR 0.
   * <br> By adding the defects, you can have several effects at a time. </br>
   * @param size the font size
   * @param forecolor the font color. In case where a baclcolor is not defined
   * the font color will be transparent </code>
   * @param backcolor the font background color. The value -1 means that there
   * is no border to draw.
   */
  public Font(String description, int worStyle, int size, int forecolor, int backcolor) {
    description = checkDescription(description);
    this.description = description;
    this.size = size;
    this.forecolor = forecolor;
    this.backcolor = backcolor;
    // worStyle is translated into style and extStyle bits, not stored as given.
    setStyles(worStyle);
  }

  /**
   * Default font for the client. Return a font
   * like in mapinfo default cartographic font. 
   * @return a new "MapInfo Cartographic" font with the outline style
   */
  public static Font getDefaultFont() {
    // Passes STYLE_OUTLINE (16) as a raw style with rotation 0; size and forecolor stay 0 and
    // backcolor -1.
    return new Font("MapInfo Cartographic", Font.STYLE_OUTLINE, 0);
  }

  /**
   * Clean the description of a font.
   *
   * @param desc the font name, possibly quoted
   *
   * @return the name without the quotes.
   */
  public String checkDescription(String desc) {

      StringTokenizer stzr = new StringTokenizer(desc);

      // Only a leading double quote is checked; when present the last character is dropped too,
      // whatever it is, e.g. "Arial" becomes Arial. A null desc throws; a name shorter than two
      // characters is kept as given.
      if (desc.length() > 1 && desc.substring(0, 1).equals("\"")) {
          desc = desc.substring(1, desc.length() - 1);
      }

      return desc;
  }

  /**
   * Return the backColor [0, 16777215] or -1 if undefined.
   *
   * @return Returns the backcolor.
   */
  public int getBackcolor() {
    return backcolor;
  }

  /**
   * @return Returns the description.
   */
  public String getDescription() {
    // The stored name is left as it is; a name still starting with a quote is cleaned for the caller only.
    if (description == null) {
      return null;
    }

    return checkDescription(description);

  }

  /**
   * Give the font extended style bit free for drawing sub processing:
   * <UL>
   * <LI><CODE>{@link #EXTSTYLE_HALO}</CODE> <LI><CODE>{@link
   * #EXTSTYLE_DBLSPACE} </CODE> <LI><CODE>{@link #EXTSTYLE_ALL_CAPS}</CODE>
   * </UL>
   *
   * @return the style bit field
   */
  public int getExtStyle() {
    return extStyle;
  }

  /**
   * @return Returns the forecolor.
   */
  public int getForecolor() {
    return forecolor;
  }

  /**
   * Indicate if the font is opaque or not ie. that the label is on a visible
   * box.
   *
   * @return the boolean state of the opaque feature.
   */
  public boolean getOpaque() {
     return opaque;
  }
  public void setOpaque(boolean opaque) {
    this.opaque = opaque;
  }
  

  /**
   * Get the rotation of the font.
   *
   * @return the rotation
   */
  public int getRotation() {
    return rotation;
  }

  /**
   * Give the font extended style bit free for drawing sub processing.
   * 
   * @param extStyle
   */
  public void setExtStyle(int extStyle) {
    this.extStyle = extStyle;
  }

  /**
   * @return Returns the size.
   */
  public int getSize() {
    return size;
  }

  /**
   * Get the style of the font ie. a bitfield integer.
   *
   * @return the font style bitfield
   */
  public int getStyle() {
    return style;
  }

  /**
   * Check if a background color is set on a font without a halo.
   *
   * @return true if a backgound color is set, false otherwise.
   */
  public boolean isBox() {
    
    // A halo takes precedence: a font with a halo and a background color is not a box.
    if (isHalo()) {
      return false;
    }
    return this.backcolor != -1;
  }

  /**
   * Indicates whether a label is drawn on a background. It can be a background
   * or an outline.
   *
   * @return true or false
   */
  public boolean isBackground() {
    // An outline also counts, so isBackground can be true while isBox is false.
    return isHalo() || isOutline();
  }

  /**
   * Check for a Halo square with the style set or the extended style set.
   * 
   * @return true if a Halo is set, false otherwise.
   */
  public boolean isHalo() {

    // The halo may come from either bitfield. setStyles sets both, while setExtStyle or the
    // raw-style constructor may set only one.
    if ((EXTSTYLE_HALO & this.extStyle) == EXTSTYLE_HALO) {
      return true;
    }

    // Just one bit check.
    if ((STYLE_HALO & this.style) == STYLE_HALO) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Check for a font outline.
   *
   * @return true if an outline is present, false otherwise.
   */
  public boolean isOutline() {

    if ((STYLE_OUTLINE & this.style) == STYLE_OUTLINE) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Check for a font shadow.
   *
   * @return true if a shadow is present, false otherwise.
   */
  public boolean isShadow() {

    if ((STYLE_SHADOW & this.style) == STYLE_SHADOW) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Check for a bold font.
   *
   * @return true if it is bold, false otherwise.
   */
  public boolean isBold() {

    if ((STYLE_BOLD & this.style) == STYLE_BOLD) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Check for an underline font.
   *
   * @return true if the font is underlined, false otherwise.
   */
  public boolean isUnderline() {

    if ((STYLE_UNDER & this.style) == STYLE_UNDER) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Check for an italic font.
   *
   * @return true if it is italic, false otherwise.
   */
  public boolean isItalic() {

    if ((STYLE_ITALIC & this.style) == STYLE_ITALIC) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Descpription of the font.
   *
   * @param description a descriptive text name of the font.
   */
  public void setDescription(String description) {
    description = checkDescription(description);
    this.description = description;
  }

  /**
   * Size of the font.
   *
   * @param size a font size ie. a mapinfo&#x2122; font size.
   */
  public void setSize(int size) {
    this.size = size;
  }

  /**
   * Set the color of the text.
   *
   * @param forecolor the font color
   */
  public void setForecolor(int forecolor) {
    this.forecolor = forecolor;
  }

  /**
   * Rotation of the font.
   *
   * @param rotation a rotation value in angles.
   */
  public void setRotation(int rotation) {
    this.rotation = rotation;
  }

  /**
   * Set the font styles using a defined style map from 
   * the "wor" representation. In that model the format is :
   * <CODE>Font (desc,style,size,foreColor[, backColor])</CODE>
   * With the style reprenting by a bit field maximum of 16 bits. 
   * e.g. the sequence manipulate is:
   * <CODE>BOLD, ITALIC, UNDERLINE, STRIKEOUT, OUTLINE, SHADOW, INVERSE, BLINK, HALO </CODE>
   * or the decimal values respectively : <CODE>1 2 4 8 16 32 64 128 256</CODE>
   * The extended properties are taken in the extended style bitfield (<CODE>
   * extStyle</CODE>) with the correct semantic : <CODE>
   * <LI>HALO</CODE>, <CODE>
   * <LI>ALL CAPS</CODE>, <CODE>
   * <LI>DBSPACE</CODE>.
   *
   * @param worStyle the font's style bit field.
   */
  public void setStyles(int worStyle) {

    // Both fields are reset, so no bit from an earlier call survives.
    extStyle = 0;
    style = 0;

    
    //Manage extended styles
    
    //EXTSTYLE 
    if ((worStyle & WOR_HALO) == WOR_HALO) {
      // WOR halo (256) sets both halo bits, e.g. worStyle 257 gives style 257 and extStyle 1.
      extStyle |= Font.EXTSTYLE_HALO;
      style |= Font.STYLE_HALO;
    }
    if ((worStyle & WOR_ALL_CAPS) == WOR_ALL_CAPS) {
      extStyle |= Font.EXTSTYLE_ALL_CAPS;
    }
    // Expanded (1024) maps to EXTSTYLE_DBLSPACE (4) and all caps (512) to EXTSTYLE_ALL_CAPS (2);
    // neither touches style.
    if ((worStyle & WOR_EXPANDED) == WOR_EXPANDED) {
      extStyle |= Font.EXTSTYLE_DBLSPACE;
    }
    //STYLE 
    
    // the bold and italic styles, handled by Java2d
    if ((worStyle & WOR_ITALIC) == WOR_ITALIC) {
      style |= Font.STYLE_ITALIC;
    }

    // Bits of worStyle not tested here, such as 8, 64 or 128, are dropped. Strikeout, inverse and
    // blink can only come from the raw-style constructor.
    if ((worStyle & WOR_BOLD) == WOR_BOLD) {
      style |=  Font.STYLE_BOLD;
    }

    // for the following, we'll simply draw the text a number of times so as
    // to reproduce outline, shadow, underline, etc.
    if ((worStyle & WOR_UNDERLINE) == WOR_UNDERLINE) {
      style |= Font.STYLE_UNDER;
    }
    if ((worStyle & WOR_OUTLINE) == WOR_OUTLINE) {
      style |= Font.STYLE_OUTLINE;
    }
    if ((worStyle & WOR_SHADOW) == WOR_SHADOW) {
      style |= Font.STYLE_SHADOW;
    }
  }

  /**
   * Builds the MapBasic font clause.
   *
   * @return <CODE>Font ("desc",style,size,forecolor[,backcolor])</CODE>
   */
  public String toString() {
    String mapBStr = "Font (";
    mapBStr += "\"" + description + "\"";
    // Writes the translated style, not the worStyle given. All caps and expanded live only in
    // extStyle and are not written back, e.g. worStyle 512 prints style 0.
    mapBStr += "," + style;
    mapBStr += "," + size;
    mapBStr += "," + forecolor;

    // -1 means no background and omits the fifth argument, e.g. Font ("Arial",1,10,0).
    if (backcolor != -1) { // If a background color exist
      mapBStr += "," + backcolor;
    }
    mapBStr += ")";

    return mapBStr;
  }
  /**
   * @return the simple clone
   * @see java.lang.Object#clone()
   */
  public Object clone() throws CloneNotSupportedException {
    // Shallow copy, which is enough because every field is a primitive or an immutable String.
    return (Font) super.clone();
  }

  /**
   * @param backcolor The backcolor to set.
   */
  public void setBackcolor(int backcolor) {
    this.backcolor = backcolor;
  }
}

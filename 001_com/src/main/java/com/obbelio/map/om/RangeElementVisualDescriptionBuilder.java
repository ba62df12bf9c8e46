package com.obbelio.map.om;

import com.obbelio.map.tools.themes.ThemeUtils;
import com.zalberio.dp.Geometry;
import com.zalberio.graphics.Rendition;

import java.awt.Color;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The RangeElementVisualDescriptionBuilder class is used to create or
 * update the <code>VisualDescription</code> of a <code>RangeElement</code>.
 * The class is also used to update the color or the symbol size of a
 * range element.
 */
public class RangeElementVisualDescriptionBuilder {

  static private Log log = LogFactory.getLog(RangeElementVisualDescriptionBuilder.class);

  /**
   * Specifies to have a color variation between the attribute values
   * represented by the ranges.
   */
  public static final String VARIATION_BY_COLOR = "color";

  /**
   * Specifies to have a size variation between the attribute values
   * represented by the ranges.
   */
  public static final String VARIATION_BY_SIZE = "size";

  /**
   * The default symbol size use in color variation.
   */
  private int sizeSymbol=18;

  /**
   * Creates or updates a <code>VisualDescription</code> of a <code>
   * RangeElement</code>. This update can reflect a color change or a symbol
   * size change depending if the chosen variation is by color (VARIATION_BY_COLOR) or
   * by size (VARIATION_BY_SIZE). A <code>VisualDescription</code> is instanced with a
   * defined color and GeometryType. If several ranges have to be created, give
   * all of them within the RE array.
   *
   * @param   RE                the range element that will receive a new VisualDescription.
   * @param   startColor        the color of the first range.
   * @param   endColor          the color of the last range.
   * @param   geometryType      the geometryType for the VisualDescription: Polygon,Line,Point.
   * @param   variationType     defines how the description of the attribute values will vary, by
   *                            size or by color.
   * @return                    the RE with the new VisualDescription added.
   */
  public RangeElement[] buildVisualDescription(RangeElement[] RE,int startColor, int endColor,
                                       int geometryType,String variationType) {

    // Count the ranges linked to attribute values
    int rangeWithFeature=0;
    // Only ranges that hold features get a step of the gradient, so it spans just the populated
    // ones. For example, 5 ranges with 3 populated yield 3 renditions and 3 sizes.
    for(int i=0;i<RE.length;i++){
      if(RE[i].getNbrFeature()>0)
        rangeWithFeature++;
    }

    //Creation of temporary structures
    int[] colors = { startColor, endColor };
    // rends and sizes have one entry per populated range, consumed through pos in array order.
    Vector rends = ThemeUtils.buildBreaksRendition(colors, rangeWithFeature,geometryType,variationType);
    int[] sizes = buildSymbolSizes(rangeWithFeature,variationType);

    int pos=0;
    // A failure is logged and swallowed, so ranges already handled keep their new description and
    // the rest keep their old one.
    try {
      for(int i=0;i<RE.length;i++){
        if(RE[i].getNbrFeature()>0){
          RE[i].setVisualDescription(createVisualDescription((Rendition) rends.elementAt(pos),geometryType,sizes[pos]));
          pos++;
        }else{
          // Empty ranges get a default look: default brush and pen for 3, default line for 2,
          // default symbol for 1, always green.
          VisualDescription vd = new VisualDescription();
          if(geometryType==Geometry.TYPE_REGION){
            vd.setBrush(Brush.getDefaultBrush());
            vd.setPen(Pen.getDefaultPen());
          }else if(geometryType==Geometry.TYPE_LINE){
            vd.setLine(Line.getDefaultLine());
          }else if(geometryType==Geometry.TYPE_POINT){
            vd.setSymbol(Symbol.getDefaultSymbol());
          }
          vd.setColor(Color.green.getRGB());
          RE[i].setVisualDescription(vd);
      }
      }
    }
    catch (Exception e) {
      log.error("",e);
    }
    return RE;
  }

  /**
   * Updates the <code>VisualDescription</code> of the given <code>RangeElement</code>
   * array. This update reflects a modification of the symbol size of a point theme.
   *
   * @param   RE                the range element that will receive a new symbol size.
   * @param   geometryType      the geometryType of the theme related to <code>RE</code>.
   * @param   variationType     the type of variation used for the theme related to <code>RE</code>.
   * @return                    the RE with the new VisualDescription added.
   */
  public RangeElement[] updateVisualDescriptionSize(RangeElement[] RE,int geometryType, String variationType){

      // Count the ranges linked to the Attribute values
      int rangeWithFeature=0;
      int start=-1;
      int end=-1;
      // start takes the first range's symbol size and end the last one's, across all ranges, empty
      // ones included, so every range must already carry a symbol.
      for(int i=0;i<RE.length;i++){
        if(RE[i].getNbrFeature()>0)
          rangeWithFeature++;
        if(start==-1)
          start=RE[i].getVisualDescription().getSymbol().getSize();
        end=RE[i].getVisualDescription().getSymbol().getSize();
      }

      //Creation of temporary structures
      int[] sizes = buildSymbolSizes(rangeWithFeature,variationType,end,start);

      int pos=0;
      try {
        for(int i=0;i<RE.length;i++){
          // Only populated ranges are resized; empty ones keep their size.
          if(RE[i].getNbrFeature()>0){
            RE[i].getVisualDescription().getSymbol().setSize(sizes[pos]);
            pos++;
        }
        }
      }
      catch (Exception e) {
        log.error("",e);
      }
      return RE;
  }

  /**
   * Updates the color of a <code>VisualDescription</code> in a <code>RangeElement</code>
   * array.
   *
   * @param   RE                the range element that will receive a new VisualDescription.
   * @param   startColor        the color of the first range.
   * @param   endColor          the color of the last range.
   * @return                    the RE with the new <code>VisualDescription</code> added.
   */
  public RangeElement[] updateVisualDescription(RangeElement[] RE,int startColor, int endColor){

      // Count the ranges linked to the Attribute values
      int rangeWithFeature=0;
      for(int i=0;i<RE.length;i++){
        if(RE[i].getNbrFeature()>0)
          rangeWithFeature++;
      }
      //Creation of temporary structures
      Vector rends = ThemeUtils.buildBreaksRendition(startColor, endColor, rangeWithFeature);

      int index=0;
      for(int i=0;i<RE.length;i++){
        if(RE[i].getNbrFeature()>0){
          updateVisualDescriptionColor(RE[i],(Rendition) rends.elementAt(index));
          index++;
        }
      }
      return RE;
    }


  /**
   * Updates the color of a <code>VisualDescription</code> in a <code>RangeElement</code>.
   *
   * @param   range     the range element that will receive a new VisualDescription.
   * @param   rend      a color wrapped into a rendition.
   * @return            the RE with the new VisualDescription added.
   */
  public RangeElement updateVisualDescriptionColor(RangeElement range, Rendition rend) {
    // The mask drops the alpha byte and keeps 0xRRGGBB.
    int color = rend.getColor (Rendition.FILL).getRGB() & 0xFFFFFF;
    return updateVisualDescriptionColor (range, color);
  }

  /**
   * Updates the color of a <code>VisualDescription</code> in a <code>RangeElement</code>.
   *
   * @param   range     the range element that will receive a new VisualDescription.
   * @param   color     a color.
   * @return            the RE with the new VisualDescription added.
   */
  public RangeElement updateVisualDescriptionColor(RangeElement range, int color){
    VisualDescription vd = range.getVisualDescription();
    vd.setColor(color);
    return range;
  }

  public RangeElement updateVisualDescriptionSymbolSize(){
    return null;
  }




  /**
   * The sizes are only for a point theme, various by size.
   *
   * @param  numberBreaks  the number of breaks (or ranges) the theme will have.
   * @param  variationType defines how the description of the attribute values
   *                       will vary, by size or by color.
   * @return               an array containing representing the sizes of the
   *                       symbols linked to the ranges.
   */
  private  int[] buildSymbolSizes(int numberBreaks, String variationType) {
    int[] symbolSizes = new int[numberBreaks];

    // By color, every range gets sizeSymbol (18). By size, the last range gets 48 when there are
    // more than 6 breaks, or 36 otherwise, and each earlier range is one step smaller.
    if(variationType.equalsIgnoreCase(VARIATION_BY_COLOR)){
      for(int i=0;i<symbolSizes.length;i++){
        symbolSizes[i]=sizeSymbol;
       }
    }else{
      if(numberBreaks>6){
        // Integer division truncates the step; 10 breaks give vary 4 and sizes 12 up to 48, and 4
        // breaks below give vary 9 and sizes 9, 18, 27, 36.
        int vary=Math.round(48/numberBreaks);
        for(int i=0;i<numberBreaks;i++){
          symbolSizes[numberBreaks-i-1]=48-vary*i;
        }
      }else{
        int vary=numberBreaks>0 ? Math.round(36/numberBreaks) : 0;
        for(int i=0;i<numberBreaks;i++){
          symbolSizes[numberBreaks-i-1]=36-vary*i;
        }

      }
    }
        return symbolSizes;
  }


  private int[] buildSymbolSizes(int numberBreaks, String variationType,int zmax, int zmin) {
    int[] symbolSizes = new int[numberBreaks];

    // Integer division truncates the step. For zmin 10, zmax 30 and 4 breaks, vary = 20/3 = 6,
    // giving 10, 16, 22, 28 before the last is forced to 30.
    int vary = numberBreaks>1 ? Math.round((zmax-zmin)/(numberBreaks-1)) : 0;
    for(int i=0; i<symbolSizes.length;i++)
      symbolSizes[i]=zmin+vary*i;

    //To avoid rounding problems:
    if(numberBreaks>0){
      symbolSizes[0]=zmin;
      symbolSizes[symbolSizes.length-1]=zmax;
    }

    return symbolSizes;
  }

  /**
   * Creates a <code>VisualDescription</code> of a particular GeometryType and with
   * a color.
   * @param   rend          the rendition containing a color
   * @param   geometryType  the type of geometry (3 polygons, 2 lines, 1 points)
   * @param   size          the size of the symbol for a point theme
   * @return VisualDescription
   */
  public static VisualDescription createVisualDescription(Rendition rend,int geometryType,int size){
    Brush brush = null;
    Pen pen = null;
    Line line = null;
    Symbol symbol = null;

    // Only the part matching the geometry type is built and the others stay null; any other type
    // yields a description with all four null.
    if (geometryType == Geometry.TYPE_REGION) {
      brush = createBrush(rend.getColor (Rendition.FILL));
      pen = createPen();
      line=null;
      symbol = null;
    }else if(geometryType == Geometry.TYPE_LINE){
      brush = null;
      pen=null;
      line = createLine(rend.getColor (Rendition.FILL));
      symbol=null;

    }else if(geometryType == Geometry.TYPE_POINT){
      brush = null;
      pen=null;
      line =null;
      symbol = createSymbol(rend.getColor (Rendition.FILL), size);
    }

    return new VisualDescription(brush, line, pen, symbol);

  }


  /**
   * Adss to the polygon a logic pattern (int pattern),
   * a background color fixed to white (int backgoungColor),
   * and the foreground color from the given rendition color (int foregroundColor).
   *
   * @param   rendColor a color
   * @return            a brush to add to a VisualDescription
   */
  private static Brush createBrush(Color rendColor){
    // The background is white and the foreground is the range color without alpha.
    final int pattern = 2;
    final int backgoundColor = 0xffffff;
    final int foregroundColor = rendColor.getRGB() & 0xFFFFFF;

    return new Brush(pattern, foregroundColor, backgoundColor);
  }


  /**
   * Defines a pen with default attributes (width, pattern and color).
   * These default attributes are define here.
   * @return  Pen
   */
  private static Pen createPen(){
    final int thickness = 1;
    final int pattern = 2;
    final int color = 0;
    return new Pen(thickness,pattern,color);
  }

  /**
   * Defines a line for a VisualDescription even if
   * not activated in it.
   * @param   rendColor a color
   * @return  Line
   */
  private static Line createLine(Color rendColor){
    final int thickness = 1;
    final int pattern = 2;
    final int color= rendColor.getRGB() & 0xFFFFFF;
    return new Line(thickness, pattern, color);
  }

  /**
   * Gives a color to a symbol, and a size to a symbol.
   * define a color bars symbol.
   * The shape code is mapped onto an ASCII character.
   * For color fonts and font style, the method getDefaultFont() defines
   * some default attributes.
   * @param rendColor a color
   * @param size      a size
   * @return          a symbol to add to a VisualDescription
   */
  private static Symbol createSymbol(Color rendColor, int size){
    // The shape and font style are fixed, so only color and size vary between ranges.
    final int shape = 58;
    final int color= rendColor.getRGB() & 0xFFFFFF;
    final Font defaultFont = Font.getDefaultFont();
    final int fontStyle= Font.WOR_BOLD;
    return new Symbol(shape, color, size, defaultFont, fontStyle);
  }

  /**
   * Returns a symbol from a given rendition
   * @param   rend  the rendition giving the shape, color and font family
   * @param   size  the size of the symbol
   * @return        a symbol to add to a VisualDescription
   */
  private static Symbol createSymbol(Rendition rend, int size){
    // The shape code is the first character of the rendition's symbol string, since
    // Character.hashCode equals the char value; an empty string throws.
    String shape_s = rend.getString (Rendition.SYMBOL_STRING);
    char shape_c = shape_s.charAt (0);
    Character sh = new Character (shape_c);
    int shape=sh.hashCode();
    final int color= rend.getColor(Rendition.SYMBOL_FOREGROUND).getRGB() & 0xFFFFFF;
    final Font font= new Font(rend.getString (Rendition.FONT_FAMILY),Font.STYLE_OUTLINE,0);
    final int fontStyle= Font.WOR_OUTLINE;
    return new Symbol(shape, color, size,font,fontStyle);
  }
}

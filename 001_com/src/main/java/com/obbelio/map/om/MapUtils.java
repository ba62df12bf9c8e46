package com.obbelio.map.om;

public class MapUtils
{
  public static final int DEFAULT_RESOLUTION=96;

  /** transform a pixels size in points
    @see transformPointsToPixels
  */
  static public int transformPixelsToPoints(int mapResolution,int thickness) {
     //thickness>10 means this size was already in points (as specified in the std)
     if (thickness >= 11) {
        return thickness;
     }
     int x = Math.round((10+((float)thickness*10)/(mapResolution/(float)DEFAULT_RESOLUTION)));
     if (x == 0) {
        x = 1;
     }
     return x;
  }
  /**
   * Transforms a size in points into pixels.
   * All pens, symbols, lines are defined in the .MAP file in pixels
   * (an exact number of <= 7), or in points (a number> = 11)
   * We must perform the necessary transformations depending on the resolution
   */
  static public int transformPointsToPixels(int mapResolution,int thickness)
  {
    //thickness<11 means the width was already defined in pixels
    if(thickness<11)
    {
      //Thickness <= 0.
      if(thickness<=0)
        thickness=1;
      else
      //Thickness > 7
      if(thickness>7)
        thickness=7;
      return thickness;
    }
    int x= Math.round(((thickness-10.0F)/10.0F)*(mapResolution/(float)DEFAULT_RESOLUTION));
    if(x == 0)
        x = 1;
    return x;
  }
  /**
   * Transform a Font size in Pixels according to the layer resolution
   * @param layerResolution
   * @param fontSize
   * @return a size in pixels to respect the resolution
   */
  static public int transformFontSizeToPixels(int layerResolution, int fontSize)
  {
    return Math.round(fontSize * (layerResolution/(float)DEFAULT_RESOLUTION));
  }
}

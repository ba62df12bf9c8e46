package com.obbelio.map.wmsi;

/**
 *
 * The parameters of a WMS map request: protocol version, layers with their styles, bounding box
 * (west, south, east, north), image size in pixels and image format.
 */
public class WMSMapRequest implements WMSRequest {

   private String wmtver;
   private String[] layers;
   private String[] styles;
   private double[] bbox;
   private int width;
   private int height;
   private Format format;

   public WMSMapRequest(String wmtver, String[] layers, String[] styles, double[] bbox,
         int width, int height, Format format) {
      this.wmtver = wmtver;
      this.layers = layers;
      this.styles = styles;
      this.bbox = bbox;
      this.width = width;
      this.height = height;
      this.format = format;
   }

   public String getWmtver() {
      return wmtver;
   }

   public String[] getLayers() {
      return layers;
   }

   public String[] getStyles() {
      return styles;
   }

   public double[] getBbox() {
      return bbox;
   }

   public int getWidth() {
      return width;
   }

   public int getHeight() {
      return height;
   }

   public Format getFormat() {
      return format;
   }
}

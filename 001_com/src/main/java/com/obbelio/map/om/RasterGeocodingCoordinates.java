package com.obbelio.map.om;

import java.io.Serializable;

/**
 * This class contains the geocoding coordinates of a raster image.
 * Giving a point located within an image, the getPixelX(x) method
 * return the pixel representing the input x coordinate into the image.
 */
public class RasterGeocodingCoordinates implements
                                               Serializable {

  private double[] doublex;
  private double[] doubley;
  private int[] intx;
  private int[] inty;
  private String[] lines;
  private double left = 0; //the left edge in map coordinates
  private double rigth = 0; //the right edge in map coordinates
  private double down = 0; //the bottom edge in map coordinates
  private double up = 0; //the upper edge in map coordinates
  private int imageWidth = 0; //graphical width
  private int imageHeight = 0; //graphical height
  static final long serialVersionUID = 1971200633928508123L;

  /**
   * The four arrays are parallel control points: index i pairs map point (doublex[i], doubley[i])
   * with pixel (intx[i], inty[i]).
   */
  public RasterGeocodingCoordinates(double[] doublx, double[] doubly, int[] intx, int[] inty,
                                    String[] lines) {
    this.lines = lines;
    this.doublex=doublx;
    this.doubley=doubly;
    this.intx=intx;
    this.inty=inty;
  }

  /*
   * Define a set of coordinates for mapping image pixels in map
   * coordinates.
   */
  public void defineBounds(int imageWidth, int imageHeight) {
    // Extends the control points' extent out to the image edges. For map x 100..200 at pixels
    // 10..110, ratio is 1; with width 120, left = 90 and right = 210. At least two distinct pixel
    // columns and rows are needed, or the edges become infinite or NaN.
    double ratio = 1.0;
    this.imageWidth = imageWidth;
    this.imageHeight = imageHeight;
    ratio = (this.getMaximumMapX()-this.getMinimumMapX())/
      ((this.getMaximumRasterX())-this.getMinimumRasterX());
    this.rigth = this.getMaximumMapX()+
      ratio*(imageWidth - this.getMaximumRasterX());
    this.left = this.getMinimumMapX()-ratio*this.getMinimumRasterX();
    ratio = (this.getMaximumMapY()-this.getMinimumMapY())/
              (this.getMaximumRasterY()-this.getMinimumRasterY());
    // Pixel rows grow downward while map y grows upward, so the smallest row is tied to the top
    // edge.
    this.up = this.getMaximumMapY()+ratio*this.getMinimumRasterY();
    this.down = this.getMinimumMapY()-ratio*(imageHeight-this.getMaximumRasterY());
  }

  /**
   * Returns the bottom edge of the image.
   */
  public double getDown() {
    return down;
  }
  /**
   * Returns the left edge of the image.
   */
  public double getLeft() {
    return left;
  }
  /**
   * Returns the max x coordinate in map coordinates.
   */
  public double getMaximumMapX() {
    // Starts from -100000000, which is what comes back when there are no points.
    double n=-100000000;
    for(int i=0;i<this.doublex.length;i++){
      if(this.doublex[i]>n)
        n=this.doublex[i];
    }
    return n;
  }
  /**
   * Returns the max y coordinate in map coordinates.
   */
  public double getMaximumMapY() {
    double n=-100000000;
    for(int i=0;i<this.doubley.length;i++){
      if(this.doubley[i]>n)
        n=this.doubley[i];
    }
    return n;
  }
  public int getMaximumRasterX() {
    int n=-100000000;
    for(int i=0;i<this.intx.length;i++){
      if(this.intx[i]>n)
        n=this.intx[i];
    }
    return n;
  }
  public int getMaximumRasterY() {
    int n=-100000000;
    for(int i=0;i<this.inty.length;i++){
      if(this.inty[i]>n)
        n=this.inty[i];
    }
    return n;
  }
  public double getMinimumMapX() {
    double n=100000000;
    for(int i=0;i<this.doublex.length;i++){
      if(this.doublex[i]<n)
        n=this.doublex[i];
    }
    return n;
  }
  public double getMinimumMapY() {
    double n=100000000;
    for(int i=0;i<this.doubley.length;i++){
      if(this.doubley[i]<n)
        n=this.doubley[i];
    }
    return n;
  }
  public int getMinimumRasterX() {
    int n=10000000;
    for(int i=0;i<this.intx.length;i++){
      if(this.intx[i]<n)
        n=this.intx[i];
    }
    return n;
  }
  public int getMinimumRasterY() {
    int n=10000000;
    for(int i=0;i<this.inty.length;i++){
      if(this.inty[i]<n)
        n=this.inty[i];
    }
    return n;
  }
  public int getPixelX(double x) {
    // Maps left..right linearly onto 0..imageWidth; defineBounds must run first, or the result is
    // NaN rounded to 0.
    return (int) Math.round((x-this.left)*this.imageWidth/(this.rigth-this.left));
  }
  public int getPixelY(double y) {
    // Negated because rows grow downward: y = up gives row 0 and y = down gives imageHeight.
    return (int) Math.round(-(y-this.up)*this.imageHeight/(this.up-this.down));
  }
  public double getRight() {
    return rigth;
  }
  public int getSize() {
     return this.doublex.length;
  }
  public double getUp() {
    return up;
  }
  public double getXMap(int index) {
     return this.doublex[index];
  }
  public int getXRaster(int index) {
    return this.intx[index];
  }
  public double getYMap(int index) {
    return this.doubley[index];
  }
  public int getYRaster(int index) {
    return this.inty[index];
  }

  public String[] getLines() {
    return lines;
  }
}

package com.obbelio.map.wmsi;

/**
 *
 * Interface containing WMS image format enumeration values
 */
public interface FormatStrings {

   /**
    * The MIME type of the image returned will be the same as the one
    * requested, could be useful in returning error messages.
    **/
   public final static String MIME = "MIME";

   /** Image is encoded in a Graphics Interchange Format **/
   public final static String GIF = "GIF";

   /** Image is encoded in a Joint Photographics Expert Group format **/
   public final static String JPEG = "JPEG";

   /** Image is encoded in Portable Network Graphics format **/
   public static final String PNG = "PNG";

   /** Image is encoded in a WebCGM format **/
   public static final String WebCGM = "WebCGM";

   /** Image is encoded in SVG **/
   public static final String SVG = "SVG";

   /** Image is in a Geographic Markup Language File but is not interpreted **/
   public static final String GML_1 = "GML.1";

   /** Image is recursively interpreted and displayed as a WMS image **/
   public static final String GML_2 = "GML.2";

   /** Encoded using a GML format **/
   public static final String GML_3 = "GML.3";

   /** Wireless bitmap image **/
   public static final String WBMP = "WBMP";

   /** Return an XML response that describes the capabilities of the server **/
   public static final String WMS_XML = "WMS_XML";

   /** MIME type of the image to be displayed **/
   public static final String INIMAGE = "INIMAGE";

   /** Image is encoded in a Tagged Image File Format (TIFF) **/
   public static final String TIFF = "TIFF";

   /** Image is in GeoTIFF, whereby geographic metadata is embedded in the TIFF file **/
   public static final String GeoTIFF = "GeoTIFF";

   /** Image is encoded in a Portable PixMap format **/
   public static final String PPM = "PPM";

   /** Image is not encoded in any format**/
   public static final String BLANK = "BLANK";

}

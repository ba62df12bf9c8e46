package com.obbelio.map.wmsi;

/**
 *
 * The Format class provides a type safe enumeration for the different
 * image formats that the WMS server can provide.
 */
public class Format {

   /** Image is encoded in a Graphics Interchange Format **/
   public static final Format GIF = new Format(
      FormatStrings.GIF, "image/gif", "Graphics Interchange Format");

   /** Image is encoded in a Joint Photographics Expert Group format **/
   public static final Format JPEG = new Format(
      FormatStrings.JPEG, "image/jpeg", "Joint Photographics Expert Group");

   private String wmsString;
   private String mimeTypeString;
   private String description;

   private Format(String s, String mt, String d) {
      this.wmsString = s;
      this.mimeTypeString = mt;
      this.description = d;
   }

   public String toString() {
      return wmsString;
   }

   public String getMimeType() {
      return mimeTypeString;
   }

   public String getDescription() {
      return description;
   }
}

package com.obbelio.map.wmsi;

/**
 *
 * The AUTO spatial reference system: longitude and latitude in degrees, without a datum.
 */
public class AUTO_SRS extends SpatialReferenceSystem {

   public String toString() {
      return "AUTO";
   }

   public String toWKTString() {
      return "GEOGCS[\"Longitude / Latitude\",PRIMEM[\"Greenwich\",0],UNIT[\"degree\",0.0174532925199433]]";
   }
}

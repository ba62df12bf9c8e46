package com.obbelio.map.wmsi;

/**
 *
 * The SpatialReferenceSystem class is a minimal model of the complex
 * class that can possess all of the parameters describing the coordinate
 * references system of the image that eminate from the Coordinate System
 * Parameter Module of the EPSG database. The class has also a set of
 * conventional default values such as AUTO projection and AUTO_EPSG
 * srs which covers all longitude and latitude geographic coordinate systems.
 * For the time being we are using this class as a thin wrapper for strings
 * that correspond to the spatial reference system descriptors of the EPSG
 * database.
 */
public abstract class SpatialReferenceSystem {

   public static final SpatialReferenceSystem longLatDatumless=
         new AUTO_SRS();

   public abstract String toString();
   public abstract String toWKTString();


}

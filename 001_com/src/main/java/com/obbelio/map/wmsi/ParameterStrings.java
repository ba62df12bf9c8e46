package com.obbelio.map.wmsi;

/**
 *
 * Interface containing static values for WMS request operation
 */
public interface ParameterStrings {

   public final static String TRUE = "TRUE";
   public final static String FALSE = "FALSE";


   /** WMT protocol version supported by client **/
   public final String WMTVER = "WMTVER";

   /** The operation to be performed against map server **/
   public final String REQUEST = "REQUEST";

   /** List of layers, separated by commas (no spaces)**/
   public final String LAYERS = "LAYERS";

   /** List of styles corresponding to list of layers, separated
    *  by commas, same number of elements as LAYERS list**/
   public final String STYLES = "STYLES";

   /** Spatial reference system for the map output **/
   public final String SRS = "SRS";

   /** West Long, South Lat, East Long, North Lat coordinates **/
   public final String BBOX = "BBOX";

   /** Width of the output map, in pixels **/
   public final String WIDTH = "WIDTH";

   /** Height of the output map, in pixels **/
   public final String HEIGHT = "HEIGHT";

   /** Format of the output map **/
   public final String FORMAT = "FORMAT";

   /** Default is false, if true image should have a transparent background **/
   public final String TRANSPARENT = "TRANSPARENT";

   /** Background color in hexadecimal format **/
   public final String BGCOLOR = "BGCOLOR";

   /** Output format of errors **/
   public final String EXCEPTIONS = "EXCEPTIONS";

   /** Values for WMT REQUEST parameter **/
   public final static String map = "map";
   public final static String capabilities = "capabilities";
   public final static String feature_info = "feature_info";

   /** List of comma separated layers to query **/
   public final String QUERY_LAYERS = "QUERY_LAYERS";

   /** Return format for feature response **/
   public final String INFO_FORMAT = "INFO_FORMAT";

   /** Number of returned features **/
   public final String FEATURE_COUNT = "FEATURE_COUNT";

   public final String X = "X";

   public final String Y = "Y";

   public final String KEY = "key";

   public final String DISPLACEMENT = "displacement";

   public static final String DEFAULT = "DEFAULT";


}

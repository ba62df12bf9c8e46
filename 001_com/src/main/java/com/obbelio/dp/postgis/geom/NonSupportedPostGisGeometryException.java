/*
 * Thrown by GeometryUtils.buildGeometry for a type name that has no wrapper.
 */
package com.obbelio.dp.postgis.geom;

public class NonSupportedPostGisGeometryException extends Exception {}

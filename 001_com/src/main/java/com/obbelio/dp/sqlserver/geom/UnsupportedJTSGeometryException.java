/*
 * Checked exception that GeometryUtils throws for a geometry type name it has no wrapper for.
 */
package com.obbelio.dp.sqlserver.geom;

public class UnsupportedJTSGeometryException extends Exception {

}

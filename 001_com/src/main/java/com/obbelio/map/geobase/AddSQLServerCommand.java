/*
 * Extends the common JDBC TAB definition with geometry metadata: SpatialColumn and SpatialType
 * lines, each written independently and only when its property is non-empty.
 */
package com.obbelio.map.geobase;

import org.apache.log4j.Logger;

public class AddSQLServerCommand
extends AbstractJDBCTabWriterCommand {
    
    private static Logger log = Logger.getLogger( AddSQLServerCommand.class); 

    public void writeExtraMetaData()
    throws Exception {
        // toFile calls this after the feature metadata, so pw is already open here.
        log.debug( "AddSQLServerCommand.writeExtraMetaData()");
        if (getProperty("spatialColumn") != null && ( !getProperty("spatialColumn").equals(""))) {
            pw.println( "\"\\KOREM\\JDBC\\SpatialColumn\" = \"" + getProperty("spatialColumn") + "\"");
        }                
        if (getProperty("spatialType") != null && ( !getProperty("spatialType").equals(""))) {
            pw.println( "\"\\KOREM\\JDBC\\SpatialType\" = \"" + getProperty("spatialType") + "\"");
        }                
    }
    
}

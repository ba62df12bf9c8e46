/*
 * Adds a SpatialColumn line to the common JDBC TAB definition, written only when the spatialColumn
 * property is non-empty.
 */
package com.obbelio.map.geobase;

public class AddOracleSpatialCommand
extends AbstractJDBCTabWriterCommand {

    public void writeExtraMetaData()
    throws Exception {
        if (getProperty("spatialColumn") != null && ( !getProperty("spatialColumn").equals(""))) {
            pw.println( "\"\\KOREM\\JDBC\\SpatialColumn\" = \"" + getProperty("spatialColumn") + "\"");
        }                
    }
    
}

/*
 * Adds DBGML metadata entries: the spatial column name and the four bounding-box column names are
 * each read from properties and printed under their own key only when defined.
 */
package com.obbelio.map.dp.dbgml;

import com.obbelio.map.geobase.AbstractJDBCTabWriterCommand;

public class DBGMLTabWriterCommand extends AbstractJDBCTabWriterCommand {
  //-------
  // Methods
  //-------
  @Override
  public void writeExtraMetaData()
  throws Exception {
    String value = null;

    // Spatial Column
    //-----------
    value = getProperty( "spatialColumn" );
    // A value that isDefined rejects produces no entry at all.
    if ( isDefined( value ) )
      println( "\\KOREM\\JDBC\\SpatialColumn", value );

    // XMinColumn
    //-----------
    value = getProperty( "xMinColumn" );
    // The four bound columns go under the DBGML key branch, while the spatial column uses the
    // plain JDBC branch.
    if ( isDefined( value ) )
      println( "\\KOREM\\JDBC\\DBGML\\XMinColumn", value );

    // YMinColumn
    //-----------
    value = getProperty( "yMinColumn" );
    if ( isDefined( value ) )
      println( "\\KOREM\\JDBC\\DBGML\\YMinColumn", value );

    // XMaxColumn
    //-----------
    value = getProperty( "xMaxColumn" );
    if ( isDefined( value ) )
      println( "\\KOREM\\JDBC\\DBGML\\XMaxColumn", value );

    // YMaxColumn
    //-----------
    value = getProperty( "yMaxColumn" );
    if ( isDefined( value ) )
      println( "\\KOREM\\JDBC\\DBGML\\YMaxColumn", value );
  }
}

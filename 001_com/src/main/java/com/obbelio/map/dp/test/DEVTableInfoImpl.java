/*
 * TableInfoImpl subclass whose constructor passes its six arguments straight to the parent and
 * adds false as the final argument. The no-argument constructor relies on the parent's own default
 * constructor.
 */
package com.obbelio.map.dp.test;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.util.TableInfoImpl;

public class DEVTableInfoImpl extends TableInfoImpl{

   public DEVTableInfoImpl() {}

   public DEVTableInfoImpl(String    tableName, 
                              CoordSys  coordSys, 
                              String[]  columnNames, 
                              int[]     columnTypes, 
                              int       nColumns, 
                              int[]     primaryKeyColumns) {
       // nColumns is expected to equal the lengths of columnNames and columnTypes, as in
       // DEVFeatureSetImpl, which passes names.length.
       super(
               tableName, 
               coordSys, 
               columnNames, 
               columnTypes, 
               nColumns, 
               primaryKeyColumns, 
               false);
   }
   
    
   
}

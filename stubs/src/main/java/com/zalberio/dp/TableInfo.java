/* Stand-in for the mapping engine: the columns, keys and bounds of a table. Column types: 1 logical, 3 small integer,
   4 integer, 5 float, 6 double, 7 character, 8 date, 9 decimal, 10 date and time, 11 time. */
package com.zalberio.dp;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.util.DoubleRect;

public interface TableInfo {

    String getName() throws Exception;

    CoordSys getCoordSys() throws Exception;

    int getColumnCount() throws Exception;

    String getColumnName(int index) throws Exception;

    int getColumnIndex(String name) throws Exception;

    int getColumnType(int index) throws Exception;

    int[] getPrimaryKeyInfo() throws Exception;

    boolean hasRaster() throws Exception;

    DoubleRect getBounds() throws Exception;
}

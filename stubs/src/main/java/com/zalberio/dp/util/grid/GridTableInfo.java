/* Stand-in for the mapping engine: the table info of a grid (raster of values) layer, with the
   inflections that colour its values. */
package com.zalberio.dp.util.grid;

import com.zalberio.dp.TableInfo;

public interface GridTableInfo extends TableInfo {

    InflectionTable getInflectionTable() throws Exception;
}

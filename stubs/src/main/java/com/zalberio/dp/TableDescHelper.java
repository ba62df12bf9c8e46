/* Stand-in for the mapping engine: the description of the table a layer reads. */
package com.zalberio.dp;

import com.zalberio.coordsys.CoordSys;

public interface TableDescHelper {

    String getTableName();

    String getSpatialColumn();

    String getRenditionColumn();

    RenditionType getRenditionType();

    String getLabelRenditionColumn();

    RenditionType getLabelRenditionColumnType();

    CoordSys getCoordSys();

    String[] getPrimaryKeyColumns();
}

/*
 * Contract for a join tool: set the geo and data tables, their key columns and an output path,
 * then preview with getSample or write with save.
 */
package com.obbelio.map.tools.joindata;

import com.obbelio.map.om.Table;

import java.util.List;

public interface JoinCommand {
    void setGeoTable(String geoTable);
    void setGeoTableID(String column);
    void setDataTable(String dataTable);
    void setDataTableID(String column);

    public Table save() throws Exception ;

    public List getSample(int maximum) throws Exception;

    public void setNewTableName(String pathname);
}

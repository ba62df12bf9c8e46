/*
 * Fetches the TableInfo of one feature layer and names its column types. execute looks up layerID
 * among the layers of the MapWrapper's MapJ and keeps that layer's TableInfo, which getTableInfo
 * and getColumnTypeString then read, so execute must run first.
 */
package com.obbelio.map.edit;

import com.obbelio.map.server.AbstractWorkspaceEditorCommand;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.servlets.Command;
import com.zalberio.dp.TableInfo;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

public class TableInfoCommand
    extends AbstractWorkspaceEditorCommand
    implements Command
{
    private TableInfo tableInfo;
    private MapWrapper mapWrapper = null;

    public TableInfoCommand()
    {
    }
    
    public void execute()
        throws Exception
    {
        MapJ mapJ = mapWrapper.getMapJ();
        // The layer found under layerID must be a FeatureLayer, or the cast throws
        // ClassCastException.
        FeatureLayer layer = (FeatureLayer)mapJ.getLayers().get(layerID);
        tableInfo = layer.getTableInfo();
    }
    /**
     * Needs only the wrapper and the layer ID; execute itself does not call this check.
     */
    public boolean isReadyToCallExecute()
    {
        if(mapWrapper != null && layerID != null)
            return true;
        else return false;
    }

    public void reset(){}
    
    public void setMapWrapper(MapWrapper mapWrapper)
    {
        this.mapWrapper = mapWrapper;
    }

    public TableInfo getTableInfo()
    {
        return tableInfo;
    }
    
    /**
     * Maps a column's numeric type code to a fixed name using the chain below: code 7 gives
     * "STRING" and code 4 gives "INT". Any code outside 0 to 9 throws an Exception whose message
     * is the key tableInfo.columnType.null.
     */
    public String getColumnTypeString(int columnIndex)
        throws Exception
    {
        String columnType = null;
        int type = tableInfo.getColumnType(columnIndex);
        if(type == 1)
            columnType = "BOOLEAN";
        else if(type == 2)
            columnType = "BYTE";
        else if(type == 8)
            columnType = "DATE";
        else if(type == 9)
            columnType = "DECIMAL";
        else if(type == 6)
            columnType = "DOUBLE";
        else if(type == 5)
            columnType = "FLOAT";
        else if(type == 4)
            columnType = "INT";
        else if(type == 0)
            columnType = "NONE";
        else if(type == 3)
            columnType = "SHORT";
        else if(type == 7)
            columnType = "STRING";
        if(columnType == null)
            throw new Exception("tableInfo.columnType.null");
        return columnType;
    }

    public MapWrapper getMapWrapper()
    {
        return mapWrapper;
    }
}

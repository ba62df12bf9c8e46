/*
 * Fetches the table metadata of one layer so a page can show it. execute looks up the workspace by
 * key, the layer by layerID, and the table by the layer's name, then stores that table's metadata
 * for getMetadata.
 */
package com.obbelio.map.edit;

import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.TABMetadata;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.AbstractWorkspaceEditorCommand;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MetaDataCommand extends AbstractWorkspaceEditorCommand {
    private static Log         log = LogFactory.getLog(MetaDataCommand.class);

    private TABMetadata metadata;
    
    public void execute() throws Exception {
        if (!isReadyToCallExecute()) {
            throw new RuntimeException("command.not.ready");
        } 

        // Failures, including an unknown layer, are only logged, so getMetadata then returns
        // null.
        try {
            Workspace ws = ServerWorkspaceFactory.get(workspaceKey);
            LayerInterface layer = ws.getGeoset().findLayerByID(layerID);
            Table table = ws.getTable(layer.getName());
            
            metadata = table.getMetadata();
            
        } catch (Throwable e) {
            metadata = null;
            log.error(e);
        }
    }

    
    /**
     * Always true, so the check in execute never throws.
     */
    public boolean isReadyToCallExecute(){
        return true;
    }
    

    public TABMetadata getMetadata(){
        return metadata;
    }
    
    /**
     * Returns the workspace key, not a separately stored name.
     */
    public String getWorkspaceName(){
        return workspaceKey;
    }
    
}

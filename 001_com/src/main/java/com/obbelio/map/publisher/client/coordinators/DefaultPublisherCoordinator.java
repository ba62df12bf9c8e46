/*
 * Records the file chosen for publishing and picks the coordinator that will handle it. The choice
 * is made from the file extension, and the chosen coordinator replaces this one under the
 * context's "coordinator" attribute.
 */
package com.obbelio.map.publisher.client.coordinators;

import com.obbelio.map.publisher.client.PublisherContext;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultPublisherCoordinator extends AbstractPublisherCoordinator {
    private static final Log log = 
        LogFactory.getLog(DefaultPublisherCoordinator.class);
    
    public DefaultPublisherCoordinator(PublisherContext context) {
        super(context);
    }
    
    /**
     * The base version creates this class and calls this method. The result then overwrites the
     * "coordinator" attribute that the base version had set to this instance.
     */
    @Override
    public void selectedFilesToPublish(String path) {
        File file = new File(path);
        context.setAttribute("selectedFile", file);
        
        AbstractPublisherCoordinator coordinator = null;
        // Extensions are compared in lower case, so "Roads.TAB" goes to the MapInfo table
        // coordinator. Any name that is neither .tab nor .shp, including one with no extension,
        // falls through to the workspace coordinator.
        if (file.getName().toLowerCase().endsWith(".tab")) {
            coordinator = new MapInfoTablePublisherCoordinator(context);
        } else if (file.getName().toLowerCase().endsWith(".shp")) {
            coordinator = new ShapefilePublisherCoordinator(context);
        } else {
            coordinator = new WorkspacePublisherCoordinator(context);
        }
        
        context.setAttribute("coordinator", coordinator);
    }
}

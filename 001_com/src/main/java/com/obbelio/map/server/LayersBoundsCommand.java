package com.obbelio.map.server;

import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.servlets.Command;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Layers;
import com.zalberio.util.DoubleRect;

/**
 * This class computes the BoundingBox for a set of Layers
 * @see com.obbelio.map.server.LayerBoundsFactory
 * @see com.obbelio.map.server.LayerBoundsImpl
 */
public class LayersBoundsCommand implements Command{

    
    private Workspace workspace = null;
    private Layers layers = null;
    
    private DoubleRect bounds = null;
    
    /**
     * Check if the command is ready to be executed
     * @return True if the command is ready to be executed (Need at least a Layers property to execute)
     */    
    public boolean isReadyToCallExecute() {
        // execute also dereferences the workspace, so it must be set too.
        if(layers != null ) return true;
            return false;
    }

    /**
     * Resets properties of the command
     */
    public void reset() {
    }

    /**
     * This method computes the global BoundingBox of a set of Layers
     * For each enabled table layer, the method creates a LayerBoundsCommand based on the type of the Layer
     * and merges its bounds into the global rectangle.
     * The result is then expanded by 10%.
     * @See com.obbelio.map.server.LayerBoundsFactory
     * @See com.obbelio.map.server.LayerBoundsImpl
     */    
    public void execute() throws Exception {
        if(isReadyToCallExecute() == false ){
            throw new RuntimeException("NotReadyToExecute");
        }
        bounds = new DoubleRect();
        bounds.initBounds();
        
        LayerBoundsCommand cmd= null;
        for(int i = 0 ; i<layers.size() ; i++){
            // Only enabled layers whose geoset entry is a TableLayer are merged. Every entry of
            // layers must be a FeatureLayer for the cast.
            if(layers.get(i).isEnabled() &&
                workspace.getGeoset().findLayerByID(((FeatureLayer) layers.get(i)).getName()) instanceof TableLayer
            ){//We only compute data layer (by this way wms layers will not set the bounds to the entire world)
                cmd = LayerBoundsFactory.createLayerBoundsCommand(workspace , (FeatureLayer) layers.get(i));
                // An unsupported layer type throws from the factory and aborts the whole
                // computation.
                bounds.merge(cmd.getBounds());
            }            
        }
        
        // Widening by one unit on each side gives the 1.1 expansion a size to scale. For example,
        // x 5..5 becomes 4..6, width 2, and then width 2.2.
        if(bounds.width() == 0 ){//(vertical line?) Widen a zero-width rectangle before expanding it
            bounds = new DoubleRect(bounds.xmin-1 , bounds.ymin , bounds.xmax+1,bounds.ymax );
        }
        
        if(bounds.height() == 0 ){//(horizontal line?) Heighten a zero-height rectangle before expanding it
            bounds = new DoubleRect(bounds.xmin , bounds.ymin-1 , bounds.xmax,bounds.ymax+1 );
        }
                
        
        // Add a margin of 10% around the rectangle
        bounds.expand(1.1,1.1) ;
        
    }
    
    public void setLayers(Layers layers){
        this.layers = layers;
    }
    
    public void setWorkspace(Workspace workspace){
        this.workspace = workspace;
    }
    
    /**
     * Null until execute has run.
     */
    public DoubleRect getBounds(){
        return (DoubleRect)bounds;
    }    

}

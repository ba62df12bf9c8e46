/*
 * Chooses how a feature layer's extent is computed from the type of its table. Every type except
 * wms and raster uses LayerBoundsImpl; those two use a class named in a resource bundle.
 */
package com.obbelio.map.server;

import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.parser.wor.MapInfoTable;
import com.zalberio.mapj.FeatureLayer;

import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @see com.obbelio.map.server.LayerBoundsImpl
 */
public class LayerBoundsFactory
{
    private static final Log log = LogFactory.getLog(LayerBoundsFactory.class);

    /**
     * Creates a LayerBoundsCommand based on the layer type of the layer
     * @param workspace The workspace corresponding to the layer
     * @param layer The layer
     * @return The LayerBoundsCommand
     */
    public static LayerBoundsCommand createLayerBoundsCommand(Workspace workspace , FeatureLayer layer)
    {

        // The layer's name is the ID looked up in the geoset. The result must be a TableLayer, or
        // the cast throws.
        TableLayer tableLayer = (TableLayer) workspace.getGeoset().findLayerByID(layer.getName());
        MapInfoTable miTable = workspace.getTable(tableLayer.getName()).getMapInfoTable();

        // Trimmed and lower-cased, so " WMS " matches "wms".
        String type = miTable.getType().trim().toLowerCase();
        if (!type.equals("wms")
                && !type.equals("raster"))
            return new LayerBoundsImpl(workspace, layer);

        try{
            ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.server.LayerBoundsFactory");

            // For wms the key is wms.layerBounds.className. The class needs a public no-argument
            // constructor, since the setters supply the layer and workspace afterwards.
            String className = rb.getString(type + ".layerBounds.className");

            Class layerBoundsCommandClass = Class.forName(className);
            LayerBoundsCommand lbc = (LayerBoundsCommand) layerBoundsCommandClass.newInstance();

            lbc.setLayer(layer);
            lbc.setWorkspace(workspace);

            return lbc;
        }catch(Exception e){
            log.error(e);
        }
        // Any lookup, load or instantiation failure is logged and then reported through this
        // exception.
        throw new RuntimeException("LayerBoundsCommand not defined for this layer :" +  layer.getName());

    }


}

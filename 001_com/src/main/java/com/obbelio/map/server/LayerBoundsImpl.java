/*
 * Computes a layer's extent by scanning all its features and merging the bounds of each geometry
 * into one rectangle.
 */
package com.obbelio.map.server;

import com.obbelio.map.om.Workspace;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.util.DoubleRect;

import java.util.Vector;

/**
 * GetLayerBounds implementation
 */
public class LayerBoundsImpl implements LayerBoundsCommand
{

    protected FeatureLayer layer = null;
    protected Workspace                 workspace = null;
    /**
     * Shared query settings built once. The search fetches geometry and rendition, skips label
     * points, label renditions and raster data, and uses a partial search.
     */
    private final static QueryParams  QP_INIT = new QueryParams(QueryParams.EMPTY_PARAMS);
    
    static {
        QP_INIT.setGeometry(true);
        QP_INIT.setLabelPoint(false);
        QP_INIT.setLabelRendition(false);
        QP_INIT.setRaster(false);
        QP_INIT.setRendition(true);
        QP_INIT.setSearchType(SearchType.partial);
    }
    
    /**
     * Used when the class is created by name; setLayer must then be called before getBounds, which
     * needs a layer.
     */
    public LayerBoundsImpl(){
        
    }
    
    public LayerBoundsImpl(Workspace workspace , FeatureLayer layer ){
        this.workspace  =workspace;
        this.layer = layer;        
    }


    public DoubleRect getBounds() throws Exception{
        DoubleRect bounds = new DoubleRect();
        // initBounds gives the empty starting state that merge grows from. A layer with no
        // geometries returns it unchanged.
        bounds.initBounds();
        Vector vector = new Vector();
        
        FeatureSet fs = layer.searchAll(vector,QP_INIT);
        
        Feature feature = null;
        try {
            int i = 0;
            while ((feature = fs.getNextFeature() ) != null) {
                Geometry geometry = feature.getGeometry();
                // Features without geometry are skipped, but a geometry whose bounds are null
                // stops the scan with an exception.
                if(geometry != null ){
                    DoubleRect r = feature.getGeometry().getBounds();
                    if(r == null) throw new NullPointerException("geometry without bounds cannot exists");
                    bounds.merge(r);
                }
                i++;
            }
        }finally{
            // The feature set is disposed even when the scan throws.
            if (fs != null) fs.dispose();
        }
        return bounds;
        
    }


    public void setWorkspace(Workspace workspace)
    {
        this.workspace  = workspace;        
    }


    public void setLayer(FeatureLayer layer)
    {
        this.layer = layer;
        
    }

}

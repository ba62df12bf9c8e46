/*
 * Base for hit-testing one map feature at a point: isHit stores the map wrapper, layer, feature
 * and point in fields, then runs the subclass execute(), which reads those fields and sets the hit
 * flag that isHit returns. An exception from execute is logged and reported as a miss. Inside
 * execute, getTopTheme picks the theme that applies at the current zoom and getRendition finds how
 * the feature is drawn. buildPointBuffer and buildColumnNamesVector build a search rectangle and a
 * column-name list.
 */
package com.obbelio.map.graphics;

import com.obbelio.map.om.MapUtils;
import com.obbelio.map.server.MapWrapper;
import com.zalberio.dp.Feature;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.theme.Theme;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This Class defines the interface used when the user
 * want to process the correlation with an option displayed
 * in the map as a web link or other function.
 *          
 */
public abstract class AbstractHitCommand implements HitCommand 
{
    private static Log log = LogFactory.getLog(AbstractHitCommand.class);
    
    /**
     * MapWrapper
     */
    protected MapWrapper mapWrapper = null;
    
    /**
     * feature
     */
    protected Feature feature = null;
    
    /**
     * Theme
     */
    protected Theme theme = null;
        
    /**
     * layer
     */
    protected FeatureLayer layer = null;
    
    /**
     * boolean hit
     */
    protected boolean hit = false;
    
    
    /**
     * Query point handed to isHit, kept for execute to read.
     */
    protected double pointX = 0;
    protected double pointY = 0;

    abstract public void execute() throws Exception;
    
    /**
     * Starts from the feature's own rendition. The theme field is consulted only when a subclass
     * has set it and the feature carries as many attributes as the layer has columns. A null
     * result falls back to a new RenditionImpl, so this never returns null.
     */
    protected Rendition getRendition() throws Exception {
        Rendition rendition = feature.getRendition();   
        if ((theme != null) && (feature.getAttributeCount()==layer.getTableInfo().getColumnCount())) {
        	rendition = theme.lookup(feature, layer.getTableInfo());
        }
     
        if (rendition == null) {
            rendition = new RenditionImpl();
        }  
        return rendition; 
    }
    
    /**
     * Walks the theme list in order and returns the first enabled theme that either has no zoom
     * limit or whose zoom range, converted to the map's distance units, strictly contains the
     * current zoom. With min 10, max 100 and zoom 50 it matches; at zoom exactly 100 it is
     * skipped. Returns null when nothing matches.
     */
    protected Theme getTopTheme() throws Exception {
        
        for (int i = 0; i < layer.getThemeList().size(); i++) {
            if (layer.getThemeList().elementAt(i).isEnabled()) {
                if (!layer.getThemeList().elementAt(i).isZoom()) {
                    return layer.getThemeList().elementAt(i);
                }
                else if ((layer.getThemeList().elementAt(i).getZoomMin()
                    .getScalarValue(mapWrapper.getMapJ().getDistanceUnits()) < 
                    mapWrapper.getMapJ().getZoom()) &&
                    (layer.getThemeList().elementAt(i).getZoomMax()
                            .getScalarValue(mapWrapper.getMapJ().getDistanceUnits())  > 
                            mapWrapper.getMapJ().getZoom()))
                {
                    return layer.getThemeList().elementAt(i);
                }
           }
        }    
        return null;
    }

    
    
    public abstract int getBufferRectangleSize();
    
    
    /**
     * The implementation takes care to set class variables. 
     * Then it have to invoke the execute() method
     * @param mapWrapper
     * @param f
     * @return
     */
    public boolean isHit(MapWrapper mapWrapper, FeatureLayer layer, Feature f, double x, double y)
    {
        // The fields must be filled before execute() runs, because execute reads them rather than
        // taking arguments.
        this.pointX = x;
        this.pointY = y;
        this.mapWrapper = mapWrapper;
        this.feature = f;
        this.layer = layer;
        
        try {
            // The result is whatever hit holds after execute; isHit itself only writes it on
            // failure.
            execute();
        }
        catch(Exception e) {
            log.error("", e);
            this.hit = false;
        }
        return this.hit;
    }
    
    /*
     * @see com.obbelio.map.graphics.HitCommand#buildPointBuffer(double, double, int, int)
     */
    public DoubleRect buildPointBuffer(double xCoord, double yCoord, int size, int resolution){
    
    	// The buffer edge in pixels comes from the font size and resolution.
    	int recSize = MapUtils.transformFontSizeToPixels(resolution, size);
    	
    	// recSize/2 is integer division, so a size of 9 gives a half-width of 4 around the point.
    	DoublePoint minDP = new DoublePoint (xCoord - recSize/2, yCoord - recSize/2);
    	DoublePoint maxDP = new DoublePoint (xCoord + recSize/2, yCoord + recSize/2);
    	return new DoubleRect (minDP, maxDP);
    }
    
    /*
     * @see com.obbelio.map.graphics.HitCommand#buildColumnNamesVector(com.zalberio.mapj.FeatureLayer)
     */
    public Vector buildColumnNamesVector(FeatureLayer mLayer) throws Exception{
    
    	TableInfo tableInfo = mLayer.getTableInfo();
    	Vector colNames = new Vector();
    	
    	// A layer without table info yields an empty Vector. Otherwise names are added in column
    	// index order.
    	if (tableInfo != null) {
    		for (int i = 0; i < tableInfo.getColumnCount(); i++) {
    			colNames.addElement(tableInfo.getColumnName(i));
    		}
    	} 		
    	
    	return colNames;
    }

    public Feature getFeature() {
        return feature;
    }

    public MapWrapper getMapWrapper() {
        return mapWrapper;
    }

    public FeatureLayer getLayer() {
        return layer;
    }
}

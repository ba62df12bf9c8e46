/*
 * Holds one feature's attribute values, primary key, geometry and the renditions for drawing and
 * labelling, all fixed at construction and returned as given; no raster is ever supplied.
 */
package com.obbelio.dp.sqlserver;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.graphics.Rendition;

import org.apache.log4j.Logger;

public class FeatureImpl implements Feature {

    private static Logger log = Logger.getLogger( FeatureImpl.class );
    
    private Attribute[] attributes;
    private PrimaryKey primaryKey;
    private Geometry geometry;
    private Rendition rendition;
    private Rendition labelRendition;
    
    public FeatureImpl(Attribute[] attrs, PrimaryKey primaryKey, 
            Geometry geometry, Rendition rendition, Rendition labelRendition) {
        
        // Logs at debug level on every construction, once per feature built.
        log.debug( "new FeatureImpl(Attribute[] attrs, PrimaryKey primaryKey, Geometry geometry, Rendition rendition, Rendition labelRendition)" );
        
        // The caller's array is kept, not copied, so later changes to it show through
        // getAttribute.
        this.attributes = attrs;
        this.primaryKey = primaryKey;
        this.geometry = geometry;
        this.rendition = rendition;
        this.labelRendition = labelRendition;
    }
    
    
    /**
     * Indexes straight into the array, so an out-of-range index throws
     * ArrayIndexOutOfBoundsException.
     */
    public Attribute getAttribute(int index) throws Exception {
        return attributes[index];
    }

    public int getAttributeCount() {
        return attributes.length;
    }
    
    public Geometry getGeometry() throws Exception {
        return geometry;
    }

    public Rendition getLabelRendition() throws Exception {
        return labelRendition;
    }

    public PrimaryKey getPrimaryKey() throws Exception {
        return primaryKey;
    }

    /**
     * Always null: this feature never holds a raster.
     */
    public MIRaster getRaster() throws Exception {
        return null;
    }

    public Rendition getRendition() throws Exception {
        return rendition;
    }

}

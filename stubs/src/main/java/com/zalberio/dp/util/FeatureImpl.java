/* Stand-in for the mapping engine: a feature held in memory. */
package com.zalberio.dp.util;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.graphics.Rendition;

public class FeatureImpl implements Feature {

    private Attribute[] attributes = new Attribute[0];
    private PrimaryKey primaryKey;
    private Geometry geometry;
    private Rendition rendition;
    private Rendition labelRendition;
    private MIRaster raster;

    public FeatureImpl() {
    }

    public FeatureImpl(Attribute[] attributes, PrimaryKey primaryKey, Geometry geometry, Rendition rendition,
            Rendition labelRendition) {
        this.attributes = attributes;
        this.primaryKey = primaryKey;
        this.geometry = geometry;
        this.rendition = rendition;
        this.labelRendition = labelRendition;
    }

    public FeatureImpl(PrimaryKey primaryKey, Geometry geometry, Attribute[] attributes, Rendition rendition,
            Rendition labelRendition, MIRaster raster) {
        this(attributes, primaryKey, geometry, rendition, labelRendition);
        this.raster = raster;
    }

    /** A copy of another feature's values. */
    public FeatureImpl(Feature other) throws Exception {
        attributes = new Attribute[other.getAttributeCount()];
        for (int i = 0; i < attributes.length; i++) {
            attributes[i] = new Attribute(other.getAttribute(i));
        }
        primaryKey = other.getPrimaryKey();
        geometry = other.getGeometry();
        rendition = other.getRendition();
        labelRendition = other.getLabelRendition();
        raster = other.getRaster();
    }

    public Attribute getAttribute(int index) {
        return attributes[index];
    }

    public int getAttributeCount() {
        return attributes.length;
    }

    public Attribute[] getAttributes() {
        return attributes;
    }

    public void setAttributes(Attribute[] attributes) {
        this.attributes = attributes;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public PrimaryKey getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(PrimaryKey primaryKey) {
        this.primaryKey = primaryKey;
    }

    public Rendition getRendition() {
        return rendition;
    }

    public void setRendition(Rendition rendition) {
        this.rendition = rendition;
    }

    public Rendition getLabelRendition() {
        return labelRendition;
    }

    public MIRaster getRaster() {
        return raster;
    }

    public void setRaster(MIRaster raster) {
        this.raster = raster;
    }
}

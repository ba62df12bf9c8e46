/*
 * Holds one feature built by FeatureSetImpl.getNextFeature: its attributes, primary key, geometry,
 * rendition and label rendition. These are set once in the constructor and have no setters, and
 * each getter returns the stored reference as is. The raster getter returns null.
 */
package com.obbelio.dp.postgis;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.graphics.Rendition;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *A MapXtream Feature implementation for PostGIS.
 *
 */


public class FeatureImpl implements Feature {
	
	private static Log log = LogFactory.getLog(FeatureImpl.class);
	
	/**
	 * Kept in table info column order, so getAttribute(i) matches the table info's column i; an
	 * index out of range throws ArrayIndexOutOfBoundsException.
	 */
	private Attribute[] attributes;
	/**
	 * Null when the table has no primary key columns.
	 */
	private PrimaryKey primaryKey;
	/**
	 * Null when the query result had no spatial column.
	 */
	private Geometry geometry;
	private Rendition rendition;
	private Rendition labelRendition;
	
	public FeatureImpl(Attribute[] attrs, PrimaryKey primaryKey, Geometry geometry, Rendition rendition, Rendition labelRendition) {
		log.trace("new FeatureImpl(Attribute[] attrs, PrimaryKey primaryKey, Geometry geometry, Rendition rendition, Rendition labelRendition)");
		
		this.attributes = attrs;
		this.primaryKey = primaryKey;
		this.geometry = geometry;
		this.rendition = rendition;
		this.labelRendition = labelRendition;    }

	/* (non-Javadoc)
	 * @see com.zalberio.dp.Feature#getAttribute(int)
	 */
	public Attribute getAttribute(int index) throws Exception {
		return attributes[index];
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.Feature#getAttributeCount()
	 */
	public int getAttributeCount() {
		return attributes.length;
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.Feature#getGeometry()
	 */
	public Geometry getGeometry() throws Exception {
		return geometry;
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.Feature#getLabelRendition()
	 */
	public Rendition getLabelRendition() throws Exception {
		return labelRendition;
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.Feature#getPrimaryKey()
	 */
	public PrimaryKey getPrimaryKey() throws Exception {
		return primaryKey;
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.Feature#getRaster()
	 */
	public MIRaster getRaster() throws Exception {
		
		// Features from this provider never carry a raster.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.Feature#getRendition()
	 */
	public Rendition getRendition() throws Exception {
		return rendition;
	}

}

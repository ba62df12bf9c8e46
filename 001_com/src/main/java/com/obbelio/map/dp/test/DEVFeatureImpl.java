/*
 * Keeps one feature's key, geometry, renditions, raster and attributes in memory exactly as the
 * constructor received them, and returns them through the Feature getters; nothing is computed or
 * looked up.
 */
package com.obbelio.map.dp.test;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.graphics.Rendition;

import java.util.LinkedList;
import java.util.List;

public class DEVFeatureImpl implements Feature {

	private Geometry geometry = null;

	private Rendition rendition = null;

	private Rendition labelRendition = null;

	private PrimaryKey primaryKey = null;

	private MIRaster raster = null;

	private CoordSys coordSys = null;

	/**
	 * Attributes in constructor order, so getAttribute(i) returns what was attrs[i].
	 */
	private List attributes = new LinkedList();

	/**
	 * Constructor for DEVFeatureImpl.
	 */
	public DEVFeatureImpl(
		PrimaryKey key,
		Geometry geom,
		Attribute [] attrs,
		Rendition rend,
		Rendition labelRend,
		MIRaster raster) {
		super();
		primaryKey = key;
		geometry = geom;
		// The array is copied into the list, so later changes to the array's slots do not reach
		// the feature; a null attrs throws a NullPointerException here.
		for( int i = 0; i < attrs.length; i++ ){
			attributes.add(attrs[i]);
		}
		rendition = rend;
		labelRendition = labelRend;
		this.raster = raster;
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.Feature#getAttribute(int)
	 */
	public Attribute getAttribute(int index) throws Exception {
		// LinkedList.get walks from the nearer end of the list, and an index outside 0 to size
		// minus one throws an IndexOutOfBoundsException.
		return (Attribute) attributes.get(index);
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.Feature#getAttributeCount()
	 */
	public int getAttributeCount() {
		return attributes.size();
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
		return raster;
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.Feature#getRendition()
	 */
	public Rendition getRendition() throws Exception {
		return rendition;
	}

}

/*
 * Holds one fetched feature as a plain value: the constructor stores the attribute array, primary
 * key, geometry and both renditions, and the getters hand them back. getGeometry alone returns a
 * copy, so callers can transform it without changing the stored geometry; a null geometry stays
 * null. getRaster returns null.
 */
package com.obbelio.map.dp.dbgml;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.graphics.Rendition;

public class FeatureImpl implements Feature {

	/**
	 * Stored as passed, not copied, so later changes to the caller's array show through
	 * getAttribute.
	 */
	private Attribute[] attributes;
	private PrimaryKey primaryKey;
	private Geometry geometry;
	private Rendition rendition;
	private Rendition labelRendition;
	   
	public FeatureImpl(Attribute[] attrs,PrimaryKey primaryKey,Geometry geometry,Rendition rendition,Rendition labelRendition){
	   this.attributes=attrs;
	   this.primaryKey=primaryKey;
	   this.geometry=geometry;
	   this.rendition=rendition;
	   this.labelRendition=labelRendition;
	}
	
	
	/*@see com.zalberio.dp.Feature#getAttribute(int)*/
	public Attribute getAttribute(int index) throws Exception {
		// Zero-based index into the constructor's array; an index out of range throws
		// ArrayIndexOutOfBoundsException.
		return this.attributes[index];
	}

	/*@see com.zalberio.dp.Feature#getAttributeCount()*/
	public int getAttributeCount() {
		return attributes.length;
	}

	/*@see com.zalberio.dp.Feature#getGeometry()*/
	public Geometry getGeometry() throws Exception {
		Geometry geom=null;
		if(geometry!=null)
	 	geom=geometry.getCopy();
		return geom;
	}

	/*@see com.zalberio.dp.Feature#getLabelRendition()*/
	public Rendition getLabelRendition() throws Exception {
		return labelRendition;
	}

	/*@see com.zalberio.dp.Feature#getPrimaryKey()*/
	public PrimaryKey getPrimaryKey() throws Exception {
		return primaryKey;
	}

	/*@see com.zalberio.dp.Feature#getRaster()*/
	public MIRaster getRaster() throws Exception {
		return null;
	}

	/*@see com.zalberio.dp.Feature#getRendition()*/
	public Rendition getRendition() throws Exception {
		return rendition;
	}

}

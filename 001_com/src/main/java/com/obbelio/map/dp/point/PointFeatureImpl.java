/*
 * Wraps a source feature so that it always reports point geometry and is drawn with a supplied
 * rendition, while attributes, primary key, raster and label rendition pass straight through to
 * the source. Point geometry is passed on unchanged, a null geometry stays null, and any other
 * shape is reduced to its label point, or to the center of its bounds when there is no label
 * point.
 */
package com.obbelio.map.dp.point;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.graphics.Rendition;
import com.zalberio.util.DoublePoint;

public class PointFeatureImpl implements Feature {

  /**
   * The source feature that every call except getRendition reads from.
   */
  private Feature feature = null;
  /**
   * Drawing style set by the constructor; it replaces the source feature's own rendition for this
   * feature.
   */
  private Rendition rendition = null;

  public PointFeatureImpl(Feature feature, Rendition rendition) {
    this.feature = feature;
    this.rendition = rendition;
  }

  public Attribute getAttribute(int index) throws Exception {
    return feature.getAttribute(index);
  }

  public int getAttributeCount() {
    return feature.getAttributeCount();
  }

  public Geometry getGeometry() throws Exception {
    Geometry geometry =  feature.getGeometry();
    if (geometry == null) {
      return null;
    }    
    // type 1: already a point
    if (geometry.getType() == Geometry.TYPE_POINT) {
      return geometry;
    } 
    // The new point keeps the source geometry's coordinate system, so a polygon becomes a point at
    // its label position with no reprojection.
    DoublePoint labelPoint = geometry.getLabelPoint(null);
    if (labelPoint == null) {
      // No label point available; fall back to the center of the bounds.
      labelPoint = feature.getGeometry().getBounds().center();
    }
    return new PointGeometryImpl(labelPoint, geometry.getCoordSys());
  }

  public PrimaryKey getPrimaryKey() throws Exception {
    return feature.getPrimaryKey();
  }

  public MIRaster getRaster() throws Exception {
    return feature.getRaster();
  }

  /* (non-Javadoc)
   * @see com.zalberio.dp.Feature#getRendition()
   */
  public Rendition getRendition() throws Exception {
    return rendition.getCopy();
  }

  /* (non-Javadoc)
   * @see com.zalberio.dp.Feature#getLabelRendition()
   */
  public Rendition getLabelRendition() throws Exception {
    return feature.getLabelRendition();
  }

}

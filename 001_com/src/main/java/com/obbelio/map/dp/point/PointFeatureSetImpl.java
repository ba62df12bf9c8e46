/*
 * Wraps a source feature set so that each feature it yields is a PointFeatureImpl carrying the
 * layer's point style. Reading is forward-only, and disposal is passed on to the source set.
 */
package com.obbelio.map.dp.point;

import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;

public class PointFeatureSetImpl implements FeatureSet {

  private FeatureSet featureSet = null;
  private QueryParams queryParams;
  private Rendition rendition;

  public PointFeatureSetImpl(FeatureSet fs, QueryParams queryParams, Rendition rendition) {
    this.featureSet = fs;
    this.queryParams = queryParams;
    this.rendition = rendition;
  }

  public void dispose() throws Exception {
    featureSet.dispose();
  }

  /**
   * A null from the source marks the end and is passed on without a wrapper; every other feature
   * gets a new wrapper holding the same rendition.
   */
  public Feature getNextFeature() throws Exception {
    Feature feature = featureSet.getNextFeature();
    if (feature == null) {
      return null;
    } else {
      feature = new PointFeatureImpl(feature, this.rendition);
      return feature;
    }
  }

  public Rendition getRendition() throws Exception {
    return rendition;
  }

  public TableInfo getTableInfo() throws Exception {
    return featureSet.getTableInfo();
  }

  /**
   * Forward-only whatever the source supports, so callers must check this before calling rewind,
   * which always throws.
   */
  public boolean isRewindable() {
    return false;
  }

  public void rewind() throws Exception {
    throw new RuntimeException("Not implemented!");
  }

}

/*
 * Holds one override for a table layer: a zoom range parsed from a bracketed text pair, an on/off
 * flag, units, a transparency value and replacement visual descriptions. Call setZoomLevel before
 * isAtZoomLevel or getZoomRange, because until then both bounds are 0.
 */
package com.obbelio.map.om;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TableLayerOverride {
  private static Log log = LogFactory.getLog(TableLayerOverride.class);
  private String zoomLevel = null;
  private String units = null;
  private String enableFlag = null;
  private List<VisualDescription> visualDescriptions;
  private float minZoom;
  private float maxZoom;
  private boolean enabled;
  private float alpha = -1;

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public String getEnableFlag() {
    return enableFlag;
  }

  public void setEnableFlag(String enableFlag) {
    this.enableFlag = enableFlag;
    // Matching ignores case, so "ON" or "On" enables the override and any other text disables it.
    // A null flag throws here.
    enabled = enableFlag.equalsIgnoreCase("on");
  }

  public String getUnits() {
    return units;
  }

  public void setUnits(String units) {
    this.units = units;
  }

  public List<VisualDescription> getVisualDescriptions() {
    return visualDescriptions;
  }

  public void setVisualDescriptions(List<VisualDescription> visualDescriptions) {
    this.visualDescriptions = visualDescriptions;
  }

  public String getZoomLevel() {
    return zoomLevel;
  }

  public void setZoomLevel(String zoomLevel) {
    final String[] zoomDef = zoomLevel.split(",");
    this.zoomLevel = zoomLevel;
    // The first character of the first part and the last character of the second part are dropped.
    // For example, "(100,5000)" gives minZoom 100 and maxZoom 5000.
    minZoom = Float.parseFloat(zoomDef[0].substring(1));
    maxZoom = Float.parseFloat(zoomDef[1].substring(0, zoomDef[1].length() - 1));
  }

  public boolean isAtZoomLevel(double zoomInOverrideUnits) {
    // The range is half-open. With bounds 100 and 5000, a zoom of 100 matches and a zoom of 5000
    // does not.
    return minZoom <= zoomInOverrideUnits && zoomInOverrideUnits < maxZoom;
  }
  
	public float getAlpha() {
		return alpha;
	}

	public void setAlpha(String alpha) {
		float alphaValue = -1;
		try {
			// Scales 0 to 255 down to 0 to 1, so "255" gives 1.0 and "128" gives about 0.502. Text
			// that does not parse leaves -1.
			alphaValue = Float.parseFloat(alpha) / 255;
		} catch (Exception ex) {
			log.debug("setAlph: " + ex.getMessage(), ex);
		}
		this.alpha = alphaValue;
	}
  
	public ZoomRange getZoomRange(){
		return new ZoomRange(minZoom,maxZoom,units);
	}

}

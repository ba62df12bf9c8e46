/*
 * Holds one search option of the find tool as a Struts form bean and stores its settings as
 * workspace properties. Each property key starts with "find_" and searchElementID, and the suffix
 * is appended directly. So save and getRendition only agree while searchElementID, and searchType
 * for the description, stay the same between writing and reading. The rendition is loaded lazily
 * from the workspace or from a resource bundle default. A zoom of -1 means no zoom is set.
 */
package com.obbelio.map.tools.find;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class SearchElement extends ActionForm implements Constants {
private final static Log  log = LogFactory.getLog(SearchElement.class);

	/**
	 * -1 marks "no zoom set". UpdateSearchOption and ZoomToAction both test for this value.
	 */
	private double zoom = -1;
	protected String searchElementID;
	private boolean active = true;
	private String rendition;
	private boolean renditionActive = false;
	private boolean zoomActive = false;

	protected String workspaceKey;
	private String searchType;
	private String distanceUnit = "km"; /* default */
	private String description;
	private String mapInstanceKey;
	private String searchValue;
	
	private String searchMode = "equals";

	/**
	 * First tries the workspace property "find_<id>rendition"; id "3" gives "find_3rendition". If
	 * that is absent it falls back to default.rendition from the find bundle. Any failure is
	 * logged and null is returned, and because the field stays null the load is retried on the
	 * next call.
	 */
	public String getRendition() {
		if (rendition == null) {
			try {
				Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);
				rendition = workspace.getProperty("find_" + searchElementID + "rendition");
				if (rendition == null) {
					ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.tools.find.find");
					rendition = rb.getString("default.rendition");
				}
			}
			catch (Exception e) {
				log.error("", e);
			}
		}
		return rendition;
	}
	/**
	 * Leaves every field as it is. Callers that need checkbox flags cleared set them explicitly,
	 * as UpdateSearchOption does from parameter presence.
	 */
	public void reset(ActionMapping mapping, HttpServletRequest request) {
  
	}
	
	public String getSearchMode() {
		return searchMode;
	}
	
	public void setSearchMode(String searchMode) {
		this.searchMode = searchMode;
	}
	
	public double getZoom() {
		return zoom;
	}

	public void setZoom(double zoom) {
		// A zoom of 0 is stored as -1, so 0 and "unset" are treated alike.
		if (zoom == 0) {
			zoom = -1;
		}
		this.zoom = zoom;
	}

	public String getSearchElementID() {
		return searchElementID;
	}

	public void setSearchElementID(String searchElementID) {
		this.searchElementID = searchElementID;
	}

	public boolean isSearchElementActive() {
		return active;
	}

	public void setSearchElementActive(boolean active) {
		this.active = active;
	}

	/**
	 * Decodes URL encoding as UTF-8, so "%28" becomes "(" and "+" becomes a space. A malformed
	 * escape throws IllegalArgumentException.
	 */
	public void setRendition(String rendition) throws UnsupportedEncodingException{
		this.rendition = URLDecoder.decode(rendition, "utf-8");
	}

	public String getWorkspaceKey() {
		return workspaceKey;
	}

	public void setWorkspaceKey(String workspaceKey) {
		this.workspaceKey = workspaceKey;
	}

	public String getSearchType() {
		return searchType;
	}

	public void setSearchType(String searchType) {
		this.searchType = searchType;
	}

	/**
	 * Writes all settings for this element and then persists the workspace once. A failed
	 * workspace lookup is rethrown as IllegalStateException so that callers see it.
	 */
	public void save() {
		Workspace wor = null;
		try {
			wor = ServerWorkspaceFactory.get(workspaceKey);
		}
		catch (Exception e) {
			log.error("", e);
			throw new IllegalStateException("Workspace lookup failed for key " + workspaceKey, e);
		}

		wor.setProperty("find_" + searchElementID, searchType);
		wor.setProperty("find_" + searchElementID + "active", active + "");

		// A null description is replaced by a single space before it is written, and the field
		// keeps that value afterwards.
		if (description == null) {
			description = " ";
		}
		// This key also includes searchType. For id "3" and type "Address" it is
		// "find_3Address.type.description".
		wor.setProperty("find_" + searchElementID + searchType + ".type.description", description);

		wor.setProperty("find_" + searchElementID + "rendition" + "active", isEnabledRendition() + "");
		// An unset zoom is written as "-1.0", because concatenating a double keeps its decimal
		// part.
		wor.setProperty("find_" + searchElementID + "zoom", getZoom() + "");
		// getRendition may load the stored or default rendition here. Saving an element whose
		// rendition was never set therefore writes back the current or default value.
		wor.setProperty("find_" + searchElementID + "rendition", getRendition() );
		wor.setProperty("find_" + searchElementID + "distanceUnit", getDistanceUnit());

		wor.saveProperties();
	}

	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getDistanceUnit() {
		return distanceUnit;
	}
	public void setDistanceUnit(String distanceUnit) {
		this.distanceUnit = distanceUnit;
	}
	public boolean isEnabledRendition() {
		return renditionActive;
	}
	public void setEnabledRendition(boolean renditionActive) {
		this.renditionActive = renditionActive;
	}
	public String getMapInstanceKey() {
		return mapInstanceKey;
	}
	public void setMapInstanceKey(String mapInstanceKey) {
		this.mapInstanceKey = mapInstanceKey;
	}
	public String getSearchValue() {
		return searchValue;
	}
	public void setSearchValue(String searchValue) {
		this.searchValue = searchValue;
	}
	public boolean isZoomActive() {
		return zoomActive;
	}
	public void setZoomActive(boolean zoomActive) {
		this.zoomActive = zoomActive;
	}

}

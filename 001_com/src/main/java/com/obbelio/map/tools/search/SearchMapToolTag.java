/*
 * Decides whether the map's search tool is shown, and builds the client-side control name and init
 * object for it from workspace properties. fbIsActive reads the properties, prunes options that
 * cannot work, and stores the resulting flags and the workspace in fields. getOLControlName and
 * getOLControlInitObject each call fbIsActive first, so the flags are current when createSearchObj
 * reads them. Both return an empty string when no search option is usable.
 */
package com.obbelio.map.tools.search;

import com.obbelio.map.navigator.wsnav.BaseLayer;
import com.obbelio.map.navigator.wsnav.BaseLayerFactory;
import com.obbelio.map.navigator.wsnav.BingLayer;
import com.obbelio.map.navigator.wsnav.GoogleLayer;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.tools.AbstractMapTool;
import com.obbelio.util.Tools;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SearchMapToolTag extends AbstractMapTool {
  
  private static final Log log = LogFactory.getLog(SearchMapToolTag.class);
  
  private boolean bProximityUse;
  private boolean basicSearchActive;
  private boolean bBaseUse;
  private boolean bGeocodingUse;
  private boolean bRoutingUse;
  private boolean baseGoogle;
  private boolean baseBing;
  /**
   * Set by each fbIsActive call and read by createSearchObj, so createSearchObj needs fbIsActive
   * to have run first.
   */
  Workspace workspace;
  
  /**
   * Returns true when at least one of basic, geocoding or routing search survives pruning.
   * Proximity is read here but never affects the result.
   */
  public boolean fbIsActive() {
    workspace = getWorkspace();
    
    // Boolean.valueOf is case-insensitive, so only "true" in any case enables a flag; a missing or
    // other value gives false.
    basicSearchActive = Boolean.valueOf(Tools.getString(SearchMapToolCustomizer.PROPERTY_BASICSEARCH_ACTIVE, "false"));
    
    bBaseUse          = Boolean.valueOf(workspace.getProperty(SearchMapToolCustomizer.DB_BASESEARCH));
    bGeocodingUse     = Boolean.valueOf(workspace.getProperty(SearchMapToolCustomizer.DB_GEOCODING));
    bRoutingUse       = Boolean.valueOf(workspace.getProperty(SearchMapToolCustomizer.DB_ROUTING));
    bProximityUse     = Boolean.valueOf(workspace.getProperty(SearchMapToolCustomizer.DB_PROXIMITY));
    
    // If no layers are tagged, disable basicSearch
    Geoset geoset = workspace.getGeoset();
    boolean layersSearchable = false;
    for(int i = 0; i < geoset.size(); i++) {
      LayerInterface layerI = geoset.layerAt(i);
      int layerId = layerI.getLayerID();
      // A layer with no search property counts as searchable because the default is "true". The
      // loop does not stop early, but one searchable layer is enough.
      boolean bSearchable = Boolean.valueOf(workspace.getProperty("display.layer." + layerId + ".search", "true"));
      
      if (bSearchable) {
        layersSearchable = true;
      }
    }
    
    // An empty geoset also lands here, since the loop never sets the flag.
    if (!layersSearchable) {
      bBaseUse = false;
    }
    
    // If no Google or Bing basemap is active, geocoding and routing cannot be used
    try {
    	BaseLayer baseLayer = BaseLayerFactory.getActiveBaseLayer(workspace);
    	GoogleLayer googleLayer = new GoogleLayer(workspace);
    	BingLayer bingLayer     = new BingLayer(workspace);
    	
    	// Both flags need the same active base layer and differ only in their type counts. With an
    	// active base layer and Google types but no Bing types, only baseGoogle is true.
    	baseGoogle = (((baseLayer != null) && (baseLayer.isActive())) && 
    			googleLayer.getTypeCount() > 0);
    	baseBing = (((baseLayer != null) && (baseLayer.isActive())) && 
    			bingLayer.getTypeCount() > 0);
      
    } catch (Exception e) {
      // When an exception is thrown, baseGoogle and baseBing keep whatever values they had before
      // this call, false on the first call.
      log.error("", e);
    }
    
    if (!baseGoogle && !baseBing) {
      bGeocodingUse = false;
      bRoutingUse   = false;
    }
    
    boolean bReturn = false;
    
    // Check if any component is enabled
    if (basicSearchActive) {
      bReturn = bBaseUse || bGeocodingUse || bRoutingUse; 
    } else {
      // Clearing bBaseUse here also keeps the basicSearch block out of createSearchObj.
      bBaseUse = false;
      bReturn = bGeocodingUse || bRoutingUse;
    }
    
    return bReturn;
  }

  @Override
  public String getOLControlName() {
    String sReturn = "";

    if (fbIsActive()) {
      sReturn = "Obbelio.Control.SearchButton";
    }
    return sReturn;
  }

  @Override
  public String getOLControlInitObject()  {
    String sReturn = "";

    // fbIsActive must run before the string is built because it refreshes the flags and workspace
    // used below and in createSearchObj.
    if (fbIsActive()) {
      // Only the tooltip is escaped, since it sits inside single quotes. defaultSearchMode is
      // inserted without quotes, so its value is emitted as a bare literal.
      sReturn = "{" +
    		  "displayClass: '" + super.getMapToolInfo().getDisplayClass() + "', " +
    		  "id: '" + super.getMapToolInfo().getName() + "', " +
    		  "title: '" + escapeSingleQuoted(super.getMapToolInfo().getTooltipText()) + "', " +
          "basicSearch:" + bBaseUse + ", " +
          "geocodingSearch:" + bGeocodingUse + ", " +
          "routingSearch:"   + bRoutingUse + ", " +
          "proximitySearch:" + bProximityUse + ", " +
          "defaultSearchMode: " + workspace.getProperty(SearchMapToolCustomizer.DB_SEARCH_DEFAULT_MODE, "false") + ", " +
          "searchObj: " + createSearchObj() + "}";
    }
    return sReturn;
  }  
  
  /**
   * Builds a parenthesized object literal with one nested block per enabled option, each block
   * followed by a comma.
   */
  public String createSearchObj(){
    String oSearch = "";
    
    oSearch += "({";
    
    // zoomUse goes through Boolean.valueOf, so it is always "true" or "false". The routing block
    // passes its zoomUse value through as stored.
    if (bBaseUse) {
      oSearch  += "\"basicSearch\" : ({" + 
                    "\"max\"  : \"" + String.valueOf(workspace.getProperty(SearchMapToolCustomizer.DB_BASESEARCH_RESULTS)) + "\", " +
                    "\"zoomUse\"   : \"" + Boolean.valueOf(workspace.getProperty(SearchMapToolCustomizer.DB_BASESEARCH_ZOOM_USE)) + "\", " +
                    "\"zoomValue\" : \"" + String.valueOf(workspace.getProperty(SearchMapToolCustomizer.DB_BASESEARCH_ZOOM_VALUE)) + "\", " +
                    "\"zoomUnit\"  :  \"" + String.valueOf(workspace.getProperty(SearchMapToolCustomizer.DB_BASESEARCH_ZOOM_UNIT)) + "\", " +
                    "\"icon\" : \"" + String.valueOf(workspace.getProperty(SearchMapToolCustomizer.DB_BASESEARCH_ICON)) + "\"" +
                    "})," ;
    }
    
    if (bGeocodingUse) {
      oSearch +=    "\"geocode\" : ({" +
                    "\"engine\"    : \"" + String.valueOf(workspace.getProperty(SearchMapToolCustomizer.DB_GEOCODING_ENGINE)) + "\", " +
                    "\"icon\"      : \"" + String.valueOf(workspace.getProperty(SearchMapToolCustomizer.DB_GEOCODING_ICON)) +"\", " +
                    "\"zoomUse\"   : \"" + Boolean.valueOf(workspace.getProperty(SearchMapToolCustomizer.DB_GEOCODING_ZOOM_USE)) + "\", " +
                    "\"zoomValue\" : \"" + String.valueOf(workspace.getProperty(SearchMapToolCustomizer.DB_GEOCODING_ZOOM_VALUE)) + "\", " +
                    "\"zoomUnit\"  :  \"" + String.valueOf(workspace.getProperty(SearchMapToolCustomizer.DB_GEOCODING_ZOOM_UNIT)) + "\", " +
                    "\"max\"       : \"" + String.valueOf(workspace.getProperty(SearchMapToolCustomizer.DB_GEOCODING_RESULTS)) + "\"" +
                    "})," ;
    }
    
    if (bRoutingUse){
      oSearch +=  "\"routing\" : ({" +
                    "\"engine\"            : \"" + String.valueOf(workspace.getProperty(SearchMapToolCustomizer.DB_ROUTING_ENGINE)) + "\", " +
                    "\"iconOrigin\"        : \"" + String.valueOf(workspace.getProperty(SearchMapToolCustomizer.DB_ROUTING_ICON_START)) + "\", " +
                    "\"iconDestination\"   : \"" + String.valueOf(workspace.getProperty(SearchMapToolCustomizer.DB_ROUTING_ICON_END))+"\"," +
                    "\"zoomUse\"           : \"" + String.valueOf(workspace.getProperty(SearchMapToolCustomizer.DB_ROUTING_ZOOM_USE)) + "\"," +
                    "\"zoomValue\"         : \"" + String.valueOf(workspace.getProperty(SearchMapToolCustomizer.DB_ROUTING_ZOOM_VALUE)) + "\"," +
                    "\"zoomUnit\"          : \"" + String.valueOf(workspace.getProperty(SearchMapToolCustomizer.DB_ROUTING_ZOOM_UNIT)) + "\"" +
                    "})," ;
    }
    
    if (bProximityUse) {
      oSearch +=    "\"proximity\" : ({\"layer\" : \"" + String.valueOf(workspace.getProperty(SearchMapToolCustomizer.DB_PROXIMITY_TABLE)) + "\", " +
                    "\"field\" : \"" + String.valueOf(workspace.getProperty(SearchMapToolCustomizer.DB_PROXIMITY_FIELD)) + "\", " +
                    "\"radius\" : \"" + String.valueOf(workspace.getProperty(SearchMapToolCustomizer.DB_PROXIMITY_MAXIMUM_RADIUS)) + "\", " +
                    "\"icon\"  : \"" + String.valueOf(workspace.getProperty(SearchMapToolCustomizer.DB_PROXIMITY_ICON)) + "\", " +
                    "\"max\"   : \"" + String.valueOf(workspace.getProperty(SearchMapToolCustomizer.DB_PROXIMITY_RESULTS)) + "\"" +
                    "})," ;
    }
      
    // Remove last comma
    oSearch = oSearch.substring(0, oSearch.length()-1);
    
    // After getOLControlInitObject has called fbIsActive, at least one block has been added, so
    // the character removed above is a trailing comma. For example, "({\"geocode\" : ({...}),"
    // becomes "({\"geocode\" : ({...})})".
    oSearch += "})";
    
    return oSearch;
  }
  
  /**
   * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are not
   * doubled again. For example, it's becomes it\'s, and a\b becomes a\\b.
   */
  private static String escapeSingleQuoted(String s) {
    if (s == null) {
      return null;
    }
    return s.replace("\\", "\\\\").replace("'", "\\'");
  }
}

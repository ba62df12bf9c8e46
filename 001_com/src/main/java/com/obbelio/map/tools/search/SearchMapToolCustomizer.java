/*
 * Saves the search map tool's settings from the editor form into the workspace's properties, then
 * sends the browser back to the editor page. process finds the workspace from the request's
 * workspaceKey attribute and builds each request parameter name by appending one of the JSP_
 * suffixes to the class name of SearchMapToolInfo. It then writes the matching DB_ property in
 * four groups: project search, geocoding, routing and proximity. Blank or missing inputs fall back
 * to the DB_ defaults or to the geoset's display distance unit, and result counts are capped.
 * Every setProperty call comes before the single saveProperties call, which comes before the
 * redirect.
 */
package com.obbelio.map.tools.search;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.tools.MapToolCustomizer;
import com.obbelio.map.tools.MapToolInfo;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles the form for the search tool, and its static getProperty lets other code read back the
 * values saved here.
 */
public class SearchMapToolCustomizer extends MapToolCustomizer
{
	/**
	 * Receives any exception raised in process before it is rethrown.
	 */
	private static final Log log = LogFactory.getLog(SearchMapToolCustomizer.class);	
	
	/**
	 * Workspace key that process sets to the same value as the project search flag.
	 */
	public static String PROPERTY_BASICSEARCH_ACTIVE = "search.lucene.active";
	public static String PROJECT_PROPERTY_BASE_LAYER = "display.layer.google.active";	
	
	/** BaseSearch */
	public static String JSP_PROJECT_USE = ".project.use";
	/**
	 * The JSP_ constants are suffixes, not full parameter names. process prefixes them with the
	 * class name, and for the use flags it reads only the .hidden variant.
	 */
	public static String JSP_PROJECT_USE_HIDDEN = ".project.use.hidden";
	
	public static String JSP_PROJECT_ENGINE = ".project.engine";
	public static String JSP_PROJECT_RESULTS = ".project.results";	
	
	public static String JSP_PROJECT_ZOOM = ".project.zoom";
	/**
	 * Built by string concatenation, so it equals ".project.zoom.use".
	 */
	public static String JSP_PROJECT_ZOOM_USE = JSP_PROJECT_ZOOM + ".use";
	public static String JSP_PROJECT_ZOOM_USE_HIDDEN = JSP_PROJECT_ZOOM_USE + ".hidden";
	public static String JSP_PROJECT_ZOOM_UNIT = JSP_PROJECT_ZOOM + ".unit";

	public static String JSP_PROJECT_ICON = ".project.icon";	
	
	/** Geocoding */
	public static String JSP_GEOCODING_USE = ".geocoding.use";
	public static String JSP_GEOCODING_USE_HIDDEN = ".geocoding.use.hidden";
	
	public static String JSP_GEOCODING_ENGINE = ".geocoding.engine";
	public static String JSP_GEOCODING_RESULTS = ".geocoding.results";	
	
	public static String JSP_GEOCODING_ZOOM = ".geocoding.zoom";
	public static String JSP_GEOCODING_ZOOM_USE = JSP_GEOCODING_ZOOM + ".use";
	public static String JSP_GEOCODING_ZOOM_USE_HIDDEN = JSP_GEOCODING_ZOOM_USE + ".hidden";
	public static String JSP_GEOCODING_ZOOM_UNIT = JSP_GEOCODING_ZOOM + ".unit";

	public static String JSP_GEOCODING_ICON = ".geocoding.icon";	
	
	/** Routing */
	public static String JSP_ROUTING_USE = ".routing.use";
	public static String JSP_ROUTING_USE_HIDDEN = ".routing.use.hidden";
	
	public static String JSP_ROUTING_ENGINE = ".routing.engine";	
	
	/**
	 * Unlike the project and geocoding zoom suffixes, the routing zoom value carries an explicit
	 * ".value" part.
	 */
	public static String JSP_ROUTING_ZOOM_VALUE = ".routing.zoom.value";
	public static String JSP_ROUTING_ZOOM_USE = ".routing.zoom.use";
	public static String JSP_ROUTING_ZOOM_USE_HIDDEN = JSP_ROUTING_ZOOM_USE + ".hidden";
	public static String JSP_ROUTING_ZOOM_UNIT = ".routing.zoom.unit";	
	
	public static String JSP_ROUTING_ICON_START = ".routing.icon.start";
	public static String JSP_ROUTING_ICON_END = ".routing.icon.end";	

	/** Proximity */
	public static String JSP_PROXIMITY_USE = ".proximity.use";	
	public static String JSP_PROXIMITY_USE_HIDDEN = ".proximity.use.hidden";
	
	public static String JSP_PROXIMITY_ENGINE = ".proximity.engine";	
	public static String JSP_PROXIMITY_RESULTS = ".proximity.results";
	public static String JSP_PROXIMITY_MAXIMUM_RADIUS = ".proximity.maximumRadius";	
	public static String JSP_PROXIMITY_TABLE = ".proximity.table";
	public static String JSP_PROXIMITY_FIELD = ".proximity.field";	
	public static String JSP_PROXIMITY_ICON = ".proximity.icon";	
	
	/** Project Search */
	public static String DB_BASESEARCH = "baseSearch";	
	/**
	 * The DB_ strings are the workspace property keys that process writes.
	 */
	public static String DB_BASESEARCH_ENGINE = "baseSearch.engine";
	public static String DB_BASESEARCH_RESULTS = "baseSearch.results";	
	/**
	 * Used when the results field is missing or blank. Any number above the maximum on the next
	 * line is lowered to that maximum.
	 */
	public static String DB_BASESEARCH_RESULTS_DEFAULT = "25";
	public static int DB_BASESEARCH_RESULTS_MAXIMUM = 250;
	
	public static String DB_BASESEARCH_ZOOM_VALUE = "baseSearch.zoom.value";
	public static String DB_BASESEARCH_ZOOM_VALUE_DEFAULT = "10";	
	public static String DB_BASESEARCH_ZOOM_USE = "baseSearch.zoom.use";
	/**
	 * A Boolean that is concatenated with "" before saving, so it is stored as "false".
	 */
	public static Boolean DB_BASESEARCH_ZOOM_USE_DEFAULT = false;
	public static String DB_BASESEARCH_ZOOM_UNIT = "baseSearch.zoom.unit";
	public static String DB_BASESEARCH_ZOOM_UNIT_DEFAULT = "mi";	
	
	public static String DB_BASESEARCH_ICON = "project.icon";
	/**
	 * A CSS url() value. process strips double quotes from icons before storing them, so quoted
	 * forms such as url("x.png") are saved as url(x.png).
	 */
	public static String DB_BASESEARCH_ICON_DEFAULT = "url(js/openlayers/skin/base/images/controls/search/project_marker.png)";	
	
	/** Geocoding */
	public static String DB_GEOCODING = "geocoding";
	public static String DB_GEOCODING_ENGINE = "geocoding.engine";	
	public static String DB_GEOCODING_RESULTS = "geocoding.results";	
	public static String DB_GEOCODING_RESULTS_DEFAULT = "25";
	/**
	 * Same cap as the project search results: an input of 400 is stored as "250".
	 */
	public static int DB_GEOCODING_RESULTS_MAXIMUM = 250;	
	public static String DB_GEOCODING_ZOOM_VALUE = "geocoding.zoom.value";
	public static String DB_GEOCODING_ZOOM_VALUE_DEFAULT = "10";	
	public static String DB_GEOCODING_ZOOM_USE = "geocoding.zoom.use";
	public static Boolean DB_GEOCODING_ZOOM_USE_DEFAULT = false;
	public static String DB_GEOCODING_ZOOM_UNIT = "geocoding.zoom.unit";
	public static String DB_GEOCODING_ZOOM_UNIT_DEFAULT = "mi";
	public static String DB_GEOCODING_ICON = "geocoding.icon";
	public static String DB_GEOCODING_ICON_DEFAULT = "url(js/openlayers/skin/base/images/controls/search/geocode_marker_L.png)";		
	
	/** Routing */
	public static String DB_ROUTING = "routing";
	public static String DB_ROUTING_ENGINE = "routing.engine";		
	
	public static String DB_ROUTING_ZOOM_VALUE = "routing.zoom.value";
	public static String DB_ROUTING_ZOOM_VALUE_DEFAULT = "10";	
	public static String DB_ROUTING_ZOOM_USE = "routing.zoom.use";
	public static Boolean DB_ROUTING_ZOOM_USE_DEFAULT = false;
	public static String DB_ROUTING_ZOOM_UNIT = "routing.zoom.unit";
	public static String DB_ROUTING_ZOOM_UNIT_DEFAULT = "mi";	
	
	public static String DB_ROUTING_ICON_START = "routing.icon.start";
	public static String DB_ROUTING_ICON_START_DEFAULT = "url(js/openlayers/skin/base/images/controls/search/route_origin_marker_L.png)";		
	public static String DB_ROUTING_ICON_END = "routing.icon.end";
	/**
	 * Used only when the request's end icon is missing or blank, as for the start icon above.
	 */
	public static String DB_ROUTING_ICON_END_DEFAULT = "url(js/openlayers/skin/base/images/controls/search/route_destination_marker_L.png)";		
	
	/** Proximity */
	public static String DB_PROXIMITY = "proximity";	
	public static String DB_PROXIMITY_ENGINE = "proximity.engine";	
	public static String DB_PROXIMITY_RESULTS = "proximity.results";	
	public static String DB_PROXIMITY_RESULTS_DEFAULT = "25";
	public static int DB_PROXIMITY_RESULTS_MAXIMUM = 250;	
	public static String DB_PROXIMITY_MAXIMUM_RADIUS = "proximity.maximumRadius";
	/**
	 * Stored as given without numeric parsing, unlike the results counts.
	 */
	public static String DB_PROXIMITY_MAXIMUM_RADIUS_DEFAULT = "100";	
	public static String DB_PROXIMITY_TABLE = "proximity.table";
	public static String DB_PROXIMITY_FIELD = "proximity.field";	
	public static String DB_PROXIMITY_ICON = "proximity.icon";	
	public static String DB_PROXIMITY_ICON_DEFAULT = "url(js/openlayers/skin/base/images/controls/search/markers/blue_marker_L.png)";		
	
	public static String DB_SEARCH_DEFAULT_MODE = "search.default_mode";
	
	@Override
	public String getJSPEditor()
	{
		// Relative path of the editor action. process prefixes "/" and the context path to it to
		// build the redirect target.
		return "ui/base/author/edit/design/SearchMapToolCustomizerInit.do";
	}

	/** 
	 * process page click execution 
	 */
	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{  
		// Every step sits in one try, so any exception, including a NumberFormatException from a
		// non-numeric results field, is logged and rethrown as a ServletException, and no redirect
		// is sent.
		try
		{			
	      // The key is read as a request attribute, not a parameter, so it must be set before
	      // process is called.
	      String workspaceKey = (String)request.getAttribute("workspaceKey");
	      Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);
	      MapToolInfo mapToolInfo = new SearchMapToolInfo();
	      // The fully qualified class name, com.obbelio.map.tools.search.SearchMapToolInfo, is the
	      // prefix of every form parameter read below.
	      String name = mapToolInfo.getClass().getName();      
	      
	      // Use
	      String key = "use." + name;
	      // new Boolean(String) is true only for "true" in any letter case, so "yes", "1" or an
	      // absent parameter all give false.
	      boolean use = (request.getParameter(key) != null) ? (new Boolean(request.getParameter(key))).booleanValue() : false;
	      key = "tool." + name + ".use";
	      // The tool's own on/off flag is stored under "tool." + name + ".use", a different key
	      // from the "use." + name request parameter.
	      workspace.setProperty(key, use + "");
	      
		  // Generic Project Use
	      key = name + JSP_PROJECT_USE_HIDDEN;
		  boolean projectUse = (request.getParameter(key) != null) ? (new Boolean(request.getParameter(key))).booleanValue() : false;
		  key = DB_BASESEARCH;
		  workspace.setProperty(key, projectUse + "");
		  // The same project search flag goes to both baseSearch and search.lucene.active, which
		  // keeps the two keys equal.
		  workspace.setProperty(PROPERTY_BASICSEARCH_ACTIVE, projectUse + "");
      
		  // Generic Project Engine
		  key = name + JSP_PROJECT_ENGINE;
		  String projectEngine = (request.getParameter(key) != null) ? request.getParameter(key) : "";
		  key = DB_BASESEARCH_ENGINE;
		  workspace.setProperty(key, projectEngine);
		  		  
	      // Generic Project Results
	      key = name + JSP_PROJECT_RESULTS;
	      // A missing or whitespace-only field becomes "25". A non-blank value is passed to
	      // Integer.valueOf untrimmed, so " 30" throws.
	      String projectResults = ((request.getParameter(key) != null) && !request.getParameter(key).trim().equals("")) ? request.getParameter(key): SearchMapToolCustomizer.DB_BASESEARCH_RESULTS_DEFAULT;
	      int nProjectResults = Integer.valueOf(projectResults);
	      // Only the upper bound is enforced. Zero or negative counts are stored as entered.
	      if (nProjectResults > DB_BASESEARCH_RESULTS_MAXIMUM)
	      {
	    	  nProjectResults = DB_BASESEARCH_RESULTS_MAXIMUM;
	    	  projectResults = Integer.toString(nProjectResults);
	      }
	      key = SearchMapToolCustomizer.DB_BASESEARCH_RESULTS;
	      workspace.setProperty(key, projectResults);		  
		  
	      // Generic Project Zoom
	      key = name + JSP_PROJECT_ZOOM;
	      // A missing zoom becomes the empty string, and the zoom use flag is then saved as false.
	      String projectZoom = (request.getParameter(key) == null) ? "" : request.getParameter(key);
	      key = DB_BASESEARCH_ZOOM_VALUE;
	      workspace.setProperty(key, projectZoom);
	      boolean zoomUse = (!projectZoom.equals(""));
	      key = DB_BASESEARCH_ZOOM_USE;
	      workspace.setProperty(key, zoomUse + "");
	      
	      // Generic Project Zoom
          key = name + JSP_PROJECT_ZOOM;
          // This block runs after the one above and writes the same two keys, so its values are
          // the ones left in the workspace. A blank zoom here becomes "10", and the use flag comes
          // from the hidden field.
          String basicSearchZoom = ((request.getParameter(key) != null) && !request.getParameter(key).trim().equals("")) ? request.getParameter(key): DB_BASESEARCH_ZOOM_VALUE_DEFAULT;
          key = DB_BASESEARCH_ZOOM_VALUE;
          workspace.setProperty(key, basicSearchZoom);
          key = name + JSP_PROJECT_ZOOM_USE_HIDDEN;
          // A blank hidden field takes the Boolean default (false). Any other text goes through
          // new Boolean, which is true only for "true".
          boolean basicSearchZoomUse = ((request.getParameter(key) != null) && !request.getParameter(key).trim().equals("")) ? (new Boolean(request.getParameter(key))) : DB_BASESEARCH_ZOOM_USE_DEFAULT;
          key = DB_BASESEARCH_ZOOM_USE;
          workspace.setProperty(key, basicSearchZoomUse + "");
          key = name + JSP_PROJECT_ZOOM_UNIT;
          // When no unit is sent, the unit falls back to the geoset's display distance unit, not
          // DB_BASESEARCH_ZOOM_UNIT_DEFAULT.
          String basicSearchZoomUnit = ((request.getParameter(key) != null) && !request.getParameter(key).trim().equals("")) ? request.getParameter(key): workspace.getGeoset().getDisplayDistanceUnit();
          key = DB_BASESEARCH_ZOOM_UNIT;
          workspace.setProperty(key, basicSearchZoomUnit);
          
          // Generic Project Icon
          key = name + JSP_PROJECT_ICON;
          String projectKey = request.getParameter(key);
          // Only null selects the default icon. An empty string from the form is stored as an
          // empty icon.
          String projectIcon = projectKey != null ? projectKey: DB_BASESEARCH_ICON_DEFAULT;
          key = DB_BASESEARCH_ICON;
          // Double quotes are stripped so that the stored url(...) value holds none.
          workspace.setProperty(key, projectIcon.replaceAll("\"", ""));          
          workspace.getProperty(DB_BASESEARCH_ICON, DB_BASESEARCH_ICON_DEFAULT);
          
		  
	      /////////////////////////////////////////////////////////////////////////////////////////
	      // Geocoding
	      /////////////////////////////////////////////////////////////////////////////////////////
	       
	      key = name + JSP_GEOCODING_USE_HIDDEN;
		  // A missing geocoding flag means geocoding is off. The value is stored as "true" or
		  // "false".
		  boolean geocodingUse = (request.getParameter(key) == null) ? false : (new Boolean(request.getParameter(key))).booleanValue();
		  key = DB_GEOCODING;
		  workspace.setProperty(key, geocodingUse + "");
		  
		  // Engine
		  key = name + JSP_GEOCODING_ENGINE;
		  // Missing engine is stored as the empty string, never as null.
		  String geocodingEngine = (request.getParameter(key) == null) ? "" : request.getParameter(key);
		  key = DB_GEOCODING_ENGINE;
		  workspace.setProperty(key, geocodingEngine);
		  
	      // Results
	      key = name + JSP_GEOCODING_RESULTS;
	      // Same rule as the project results, written with the test inverted: null or blank gives
	      // "25", and a value like "300" is lowered to "250".
	      String geocodingResults = ((request.getParameter(key) == null) || request.getParameter(key).trim().equals("")) ? DB_GEOCODING_RESULTS_DEFAULT : request.getParameter(key);
	      int nGeocodingResults = Integer.valueOf(geocodingResults);
	      if (nGeocodingResults > DB_GEOCODING_RESULTS_MAXIMUM)
	      {
	    	  nGeocodingResults = DB_GEOCODING_RESULTS_MAXIMUM;
	    	  geocodingResults = Integer.toString(nGeocodingResults);
	      }
	      key = DB_GEOCODING_RESULTS;
	      workspace.setProperty(key, geocodingResults); 
	      
		  // icon
	      key = name + JSP_GEOCODING_ICON;
	      // Like the project icon, only a missing parameter selects the default. A blank one is
	      // stored blank.
	      String geocodingIcon = (request.getParameter(key) != null) ? request.getParameter(key): DB_GEOCODING_ICON_DEFAULT;
	      key = DB_GEOCODING_ICON;
	      workspace.setProperty(key, geocodingIcon.replaceAll("\"", ""));   		  
		  
		  // zoom
	      key = name + JSP_GEOCODING_ZOOM;
	      // Blank or missing zoom becomes "10". This group has no separate step that derives the
	      // use flag from the zoom value.
	      String geocodingZoom = ((request.getParameter(key) != null) && !request.getParameter(key).trim().equals("")) ? request.getParameter(key): DB_GEOCODING_ZOOM_VALUE_DEFAULT;
	      key = DB_GEOCODING_ZOOM_VALUE;
	      workspace.setProperty(key, geocodingZoom);	      
	      
          key = name + JSP_GEOCODING_ZOOM_USE_HIDDEN;
          // A blank hidden field falls back to DB_GEOCODING_ZOOM_USE_DEFAULT, so the stored value
          // is "false".
          boolean geocodingRoutingUse = ((request.getParameter(key) != null) && !request.getParameter(key).trim().equals("")) ? (new Boolean(request.getParameter(key))): DB_GEOCODING_ZOOM_USE_DEFAULT;
          key = DB_GEOCODING_ZOOM_USE;
          workspace.setProperty(key, geocodingRoutingUse + "");
          
          key = name + JSP_GEOCODING_ZOOM_UNIT;
          // Falls back to the geoset display unit, as for the project zoom unit.
          String zoomGeocodingUnit = ((request.getParameter(key) != null) && !request.getParameter(key).trim().equals("")) ? request.getParameter(key): workspace.getGeoset().getDisplayDistanceUnit();
          key = DB_GEOCODING_ZOOM_UNIT;
          workspace.setProperty(key, zoomGeocodingUnit);
          
	      /////////////////////////////////////////////////////////////////////////////////////////
	      // Routing
	      /////////////////////////////////////////////////////////////////////////////////////////

	      key = name + JSP_ROUTING_USE_HIDDEN;
		  // Routing also treats a blank flag as absent. new Boolean("") would give false anyway,
		  // so the result matches the other groups.
		  boolean routingUse = ((request.getParameter(key) != null) && !request.getParameter(key).trim().equals("")) ? (new Boolean(request.getParameter(key))).booleanValue() : false;
		  key = DB_ROUTING;
		  workspace.setProperty(key, routingUse + "");
		  
	      // Engine
		  key = name + JSP_ROUTING_ENGINE;
		  // A blank engine is stored as the empty string, the same as a missing one.
		  String routingEngine = ((request.getParameter(key) != null) &&  !request.getParameter(key).trim().equals("")) ? request.getParameter(key): "";
		  key = DB_ROUTING_ENGINE;
		  workspace.setProperty(key, routingEngine);
		  
		  // icon start
	      key = name + JSP_ROUTING_ICON_START;
	      // Routing icons fall back to their defaults when the field is blank as well as when it
	      // is missing. The stored value then has its double quotes removed.
	      String routingIconStart = ((request.getParameter(key) != null) &&  !request.getParameter(key).trim().equals("")) ? request.getParameter(key): DB_ROUTING_ICON_START_DEFAULT;
	      key = DB_ROUTING_ICON_START;
	      workspace.setProperty(key, routingIconStart.replaceAll("\"", ""));   		  
		  
		  // icon end
	      key = name + JSP_ROUTING_ICON_END;
	      String routingIconEnd = ((request.getParameter(key) != null) && !request.getParameter(key).trim().equals("")) ? request.getParameter(key): DB_ROUTING_ICON_END_DEFAULT;
	      key = DB_ROUTING_ICON_END;
	      workspace.setProperty(key, routingIconEnd.replaceAll("\"", "")); 
		  
	      // zoom
	      key = name + JSP_ROUTING_ZOOM_VALUE;
	      // Reads the ".routing.zoom.value" parameter. Blank or missing gives "10".
	      String routingZoom = ((request.getParameter(key) != null) && !request.getParameter(key).trim().equals("")) ? request.getParameter(key): DB_ROUTING_ZOOM_VALUE_DEFAULT;
	      key = DB_ROUTING_ZOOM_VALUE;
	      workspace.setProperty(key, routingZoom);
	      
          key = name + JSP_ROUTING_ZOOM_USE_HIDDEN;
          boolean zoomRoutingUse = ((request.getParameter(key) != null) && !request.getParameter(key).trim().equals("")) ? (new Boolean(request.getParameter(key))): DB_ROUTING_ZOOM_USE_DEFAULT;
          key = DB_ROUTING_ZOOM_USE;
          workspace.setProperty(key, zoomRoutingUse + "");
          
          key = name + JSP_ROUTING_ZOOM_UNIT;
          // Unit falls back to the geoset display distance unit when not supplied.
          String zoomRoutingUnit = ((request.getParameter(key) != null) && !request.getParameter(key).trim().equals("")) ? request.getParameter(key): workspace.getGeoset().getDisplayDistanceUnit();
          key = DB_ROUTING_ZOOM_UNIT;
          workspace.setProperty(key, zoomRoutingUnit);

		  
		  /////////////////////////////////////////////////////////////////////////////////////////
		  // Proximity
		  /////////////////////////////////////////////////////////////////////////////////////////

		  key = name + JSP_PROXIMITY_USE_HIDDEN;
		  // Missing proximity flag means off. Only "true" in any case turns it on.
		  boolean proximityUse = (request.getParameter(key) != null) ? (new Boolean(request.getParameter(key))).booleanValue() : false;
		  key = DB_PROXIMITY;
		  workspace.setProperty(key, proximityUse + "");
		  
	      // Engine
		  key = name + JSP_PROXIMITY_ENGINE;
		  String proximityEngine = (request.getParameter(key) == null) ? "" : request.getParameter(key);
		  key = DB_PROXIMITY_ENGINE;
		  workspace.setProperty(key, proximityEngine);
		  
	      // Results
	      key = name + JSP_PROXIMITY_RESULTS;
	      // Blank gives "25", and values above 250 are cut to 250. For example, "1000" parses to
	      // 1000, which exceeds the maximum, so "250" is saved.
	      String proximityResults = ((request.getParameter(key) != null) && !request.getParameter(key).trim().equals("")) ? request.getParameter(key): DB_PROXIMITY_RESULTS_DEFAULT;
	      int nProximityResults = Integer.valueOf(proximityResults);
	      if (nProximityResults > DB_PROXIMITY_RESULTS_MAXIMUM)
	      {
	    	  nProximityResults = DB_PROXIMITY_RESULTS_MAXIMUM;
	    	  proximityResults = Integer.toString(nProximityResults);
	      }
	      key = DB_PROXIMITY_RESULTS;
	      workspace.setProperty(key, proximityResults); 
		  
		  // icon
	      key = name + JSP_PROXIMITY_ICON;
	      // A blank or missing proximity icon selects the blue marker default before quotes are
	      // stripped.
	      String proximityIcon = ((request.getParameter(key) != null) && !request.getParameter(key).trim().equals("")) ? request.getParameter(key) : DB_PROXIMITY_ICON_DEFAULT;
	      key = DB_PROXIMITY_ICON;
	      workspace.setProperty(key, proximityIcon.replaceAll("\"", ""));   		
	      
	      // radius
	      key = name + JSP_PROXIMITY_MAXIMUM_RADIUS;
	      // Blank or missing radius becomes "100". Any other text is stored unchecked.
	      String proximityMaximumRadius = ((request.getParameter(key) != null) && !request.getParameter(key).trim().equals("")) ? request.getParameter(key): DB_PROXIMITY_MAXIMUM_RADIUS_DEFAULT;
	      key = DB_PROXIMITY_MAXIMUM_RADIUS;
	      workspace.setProperty(key, proximityMaximumRadius);	
          
          // table
	      key = name + JSP_PROXIMITY_TABLE;
	      // Table and field names are stored as sent, or as the empty string when absent.
	      String proximityTable = (request.getParameter(key) == null) ? "" : request.getParameter(key);
	      key = DB_PROXIMITY_TABLE;
	      workspace.setProperty(key, proximityTable);	      
                
          // field
	      key = name + JSP_PROXIMITY_FIELD;
	      String proximityField = (request.getParameter(key) == null) ? "" : request.getParameter(key);
	      key = DB_PROXIMITY_FIELD;
	      workspace.setProperty(key, proximityField);	      

          // Runs once, after every property above has been set and before the redirect, so the
          // redirect is sent only after a successful save.
          workspace.saveProperties();

	      /////////////////////////////////////////////////////////////////////////////////////////
	      // Front Ends..
	      /////////////////////////////////////////////////////////////////////////////////////////
          String path = "/" + getJSPEditor();
          
          // Returns the browser to the editor action with the same workspaceKey and error=ok. The
          // key is taken from the request attribute and appended unencoded.
          response.sendRedirect
  		  (
  		     request.getContextPath()
  		     + path
  		     + "?workspaceKey=" 
         		 + request.getAttribute("workspaceKey")
         		 + "&error=ok"
  		  );          
	    }
		catch(Exception e)
		{
			// The exception is logged here, then wrapped so the container sees a ServletException.
			log.error(e);
			throw new ServletException(e);
		}					
	}	
	
	/**
	 * Looks up the workspace by key and returns the stored value for key, or defaultValue when the
	 * property is not set. It throws whatever the workspace lookup or read throws.
	 */
	public static String getProperty(String workspaceKey, String key, String defaultValue) throws Exception
	{
		  Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);
		  return workspace.getProperty(key, defaultValue);
	}
}

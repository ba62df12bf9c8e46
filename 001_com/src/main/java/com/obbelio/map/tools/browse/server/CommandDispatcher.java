/*
 * Handles browse-table and search requests for a map instance. Each process method resolves the
 * session's MapWrapper from mapInstanceKey and reads the layer and other request parameters. It
 * then forwards to Wizard.jsp with an included page, redirects, or writes a short reply. The
 * current selection lives in a SelectionTheme on the layer, found by the localized "selection"
 * layer name. The update, select-all and unselect commands remove the old theme through
 * AddSelection, add a new one where needed, and re-render the table through processBrowseCommand.
 * Much of the map work runs while synchronized on the MapWrapper, and failures inside the try
 * blocks are rethrown as MapException carrying the workspace key.
 */
package com.obbelio.map.tools.browse.server;

import com.obbelio.map.auth.UnauthorizedException;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.WorkspaceProperties;
import com.obbelio.map.server.MapException;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.ServerProtocolString;
import com.obbelio.map.tools.browse.SearchMapToolInfo;
import com.obbelio.map.tools.display.ToolConfig;
import com.obbelio.servlets.AbstractCommandDispatcher;
import com.obbelio.util.Tools;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableInfo;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.Selection;
import com.zalberio.theme.SelectionTheme;
import com.zalberio.theme.Theme;
import com.zalberio.theme.ThemeList;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Command dispatcher for this tool.
 *
 */
public class CommandDispatcher extends AbstractCommandDispatcher implements
		ServerProtocolString {

	private ServletContext servletContext;

	public void setServletContext(ServletContext value) {
		this.servletContext = value;
	}

	/**
	 * Resolves the MapWrapper for the request's mapInstanceKey, taken from the request parameter
	 * or, when that is absent, from the request attribute of the same name; the argument s only
	 * appears in the error message. If both are missing, toString on the null attribute throws a
	 * NullPointerException. If the store has no wrapper for the key in this session, a
	 * NullPointerException naming s is thrown, so the method never returns null.
	 */
	public MapWrapper getMapWrapper(String s)
			throws UnauthorizedException {
		String mapInsKey = getRequest().getParameter("mapInstanceKey");
		if (mapInsKey == null) {
			mapInsKey = getRequest().getAttribute("mapInstanceKey").toString();
		}

		MapWrapper mapWrapper = null;

		mapWrapper = MapStore.getMapWrapper(mapInsKey, getRequest().getSession());
		if (mapWrapper == null) {
			throw new NullPointerException("No MapWrapper found in the MapStore for: "+ s+ ".");
		}
		return mapWrapper;
	}

	/**
	 * @param request
	 *            a <code>ServletRequest</code> value
	 * @return a list alternating checkbox names and their checked state.
	 */
	public List getFeaturesStates(ServletRequest request) {
		// Each parameter whose name starts with pk adds one pair: the rest of the name, and
		// whether a parameter under that rest is also present. With parameters pk17, 17 and pk18,
		// the result is [17, TRUE, 18, FALSE], with pairs in the order the container enumerates
		// names.
		List list = new ArrayList();

		Enumeration e = request.getParameterNames();

		while (e.hasMoreElements()) {
			String s = e.nextElement().toString();
			if (!s.startsWith("pk")) {
				continue;
			}
			// Dropping the two-character prefix gives the checkbox name; a parameter named exactly
			// pk yields an empty name.
			String sCheckboxName = s.substring(2);
			list.add(sCheckboxName);
			list.add(new Boolean(request.getParameter(sCheckboxName) != null));
		}

		return list;
	}

	/**
	 *	Records a user's selection of several rows in the BrowseTable.
	 *
	 * @throws Exception
	 */
	public void processUpdateSelectionCommand() throws Exception {
		List featuresStates = getFeaturesStates(getRequest());
	    // The session's preferred locale selects the bundle that names the selection layer, and
	    // create true means a missing selection theme yields a new empty Selection.
	    Locale locale = (Locale) getRequest().getSession().getAttribute("preferredLocale");
		Selection mapJSelection = getMapJSelection(true, null,locale);
		if (mapJSelection == null) {
			mapJSelection = new Selection();
		}

		AddSelection addSelection = new AddSelection();
		MapWrapper mapWrapper = getMapWrapper(getRequest().getParameter("mapInstanceKey"));

		try {
			// The old selection theme is removed first, and a theme built from the command's
			// resulting selection for the request's layerID is added afterwards.
			addSelection.removeOldSelectionTheme(mapWrapper);

			UpdateSelectionCommand updateSelectionCommand = new UpdateSelectionCommand();
			updateSelectionCommand.setFeaturesStates(featuresStates);
			updateSelectionCommand.setSelection(mapJSelection);
			updateSelectionCommand.setMapWrapper(mapWrapper);
			updateSelectionCommand.setParentLayerID(getRequest().getParameter("layerID"));
			updateSelectionCommand.execute();

			addSelection.addSelectionAsTheme(updateSelectionCommand.getSelection(),
											 getRequest().getParameter("layerID"), mapWrapper);

			// Refresh
			this.processBrowseCommand(false, mapJSelection);
			// The modification count is raised only after the table has been re-rendered; if any
			// step above throws, it stays unchanged and the error surfaces as a MapException with
			// the workspace key.
			mapWrapper.incModifCount();
		} catch (Exception e) {
			throw new com.obbelio.map.server.MapException(mapWrapper.getWorkspace().getKey(), e);
		}
	}

	/**
	 *	Selects all listed features in BrowseTable.
	 * 
	 * @throws Exception
	 */
	public void processSelectAllCommand() throws Exception {
		// This overload uses the platform default locale rather than the session's preferred one,
		// and takes the layer from the request's layerID.
		Selection mapJSelection = getMapJSelection(null);
		if (mapJSelection == null)
			mapJSelection = new Selection();

		AddSelection addSelection = new AddSelection();
		MapWrapper mapWrapper = getMapWrapper(getRequest().getParameter("mapInstanceKey"));

		try {
			addSelection.removeOldSelectionTheme(mapWrapper);

			String layerID = getRequest().getParameter("layerID");
			// The layer is looked up by layerID and cast to FeatureLayer; every column name from
			// its TableInfo is requested in the search below.
			FeatureLayer layer = (FeatureLayer) mapWrapper.getMapJ().getLayers().get(layerID);
			
			Vector columnNames = new Vector();
			TableInfo tableInfo = layer.getTableInfo();
			
			for (int i = 0; i < tableInfo.getColumnCount(); i++) {
	            columnNames.add(tableInfo.getColumnName(i));
	        }

			FeatureSet featureSet = layer.searchAll(columnNames, 
	        		new QueryParams(true, true, true, true, true, SearchType.mbr));

			Feature ftr;
			// For each feature returned, its primary-key attributes are copied in iterator order
			// into a new PrimaryKey that is added to the selection; the loop stops when
			// getNextFeature returns null.
			while((ftr = featureSet.getNextFeature()) != null) {
				
				Iterator it = ftr.getPrimaryKey().getAttributeIterator();
				List pks = new ArrayList();
				while (it.hasNext()) {
					Attribute att = (Attribute) it.next();
					att.getString();
					pks.add(att);
				}
				
				Attribute[] atts = (Attribute[]) pks.toArray(new Attribute[pks.size()]);
				PrimaryKey pk = new PrimaryKey(atts);
				mapJSelection.add(pk);
			}
			
			// The filled selection becomes the layer's new selection theme, and the table is then
			// re-rendered with it.
			addSelection.addSelectionAsTheme(mapJSelection, layerID, mapWrapper);

			// Refresh
			this.processBrowseCommand(false, mapJSelection);

		} catch (Exception e) {
			throw new com.obbelio.map.server.MapException(mapWrapper
					.getWorkspace().getKey(), e);
		}
	}

	/**
	 *
	 * Unselects all listed features in BrowseTable.
	 *
	 * @throws Exception
	 */
	public void processUnselectAllSelectionCommand() throws Exception {

		// The key is resolved the same way getMapWrapper resolves it, and the wrapper is then
		// fetched for that key.
		String mapInsKey = getRequest().getParameter("mapInstanceKey");
		if (mapInsKey == null) {
			mapInsKey = getRequest().getAttribute("mapInstanceKey").toString();
		}

		MapWrapper mapWrapper = getMapWrapper(mapInsKey);

		try {
			
			// The theme is removed while holding the wrapper's lock, so it does not interleave
			// with other work here that locks the same wrapper.
			synchronized (mapWrapper) {
				AddSelection addSelection = new AddSelection();
				addSelection.removeOldSelectionTheme(mapWrapper);
			}
			// No selection is passed, so processBrowseCommand looks it up without creating one; if
			// no selection theme remains, the page gets a null mapJSelection.
			this.processBrowseCommand();

		} catch (Exception e) {
			throw new com.obbelio.map.server.MapException(mapWrapper
					.getWorkspace().getKey(), e);
		}

	}
	
	
	/**
	 * Performs the same removal as processUnselectAllSelectionCommand, but writes the text OK to
	 * the response body instead of forwarding to a page.
	 */
	public void processUnselectAllSelectionFromAppletCommand() throws Exception {

		String mapInsKey = getRequest().getParameter("mapInstanceKey");
		if (mapInsKey == null) {
			mapInsKey = getRequest().getAttribute("mapInstanceKey").toString();
		}
		MapWrapper mapWrapper = getMapWrapper(mapInsKey);
		try {
			
			synchronized (mapWrapper) {
				AddSelection addSelection = new AddSelection();
				addSelection.removeOldSelectionTheme(mapWrapper);
			}
			getResponse().getOutputStream().print("OK");	

		} catch (Exception e) {
			throw new com.obbelio.map.server.MapException(mapWrapper.getWorkspace().getKey(), e);
		}
	}
	

	/**
	 * @param layerID
	 *            the LayerID to search the selection in.
	 * @return a Selection
	 */
	private Selection getMapJSelection(String layerID) throws Exception {
		// Delegates with create true, so a layer without a selection theme yields a new empty
		// Selection.
		return getMapJSelection(true, layerID);
	}

	private Selection getMapJSelection(boolean create, String layerID)throws Exception {
		
		// The platform default locale is used here, not the session's preferredLocale.
		Locale locale=Tools.getDefaultLocale();
		return getMapJSelection ( create,  layerID,locale);
	}
		/**
		 * A theme matches when it is a SelectionTheme whose name, read as a geoset layer ID, finds
		 * a layer whose name equals the bundle's "selection" string for the given locale. If
		 * findLayerByID returns null for a theme name, the resulting exception is rethrown as a
		 * MapException.
		 */
		private Selection getMapJSelection(boolean create, String layerID,Locale locale) throws Exception {
		if (layerID == null) {
			layerID = getRequest().getParameter("layerID");
		}

		// The bundle is loaded by the standard ResourceBundle lookup for the locale and cast to
		// PropertyResourceBundle.
		PropertyResourceBundle prb = (PropertyResourceBundle) ResourceBundle.getBundle("com.obbelio.map.tools.browse.server.browseTable",locale);
	
		String selectionNameRessBundle=prb.getString("selection");
		MapWrapper mapWrapper = getMapWrapper(getRequest().getParameter("mapInstanceKey"));
		
		try {
			Theme theme = null;

			Geoset geoset = mapWrapper.getWorkspace().getGeoset();
			Layers layers = mapWrapper.getMapJ().getLayers();
			FeatureLayer layer = (FeatureLayer) layers.get(layerID);
			ThemeList themeList = layer.getThemeList();

			// The first matching theme wins, and later themes are not examined.
			for (int i = 0; i < themeList.size(); i++) {
				Theme t = (Theme) themeList.elementAt(i);
				
				if (t instanceof SelectionTheme){
					String layerid = t.getName();
					
					LayerInterface li = geoset.findLayerByID(layerid);
				
					if (li.getName().equals(selectionNameRessBundle)) {
						theme = t;
						break;
					}
				}
				
			}
			// With no match and create true, any old selection theme is removed and a new
			// Selection is returned that belongs to no theme; with create false the result is
			// null. A match returns the Selection held by that theme.
			synchronized (mapWrapper) {
				if (theme == null) {
					if (create) {
						AddSelection addSelection = new AddSelection();
						addSelection.removeOldSelectionTheme(mapWrapper);
						return new Selection();
					} else {
						return null;
					}
				} else {
					return ((SelectionTheme) theme).getSelection();
				}
			}
			
		} catch (Exception e) {
			throw new com.obbelio.map.server.MapException(mapWrapper.getWorkspace().getKey(), e);
		}
	}

	/**
	 * Re-renders the table with whatever selection theme exists, never creating one.
	 */
	public void processBrowseCommand() throws Exception {
		this.processBrowseCommand(false, null);
	}

	/**
	 * Configures a BrowseCommand from request parameters and runs it under the wrapper's lock,
	 * then forwards to Wizard.jsp with Table.jsp included. A non-null mapJSelection goes to the
	 * page as is; otherwise the layer's current selection is looked up with the given create flag.
	 */
	public void processBrowseCommand(boolean create, Selection mapJSelection) throws Exception {
		BrowseCommand browseCommand = new BrowseCommand();
		MapWrapper mapWrapper = getMapWrapper(getRequest().getParameter("mapInstanceKey"));
	    Locale locale = (Locale) getRequest().getSession().getAttribute("preferredLocale");
		try {

			// The whole browse setup runs while holding the map wrapper's lock
			synchronized (mapWrapper) {
				browseCommand.setLayer((FeatureLayer) mapWrapper.getMapJ()
						.getLayers().get(getRequest().getParameter("layerID")));
				browseCommand.setSortColumn(getRequest().getParameter(
						"sortColumn"));
				// new Boolean(String) is true only for "true" ignoring case, so a missing or
				// different value means false.
				boolean newSortColumn = new Boolean(getRequest().getParameter(
						"newSortColumn")).booleanValue();
				browseCommand.setNewSortColumn(newSortColumn);
	
				// A missing ascending parameter means ascending order; a present one is parsed the
				// same way, so "TRUE" gives true and "yes" gives false.
				String s = getRequest().getParameter("ascending");
				boolean ascending = s == null ? true : new Boolean(s)
						.booleanValue();
				browseCommand.setAscending(ascending);
	
				// A missing or non-numeric firstRowToShow leaves the default 0, because
				// Integer.parseInt throws on null or "abc" and the empty catch swallows it.
				int firstRow = 0;
				try {
					firstRow = Integer.parseInt(getRequest().getParameter(
							"firstRowToShow"));
				} catch (Exception e) {
				}
				browseCommand.setFirstRow(firstRow);
				if (mapJSelection == null) {
					getRequest().setAttribute("mapJSelection",
							getMapJSelection(create, null,locale));
				} else {
					getRequest().setAttribute("mapJSelection", mapJSelection);
				}
				browseCommand.setCreate(create);
				browseCommand.execute();
			}
		} catch (Exception e) {
			throw new com.obbelio.map.server.MapException(mapWrapper.getWorkspace().getKey(), e);
		}
		// These attributes are set after the lock is released and before the forward.
		getRequest().setAttribute("browseCommand", browseCommand);
		getRequest().setAttribute("closeWindowSearch",getRequest().getParameter("closeWindowSearch"));
		// updateMap goes through encodeParameter, so a missing parameter becomes the literal text
		// null in the query string.
		getRequest().setAttribute("incl", "/ui/base/browse/Table.jsp?updateMap="+ encodeParameter(getRequest().getParameter("updateMap")));
		String uri = "/ui/custom/Wizard.jsp";
		forward(uri);
	}
		/**
		 * Configures a GetTableNameCommand with the key and wrapper, stores it as the request
		 * attribute manager and forwards to Wizard.jsp with BrowseTable.jsp included; the command
		 * is not executed here.
		 */
		public void processGetTableNameCommand() throws Exception {
		String mapInstanceKey = getRequest().getParameter("mapInstanceKey");
		MapWrapper mapWrapper = getMapWrapper(mapInstanceKey);
		GetTableNameCommand cmd = new GetTableNameCommand();
		
		try {

			cmd.setMapInstanceKey(mapInstanceKey);
			cmd.setMapWrapper(mapWrapper);

		} catch (Exception e) {
			throw new com.obbelio.map.server.MapException(mapWrapper.getWorkspace().getKey(), e);
		}
		getRequest().setAttribute("manager", cmd);
		getRequest().setAttribute("incl", "/ui/base/browse/BrowseTable.jsp");
		String uri = "/ui/custom/Wizard.jsp";
		forward(uri);
	}


	public void processShowSearchCommand() throws Exception {
		MapWrapper mapWrapper = getMapWrapper(getRequest().getParameter("mapInstanceKey"));
		
		try {
			String s = getRequest().getParameter("layerID");
			Geoset geoset = mapWrapper.getWorkspace().getGeoset();

			String layerID = null;

			// Without a layerID parameter, the first geoset layer that is not a ThemeLayer is
			// used, its ID turned into a string. If every layer is a ThemeLayer, layerID stays
			// null and no layer attribute is set.
			if (s == null) {
				for (int i = 0; i < geoset.size(); i++) {
					LayerInterface layerI = geoset.layerAt(i);
					if (!(layerI instanceof ThemeLayer)) {
						layerID = layerI.getLayerID() + "";
						break;
					}
				}
			} else {
				layerID = s;
			}

			if (layerID != null) {
				// getSearchableLayer may return a different layer than the one requested, or null.
				FeatureLayer layer = getSearchableLayer(mapWrapper, layerID);
				getRequest().setAttribute("layer", layer);
			}

			getRequest().setAttribute("mapWrapper", mapWrapper);
		
			// getSearchableLayers returns an array, of length 0 when no layer qualifies.
			Object layers = getSearchableLayers(mapWrapper);
	        if (layers != null) {
	            getRequest().setAttribute("availableLayers", layers);
	        }
			
		} catch (Exception e) {
			throw new com.obbelio.map.server.MapException(mapWrapper.getWorkspace().getKey(), e);
		}
		Locale locale = (Locale) getRequest().getSession().getAttribute("preferredLocale");
		String url = "/ui/base/browse/Search.jsp" + "?" + "updateMap" + "="+ encodeParameter(getRequest().getParameter("updateMap"));
		getRequest().setAttribute("incl", url);
		forward("/ui/custom/Wizard.jsp");
	}

	/**
	 * Returns the requested layer when ToolConfig shows the search tool for it in this workspace.
	 * Otherwise it returns the first MapJ layer whose name passes the same check, or null.
	 * Example: requested layer 5 fails, layers 3 and 7 follow in order, and only 7 passes, giving
	 * layer 7.
	 */
	private FeatureLayer getSearchableLayer(MapWrapper mapWrapper, String layerID) {
		Workspace workspace = mapWrapper.getWorkspace();
		WorkspaceProperties wProperties = workspace.getProperties();
		String key = wProperties.getProperty("display.tool.com.obbelio.map.tools.browse.SearchMapToolInfo.layer." + layerID);
		if (ToolConfig.isVisible(layerID, SearchMapToolInfo.class,workspace)) {
			return (FeatureLayer) mapWrapper.getMapJ().getLayers().get(layerID);
		}
		Layers layers = mapWrapper.getMapJ().getLayers();
		FeatureLayer layer = null;

		// Fall back to the first layer that is searchable
		for (int i = 0; i < layers.size(); i++) {
			layer = (FeatureLayer) layers.get(i);
			if (ToolConfig.isVisible(layer.getName(), SearchMapToolInfo.class,workspace)) {
				return layer;
			}
		}
		
		return null;
	}
	
	    /**
	     * Collects, in MapJ layer order, each layer whose geoset entry (looked up with the layer's
	     * name as ID) is a TableLayer and whose search tool is visible.
	     */
	    private FeatureLayer[] getSearchableLayers(MapWrapper mapWrapper) {
	        Workspace workspace = mapWrapper.getWorkspace();
			WorkspaceProperties wProperties = workspace.getProperties();
	        Geoset geoset = workspace.getGeoset();        
	        Layers layers = mapWrapper.getMapJ().getLayers();
	        FeatureLayer layer = null;
	        Vector v=new Vector();
			
	        for (int i = 0; i < layers.size(); i++) {
	        	layer = (FeatureLayer) layers.get(i);
	        	String layerId = layer.getName();	
	        	LayerInterface layerI = geoset.findLayerByID(layerId);
	
				if (layerI instanceof TableLayer
						&& (ToolConfig.isVisible(layerId,SearchMapToolInfo.class,workspace))) {
	 	        	v.add(layer);
	 	        } 
	 	    }

			FeatureLayer[] layerz=new FeatureLayer[v.size()];
	 	    v.copyInto(layerz);

			return layerz;
	    }


	/**
	 * Runs a search on one layer, records it in the session search history, then redirects to
	 * ShowSearch with the search inputs echoed back as query parameters.
	 */
	public void processSearchTableCommand() throws Exception {
		String mapInstanceKey = getRequest().getParameter("mapInstanceKey");
		MapWrapper mapWrapper = getMapWrapper(mapInstanceKey);
		FeatureLayer layer;
		String s = getRequest().getParameter("layerID");
		// Without a layerID parameter, the first geoset layer is used whatever its type, unlike
		// processShowSearchCommand.
		String layerID = s == null ? mapWrapper.getWorkspace().getGeoset()
				.layerAt(0).getLayerID() + "" : s;
		 
		Locale locale = (Locale) getRequest().getSession().getAttribute("preferredLocale");
		SearchCommand cmd = new SearchCommand();
		String noResults = "";
		try {

			layer = (FeatureLayer) mapWrapper.getMapJ().getLayers().get(
					layerID);
			cmd.setLayerID(layerID);
			cmd.setMapWrapper(mapWrapper);
			String field = getRequest().getParameter("searchField");
			cmd.setField(field);

			String value = getRequest().getParameter("searchValue");
			String _operator = getRequest().getParameter("searchOperator");
			// The text null in any case counts as no operator and becomes an empty string, while
			// an absent parameter stays null.
			if ("null".equalsIgnoreCase(_operator)) {
				_operator = "";
			}
			if (value != null) {
				// For the like and contient operators, matched ignoring case, the value keeps its
				// spaces, so "  ab " is searched as typed. Any other operator, including empty or
				// null, trims it to "ab", and a null value is passed unchanged.
				if ((_operator != null)
						&& ((_operator.equalsIgnoreCase("like") || _operator
								.equalsIgnoreCase("contient")))) {
					cmd.setValue(value);
				} else {

					value = value.trim();
					cmd.setValue(value);
				}
			} else {

				cmd.setValue(value);
			}

			String selection = getRequest().getParameter("searchSelection");

			// searchSelection is trimmed when present and passed as null otherwise.
			if (selection != null) {
				selection = selection.trim();
				cmd.setSelection(selection);
			} else {

				cmd.setSelection(selection);
			}
			cmd.setOperator(_operator);
			// The selection uses the session locale and is created when the layer has no selection
			// theme.
			cmd.setMapJSelection(getMapJSelection(true, null,locale));

            HttpSession session = getRequest().getSession();
			// The history is updated and stored in the session before the search runs, so a search
			// that then throws is still recorded.
			Vector v = cmd.updateHistory((Vector)session.getAttribute("searchHistory"));
			session.setAttribute("searchHistory", v);
			
			// Only the search itself runs under the wrapper's lock.
			synchronized (mapWrapper) {
				cmd.execute();
			}
			
			// An empty result sets noResults to the localized "noResults" message; otherwise it
			// stays an empty string.
			if (cmd.getResultsetSize() == 0) {
				PropertyResourceBundle prb =
					(PropertyResourceBundle) ResourceBundle.getBundle(
						"com.obbelio.map.tools.browse.server.browseTable",
						locale);

				noResults = prb.getString("noResults");

			}

		} catch (Exception e) {
			throw new com.obbelio.map.server.MapException(mapWrapper.getWorkspace().getKey(), e);
		}
		// The layer ID is read back from the command after the search, and that value goes into
		// the redirect.
		layerID = cmd.getLayerID();
		String closeWindowSearch = "no";
		// closeWindowSearch is yes when the request had no browse parameter and no when it had
		// one.
		if (getRequest().getParameter("browse") == null) {
			closeWindowSearch = "yes";
		}

		// The target is absolute, built from the request scheme, the Host header, the context path
		// and the servlet context's "servlet" init parameter. Echoed values go through
		// encodeParameter, so absent ones arrive as null text, while noResults is encoded directly
		// and stays empty.
		String url = getRequest().getScheme() + "://"
				+ getRequest().getHeader("HOST") + getRequest().getContextPath()
				+ "/" + getServlet().getServletContext().getInitParameter("servlet")
				+ "/tools.browse.server./ShowSearch"
				+ "?" + "mapInstanceKey" + "=" + encodeParameter(mapInstanceKey)
				+ "&" + "layerID" + "=" + encodeParameter(layerID)
				+ "&" + "searchField" + "="+ encodeParameter(getRequest().getParameter("searchField"))
				+ "&" + "searchValue" + "="+ encodeParameter(getRequest().getParameter("searchValue"))
				+ "&" + "searchOperator" + "="+ encodeParameter(getRequest().getParameter("searchOperator"))
				+ "&" + "searchSelection" + "="+ encodeParameter(getRequest().getParameter("searchSelection"))
				+ "&" + "browse" + "=" + encodeParameter(getRequest().getParameter("browse"))
				+ "&" + "closeWindowSearch"+ "=" + closeWindowSearch
				+ "&" + "updateMap" + "=" + encodeParameter(getRequest().getParameter("updateMap"))
				+ "&" + "noResults" + "="+URLEncoder.encode(noResults,"utf-8");
		// The redirect is sent only when the search block completed; any failure has already left
		// as a MapException.
		getResponse().sendRedirect(url);

	}

	/**
	 * Applies String.valueOf and then UTF-8 URL encoding, so null becomes "null" and "a b&c"
	 * becomes "a+b%26c".
	 */
	private static String encodeParameter(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(String.valueOf(value), "utf-8");
	}

	/**
	 * Does nothing; the servlet context set through setServletContext stays as it is.
	 */
	@Override
	public void reset() {

	}
}

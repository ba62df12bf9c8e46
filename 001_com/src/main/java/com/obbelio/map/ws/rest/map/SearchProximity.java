/*
 * Serves a proximity request: parses the parameters, chooses one target in the order primary key,
 * route, point, runs a ProximitySearch on the request's map instance and writes its JSON text. For
 * a primary key, getProximitySearch first finds the record in the requested layer and searches
 * around its geometry. Any failure after parsing is logged and, if nothing was sent yet, answered
 * with HTTP 500.
 */
package com.obbelio.map.ws.rest.map;

import com.obbelio.map.om.Workspace;
import com.obbelio.map.search.proximity.JSONGeometry;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.rest.IBaseParams;
import com.obbelio.map.ws.rest.Method;
import com.obbelio.util.LuceneUtils;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.TableInfo;
import com.zalberio.mapj.FeatureLayer;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This method searches the features near a point, a route or a record and writes them as JSON
 */
public class SearchProximity extends Method {

	private static final Log log = LogFactory.getLog(SearchProximity.class);

	public SearchProximity() {
		// Gives the base Method the supported return types and the parameter interface that parse
		// reads against.
		super(RETURNTYPES_JSON_XML, IParams.class);
	}

	@Override
	public String[] getReturnTypes() {
		return RETURNTYPES_JSON_XML;
	}

	@Override
	protected void execute(HttpServletRequest request,
			HttpServletResponse response, ISerializer serializer)
			throws Exception {
		// Validate arguments & parameters values with the defined params
		// interface
		// which extends other base params interface

		IParams params = parse(request, IParams.class);

		PrimaryKey pk = null;

		ProximitySearch search = null;

		MapWrapper mapWrapper = MapStore.getMapWrapper(params.mapInstanceKey());
		Workspace workspace = mapWrapper.getWorkspace();

		String proximityDistance = params.proximityDistance();
		String proximityGeometry = params.geom();
		String proximityPrimaryKey = params.pk();

		String proximityUnits = params.proximityUnits();
		// Falls back to the general units parameter when proximityUnits is not given.
		if(proximityUnits == null){
			proximityUnits = params.units();
		}
		
		String luceneSearchLayer = params.layer();

		String proximityRoute = params.proximityRoute();

		try {
			Map<String, String> paramsMap = new HashMap<String, String>();
			@SuppressWarnings("unchecked")
			Enumeration<String> parameterNames = request.getParameterNames();
			while (parameterNames.hasMoreElements()) {
				String parameterName = parameterNames.nextElement();
				paramsMap.put(parameterName.toUpperCase(), request
						.getParameter(parameterName));
			}

			// A primary key wins over a route, and a route over a point, when several are sent.
			if (proximityPrimaryKey != null) {
				try {
					// If conversion fails the error is only logged and the search goes on with pk
					// null; TAB layers do not use pk and parse the record id instead.
					pk = LuceneUtils.convertStringToPrimaryKey(proximityPrimaryKey);
				} catch (Exception exception) {
					log.error("",exception);
				}
				// A missing or non-numeric distance makes Double.parseDouble throw, which the
				// outer catch turns into HTTP 500.
				search = getProximitySearch(mapWrapper, workspace,
						proximityPrimaryKey, pk, luceneSearchLayer, Double.parseDouble(proximityDistance),proximityUnits);

			} else if (proximityRoute != null) {
				JSONGeometry route = new JSONGeometry(proximityRoute);
				log.debug(proximityRoute);
				search = new ProximitySearch(mapWrapper, workspace, route,
						Double.parseDouble(proximityDistance), proximityUnits);
			} else if (proximityGeometry != null) {
				search = new ProximitySearch(mapWrapper, workspace,
						proximityGeometry, Double
								.parseDouble(proximityDistance), proximityUnits);
			} else {
				// With no target parameter the request ends without writing a body or an error.
				return;
			}

			final String jsonString = search.jsonGetFeatures();

			// Handle the content type for requests from clients
			response.setContentType( "text/json");
			
			// 48 hours in milliseconds
			long exp = 1000L * 60 * 60 * 48;

			// 172800000 ms divided by 1000 gives max-age=172800 seconds.
			response.setHeader("Cache-Control", "max-age=" + (exp / 1000));
			

			
			response.setHeader("Pragma", "max-age=" + (exp / 1000));
			
			PrintWriter pr = response.getWriter();
			pr.write(jsonString);

			pr.close();
			

		} catch(Throwable exception) {
			log.error("",exception);
			// sendError is only possible before any output has been committed, so a failure during
			// writing is only logged.
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}

	}
	
	/**
	 * @param mapWrapper
	 * @param workspace
	 * @param recordId
	 * @param pk
	 * @param searchLayer
	 * @param proximityDistance
	 * @return
	 * @throws Exception
	 */
	ProximitySearch getProximitySearch(MapWrapper mapWrapper, Workspace workspace, String recordId, PrimaryKey pk,
			String searchLayer,Double proximityDistance, String proximityUnits) throws Exception {
		
		
		// This first instance only supplies settings and helper methods; it runs no search.
		ProximitySearch search = new ProximitySearch(mapWrapper, workspace, proximityDistance,proximityUnits);
		// The record is looked up in the request's layer, which can differ from the configured
		// proximity layer searched afterwards.
		FeatureLayer layer = search.getLayer(searchLayer);

		List columnNames = new ArrayList();
		columnNames.add(search.proximityField);

		final FeatureSet targetFeatureSet = search.getFeatureSetByPrimaryKey(layer, recordId, pk,columnNames);
		JSONGeometry jsonGeom;
		
		try {
			final Feature feature = targetFeatureSet.getNextFeature();
			// Only the first matching feature is used as the target.
			if (feature == null) {
				throw new Exception("No feature found for record " + recordId);
			}
			jsonGeom = new JSONGeometry(feature.getGeometry());

		} finally {
			// The set is disposed before the geometry-based search starts, also when no feature
			// was found.
			targetFeatureSet.dispose();
		}

		return new ProximitySearch(mapWrapper, workspace, jsonGeom,
				proximityDistance, proximityUnits);
	}
	
    /**
     * Names of all columns in table order, so index i holds column i.
     */
    protected List getColumnNames(FeatureLayer layer) throws Exception {
        List list = new ArrayList();
		TableInfo tableInfo = layer.getTableInfo();
		for (int i = 0; i < tableInfo.getColumnCount(); i++) {
		    list.add(tableInfo.getColumnName(i));
		}
        return list;
    }

	private interface IParams extends IBaseParams {

		public String proximityDistance();

		public String geom();

		public String pk();

		public String units();
		
		public String proximityUnits();
		
		public String layer();
		
		public String route();

		public String token();

		public String proximityRoute();

	}
}

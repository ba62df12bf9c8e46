package com.obbelio.map.ws.entity;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Converts between json-lib objects and the entity classes in both directions.
 */
public class EntityFactory {

	/**
	 * takes a {@link JSONObject} and build the corresponding {@link Point}
	 * @param jsonObject
	 * @return
	 */
	public static Point createPoint(JSONObject jsonObject) {
		// Both keys are required; json-lib getDouble throws when a key is absent.
		Point point = new Point();
		point.setX(jsonObject.getDouble("x"));
		point.setY(jsonObject.getDouble("y"));
		return point;
	}
	/**
	 * takes a {@link JSONObject} and build the corresponding {@link Bounds}
	 * @param jsonObject
	 * @return
	 */
	public static Bounds createBounds(JSONObject jsonObject) {
		Bounds bounds = new Bounds();
		bounds.setXmin(jsonObject.getDouble("xmin"));
		bounds.setYmin(jsonObject.getDouble("ymin"));
		bounds.setXmax(jsonObject.getDouble("xmax"));
		bounds.setYmax(jsonObject.getDouble("ymax"));
		return bounds;
	}

	/**
	 * takes a {@link JSONObject} and build the corresponding {@link Status}
	 * @param jsonObject
	 * @return
	 */
	public static Status createStatus(JSONObject jsonObject) {
		// Every key is required here, unlike the optional keys read in createState.
		Status status = new Status();
		status.setBounds(createBounds(jsonObject.getJSONObject("bounds")));
		status.setCenter(createPoint(jsonObject.getJSONObject("center")));
		status.setDisplayUnit(jsonObject.getString("displayUnit"));
		status.setCenterLeft(createPoint(jsonObject.getJSONObject("centerLeft")));
		status.setCenterRight(createPoint(jsonObject.getJSONObject("centerRight")));
		status.setCenterTop(createPoint(jsonObject.getJSONObject("centerTop")));
		status.setCenterBottom(createPoint(jsonObject.getJSONObject("centerBottom")));
		return status;
	}
	/**
	 * takes a {@link JSONObject} and build the corresponding {@link Config}
	 * @param jsonObject
	 * @return
	 */
	public static Config createConfig(JSONObject jsonObject) {
		Config config = new Config();
		//copy data to instance
		config.setAttributes(jsonObject);
		//retrieve some standard values
		if (jsonObject.has("mapWidth"))
			config.setMapWidth(jsonObject.getInt("mapWidth"));
		if (jsonObject.has("mapHeight"))
			config.setMapHeight(jsonObject.getInt("mapHeight"));
		if (jsonObject.has("srs"))
			config.setSrs(jsonObject.getString("srs"));
		if (jsonObject.has("unit"))
			config.setUnit(jsonObject.getString("unit"));
		// mimeType is the only key given a default; other absent keys leave the Config defaults in
		// place.
		if (jsonObject.has("mimeType"))
			config.setMimeType(jsonObject.getString("mimeType"));
		else
			config.setMimeType("image/png");
		return config;
	}	
	
	/**
	 * takes a {@link JSONObject} and build the corresponding {@link State}
	 * @param jsonObject
	 * @return
	 */
	public static State createState(JSONObject jsonObject) {
		State state = new State();
		//copy data to instance
		state.setAttributes(jsonObject);
		//retrieve some standard values
		if (jsonObject.has("layersStatus"))
			state.setLayersStatus(createLayersStatus(jsonObject.getJSONArray("layersStatus")));
		if (jsonObject.has("bounds"))
			state.setBounds(createBounds(jsonObject.getJSONObject("bounds")));
		if (jsonObject.has("center"))
			state.setCenter(createPoint(jsonObject.getJSONObject("center")));
		if (jsonObject.has("config"))
			state.setConfig(createConfig(jsonObject.getJSONObject("config")));
		if (jsonObject.has("zoom"))
			state.setZoom(jsonObject.getDouble("zoom"));
		if (jsonObject.has("poolName"))
			state.setPoolName(jsonObject.getString("poolName"));
		if (jsonObject.has("token"))
			state.setToken(jsonObject.getString("token"));
		if (jsonObject.has("status"))
			state.setStatus(createStatus(jsonObject.getJSONObject("status")));

		return state;
	}

	/**
	 * takes a {@link JSONObject} and build the corresponding {@link RequestParams}. A RequestParams is a wrapper for data coming from the client.
	 * @param jsonObject
	 * @return
	 */
	public static RequestParams createRequestParams(JSONObject jsonObject) {
		RequestParams requestParams = new RequestParams();
		//copy data to RequestParams instance
		requestParams.setAttributes(jsonObject);
		//retrieve some common values
		if (jsonObject.has("bounds"))
			requestParams.setBounds(createBounds(jsonObject.getJSONObject("bounds")));
		if (jsonObject.has("layersStatus"))
			requestParams.setLayersStatus(createLayersStatus(jsonObject.getJSONArray("layersStatus")));
		if (jsonObject.has("center"))
			requestParams.setCenter(createPoint(jsonObject.getJSONObject("center")));
		if (jsonObject.has("zoom"))
			requestParams.setZoom(jsonObject.getDouble("zoom"));
		if (jsonObject.has("srs"))
			requestParams.setSrs(jsonObject.getString("srs"));
		if (jsonObject.has("unit"))
			requestParams.setUnit(jsonObject.getString("unit"));
		return requestParams;
	}
	/**
	 * takes a {@link Point} and build the corresponding {@link JSONObject}  
	 * @param point
	 * @return
	 */
	public static JSONObject createJSONObject(Point point) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("x", point.getX());
		jsonObject.put("y", point.getY());
		return jsonObject;
	}

	/**
	 * takes a {@link Bounds} and build the corresponding {@link JSONObject} 
	 * @param bounds
	 * @return
	 */
	public static JSONObject createJSONObject(Bounds bounds) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("xmin", bounds.getXmin());
		jsonObject.put("ymin", bounds.getYmin());
		jsonObject.put("xmax", bounds.getXmax());
		jsonObject.put("ymax", bounds.getYmax());
		return jsonObject;
	}
	/**
	 * takes a {@link Status} and build the corresponding {@link JSONObject} 
	 * @param status
	 * @return
	 */
	public static JSONObject createJSONObject(Status status) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("bounds", EntityFactory.createJSONObject(status.getBounds()));
		jsonObject.put("center", EntityFactory.createJSONObject(status.getCenter()));
		jsonObject.put("displayUnit", status.getDisplayUnit());
		jsonObject.put("centerLeft", EntityFactory.createJSONObject(status.getCenterLeft()));
		jsonObject.put("centerRight", EntityFactory.createJSONObject(status.getCenterRight()));
		jsonObject.put("centerTop", EntityFactory.createJSONObject(status.getCenterTop()));
		jsonObject.put("centerBottom", EntityFactory.createJSONObject(status.getCenterBottom()));
		return jsonObject;
	}
	/**
	 * takes a {@link State} and build the corresponding {@link JSONObject} 
	 * @param state
	 * @return
	 */
	public static JSONObject createJSONObject(State state) {
		JSONObject jsonObject = new JSONObject();
		// Raw attributes are copied first so the typed fields written after them replace stale
		// values under the same keys; reversing the order would let the raw values win.
		jsonObject.putAll(state.getAttributes());
		if (state.getBounds() != null)
			jsonObject.put("bounds", EntityFactory.createJSONObject(state.getBounds()));
		if (state.getCenter() != null)
			jsonObject.put("center", EntityFactory.createJSONObject(state.getCenter()));
		// zoom is always written, even when it was never set, unlike the null-checked fields.
		jsonObject.put("zoom", state.getZoom());
		if (state.getStatus() != null)
			jsonObject.put("status", EntityFactory.createJSONObject(state.getStatus()));
		if (state.getConfig() != null)
			jsonObject.put("config", EntityFactory.createJSONObject(state.getConfig()));
		// Layers are written in list order.
		if (state.getLayersStatus() != null) {
			List<LayerStatus> list = state.getLayersStatus();
			JSONArray jsonArray = new JSONArray();
			for (LayerStatus ls : list) {
				jsonArray.add(EntityFactory.createJSONObject(ls));
			}
			jsonObject.put("layersStatus", jsonArray);
		}
		return jsonObject;
	}

	/**
	 * takes a {@link ResponseParams} and build the corresponding {@link JSONObject} 
	 * @param responseParams
	 * @return
	 */
	public static JSONObject createJSONObject(ResponseParams responseParams) {
		JSONObject jsonObject = new JSONObject();
		// Only the attribute map is serialized; ResponseParams has no typed fields.
		jsonObject.putAll(responseParams.getAttributes());
		return jsonObject;
	}
	/**
	 * takes a {@link JSONArray} and build the corresponding {@link List list} of {@link LayerStatus}  
	 * @param jsonArray
	 * @return
	 */
	public static List<LayerStatus> createLayersStatus(JSONArray jsonArray) {
		 // An empty array gives an empty list; every element must be a JSON object.
		 List<LayerStatus> layerS = new ArrayList<LayerStatus>();
		for (int i=0;i<jsonArray.size();i++) {
			layerS.add(createLayerStatus(jsonArray.getJSONObject(i)));
		}
		return layerS;
	}

	/**
	 * takes a {@link JSONObject} and build the corresponding {@link LayerStatus}  
	 * @param jsonObject
	 * @return
	 */
	public static LayerStatus createLayerStatus(JSONObject jsonObject) {
		// Absent keys leave the LayerStatus defaults, so partial layer objects are accepted.
		LayerStatus layer = new LayerStatus();
		if (jsonObject.has("id"))
			layer.setId(jsonObject.getInt("id"));
		if (jsonObject.has("name"))
			layer.setName(jsonObject.getString("name"));
		if (jsonObject.has("alias"))
			layer.setAlias(jsonObject.getString("alias"));
		if (jsonObject.has("visible"))
			layer.setVisible(jsonObject.getBoolean("visible"));
		if (jsonObject.has("mapZoom"))
			layer.setMapZoom(jsonObject.getDouble("mapZoom"));
		if (jsonObject.has("mapZoomUnit"))
			layer.setMapZoomUnit(jsonObject.getString("mapZoomUnit"));
		if (jsonObject.has("zoomRange"))
			layer.setZoomRange(createZoomRange(jsonObject.getJSONObject("zoomRange")));
		if (jsonObject.has("labelVisible"))
			layer.setLabelVisible(jsonObject.getBoolean("labelVisible"));
		if (jsonObject.has("label"))
			layer.setLabel(jsonObject.getString("label"));
		if (jsonObject.has("labelZoomRange"))
			layer.setLabelZoomRange(createZoomRange(jsonObject.getJSONObject("labelZoomRange")));
		if (jsonObject.has("selectable"))
			layer.setSelectable(jsonObject.getBoolean("selectable"));
		if (jsonObject.has("theme"))
			layer.setTheme(jsonObject.getBoolean("theme"));
		return layer;
	}
	/**
	 * takes a {@link LayerStatus} and build the corresponding {@link JSONObject}
	 * @param layer
	 * @return
	 */
	public static JSONObject createJSONObject(LayerStatus layer) {
		// Every scalar key is always written, so createLayerStatus reads back all of them; zoom
		// ranges are left out only when null.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("id", layer.getId());
		jsonObject.put("name", layer.getName());
		jsonObject.put("alias", layer.getAlias());
		jsonObject.put("visible", layer.isVisible());
		jsonObject.put("mapZoom", layer.getMapZoom());
		jsonObject.put("mapZoomUnit", layer.getMapZoomUnit());
		if (layer.getZoomRange() != null)
			jsonObject.put("zoomRange", createJSONObject(layer.getZoomRange()));
		jsonObject.put("labelVisible", layer.isLabelVisible());
		jsonObject.put("label", layer.getLabel());
		if (layer.getLabelZoomRange() != null)
			jsonObject.put("labelZoomRange",createJSONObject(layer.getLabelZoomRange()));
		jsonObject.put("selectable", layer.isSelectable());
		jsonObject.put("theme", layer.isTheme());
		return jsonObject;
	}
	/**
	 * takes a {@link JSONObject} and build the corresponding {@link ZoomRange}
	 * @param jsonObject
	 * @return
	 */
	public static ZoomRange createZoomRange(JSONObject jsonObject) {
		// All four keys are required; a missing one makes json-lib throw.
		ZoomRange range = new ZoomRange(jsonObject.getBoolean("active"));
		range.setUnit(jsonObject.getString("unit"));
		range.setMinZoom(jsonObject.getDouble("minZoom"));
		range.setMaxZoom(jsonObject.getDouble("maxZoom"));
		return range;
	}
	
	/**
	 * takes a {@link ZoomRange} and build the corresponding {@link JSONObject}
	 * @param range
	 * @return
	 */
	public static JSONObject createJSONObject(ZoomRange range) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("active", range.isActive());
		jsonObject.put("unit", range.getUnit());
		jsonObject.put("minZoom", range.getMinZoom());
		jsonObject.put("maxZoom", range.getMaxZoom());
		return jsonObject;
	}
	
	/**
	 * takes a {@link Config} and build the corresponding {@link JSONObject}
	 * @param config
	 * @return
	 */
	public static JSONObject createJSONObject(Config config) {
		// Only five fields are written; raw attributes are not.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("mapWidth", config.getMapWidth());
		jsonObject.put("mapHeight", config.getMapHeight());		
		jsonObject.put("unit", config.getUnit());
		jsonObject.put("srs", config.getSrs());		
		jsonObject.put("mimeType", config.getMimeType());
		return jsonObject;
	}
}

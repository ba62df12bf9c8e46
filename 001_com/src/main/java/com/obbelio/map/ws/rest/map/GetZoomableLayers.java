package com.obbelio.map.ws.rest.map;

import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.ws.MapFacade;
import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.rest.IBaseParams;
import com.obbelio.map.ws.rest.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves information of zoomable layers of a map workspace.
 * @see  com.obbelio.map.om.Workspace
 */
public class GetZoomableLayers extends Method {
	private static final Log log = LogFactory.getLog(GetZoomableLayers.class);
	private interface IParams extends IBaseParams {
		/**
		 * Name of the layer config file to use.
		 */
		public String layerConfig();
		/**
		 * The output format of the service: json, jsonp or xml.
		 * @default json
		 */
		public String output();
	}
	
	/**
	 * Only JSON is accepted as a return type, even though output documents jsonp and xml.
	 */
	public GetZoomableLayers() {
		super(RETURNTYPES_JSON, IParams.class);
	}
	
	@Override protected void execute(HttpServletRequest req, HttpServletResponse resp, ISerializer serializer) throws Exception {
		log.debug("GetZoomableLayers.execute()");
		IParams params = parse(req, IParams.class);
		try {
			// Map instance is looked up by key; failures here land in the catch below.
			MapWrapper mapWrapper = MapStore.getMapWrapper(params.mapInstanceKey());
			final Workspace workspace = mapWrapper.getWorkspace();
			// Static facade call, unlike the MapFacade.get() calls elsewhere; it gets both wrapper
			// and workspace.
			String result = MapFacade.getZoomableLayers(mapWrapper, workspace, serializer);
			print(resp, result, serializer.getContentType());
		} catch (Throwable e) {
			// Any Throwable is logged and rethrown wrapped in an Exception.
			log.error("", e);
			throw new Exception(e);
		}
	}

}

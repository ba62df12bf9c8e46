/*
 * Returns the extent of one layer of a map instance, selected by an integer layerId, with srs
 * passed through and possibly null. The MapWrapper is fetched from MapStore and handed to the
 * static MapFacade.getLayerExtent, and the serialized result is written with the serializer's
 * content type.
 */
package com.obbelio.map.ws.rest.map;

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

public class GetLayerExtent extends Method {

	private static final Log log = LogFactory
			.getLog(GetLayerExtent.class);

	public GetLayerExtent() {
		super(RETURNTYPES_JSON, IParams.class);
	}

	@Override
	protected void execute(HttpServletRequest request,
			HttpServletResponse response, ISerializer serializer)
			throws Exception {
		log.debug("GetLayerExtent.execute()");
		IParams params = parse(request, IParams.class);
		try {
			MapWrapper mapWrapper = MapStore
					.getMapWrapper(params.mapInstanceKey());
			String srs = params.srs();

			String result = MapFacade.getLayerExtent(mapWrapper,
					params.layerId(), srs, serializer);

			print(response, result, serializer.getContentType());
		} catch (Throwable e) {
			log.error("", e);
			throw new Exception(e);
		}
	}

	private interface IParams extends IBaseParams {

		String output();

		int layerId();

		String srs();
	}
}

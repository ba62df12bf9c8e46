/*
 * Returns the current extent of a map instance, serialized by the serializer passed in and written
 * with that serializer's content type.
 */
package com.obbelio.map.ws.rest.map;

import com.obbelio.map.ws.MapFacade;
import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.rest.IBaseParams;
import com.obbelio.map.ws.rest.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetBounds extends Method {

	public GetBounds() {
		super(RETURNTYPES_JSON_XML, IParams.class);
	}

	@Override
	protected void execute(HttpServletRequest request,
			HttpServletResponse response, ISerializer serializer)
			throws Exception {
		IParams params = parse(request, IParams.class);
		String mapInstanceKey = params.mapInstanceKey();

		String result = null;
		// With an srs parameter, the bounds are requested in that spatial reference system through
		// the three-argument overload; without one, the overload that takes no srs is used.
		if (params.srs() != null) {
			result = MapFacade.get().getBounds(mapInstanceKey, params.srs(),
					serializer);
		} else {
			result = MapFacade.get().getBounds(mapInstanceKey, serializer);
		}

		print(response, result, serializer.getContentType());

	}

	private interface IParams extends IBaseParams {

		String output();

		String srs();
	}
}

/*
 * Writes the centre of a map instance, computed and serialized by MapFacade.getCenter, using the
 * serializer's content type. Only mapInstanceKey is read by execute; output is declared in IParams
 * but not read here.
 */
package com.obbelio.map.ws.rest.map;

import com.obbelio.map.ws.MapFacade;
import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.rest.IBaseParams;
import com.obbelio.map.ws.rest.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetCenter extends Method {

	public GetCenter() {
		super(RETURNTYPES_JSON_NATIVE, IParams.class);
	}

	@Override
	protected void execute(HttpServletRequest request,
			HttpServletResponse response, ISerializer serializer)
			throws Exception {
		IParams params = parse(request, IParams.class);

		print(response, MapFacade.get().getCenter(params.mapInstanceKey(), serializer),
				serializer.getContentType());
	}

	private interface IParams extends IBaseParams {

		String output();
	}
}

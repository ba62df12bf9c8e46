/*
 * A REST method class whose constructor calls LayerFacade.getCentroid() without keeping the return
 * value. getCentoid returns a fixed string, and execute writes nothing to the response.
 */
package com.obbelio.map.ws.rest.layer;

import com.obbelio.map.ws.LayerFacade;
import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.rest.Method;
import com.obbelio.map.ws.rest.exceptions.RestException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetCentroid extends Method {

	private String centroid;

	public GetCentroid() {
		LayerFacade.get().getCentroid();
	}

	public String getCentoid() {

		return "test";
	}

	@Override
	protected void execute(HttpServletRequest request,
			HttpServletResponse response, ISerializer serializer)
			throws RestException, Exception {
	}

}

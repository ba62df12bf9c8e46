/*
 * Handles a REST centroid request by parsing the map instance key plus a layer id, column name and
 * value, then passing them to a new SOAP LayerService, whose getCentroid result is printed as
 * application/json.
 */
package com.obbelio.map.ws.rest.layer;

import com.obbelio.map.ws.LayerFacade;
import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.rest.IBaseParams;
import com.obbelio.map.ws.rest.Method;
import com.obbelio.map.ws.rest.exceptions.RestException;
import com.obbelio.requestHelpers.Required;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetCentroid extends Method {

	private String centroid;

	public GetCentroid() {
		super(RETURNTYPES_JSON, IParams.class);
		LayerFacade.get().getCentroid();
	}

	public String getCentoid() {

		return "test";
	}

	@Override
	protected void execute(HttpServletRequest request,
			HttpServletResponse response, ISerializer serializer)
			throws RestException, Exception {
		IParams params = parse(request, IParams.class);

		// The centroid of the first feature whose column holds the value, as the SOAP
		// LayerService computes it.
		print(response, new com.obbelio.map.ws.soap.LayerService().getCentroid(params.mapInstanceKey(),
				params.layerId(), params.columnName(), params.value()), "application/json");
	}

	private interface IParams extends IBaseParams {

		@Required
		String layerId();

		@Required
		String columnName();

		@Required
		String value();
	}

}

package com.obbelio.map.ws.rest.map;

import com.obbelio.map.ws.MapFacade;
import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.rest.IBaseParams;
import com.obbelio.map.ws.rest.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetZoom extends Method {

	private interface IParams extends IBaseParams {
		/**
		 * The distance unit of the returned zoom level.I.e. mi, km, deg, m or ft. Defaults to deg.
		 * @optional
		 */
		public String unit();	
		/**
		 *The output format of the service, JSON or XML
		 *@optional
		 */
		public String output();
	}

	public GetZoom(){
		super(RETURNTYPES_JSON_NATIVE, IParams.class);
	}

	@Override
	public String[] getReturnTypes() {
		return RETURNTYPES_JSON_NATIVE;	
	}

	@Override
	protected void execute(HttpServletRequest req, HttpServletResponse resp, ISerializer serializer) throws Exception {
		IParams params= parse(req, IParams.class);
		Object json;
		// Without a unit, the facade's unit-less overload picks the unit of the returned zoom.
		if (params.unit() != null) {
			json = MapFacade.get().getZoom(params.mapInstanceKey(), params.unit(), serializer);

		}
		else {
			json = MapFacade.get().getZoom(params.mapInstanceKey(), serializer);
		}
		// json is whatever the facade returns; it is printed with the serializer's content type.
		print(resp, json, serializer.getContentType());
	}
}

package com.obbelio.map.ws.rest.map;

import com.obbelio.map.ws.MapFacade;
import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.rest.IBaseParams;
import com.obbelio.map.ws.rest.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetSelectionDistance extends Method {

	private interface IParams extends IBaseParams {
		/**
		 * a list of distance units i.e. mi, km or ft
		 * @required
		 */
		public String unit();
		/**
		 * The distance you wish to check from the mouse click. Must be in the same unit of measurement as the unit parameter.
		 * @required
		 */
		public String m();
	}

	public GetSelectionDistance(){
		super(RETURNTYPES_JSON, IParams.class);
	}

	@Override
	public String[] getReturnTypes() {
		return RETURNTYPES_JSON;
	}

	@Override
	protected void execute(HttpServletRequest req, HttpServletResponse resp, ISerializer serializer) throws Exception {
		IParams params= parse(req, IParams.class);
		// unit and m are passed through as raw strings, together with the request locale; the
		// facade does the parsing and validation.
		print(resp, MapFacade.get().getSelectionDistance(params.mapInstanceKey(),params.unit(), params.m(),req.getLocale(),serializer), serializer.getContentType());
	}
}

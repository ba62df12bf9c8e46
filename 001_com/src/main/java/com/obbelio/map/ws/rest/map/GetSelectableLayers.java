/*
 * Returns the selectable layers of a map instance through SystemFacade, serialized as JSON or XML.
 */
package com.obbelio.map.ws.rest.map;

import com.obbelio.map.ws.SystemFacade;
import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.rest.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetSelectableLayers extends Method {

	/**
	 * Binds only mapInstanceKey; it does not extend IBaseParams.
	 */
	private interface IParams {
		/**
		 * Assigned Business ID.
		 * @required
		 */
		public String mapInstanceKey();
	}

	public GetSelectableLayers(){
		super(RETURNTYPES_JSON_XML, IParams.class);
	}

	/**
	 * Returns the same constant passed to the constructor, so both report JSON or XML.
	 */
	@Override
	public String[] getReturnTypes() {
		return RETURNTYPES_JSON_XML ;
	}

	@Override
	protected void execute(HttpServletRequest req, HttpServletResponse resp, ISerializer serializer) throws Exception {
		IParams params= parse(req, IParams.class);
		print(resp, SystemFacade.get().getSelectableLayers(params.mapInstanceKey(),serializer), serializer.getContentType());
	}
}

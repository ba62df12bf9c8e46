/*
 * Returns map information for a map instance key, serialized as JSON or XML by MapFacade.
 */
package com.obbelio.map.ws.rest.map;

import com.obbelio.map.ws.MapFacade;
import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.rest.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetMapInfo extends Method{

	/**
	 * Declares mapInstanceKey itself instead of extending IBaseParams; parse binds request
	 * parameters to these methods.
	 */
	private interface IParams {
		/**
		 * Assigned Business ID.
		 * @required
		 */
		public String mapInstanceKey();
		/** 
		 *  The output format of the service, JSON or XML
		 */
		public String output();
	}
	
	public GetMapInfo(){
		super(RETURNTYPES_JSON_XML, IParams.class);
	}
	
	@Override
	protected void execute(HttpServletRequest req, HttpServletResponse resp, ISerializer serializer) throws Exception {
		final IParams params = parse(req, IParams.class);
		// The same serializer produces the body and supplies its content type.
		print(resp, MapFacade.get().getMapInfo(params.mapInstanceKey(),serializer), serializer.getContentType());
	}
}

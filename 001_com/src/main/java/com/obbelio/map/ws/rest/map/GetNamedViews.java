/*
 * Returns the saved named views of a map instance, handing the lookup and serialization to
 * MapFacade and writing the result with the serializer's content type.
 */
package com.obbelio.map.ws.rest.map;

import com.obbelio.map.ws.MapFacade;
import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.rest.IBaseParams;
import com.obbelio.map.ws.rest.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Returns the list of saved views available.
 */
public class GetNamedViews extends Method {
	
	/**
	 * Adds nothing to IBaseParams; mapInstanceKey is the only parameter read.
	 */
	private interface IParams extends IBaseParams { }
	
	public GetNamedViews() {
		// Allows JSON or XML output.
		super(RETURNTYPES_JSON_XML, IParams.class);
	}

	@Override 
	protected void execute(HttpServletRequest req, HttpServletResponse resp, ISerializer serializer) throws Exception {
		IParams 	params= parse(req, IParams.class);
		String 		mapInstanceKey = params.mapInstanceKey();
		String 		namedViewsJson = MapFacade.get().getNamedViews(mapInstanceKey,serializer);
		print(resp, namedViewsJson, serializer.getContentType());
	}
}

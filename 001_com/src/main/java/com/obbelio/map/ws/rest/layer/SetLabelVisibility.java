/*
 * Sets whether the labels of one layer are shown on a map instance. It reuses the parameter
 * interface declared in SetVisible, so this call reads the same mapInstanceKey, layerId and
 * visible request values as the layer-visibility call.
 */
package com.obbelio.map.ws.rest.layer;

import com.obbelio.map.ws.LayerFacade;
import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.rest.Method;
import com.obbelio.map.ws.rest.exceptions.RestException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SetLabelVisibility extends Method {

	public SetLabelVisibility() {
		super(SetVisible.IParams.class);
	}

	@Override
	protected void execute(HttpServletRequest request,
			HttpServletResponse response, ISerializer serializer)
			throws RestException, Exception {

		SetVisible.IParams params = parse(request, SetVisible.IParams.class);

		LayerFacade.get().setLabelVisibility(params.mapInstanceKey(),
				params.layerId(), params.visible());
	}
}

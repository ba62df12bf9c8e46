/*
 * Shows or hides one layer of a map instance through LayerFacade. Its IParams interface, with
 * layerId and visible marked @Required, is also the parameter type of SetLabelVisibility, so
 * changing it changes both calls.
 */
package com.obbelio.map.ws.rest.layer;

import com.obbelio.map.ws.LayerFacade;
import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.rest.IBaseParams;
import com.obbelio.map.ws.rest.Method;
import com.obbelio.requestHelpers.Required;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SetVisible extends Method {

	public SetVisible() {
		super(IParams.class);
	}

	@Override
	protected void execute(HttpServletRequest request,
			HttpServletResponse response, ISerializer serializer)
			throws Exception {

		IParams params = parse(request, IParams.class);

		LayerFacade.get().setVisible(params.mapInstanceKey(),
				params.layerId(), params.visible());
	}

	interface IParams extends IBaseParams {

		@Required
		String layerId();

		@Required
		Boolean visible();
	}
}

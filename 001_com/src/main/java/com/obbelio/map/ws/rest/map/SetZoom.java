/*
 * Sets the zoom of a map instance through MapFacade and writes no response body. The zoom is
 * passed as a double in both cases. When a unit parameter is present, it selects the facade
 * overload that also takes a unit; otherwise the unit-less overload is called.
 */
package com.obbelio.map.ws.rest.map;

import com.obbelio.map.ws.MapFacade;
import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.rest.IBaseParams;
import com.obbelio.map.ws.rest.Method;
import com.obbelio.requestHelpers.Required;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SetZoom extends Method {

    public SetZoom() {
        super(IParams.class);
    }

    @Override
    protected void execute(HttpServletRequest request, HttpServletResponse response, ISerializer serializer)
            throws Exception {
        IParams params = parse(request, IParams.class);
        if (params.unit() != null)
            MapFacade.get().setZoom(params.mapInstanceKey(), params.zoom().doubleValue(), params.unit());
        else
            MapFacade.get().setZoom(params.mapInstanceKey(), params.zoom().doubleValue());
    }

    private interface IParams extends IBaseParams {

        @Required
        Double zoom();

        String unit();

    }

}

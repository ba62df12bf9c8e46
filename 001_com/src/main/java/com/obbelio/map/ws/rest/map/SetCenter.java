/*
 * Moves the center of a map instance to a given coordinate. The request is parsed into IParams,
 * and the point is read either from a JSON point string or from separate x, y and srs values
 * before being passed to MapFacade.
 */
package com.obbelio.map.ws.rest.map;

import com.obbelio.map.ws.MapFacade;
import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.io.JsonSerializer;
import com.obbelio.map.ws.rest.IBaseParams;
import com.obbelio.map.ws.rest.Method;
import com.obbelio.requestHelpers.Required;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

public class SetCenter extends Method {

    public SetCenter() {
        super(IParams.class);
    }

    @Override
    protected void execute(HttpServletRequest request, HttpServletResponse response, ISerializer serializer)
            throws Exception {
        IParams params = parse(request, IParams.class);
        double x;
        double y;
        String srs;
        // A supplied point string takes precedence, and its coordinates and reference system
        // replace the separate x, y and srs values.
        if (params.point() != null) {
            JsonSerializer j = JsonSerializer.get();
            JSONObject point = j.parsePoint(params.point());
            x = j.getX(point);
            y = j.getY(point);
            srs = j.getSrs(point);
        }
        else {
            x = params.x();
            y = params.y();
            srs = params.srs();
        }
        // The reference-system overload is used only when an srs is known.
        if (srs != null)
            MapFacade.get().setCenter(params.mapInstanceKey(), x, y, srs);
        else
            MapFacade.get().setCenter(params.mapInstanceKey(), x, y);
    }

    /**
     * Parameter names come from these accessor names.
     */
    private interface IParams extends IBaseParams {

        @Required
        Double x();

        @Required
        Double y();

        String srs();

        String point();

    }

}

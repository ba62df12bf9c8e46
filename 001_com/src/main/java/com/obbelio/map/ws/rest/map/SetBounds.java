/*
 * Sets the extent of a map instance through MapFacade and writes nothing to the response. The four
 * corner coordinates and the spatial reference come from one of two sources. A JSON bounds string,
 * parsed by JsonSerializer, is used when it is present. Otherwise separate request parameters are
 * used. The facade overload that takes an srs is called only when an srs was supplied.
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

public class SetBounds extends Method {

    public SetBounds() {
        super(IParams.class);
    }

    @Override
    protected void execute(HttpServletRequest request, HttpServletResponse response, ISerializer serializer)
            throws Exception {
        IParams params = parse(request, IParams.class);
        double xmin;
        double ymin;
        double xmax;
        double ymax;
        String srs;
        // When bounds is given, xmin, ymin, xmax, ymax and srs all come from the parsed JSON, and
        // the separate coordinate parameters are ignored.
        if (params.bounds() != null) {
            JsonSerializer j = JsonSerializer.get();
            JSONObject bounds = j.parseBounds(params.bounds());
            xmin = j.getXMin(bounds);
            ymin = j.getYMin(bounds);
            xmax = j.getXMax(bounds);
            ymax = j.getYMax(bounds);
            srs = j.getSrs(bounds);
        }
        else {
            // The Double parameter values are unboxed into the local doubles.
            xmin = params.xmin();
            ymin = params.ymin();
            xmax = params.xmax();
            ymax = params.ymax();
            srs = params.srs();
        }
        // A null srs, from either source, selects the overload without a spatial reference.
        if (srs != null)
            MapFacade.get().setBounds(params.mapInstanceKey(), xmin, ymin, xmax, ymax, srs);
        else
            MapFacade.get().setBounds(params.mapInstanceKey(), xmin, ymin, xmax, ymax);
    }

    /**
     * Names of the request parameters that parse reads; mapInstanceKey comes from IBaseParams.
     */
    private interface IParams extends IBaseParams {

        @Required
        Double xmin();

        @Required
        Double ymin();

        @Required
        Double xmax();

        @Required
        Double ymax();

        String srs();

        String bounds();

    }

}

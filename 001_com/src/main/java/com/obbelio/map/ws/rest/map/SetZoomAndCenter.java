/*
 * Sets the zoom and center of a map instance in one MapFacade call, then answers with the map's
 * resulting bounds, serialized as JSON or XML. The spatial reference and the unit are used only
 * together. If either is missing, both the update and the bounds lookup use the facade overloads
 * without them.
 */
package com.obbelio.map.ws.rest.map;

import com.obbelio.map.ws.MapFacade;
import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.rest.IBaseParams;
import com.obbelio.map.ws.rest.Method;
import com.obbelio.requestHelpers.Required;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SetZoomAndCenter extends Method {

    public SetZoomAndCenter() {
        // Declares JSON and XML as the return types, so the bounds are printed in one of those
        // formats.
        super(RETURNTYPES_JSON_XML, IParams.class);
    }

    @Override
    protected void execute(HttpServletRequest request, HttpServletResponse response, ISerializer serializer)
            throws Exception {
        IParams params = parse(request, IParams.class);
        String result = null;
        if (params.srs() != null && params.unit() != null) {
            MapFacade.get().setZoomAndCenter(params.mapInstanceKey(), params.zoom().doubleValue(),
                    params.centerX().doubleValue(), params.centerY().doubleValue(), params.srs(), params.unit());
            // srs2 names the spatial reference of the returned bounds; a null or empty value falls
            // back to srs, so srs=A with no srs2 returns the bounds in A.
            String srs2 = params.srs2();
            if (srs2 == null || srs2.equals(""))
                srs2 = params.srs();
            result = MapFacade.get().getBounds(params.mapInstanceKey(), srs2, serializer);
        }
        else {
            MapFacade.get().setZoomAndCenter(params.mapInstanceKey(), params.zoom().doubleValue(),
                    params.centerX().doubleValue(), params.centerY().doubleValue());
            // Without both srs and unit, the bounds are returned in the facade's default form.
            result = MapFacade.get().getBounds(params.mapInstanceKey(), serializer);
        }
        // The content type is taken from the serializer, so the header matches the format that
        // produced result.
        print(response, result, serializer.getContentType());
    }

    private interface IParams extends IBaseParams {

        @Required
        Double zoom();

        @Required
        Double centerX();

        @Required
        Double centerY();

        String srs();

        String srs2();

        String unit();

    }

}

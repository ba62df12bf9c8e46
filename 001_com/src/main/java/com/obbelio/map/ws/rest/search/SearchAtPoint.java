/*
 * Runs a search at a screen position on a map instance through SearchFacade and prints the
 * serialized result as JSON. The servlet entry point parses the parameters and delegates to a
 * second, protected execute overload that takes the map instance key separately. That overload
 * picks one of the searchAtPoint overloads based on the optional geometry type and search
 * configuration. It returns null without searching when the key or either mouse coordinate is
 * missing.
 */
package com.obbelio.map.ws.rest.search;

import com.obbelio.map.ws.SearchFacade;
import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.io.JsonSerializer;
import com.obbelio.map.ws.rest.IBaseParams;
import com.obbelio.map.ws.rest.Method;
import com.obbelio.requestHelpers.Required;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SearchAtPoint extends Method {

    private static Log log = LogFactory.getLog(SearchAtPoint.class);

    public SearchAtPoint() {
        super(RETURNTYPES_JSON, IParams.class);
    }

    @Override
    protected void execute(HttpServletRequest request, HttpServletResponse response, ISerializer serializer)
            throws Exception {
        IParams params = parse(request, IParams.class);
        // The key read from the parameters is passed explicitly, so the overload can also be
        // called with another key.
        String result = execute(params.mapInstanceKey(), params, serializer);
        // A null result, from a missing key or missing coordinates, leaves the response body
        // empty.
        if (result != null)
            print(response, result, serializer.getContentType());
    }

    /**
     * Returns the serialized search result, or null when no search ran.
     */
    protected String execute(String mapInstanceKey, IParams params, ISerializer serializer) throws Exception {
        String result = null;
        // An absent returnGeometryInfo means false; TRUE asks the facade to keep geometry info in
        // the results.
        boolean keepGeometryInfo = (params.returnGeometryInfo() != null) ? params.returnGeometryInfo().booleanValue() : false;
        // Geometry type and search config combine into four cases: both, type only, config only,
        // or neither. The search config string is parsed as JSON before the call, and the mouse
        // coordinates are passed as ints.
        if (mapInstanceKey != null && params.mouseX() != null && params.mouseY() != null)

            if (params.geometryType() != null)
                if (params.searchConfig() != null)
                    result = SearchFacade.get().searchAtPoint(mapInstanceKey, params.mouseX().intValue(), params.mouseY().intValue(), keepGeometryInfo,
                            JsonSerializer.get().parseSearchConfig(params.searchConfig()), params.geometryType().intValue(), serializer);
                else
                    result = SearchFacade.get().searchAtPoint(mapInstanceKey, params.mouseX().intValue(), params.mouseY().intValue(), keepGeometryInfo,
                            params.geometryType().intValue(), serializer);
            else if (params.searchConfig() != null)
                result = SearchFacade.get().searchAtPoint(mapInstanceKey, params.mouseX().intValue(), params.mouseY().intValue(), keepGeometryInfo,
                        JsonSerializer.get().parseSearchConfig(params.searchConfig()), serializer);
            else if (params.srs() != null)
                result = SearchFacade.get().searchAtPoint(mapInstanceKey, params.mouseX().intValue(), params.mouseY().intValue(), keepGeometryInfo, serializer);
            else
                result = SearchFacade.get().searchAtPoint(mapInstanceKey, params.mouseX().intValue(), params.mouseY().intValue(), keepGeometryInfo,
                        serializer);

        // Stays null when the key or either mouse coordinate is null.
        return result;
    }

    private interface IParams extends IBaseParams {

        @Required
        Integer mouseX();

        @Required
        Integer mouseY();

        @Required
        Boolean returnGeometryInfo();

        Integer geometryType();

        String searchConfig();

        String srs();

    }

}

/*
 * Creates a new map instance key for a workspace through MappingSessionFacade and prints it as the
 * response body. One of three overloads is chosen from the optional parameters: srs and unit
 * together, srs alone, or neither. A unit given without an srs is ignored.
 */
package com.obbelio.map.ws.rest.mappingSession;

import com.obbelio.map.ws.MappingSessionFacade;
import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.rest.Method;
import com.obbelio.requestHelpers.Required;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CreateMapInstanceKey extends Method {

    public CreateMapInstanceKey() {
        super(RETURNTYPES_NATIVE, IParams.class);
    }

    @Override
    protected void execute(HttpServletRequest request, HttpServletResponse response, ISerializer serializer)
            throws Exception {
        IParams params = parse(request, IParams.class);
        if (params.srs() != null && params.unit() != null)
            print(response, MappingSessionFacade.get().createMapInstanceKey(params.workspaceKey(), params.srs(), params.unit()),
                    serializer.getContentType());
        else if (params.srs() != null)
            print(response, MappingSessionFacade.get().createMapInstanceKey(params.workspaceKey(), params.srs()),
                    serializer.getContentType());
        else
            print(response, MappingSessionFacade.get().createMapInstanceKey(params.workspaceKey()), serializer.getContentType());
    }

    /**
     * Does not extend IBaseParams, so no mapInstanceKey is read here; the workspace key identifies
     * the target instead.
     */
    private interface IParams {

        /**
         * Required, because every overload needs the workspace key.
         */
        @Required
        String workspaceKey();

        String srs();

        String unit();

    }

}

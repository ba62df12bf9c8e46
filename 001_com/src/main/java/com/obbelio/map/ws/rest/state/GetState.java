/*
 * Returns a State object stored in the HTTP session under a client-supplied token. The object is
 * converted to JSON by EntityFactory and printed with the serializer's content type. Any exception
 * is logged and rethrown.
 */
package com.obbelio.map.ws.rest.state;

import com.obbelio.map.ws.entity.EntityFactory;
import com.obbelio.map.ws.entity.State;
import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.rest.Method;
import com.obbelio.requestHelpers.Required;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetState extends Method {

    private static final Log log = LogFactory.getLog(GetState.class);

    public GetState() {
        super(IParams.class);
    }

    @Override
    protected void execute(HttpServletRequest request, HttpServletResponse response, ISerializer serializer)
            throws Exception {
        try {
            IParams params = parse(request, IParams.class);
            // The token is used as the session attribute name, and the cast requires that whatever
            // is stored under it is a State.
            State state = (State) request.getSession().getAttribute(params.token());
            String stateString = EntityFactory.createJSONObject(state).toString();
            print(response, stateString, serializer.getContentType());
        }
        catch (Exception e) {
            // Logs with an empty message and the full stack trace, then rethrows the same
            // exception to the caller.
            log.error("", e);
            throw e;
        }
    }

    /**
     * Supplies the return types by override rather than through the constructor.
     */
    @Override
    public String[] getReturnTypes() {
        return RETURNTYPES_NATIVE;
    }

    private interface IParams {

        String mapInstanceKey();

        @Required
        String token();

    }

}

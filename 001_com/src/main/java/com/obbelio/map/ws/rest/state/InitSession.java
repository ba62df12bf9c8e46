/*
 * Answers every request with the line "ok" and reads no parameters; the IParams interface it
 * registers is empty. The native return types are reported through an override.
 */
package com.obbelio.map.ws.rest.state;

import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.rest.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InitSession extends Method {

    private static final Log log = LogFactory.getLog(InitSession.class);

    public InitSession() {
        super(IParams.class);
    }

    @Override
    protected void execute(HttpServletRequest request, HttpServletResponse response, ISerializer serializer)
            throws Exception {
        // println writes a line separator after the text.
        response.getWriter().println("ok");

    }

    @Override
    public String[] getReturnTypes() {
        return RETURNTYPES_NATIVE;
    }

    private interface IParams {

    }

}

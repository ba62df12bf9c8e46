/*
 * Parses the request into a parameter set with nothing beyond the IBaseParams members, and writes
 * nothing to the response. An exception from parsing is logged with its stack trace and rethrown.
 */
package com.obbelio.map.ws.rest.state;

import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.rest.IBaseParams;
import com.obbelio.map.ws.rest.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PutState extends Method {

    private static final Log log = LogFactory.getLog(PutState.class);

    public PutState() {
        super(IParams.class);
    }

    @Override
    protected void execute(HttpServletRequest request, HttpServletResponse response, ISerializer serializer)
            throws Exception {

        try {
            IParams params = parse(request, IParams.class);

        }
        catch (Exception e) {
            // Logged with an empty message, then rethrown unchanged so the caller still sees the
            // failure.
            log.error("", e);
            throw e;
        }

    }

    private interface IParams extends IBaseParams {

    }

}

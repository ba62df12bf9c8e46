/*
 * Routes a WMS request to the map or capabilities forward configured in the Struts mapping,
 * choosing by the REQUEST parameter. It returns a new ActionForward that carries the chosen
 * forward's path, redirect flag and context-relative flag, with no name.
 */
package com.obbelio.map.wms.out.struts;

import com.obbelio.map.wmsi.ParameterStrings;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ServerRedirect extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // Keys are upper-cased, so the lookup below finds REQUEST only if ParameterStrings.REQUEST
        // is itself upper case.
        Map<String, String> paramsMap = new HashMap<String, String>();
        for (Enumeration<String> parameterNames = request.getParameterNames(); parameterNames
                .hasMoreElements();) {
            String parameterName = parameterNames.nextElement();
            paramsMap.put(parameterName.toUpperCase(), request
                    .getParameter(parameterName));
        }

        String req = paramsMap.get(ParameterStrings.REQUEST);
        ActionForward forward = null;
        // Only "GetMap" in any case goes to the map forward; a missing or any other REQUEST goes
        // to capabilities.
        if (req != null && req.equalsIgnoreCase("GetMap")) // we get a map
        {
            forward = mapping.findForward(ParameterStrings.map);
        } else // assume it is GetCapabilites initially
        {
            forward = mapping.findForward(ParameterStrings.capabilities);
        }
        String path = forward.getPath();
        return new ActionForward(null, path, forward
                .getRedirect(), forward.getContextRelative());
    }

}

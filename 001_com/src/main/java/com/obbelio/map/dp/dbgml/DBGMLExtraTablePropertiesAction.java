/*
 * Handles the extra table-properties form by writing the four bounding-box column names chosen in
 * it into the connection Properties stored in the session, then forwards to the "default" mapping.
 */
package com.obbelio.map.dp.dbgml;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DBGMLExtraTablePropertiesAction extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        try {
          // The session's Properties is changed in place; a missing attribute or a null form value
          // causes a NullPointerException, which the catch below wraps in a ServletException.
          Properties properties = (Properties) request.getSession().getAttribute("dBconnectionProperties");
          DBGMLExtraTablePropertiesForm extraform = (DBGMLExtraTablePropertiesForm) form;
          properties.put("xMinColumn", extraform.getXmin());
          properties.put("yMinColumn", extraform.getYmin());
          properties.put("xMaxColumn", extraform.getXmax());
          properties.put("yMaxColumn", extraform.getYmax());
          return mapping.findForward("default");
        } catch (Exception exception) {
          throw new ServletException(exception);
        }
    }
}

/*
 * Saves the defaultId request parameter as the wms.in.default_server system property, records the
 * outcome through the operation logger, and redirects to the server list. A failure in setProperty
 * leaves a single global message in the session under the Struts error key and switches the query
 * value to fail.
 */
package com.obbelio.map.wms.in.struts;

import com.obbelio.map.log.OperationLogger;
import com.obbelio.map.server.SystemProperties;

import java.io.IOException;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.Globals;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Update a system property that specifies the default server to be shown.
 */
public class UpdateDefaultServer extends Action {

  /**
   * Perform the operation and prepare the forward.
   */
  public ActionForward execute(ActionMapping mapping, ActionForm form,
    HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException {

    // The id is stored as given, without parsing, so a missing parameter passes null to
    // setProperty.
    String id = request.getParameter("defaultId");
    Principal caller =
      (Principal) request.getSession().getAttribute("user.principal");
    // change default server in the system properties.
    SystemProperties sp  = new SystemProperties();
    boolean error_op = false;
    String error="ok";
    
    try {
      sp.setProperty("wms.in.default_server", id);
    }
    catch (Exception e) {
      // A fresh error list replaces anything already stored under the Struts error key.
      ActionErrors errors = new ActionErrors();
      errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(
          "error.update.default.wms.server"));
      // store the error in session
      request.getSession().setAttribute(Globals.ERROR_KEY, errors);
      error_op = true;
      error = "fail";
    }

    // Logging runs after the try/catch, so both outcomes are recorded.
    logOperation(caller, id, error_op);

    // redisplay the server list
    String path = mapping.findForward("/serverList").getPath();
// The second argument requests a redirect, and the query carries error=ok or error=fail.
return new ActionForward( path + "?error=" + error, true);
  }

  /**Logs update of default wms server*/
  private void logOperation(Principal principal, String id, boolean error){

    Map map = new HashMap();
    // Appending "" turns a missing id into the text "null" in the log map.
    map.put("id", id + "");
    
    OperationLogger ol = new OperationLogger();
    // The error flag is inverted into the success value, so a failed update logs "no".
    ol.log("UpdateDefaultWMSServer ", principal, (error) ? "no" : "yes", map);
  }
}

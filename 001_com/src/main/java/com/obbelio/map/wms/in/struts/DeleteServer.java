/*
 * Deletes the WMS server whose numeric id comes in the request, then redirects to the server list.
 * A missing or non-numeric id, a failed lookup and a failed delete all end in the single catch.
 * That catch stores one global message in the session under the Struts error key and switches the
 * result to fail. In both cases the outcome goes to the operation logger before the redirect is
 * built.
 */
package com.obbelio.map.wms.in.struts;

import com.obbelio.map.log.OperationLogger;
import com.obbelio.map.wms.in.WMSServer;
import com.obbelio.map.wms.in.WMSServerFactory;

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
 * Delete a WMS server.
 */
public class DeleteServer extends Action {

  /**
   * Perform the delete operation and prepare the forward
   */
  public ActionForward execute(ActionMapping mapping, ActionForm form,
    HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException {

    //retrieve the id of the server
    String id = request.getParameter("id");
    // The principal is only passed on to the operation log; no role is checked before deleting.
    Principal caller =
      (Principal) request.getSession().getAttribute("user.principal");

    //retrieve the forward
    String path = mapping.findForward("/serverList").getPath();
    boolean error_op = false;
    String error = "ok";

    try {
      // delete the server
      WMSServer server = WMSServerFactory.findServerByID(Integer.parseInt(id));
      server.delete();
    }
    catch (Exception e) {
      //Create an error message and mark error operation
      ActionErrors errors = new ActionErrors();
      errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(
        "error.delete.wms.server"));
      request.getSession().setAttribute(Globals.ERROR_KEY, errors);
      error_op = true;
      error = "fail";
    }
    // Logging runs after the try/catch, so failed deletes are recorded as well as successful ones.
    logOperation(caller, id, error_op);

    // The second argument requests a redirect, and the query ends in error=ok or error=fail.
    return new ActionForward( path +
      "?error=" + error, true);
  }

  /**Logs delete of a wms server*/
  private void logOperation(Principal principal, String id, boolean error){

    Map map = new HashMap();
    // Appending "" means a missing id is logged as the text "null" instead of a null value.
    map.put("id", id + "");
    OperationLogger ol = new OperationLogger();
    // The error flag is inverted into the success value, so a failed delete logs "no".
    ol.log("DeleteWMSServer ", principal, (error) ? "no" : "yes", map);
  }
}

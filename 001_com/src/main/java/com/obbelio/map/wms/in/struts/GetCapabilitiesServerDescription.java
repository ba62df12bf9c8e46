/*
 * Loads or creates a WMS server object, points it at the URL from the request, and refreshes its
 * description from the server's capabilities. It then redirects to the server description page.
 * With an id, the stored server is looked up and its URL is replaced; without one, a new server is
 * built from the URL. A WMSException's message becomes the message key, and any other failure uses
 * the generic exception key.
 */
package com.obbelio.map.wms.in.struts;

import com.obbelio.map.wms.in.WMSException;
import com.obbelio.map.wms.in.WMSServer;
import com.obbelio.map.wms.in.WMSServerFactory;
import com.obbelio.map.wms.in.WMSString;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.Globals;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Get Capabilities from the server.
 */
public class GetCapabilitiesServerDescription extends Action {

  private static final Log log = LogFactory
      .getLog(GetCapabilitiesServerDescription.class);

  /**
   * Get Capabilities from the server and go to the server description page.
   */
  public ActionForward execute(ActionMapping mapping, ActionForm form, 
      HttpServletRequest request,HttpServletResponse response) 
          throws IOException, ServletException {

    String id = request.getParameter("id");
    
    // retrieve the forward
    String path = mapping.findForward("/serverDescription").getPath();

    ActionErrors errors = new ActionErrors();

    boolean error_op = false;
    String error = "ok";
    WMSServer server = null;

    try {
      String url = request.getParameter("url");
      // A missing url parameter makes trim throw a NullPointerException, which falls to the
      // generic catch below.
      url = url.trim();
      if (id != null) {
        server = WMSServerFactory.findServerByID(Integer.parseInt(id));
        server.setUrl(url);
      }
      else {
        server = WMSServerFactory.create(url);
      }
      // This runs for both the lookup and the create path, so a bad URL can also fail here.
      server.updateWithCapabilitiesServerDescription();
    }
    catch (WMSException e) {
      log.error("", e);
      errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(
          e.getMessage()));
    }
    catch (Exception e) {
      log.error("", e);
      errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(
          WMSString.EXCEPTION));
    }
  
    // Only a non-empty error list sets the session error and switches the query value to fail.
    if (errors.size() > 0) {
      request.getSession().setAttribute(Globals.ERROR_KEY, errors);
      error_op = true;
      error="fail";
    }
  
    //put the wms server in the session
    request.getSession().setAttribute("wmsServer", server);

    path += "?error=" + error;
    // The id is echoed only for an existing server; for example, id 7 on failure gives
    // ?error=fail&id=7.
    if(id != null){
      path += "&id=" +id;    
    }
    return new ActionForward(path, true);
  }
}

/*
 * Fetches the capabilities document of a new or existing WMS server, stores it in the session with
 * a capability type label and the server URL, then chooses one of three forwards. Without the
 * action parameter, the detail display path is used for both success and failure,
 * context-relative. With it, success appends root, folder and locale to that path, and failure
 * switches to the error forward with the same values; neither of these is context-relative. Every
 * exception becomes a global message under the Struts error key.
 */
package com.obbelio.map.wms.in.struts;

import com.obbelio.map.wms.in.WMSException;
import com.obbelio.map.wms.in.WMSServer;
import com.obbelio.map.wms.in.WMSServerFactory;
import com.obbelio.map.wms.in.WMSString;

import java.io.IOException;
import java.io.StringWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.Globals;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.w3c.dom.Document;

/**
 * Retrieve the capabilities of a WMS server.
 */
public class GetServerDetail extends Action {

  private static final Log log = LogFactory.getLog(GetServerDetail.class);
    
  /**
   *  Get the capabilities of the server and store them in the session
   *  for the subsequent pages.
   */
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    
    String id = request.getParameter("id");
    String action = request.getParameter("action");
    String root = request.getParameter("root");
    String folder = request.getParameter("folder");
    String locale = request.getParameter("locale");
    String error = "ok" ;
    
    // retrieve the forward
    String path = mapping.findForward("/serverDetailDisplay").getPath();

    ActionErrors errors = new ActionErrors();
    // error is still "ok" at this point, so this base path is kept only on success; both failure
    // branches rebuild the path.
    path += "?error=" + error;
    boolean contextRelative = true;

    Document doc = null;
    try {
      // remove the import form if it was in the session. 
      request.getSession().removeAttribute("addWMSTable");
      String url = request.getParameter("url");
      WMSServer server = null;
      // Without an id, a server is created from url. With one, the stored server is loaded, and
      // its URL is replaced only when url is given.
      if (id == null) {
        server = WMSServerFactory.create(url);
      }
      else {
        //modification
        server = WMSServerFactory.findServerByID(Integer.parseInt(id));
        if (url != null){
          server.setUrl(url);
        }
      }

      //get the capabilities as a DOM document.
      doc = server.getCapabilities();
      // WMT_MS_Capabilities is the default label. It changes only when the serialized text
      // contains wms_capabilities.
      String capabilityType = "WMT_MS_Capabilities";
      
      StringWriter sw = new StringWriter();
      TransformerFactory.newInstance().newTransformer().transform(
          new DOMSource(doc), new StreamResult(sw));
      
      // The match is case-insensitive and covers the whole text, not just the root element name.
      if (sw.toString().toLowerCase().contains("wms_capabilities")) {
        capabilityType ="WMS_Capabilities";
      }
      request.getSession().setAttribute("capabilityType", capabilityType);
      // The same serialized text is reused for debug output, so the document is serialized only
      // once.
      if (log.isDebugEnabled()){
        log.debug(sw.toString());
      }
      request.getSession().setAttribute("dom_capabilities", doc);
      request.getSession().setAttribute("serverURL", server.getUrl());
     
    } catch (WMSException e) {
      errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(e.getMessage()));
    } catch (Exception e) {
      errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(WMSString.EXCEPTION));
    }
    
    if (errors.size() > 0) {
      request.getSession().setAttribute(Globals.ERROR_KEY, errors);
      error = "fail";
      // Without an action, the path is rebuilt from the same forward so that it carries error=fail
      // instead of error=ok.
      if(action == null){
        path = mapping.findForward("/serverDetailDisplay").getPath();
        path += "?error=" + error;
        contextRelative = true;
      }else{
        // With an action, the failure goes to the error forward and carries the caller's root,
        // folder and locale back.
        path = mapping.findForward("/error").getPath();
        path += "?root=" + root + "&folder=" + folder+ "&locale=" + locale + "&error="
        + error;
        contextRelative = false;
      }
    }
   // On success with an action, the context follows the existing error=ok, as in
   // ...?error=ok&root=r&folder=f&locale=fr.
   if (action != null && errors.size() == 0){
      path += "&root=" + root + "&folder=" + folder + "&locale=" + locale;
      contextRelative = false;
    }
    // The third argument requests a redirect, and contextRelative decides whether the path is read
    // relative to the application context.
    return new ActionForward(this.getClass().getName(), path, true, contextRelative);
  }
}

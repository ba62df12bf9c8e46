package com.obbelio.map.wms.in.struts;

import com.obbelio.map.om.WMSTableServer;
import com.obbelio.map.wms.in.WMSString;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.w3c.dom.Document;

/**
 * Create a form to create a table from a WMS server.
 */
public class CreateWMSTableForm extends Action {

  public ActionForward execute(ActionMapping mapping, ActionForm form,
    HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException {


    // create a form to store the table
    WMSTableForm wmsForm = new WMSTableForm();
    Locale locale = (Locale) request.getSession().getAttribute(
      "preferredLocale");

    // fill the table structure with the dom capabilities
    Document capabilities =
      (Document) request.getSession().getAttribute(
        WMSString.DOM_CAPABILITIES);
    WMSTableServer wmsTableServer = new WMSTableServer(capabilities);

    // compute the base href of the application
    wmsTableServer.getMetadata().add("basehref",
      request.getScheme() + "://" + request.getHeader("HOST") +
        request.getContextPath() + "/");

    // initialize the form properties
    wmsForm.setTable(wmsTableServer);
    wmsForm.setLocale(locale);
    wmsForm.setEditable(false);

    // set the server url in the form from the session
    String serverURL =
      (String) request.getSession().getAttribute("serverURL");
    if (serverURL != null) {
      wmsForm.setServerURL(serverURL);
    }

    // store the form in the session
    request.getSession().setAttribute("addWMSTable", wmsForm);

    // retrieve the forward
    String path = mapping.findForward("/default").getPath();

    //attach parameters to return if there was an error
    String error = request.getParameter("error");
    String root = request.getParameter("root");
    String folder = request.getParameter("folder");
    String loc = request.getParameter("locale");

    path += "?root=" + root + "&folder=" + folder + "&locale=" + loc +
      "&error=" + error;
    return new ActionForward(this.getClass().getName(), path,
      false, true);
  }
}

/*
 * Sends the user to the upload form by redirect, passing the wizard frame JSP and the map instance
 * key when the request has one. The static getLocalizedPage resolves a path for the session's
 * preferred locale through LocaleUtil, under the servlet's real root folder.
 */
package com.obbelio.map.tools.joindata.struts;

import com.obbelio.servlets.LocaleUtil;

import java.security.Principal;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class GotoWizardPublishData extends Action {


  public ActionForward execute(ActionMapping mapping, ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response) throws
      ServletException {

    Principal caller = (Principal) request.getSession().getAttribute(
        "user.principal");

    String error = "ok";
    request.getSession();
    Exception exception = null;

    String frame = "/ui/custom/Wizard.jsp";
    String mapInstanceKey = request.getParameter("mapInstanceKey");

    String page = "/app/db.imprt./UploadForm";
     // For example, mapInstanceKey "m1" gives
     // "/app/db.imprt./UploadForm?frame=/ui/custom/Wizard.jsp&mapInstanceKey=m1"; without the
     // parameter, that suffix is left off.
     String uri = (page) + "?" +
        "frame=" + frame + (mapInstanceKey == null ? "" :
                            ("&mapInstanceKey=" + mapInstanceKey));

    ActionForward forward = new ActionForward(uri,
                                              true /*redirect*/);
    // The target is resolved against the application root rather than the Struts module.
    forward.setContextRelative(true);
    return forward;

  }

  public static String getLocalizedPage(HttpServlet servlet, String path,
                                        HttpServletRequest request) {
    Locale locale = (Locale) request.getSession().getAttribute("preferredLocale");
    String contextPath = servlet.getServletContext().getRealPath("/");
    return LocaleUtil.find(locale, contextPath, path);
  }

}

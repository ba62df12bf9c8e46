/*
 * Prepares a map instance for the classic navigator and forwards to its view. A MapWrapper is
 * either created in MapStore or looked up by key, and every request parameter is copied into it as
 * an attribute. Locale and navigator flags are then set, and a MapConfig built from the wrapper's
 * size goes into the session. Failures in that setup abort the request. Failures in the initial
 * view command that follows are only logged. The map instance key is passed on through a request
 * attribute and, for redirects, the query string.
 */
package com.obbelio.map.navigator;

import com.obbelio.jsptags.SetLocaleTag;
import com.obbelio.map.navigator.wsnav.MapConfig;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.server.InitialViewCommand;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.ServerProtocolString;

import java.io.IOException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class InitMapAction extends Action implements ServerProtocolString {

  private static Log log = LogFactory.getLog(InitMapAction.class);
  
  static String webXMLImageAlias = null;
  static String webXMLJavaScriptAlias = null;

  public ActionForward execute(
      ActionMapping mapping, 
      ActionForm form, 
      HttpServletRequest request, 
      HttpServletResponse response) 
  throws ServletException, IOException {

    Principal caller = (Principal)request.getSession().getAttribute("user.principal");

    String baseHREF = request.getScheme() + "://" + 
      request.getHeader("HOST") + 
      request.getContextPath() + "/";

    // A float window key set as a request attribute wins over the mapInstanceKey parameter.
    String mapInstanceKey = (String)request.getAttribute("floatWindowMapInstanceKey");
    if (mapInstanceKey == null) {
      mapInstanceKey = request.getParameter("mapInstanceKey");
    }
    String workspaceKey = request.getParameter("workspaceKey");
    String template = request.getParameter("template");


    MapWrapper mapWrapper = null;

    // Make sure a session exists.
    request.getSession();

    // Initialize the locale.
    SetLocaleTag.processLocale(request);

    // Verify workspaceKey and mapInstanceKey.
    if (mapInstanceKey != null && workspaceKey != null) {
      throw new ServletException("ui.custom.navigator.js.embed.error.param.bothKey");
    }

    try {

      if (mapInstanceKey == null) {
        mapInstanceKey = (String)request.getAttribute("mapInstanceKey");
      }

      // No key from any source means a fresh wrapper: its key comes from the created object's
      // toString, and its workspace is built from the workspaceKey parameter.
      if (mapInstanceKey == null) {

        // créer un nouveau mapWrapper

        mapInstanceKey = MapStore.createMapWrapper(request.getSession()).toString();
        request.setAttribute("mapInstanceKey", mapInstanceKey);
        mapWrapper = MapStore.getMapWrapper(mapInstanceKey, request.getSession());

        // Set parameters in mapWrapper.
        setMapWrapperParam(request, mapWrapper);

        // Set workspace in mapWrapper.
        mapWrapper.setWorkspace(ServerWorkspaceFactory.create(workspaceKey));

      } else {

        mapWrapper = MapStore.getMapWrapper(mapInstanceKey, request.getSession());

        // Set parameters in mapWrapper.
        setMapWrapperParam(request, mapWrapper);

        // On conserve le mapInstanceKey dans le mapWrapper
        mapWrapper.setAttribute("mapInstanceKey", mapInstanceKey);
      }

      // Initialize default locale from user's preference
      Locale locale = (Locale)mapWrapper.getAttribute("preferredLocale");
      // The session's preferred locale is used only when the wrapper has none, and it is stored
      // even when that is null too.
      if (locale == null) {
        locale = (Locale)request.getSession().getAttribute("preferredLocale");
        mapWrapper.setAttribute("preferredLocale", locale);
      }

      mapWrapper.setAttribute("runtime classic navigator", "true");
      mapWrapper.getWorkspace().setProperty("tool.com.obbelio.map.tools.floatwindow.client.FloatMapToolInfo.use", "0");


      // The workspaceKey passed here is the request parameter, so it is null when an existing map
      // instance was reused.
      MapConfig mapConfig = MapConfig.create(workspaceKey, mapInstanceKey, mapWrapper.getMapWidth(), mapWrapper.getMapHeight(), locale, null, caller);

      if (template != null) {
        mapConfig.setTemplateName(template);
      }

      // One MapConfig per session: each call replaces the one stored by the previous call.
      request.getSession().setAttribute("mapConfig", mapConfig);

    } catch (Exception e) {
      throw new ServletException(e);
    }

    // prendre en compte les cartes initiales
    try {

      InitialViewCommand ivc = new InitialViewCommand();
      ivc.setRequest(request);
      ivc.setMapWrapper(mapWrapper);
      ivc.execute();

    } catch(Exception e) {
      // Errors here are only logged, so the page still loads without the initial maps.
      log.error("", e);
    }


    servlet.getServletConfig().getServletContext();
    request.setAttribute("mapInstanceKey", mapInstanceKey);
    ActionForward af = mapping.findForward("default");
    String path = af.getPath();

    if (af.getRedirect()) {
      // A redirect loses request attributes, so the key also travels in the query string, e.g.
      // "/map.jsp?mapInstanceKey=42".
      path += "?mapInstanceKey=" + mapInstanceKey;
    }

    // Force close the TCP connection.
    response.setHeader("Connection", "close");

    return new ActionForward(path, af.getRedirect());
  }

  /**
   * Copies each request parameter name with its first value into the wrapper, replacing any
   * attribute of the same name.
   */
  void setMapWrapperParam(HttpServletRequest request, MapWrapper mapWrapper) {
    Enumeration en = request.getParameterNames();
    while (en.hasMoreElements()) {
      String paramKey = (String)en.nextElement();
      mapWrapper.setAttribute(paramKey, request.getParameter(paramKey));
    }
  }
  
}

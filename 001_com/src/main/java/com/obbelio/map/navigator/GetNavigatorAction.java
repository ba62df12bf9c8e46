/*
 * Decides whether an embedded map request may go to its default view or must first go to login. A
 * workspace key is taken either from a map instance held in MapStore or straight from the
 * workspaceKey parameter. That key is checked against the workspace ACL, and the chosen forward
 * becomes a redirect that carries the original query string.
 */
package com.obbelio.map.navigator;

import com.obbelio.acl.AclFactory;
import com.obbelio.acl.PrincipalImpl;
import com.obbelio.jsptags.SetLocaleTag;
import com.obbelio.map.auth.UnauthorizedException;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.security.Permissions;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.ServerProtocolString;
import com.obbelio.util.StringUtil;

import java.security.Principal;
import java.security.acl.Acl;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class GetNavigatorAction extends Action implements ServerProtocolString {

public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws ServletException {

  String workspaceKey = null;
  HttpSession session = request.getSession();
  Principal principal = (Principal)session.getAttribute("user.principal");
  if (principal == null) {
    // Only the session attribute gets the anonymous principal; the local principal stays null for
    // the rest of this request.
    session.setAttribute("user.principal", PrincipalImpl.EMBED_MAP_ANONYMOUS_USER);
  }

  
  // Initialize the locale.
  SetLocaleTag.processLocale(request);

  String mapInstanceKey = request.getParameter("mapInstanceKey");
  boolean notAuthorized = false;
  
  // A mapInstanceKey parameter takes priority; the workspaceKey parameter is read only when it is
  // absent.
  if (request.getParameter("mapInstanceKey") != null) {

      // Verify existence of mapInstanceKey:
      try {
        MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey, request.getSession());
        Workspace workspace = mapWrapper.getWorkspace();
        workspaceKey = workspace.getKey();
      } catch (UnauthorizedException e) {
        // An UnauthorizedException is not fatal here; it only flags the request so the permission
        // check below returns false.
        notAuthorized = true;
        // utiliser le mapInstanceKey quand même pour obtenir la clé du workspace
        try {
          // A second lookup without the session still yields the workspace key; any failure there
          // aborts the request as a ServletException.
          MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey, null);
          Workspace workspace = mapWrapper.getWorkspace();
          workspaceKey = workspace.getKey();
        } catch(Exception ex) {
          throw new ServletException(ex);
        }
      }
  } else {
    
    workspaceKey = request.getParameter("workspaceKey");
    
  }

  String path;

  if (checkViewPermission(workspaceKey, principal, notAuthorized)) {
    path = mapping.findForward("default").getPath();
  } else {
    // The login context and the original query string are kept in the session before the redirect
    // to the login forward.
    request.getSession().setAttribute("session.login.context", "embed");
    request.getSession().setAttribute("session.login.queryString", request.getQueryString());
    path = mapping.findForward("login").getPath();
  }

  if (request.getQueryString() != null) {
    // The query string is appended to either forward, e.g. a path "/nav.do" with
    // "mapInstanceKey=abc" becomes "/nav.do?mapInstanceKey=abc".
    path += "?"+request.getQueryString();
  }
  return new ActionForward(path, true);

  }

  /**
   * Returns true when no workspace key is known. Returns false as soon as notAuthorized is set;
   * the ACL stays null then, and the short-circuit keeps it from being used. Otherwise it loads
   * the ACL for the decoded workspace key and grants access when the anonymous embed user or the
   * caller has VIEW.
   */
  public boolean checkViewPermission(String workspaceKey, Principal caller, boolean notAuthorized) {
  
      if (workspaceKey == null) {
  return true;
      }
  
      Acl acl = null;
  
      if (! notAuthorized) {
        acl = AclFactory.get(StatsDataSource.getDataSource(), "'pnsProjectsAcl'", "workspaceKey", StringUtil.decode(workspaceKey));
      }
  
      // Visible si l'utilisateur anonyme ou l'appelant a le droit de lecture
      return (! notAuthorized) && (acl.checkPermission(PrincipalImpl.EMBED_MAP_ANONYMOUS_USER, Permissions.VIEW) || acl.checkPermission(caller, Permissions.VIEW));
  }

}

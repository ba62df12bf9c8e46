/*
 * Follows a hotlink URL for the browser after checking it against the links stored in the session,
 * records an operations-log entry, then redirects there. Every path returns null, so Struts
 * forwards nowhere and the response is either the 403 error or the redirect. Any exception is
 * rethrown as a ServletException.
 */
package com.obbelio.map.tools.hotlink;

import com.obbelio.map.log.Constants;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.util.StringUtil;

import java.io.IOException;
import java.security.Principal;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class HotlinkProxyAction extends Action implements Constants {

  /**
   * Shared logger named "operations", not tied to this class, which receives one info entry for
   * each followed link.
   */
  private static Logger operationsLogger = Logger.getLogger("operations");

  public ActionForward execute(
      ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response)
      throws IOException, ServletException {

    try {

      String mapInstanceKey = request.getParameter("mapInstanceKey");
      // Used only to reach the workspace whose key goes into the log entry.
      MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey, request.getSession());

      String url = request.getParameter("url");
      // Only a link that the hotlink search found for this session is followed
      Set links = (Set) request.getSession().getAttribute("com.obbelio.map.tools.hotlink.links");
      // A missing set, meaning no links were stored for this session, and an unknown URL are both
      // refused with 403 before anything is logged.
      if (links == null || !links.contains(url)) {
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
        return null;
      }

      // Log the hotlink link
      String workspaceKey = StringUtil.decode(mapWrapper.getWorkspace().getKey());
      Principal principal = (Principal) request.getSession().getAttribute("user.principal");

      String s = "<Desc>ViewHotlink</Desc>"
        + "<Caller>" + principal.getName() + "</Caller>"
        + "<Project>" + workspaceKey + "</Project>"
        + "<URL>" + url + "</URL>"
        + "<RemoteAddress>" + request.getRemoteAddr() + "</RemoteAddress>"
        + "<RemoteUser>" + request.getRemoteUser() + "</RemoteUser>"
        + "<HostName>" + request.getHeader("HOST") + "</HostName>"
        + "<Referer>" + request.getHeader("REFERER") + "</Referer>";

      operationsLogger.info(s);

      // Redirect to the hotlink link
      response.sendRedirect(url);

      return null;
    }
    catch (Exception e) {

      throw new ServletException(e);

    }
  }
}

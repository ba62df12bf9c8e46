package com.obbelio.map.auth;

import com.obbelio.map.log.Constants;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.ServerProtocolString;

import java.security.Principal;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class InitNavigatorLogoutAction extends Action implements Constants, ServerProtocolString {
    //log for log4j
    private Logger log4jLogger = Logger.getLogger("operations");

	//
	// Overridden methods
	//
	public ActionForward execute(ActionMapping mapping,
								 ActionForm form,
								 HttpServletRequest request,
								 HttpServletResponse response)
			throws ServletException {

		//get mapInstanceKey, and use it for recover the workspaceKey
		String mapInstanceKey = request.getParameter("mapInstanceKey");
		Principal principal = (Principal) request.getSession().getAttribute("user.principal");
		//*** get the mapWrapper
		MapWrapper mapWrapper = null;

		try {
			mapWrapper = MapStore.getMapWrapper(mapInstanceKey, request.getSession());
		} catch (UnauthorizedException e) {
			throw new ServletException(e);
		}

		String workspaceKey = mapWrapper.getWorkspace().getKey();

		Locale locale = (Locale) request.getSession().getAttribute("preferredLocale");

		String queryString = (String) request.getSession().getAttribute("session.login.queryString");

		//clear the session and logout the session and disconnect
		request.getSession().invalidate();
		
		request.getSession().setAttribute("preferredLocale", locale);
		request.getSession().setAttribute("org.apache.struts.action.LOCALE", locale);

		// the end of the session released the map: the new session keeps it for the next login,
		// which goes back to it (GetQueryStringForLoginAction)
		try {
			MapStore.register(mapInstanceKey, mapWrapper, request.getSession());
		} catch (Exception e) {
			throw new ServletException(e);
		}

 		// Send to jsp to display a form to get url to login again
		String path = mapping.findForward("default").getPath();
		path = path + "?workspaceKey=" + workspaceKey;
		ActionForward actionForward = new ActionForward(path, true);

		request.getSession().setAttribute("session.login.context", "embed");

		request.getSession().setAttribute("session.login.context", "embed");
		request.getSession().setAttribute("session.login.queryString", request.getQueryString());

		log(request, principal);

		return actionForward;
	}

    /**
     * write trace (like login)
     */
    private void log(HttpServletRequest request, Principal _caller) {
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("<Desc>Logout embed </Desc>");
        logBuilder.append("<Caller>").append(_caller).append("</Caller>");
        logBuilder.append("<RemoteAddress>").append(request.getRemoteAddr()).append("</RemoteAddress>");
        logBuilder.append("<RemoteUser>").append(request.getRemoteUser()).append("</RemoteUser>");
        logBuilder.append("<HostName>").append(request.getHeader("HOST")).append("</HostName>");
        logBuilder.append("<Referer>").append(request.getHeader("REFERER")).append("</Referer>");
        log4jLogger.info(logBuilder.toString());
    }
}

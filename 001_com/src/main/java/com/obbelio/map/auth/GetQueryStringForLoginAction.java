/*
 * Picks the page to open after authentication, from the query string saved in the session under
 * "session.login.queryString". For a mapInstanceKey, it checks whether the authenticated principal
 * can open that map. If so, it redirects to "default" with the same query string. If not, it
 * rebinds the wrapper to a fresh session, sets error flags and redirects to "loginFailed". A
 * workspaceKey redirects to "byWorkspaceKey"; any other query string throws.
 */
package com.obbelio.map.auth;

import com.obbelio.map.security.Profile;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;

import java.security.Principal;
import java.sql.SQLException;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class GetQueryStringForLoginAction extends Action {

	private static Log log = LogFactory.getLog(GetQueryStringForLoginAction.class);

   /* (non-Javadoc)

    * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)

    */
   public ActionForward execute(ActionMapping mapping,
					ActionForm form,
					HttpServletRequest _request,
					HttpServletResponse response)
		throws ServletException {

		// This attribute must be set: indexOf is called on it below without a null check.
		String queryString = (String)_request.getSession().getAttribute("session.login.queryString");
		boolean canSeeProject = true;
		boolean expired = false;
		String context = (String)_request.getSession().getAttribute("session.login.context");

		MapWrapper mapWrapper = null;

		if (queryString.indexOf("mapInstanceKey") != -1) {
			String mapInstanceKey = null;
			// Example: "?mapInstanceKey=abc&x=1" gives the tokens "mapInstanceKey=abc" and "x=1",
			// so the key is "abc". If several tokens match, the last one wins.
			StringTokenizer st = new StringTokenizer(queryString, "?&");
			while(st.hasMoreTokens()) {
				String token = st.nextToken();
				if (token.indexOf("mapInstanceKey") != -1) {
					mapInstanceKey = token.substring(token.indexOf("=")+1);
				}
			}

			Principal principal = _request.getUserPrincipal();
			String login = principal.getName();
			Profile profile = null;
			try {
				profile = Profile.findByLogin(login);
			} catch (SQLException e) {
				log.error("", e);
				throw new ServletException(e);
			}

			expired = profile.isPasswordExpired();
			if (expired) {
				canSeeProject = false;
			}

			try {
				mapWrapper = MapStore.getMapWrapper(mapInstanceKey, _request.getSession());
				// After a successful lookup an expired password does not on its own lead to
				// loginFailed; expired only matters when the lookup fails.
				canSeeProject = true;
			}
			catch (UnauthorizedException unauthorizedException) {
				canSeeProject = false;
			}

			// The principal cannot see the project: rebind the map wrapper to a fresh session
			if (!canSeeProject) {
				try {
					// Here the wrapper is fetched by key alone, without the session check used
					// just above.
					mapWrapper = MapStore.getMapWrapper(mapInstanceKey);

					//clear old session
					_request.getSession().invalidate();

					//bind the map wrapper to the new session
					bindMapWrapperToSession(mapInstanceKey, mapWrapper, _request.getSession());
				}
				catch (Exception e) {
					throw new ServletException(e);
				}
			}

			ActionForward actionForward;

			if(canSeeProject) {
				String path = mapping.findForward("default").getPath() + "?" + queryString;
				actionForward = new ActionForward(path, true);
			}
			else {
				// The "embed" context makes the next login lookups use the embed entries.
				_request.getSession().setAttribute("session.login.context", "embed");

				if(expired) {
					_request.getSession().setAttribute("expired", "expired");
				}
				_request.getSession().setAttribute("errorCode", "cantSeeProject");

				String path = mapping.findForward("error").getPath() + "?" + queryString;
				// The original query string goes along, so the next login can reach the same map.
				path = mapping.findForward("loginFailed").getPath() + "?" + queryString;
				actionForward = new ActionForward(path, true);
			}

			return actionForward;
		}
		else if (queryString.indexOf("workspaceKey") != -1) {
			// Appending "&" lets a key at the end be found: "a=1&workspaceKey=W7" becomes
			// "a=1&workspaceKey=W7&", which gives "W7".
			String path = mapping.findForward("byWorkspaceKey").getPath()+"?workspaceKey="+
				StringUtils.substringBetween(queryString + "&", "workspaceKey=", "&");
			return new ActionForward(path, true);
		}
		else {
			throw new ServletException("no mapInstanceKey ?");
		}
	}

	private void bindMapWrapperToSession(String mapInstanceKey, MapWrapper mapWrapper, HttpSession _session)
			throws Exception {

		MapStore.register(mapInstanceKey, mapWrapper, _session);
	}
}

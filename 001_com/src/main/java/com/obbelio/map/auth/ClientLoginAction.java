/*
 * Switches the current session to the embedded anonymous principal while keeping what is needed to
 * come back to it, then redirects to the "login" forward. It backs up the requested map wrapper
 * and the current principal, and collects every map wrapper this principal may read. It then
 * invalidates the session and rebuilds a new one from the copied attributes and re-registered
 * wrappers. The submitted credentials and the "tool" login context are left in the new session for
 * the login step. If login fails, ResolveErrorPage uses that context to restore
 * "user.principal.backup".
 */
package com.obbelio.map.auth;

import com.obbelio.acl.PrincipalImpl;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.ServerProtocolString;

import java.security.Principal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ClientLoginAction
	extends Action
	implements ServerProtocolString{

	//
	// The log instance.
	//
	private static Log log = LogFactory.getLog(LoginAction.class);

	//
	//  (non-Javadoc)
	//  @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	//
	public ActionForward execute(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws Exception {

		String mapInstanceKey = request.getParameter("mapInstanceKey");

		MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);

		//backup this mapInstancesKey and mapWrapper
		request.getSession().setAttribute("com.obbelio.map.auth.mapWrapper", mapWrapper);

		//Backup all mapInstancesKey - mapWrapper
		Map mapwrappers = new HashMap();

		// Each key is looked up with a session check; keys the principal may not read raise
		// UnauthorizedException and are skipped, so only readable wrappers are carried over.
		List keys = MapStore.getMapInstanceKeys(request.getSession());
		for(Iterator it = keys.iterator(); it.hasNext(); ) {
			String key = (String) it.next();
			try {
				mapwrappers.put(key, MapStore.getMapWrapper(key, request.getSession()));
			}
			catch(UnauthorizedException e){
				log.warn("Can't get info on workspace key "+key+" with principal "+request.getSession().getAttribute("user.principal"));
			}
		}

		//backup principal and logout
		request.getSession().setAttribute("user.principal.backup", request.getSession().getAttribute("user.principal"));
		// Removing the principal before the copy loop keeps it out of the new session, while the
		// ".backup" attribute is still copied.
		request.getSession().removeAttribute("user.principal");

		Enumeration en = request.getSession().getAttributeNames();
		//copy attribute elements
		HashMap attributes = new HashMap();
		// Attributes must be read before the invalidate below, because an invalidated session can
		// no longer be read.
		while(en.hasMoreElements() ) {
			String name = (String)en.nextElement();

			//MapStore attributes are not carried over to the new session
			if(!name.startsWith("com.obbelio.map.server.MapStore:")){
				attributes.put(name, request.getSession().getAttribute(name));
			}
		}

		// After invalidation, each getSession() call below creates and then reuses a new session.
		request.getSession().invalidate();

		//Bind request with anonymous user
		Principal anonymous = PrincipalImpl.EMBED_MAP_ANONYMOUS_USER;
		// The copy loop cannot overwrite this, since "user.principal" was removed before copying.
		request.getSession().setAttribute("user.principal", anonymous);

		//restore
		Set keys1 = attributes.keySet();
		for(Iterator it = keys1.iterator(); it.hasNext();) {
			String name = (String) it.next();
			request.getSession().setAttribute(name, attributes.get(name));
		}

		//restore mapInstancesKey - mapWrapper
		for(Iterator it = mapwrappers.keySet().iterator(); it.hasNext(); ) {
			String key = (String)it.next();
			// The wrappers are re-registered in the new session instead of copying their prefixed
			// MapStore attributes.
			MapStore.register(key, (MapWrapper)mapwrappers.get(key), request.getSession());
		}

		String userName = request.getParameter("j_username");
		String password = request.getParameter("j_password");
		request.getSession().setAttribute("j_username", userName);
		request.getSession().setAttribute("j_password", password);

		// LoginAction and ResolveErrorPage pick their redirect and error paths from this context
		// key.
		request.getSession().setAttribute("session.login.context", "tool");

		String path = mapping.findForward("login").getPath();
		return new ActionForward(path, true);
	}
}

/*
 * Runs before the servlet chain on each request to settle which principal the session holds, then
 * publishes it to ThreadCaller.threadLocalPrincipal for the current thread. Paths ending in
 * "/mobile" are redirected to the mobile home page, and paths containing "/mobile/" may first log
 * the user in from the KMSLA cookie. The container's principal then replaces the session principal
 * when the names differ. After the chain, a session id that arrived in the URL is sent back as a
 * cookie.
 */
package com.obbelio.map.auth;

import com.obbelio.acl.PrincipalImpl;
import com.obbelio.map.security.Profile;
import com.obbelio.util.StringUtil;

import java.io.IOException;
import java.security.Principal;
import java.sql.SQLException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* Obtains the user Principal on each request (set in tomcat) and puts it in the session. 
*
*/
public class SetPrincipalFilter implements Filter {

	private static Log log = LogFactory.getLog(SetPrincipalFilter.class);	
	
	protected FilterConfig filterConfig = null;
	protected boolean ignore = true;
 

	/**
	* Take this filter out of service.
	*/
	public void destroy() {
		this.filterConfig = null;
	}

   /**
	* Puts the principal in the session and, together with ThreadCaller, 
	* stores it for the current thread.
	*/
	public void doFilter(ServletRequest request, ServletResponse response,
		 FilterChain chain) throws IOException, ServletException {
		if (request instanceof HttpServletRequest) {
			HttpServletRequest httpServletRequest = (HttpServletRequest)request;
			Profile profile = null;
			if (httpServletRequest.getServletPath().endsWith("/mobile")){
				HttpServletResponse httpServletresponse = (HttpServletResponse)response;
				String baseHREF = request.getScheme() + "://" + 
							httpServletRequest.getHeader("HOST") + 
							httpServletRequest.getContextPath() + "/";
				httpServletresponse.sendRedirect(baseHREF + "ui/base/pub/mobile/home.do");
				return;
			}else if (httpServletRequest.getServletPath().contains("/mobile/")){
				Cookie[] cookiesArray =  httpServletRequest.getCookies();
		        try{
			        for (int i = 0; cookiesArray != null && i < cookiesArray.length; i++){
		        		Cookie c = cookiesArray[i];
		        		if (c.getName().equals("KMSLA")){
		        			String value = StringUtil.decode(c.getValue());
		        			// The decoded value holds the login and a password token separated by
		        			// "±"; only the first KMSLA cookie is tried, and a value with fewer
		        			// than two parts ends the scan with no login.
		        			String[] parts = value.split("\u00b1");
		        			if (parts.length < 2) break;
		        			String username = parts[0];
		        			String password = parts[1];
		        			profile = Profile.findByLogin(username);
		        			// the cookie holds a digest of the stored password digest (mobile LoginAction); older ones held the password
		        			if (profile != null && (password.equals(StringUtil.digest(profile.getPassword()))
		        					|| profile.getPassword().equals(StringUtil.digest(password)))) {
		        				// A match stores the principal straight into the session, creating
		        				// one if needed; the code below keeps it when the container
		        				// supplies no principal.
		        				httpServletRequest.getSession().setAttribute("user.principal", new PrincipalImpl(username));
		        			}
		        			break;    
		        		}
		        	}
		        } catch (SQLException e) {
			        log.error(e);
		        }
			}
			// True for every path outside "/services", so a session is created there; "/services"
			// paths only reuse an existing session, and session may be null.
			boolean excludePath = !httpServletRequest.getServletPath().startsWith("/services");
			HttpSession session = httpServletRequest.getSession(excludePath);
			if (session != null) {
				Principal requestPrincipal = httpServletRequest.getUserPrincipal();
				Principal sessionPrincipal = (Principal)session.getAttribute("user.principal");
				
				if (requestPrincipal != null) {
					// The session principal is rebuilt only when the container's name differs, and
					// that user's failed login count is then reset to 0.
					if (sessionPrincipal == null ||
						!requestPrincipal.getName().equals(sessionPrincipal.getName())) {
						PrincipalImpl newSessionPrincipal = new PrincipalImpl(requestPrincipal.getName());
						session.setAttribute("user.principal", newSessionPrincipal);
						String login = newSessionPrincipal.getName();
						try {
							profile = Profile.findByLogin(login);
							if (profile != null)
								profile.updateLoginTries(0);
						} catch (SQLException e) {
							log.error("" , e);
						}	
					}
				} else if (sessionPrincipal == null) {
					session.setAttribute("user.principal", PrincipalImpl.ANONYMOUS);
				}
			}
			// The thread-local is set on every HTTP request, to null without a session or
			// attribute, so the thread does not keep an earlier request's principal.
			if (session != null && session.getAttribute("user.principal") != null)
				ThreadCaller.threadLocalPrincipal.set((Principal)session.
						getAttribute("user.principal"));
			else
				ThreadCaller.threadLocalPrincipal.set(null);
		}
		
		chain.doFilter(request, response);
		/*
		 * try to switch the jsessionid repeating it on the response if the session id
		 * is on the URL
		 */
		HttpServletRequest httpServletRequest = (HttpServletRequest)request;
		if (httpServletRequest.getSession(false) != null) {
			boolean cookieSession = false;
			// A session id sent in the URL rather than by cookie is added as a JSESSIONID cookie
			// scoped to the context path, so later requests can carry it by cookie.
			if (!httpServletRequest.isRequestedSessionIdFromCookie() && httpServletRequest.getRequestedSessionId() != null) {
				HttpServletResponse httpServletResponse = (HttpServletResponse)response;
				String sessionId = httpServletRequest.getRequestedSessionId();
				Cookie cookie = new Cookie("JSESSIONID", sessionId);
				cookie.setPath(httpServletRequest.getContextPath());
				httpServletResponse.addCookie(cookie);
			}
		}
	}


	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;

	}

}

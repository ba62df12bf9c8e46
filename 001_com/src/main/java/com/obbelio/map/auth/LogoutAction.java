/*
 * Ends the user's session: it writes a CloseSession trace to the "operations" log and expires the
 * LTPA token cookies. It then invalidates the session and starts a new one holding only the
 * preferred locale. Finally it redirects to the logout success forward with reloadFrames=true.
 */
package com.obbelio.map.auth;

import com.obbelio.map.log.Constants;

import java.io.IOException;
import java.security.Principal;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LogoutAction extends Action implements Constants {
    private static Log log = LogFactory.getLog(LogoutAction.class);
    //log for log4j
    private Logger log4jLogger = Logger.getLogger("operations");

    //prefix of the LTPA token cookie names
    private static final String TOKEN_LTPA = "ltpatoken";

    //
    // Overridden methods
    //
    public ActionForward execute(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws IOException, ServletException {

        //Get the current locale information
        Locale locale = (Locale) request.getSession().getAttribute("preferredLocale");

        StringBuilder TraceBuilder = new StringBuilder();
        TraceBuilder.append("<Desc>CloseSession</Desc>");
        // A missing principal is appended as the text "null".
        TraceBuilder.append("<Caller>").append(((Principal) request.getSession().getAttribute("user.principal"))).append("</Caller>");
        TraceBuilder.append("<RemoteAddress>").append(request.getRemoteAddr()).append("</RemoteAddress>");
        TraceBuilder.append("<RemoteUser>").append(request.getRemoteUser()).append("</RemoteUser>");
        TraceBuilder.append("<HostName>").append(request.getHeader("HOST")).append("</HostName>");
        TraceBuilder.append("<Referer>").append(request.getHeader("REFERER")).append("</Referer>");

        log4jLogger.info(TraceBuilder.toString());

        // The cookies are expired on the response whatever the session state, so this step does
        // not depend on the invalidation below.
        invalidLoginContext(request, response);

        request.getSession().invalidate();

        //Set locale on user Session
        request.getSession().setAttribute("preferredLocale", locale);
        // Storing the locale under the Struts locale key as well keeps the next pages' messages in
        // the same language.
        request.getSession().setAttribute("org.apache.struts.action.LOCALE", locale);


        // redirect to the logout success forward
        log.info(this.getClass().toString() + " - referer = " + request.getHeader("referer"));
        String path = mapping.findForward("/map.security.LogoutAction.success").getPath();

        request.setAttribute("reloadFrames", "true");
        path = path + "?reloadFrames=true";

        return new ActionForward(path, true);
    }


    /**
     * Expire the LTPA token cookies
     *
     * @param req
     * @param rsp
     */
    @SuppressWarnings({"unchecked"})
    private void invalidLoginContext(HttpServletRequest req, HttpServletResponse rsp) {
        // getCookies returns null when the request carries no cookies.
        Cookie[] cookies = req.getCookies();
        if (cookies == null) {
            return;
        }

        for (Cookie cookie : cookies) {
            // The comparison is case-insensitive, so a cookie named "LtpaToken2" matches the
            // lowercase prefix.
            if (cookie.getName().toLowerCase().startsWith(TOKEN_LTPA)) {
                // A max age of 0 tells the browser to delete the cookie. The browser drops only a
                // stored cookie with the same name and path, so this targets cookies stored with
                // path "/".
                cookie.setMaxAge(0);
                cookie.setPath("/");
                rsp.addCookie(cookie);
            }
        }
    }
}

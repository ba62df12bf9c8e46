/*
 * Resolves a workspace key for each request before handing control to the inherited dispatcher,
 * and handles switching language, logging in and out, and changing a password. The session
 * attribute "preferredLocale" carries locale state: the language handler writes it, logout keeps
 * it across a new session, and page lookup reads it. Logout and password changes write XML-like
 * records to the "operations" log4j logger, and each handler ends in a redirect.
 */
package com.obbelio.map.server;

import com.obbelio.jsptags.SetLocaleTag;
import com.obbelio.map.log.Constants;
import com.obbelio.map.security.Profile;
import com.obbelio.servlets.AbstractCommandDispatcher;
import com.obbelio.servlets.LocaleUtil;

import java.io.IOException;
import java.security.Principal;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

public class PubCommandDispatcher extends AbstractCommandDispatcher implements ServerProtocolString,
        Constants {
    /**
     * Initialize our logger instance.
     */
    private static final Log log = LogFactory.getLog(PubCommandDispatcher.class);
    public static final int EXPIRED_PASSWORD = 7;
    /**
      * The key of the workspace associated with this request.
      */
    private String workspaceKey = null;
    private Profile profile = null;
    private Logger log4jLogger = Logger.getLogger("operations");

    /**
     * Looks for the workspace key in three places in turn: the element at index 2 of the path-info
     * vector when it has more than two elements, then the request attribute "workspaceKey", then
     * the request parameter of that name. The key is set before super.execute runs. Servlet and
     * I/O exceptions pass through unchanged, and any other throwable is wrapped in a
     * ServletException.
     */
    public void execute() throws ServletException, IOException {
        try {
            Vector pathInfoParams = getPathInfoVector();
            if (pathInfoParams != null && pathInfoParams.size()>2) {
                workspaceKey = pathInfoParams.elementAt(2).toString();
            }
            else {
                workspaceKey = (String) getRequest().getAttribute("workspaceKey");
            }
            if (workspaceKey == null){
                workspaceKey = getRequest().getParameter("workspaceKey");
            }
            super.execute();
        } catch (ServletException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Throwable e) {
            throw new ServletException("PubCommandDispatcher.execute", e);
        }
    }

    public void reset() {
    }

    /**
     * Hands LocaleUtil the session's preferred locale, which is null until a language is chosen,
     * and the file-system path of the web application root.
     */
    public String getLocalizedPage(String page) {
        HttpSession httpSession = getRequest().getSession();
        Locale locale = (Locale) httpSession.getAttribute("preferredLocale");
        String contextPath = getServlet().getServletContext().getRealPath("/");
        return LocaleUtil.find(locale, contextPath, page);
    }

    public void processChangeLangCommand() throws Exception {
        HttpSession httpSession = getRequest().getSession();
        Locale locale = (Locale) httpSession.getAttribute("preferredLocale");
        String preferredLocale = getRequest().getParameter("preferredLocale");
        String referer = getRequest().getHeader("REFERER");

        // This runs before the parameter parsing below and outside its try block, so an exception
        // here propagates without the redirect.
        SetLocaleTag.processLocale(getRequest());
        try {
            if (preferredLocale != null) {
                String lang = preferredLocale;
                String country = "";
                // Splits at the first underscore only: "pt_BR" gives language "pt" and country
                // "BR", while "en" gives "en" and an empty country.
                int index = preferredLocale.indexOf("_");
                if (index != -1) {
                    lang = preferredLocale.substring(0, index);
                    country = preferredLocale.substring(index + 1);
                }
                // The same locale is stored under the application's own key and under the keys
                // Struts and JSTL formatting read, so all three agree.
                httpSession.setAttribute("preferredLocale", new java.util.Locale(lang, country));
                httpSession.setAttribute("org.apache.struts.action.LOCALE", new java.util.Locale(lang, country));
                httpSession.setAttribute("javax.servlet.jsp.jstl.fmt.locale.session", new java.util.Locale(lang, country));
            }

        } catch (Exception e) {
            log.error(e);
        } finally {
            // Runs whether or not parsing succeeded, so the user returns to /index.do once
            // processLocale has returned.
            getResponse().sendRedirect(getRequest().getContextPath() + "/index.do");
        }
    }

    /**
     * Sends the user to the console's login (a page the container protects).
     */
    public void processLoginCommand() throws Exception {
        getResponse().sendRedirect(getRequest().getContextPath() + "/ui/base/limited/auth/login.do");
    }

    /**
     * Closes the user session, keeping its locale, and goes back to the console.
     */
    public void processLogoutUserCommand() throws Exception {
        Locale locale = (Locale) getRequest().getSession().getAttribute("preferredLocale");
        log4jLogger.info("<Desc>CloseSession</Desc><Caller>" + getRequest().getSession().getAttribute("user.principal") + "</Caller>"
                + "<RemoteAddress>" + getRequest().getRemoteAddr() + "</RemoteAddress><RemoteUser>" + getRequest().getRemoteUser() + "</RemoteUser>");
        // Invalidating and then calling getSession again gives a fresh session, into which the
        // locale read beforehand is put back.
        getRequest().getSession().invalidate();
        getRequest().getSession().setAttribute("preferredLocale", locale);
        getResponse().sendRedirect(getRequest().getContextPath() + "/index.jsp");
    }

    public void processChangePasswordCommand() throws Exception {
        String error = "fail";

        // Requires a non-empty password and a logged-in principal in the session; otherwise
        // nothing is stored and the result stays "fail".
        if ((getRequest().getParameter("password") != null) && !getRequest().getParameter("password").equals("")
                && getRequest().getSession().getAttribute("user.principal") != null) {
            Profile profile = Profile.findByLogin(((Principal) getRequest().getSession().getAttribute("user.principal")).getName());
            profile.setPassword(getRequest().getParameter("password"));

            // A failed store is swallowed and leaves the result as "fail", which the redirect
            // passes on as error=fail.
            try {
                profile.store();
                error = "ok";
            } catch (Exception e) {
            }
        }

        String log4jString =
                "<Desc>ChangePassword</Desc>" + "<Caller>" +
                        (Principal) getRequest().getSession().getAttribute("user.principal") + "</Caller>" +
                        "<Successfully>" + (error.equals("ok") ? "yes" : "no") + "</Successfully>" +
                        "<RemoteAddress>" + getRequest().getRemoteAddr() + "</RemoteAddress>" +
                        "<RemoteUser>" + getRequest().getRemoteUser() + "</RemoteUser>" +
                        "<HostName>" + getRequest().getHeader("HOST") + "</HostName>" +
                        "<Referer>" + getRequest().getHeader("REFERER") + "</Referer>";

        log4jLogger.info(log4jString);
        // The target page receives the outcome as error=ok or error=fail and the login request
        // parameter as profile.
        getResponse().sendRedirect(getRequest().getContextPath() + "/ui/base/pub/admin/userGroup/UserDetailsService.jsp" + "?error=" + error + "&profile=" + getRequest().getParameter("login"));
    }
}

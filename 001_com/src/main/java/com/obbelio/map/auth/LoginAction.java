package com.obbelio.map.auth;

import com.obbelio.map.log.Constants;
import com.obbelio.map.security.Profile;
import com.obbelio.util.Tools;

import java.io.IOException;
import java.security.Principal;
import java.sql.SQLException;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class LoginAction extends Action implements Constants {
    // ------------------------------------------------------- Private variables

    /**
     * The log instance.
     */
    private static Log log = LogFactory.getLog(LoginAction.class);

    //log for log4j
    private Logger log4jLogger = Logger.getLogger("operations");


    // --------------------------------------------------------- Public Methods


    /**
     * Process the specified HTTP request and return an
     * <code>ActionForward</code> instance describing where and how
     * control should be forwarded.
     *
     * @param mapping  The ActionMapping used to select this instance
     * @param form     The ActionForm bean for this request (if any)
     * @param request  The HTTP request we are processing
     * @param response The HTTP response we are creating
     * @throws java.io.IOException      if an input/output error occurs
     * @throws javax.servlet.ServletException   if a servlet excpetion occurs
     */
    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
            throws IOException, ServletException {

        // the login context is stored in the session
        String context =
                (String) request.getSession().getAttribute("session.login.context");

        // get the bundle that contains the redirections for the app
        ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.auth.login");

        boolean reloadFrames = false;

        // get the redirect path for the current context
        String path = rb.getString(context + ".redirect");

        ActionErrors errors = new ActionErrors();

        // ********* check password expiration ********
        int expirationDelay = -1; // -1 mean : password never expired
        int expirationNotificationDelay = -1;

        if (Tools.getString("password.expiration.delay") != null
                && !Tools.getString("password.expiration.delay").equals("")) {
            expirationDelay = Tools.getInt("password.expiration.delay");
        }

        if (Tools.getString("password.expiration.notification.delay") != null
                && !Tools.getString("password.expiration.notification.delay").equals("")) {
            expirationNotificationDelay = Tools.getInt("password.expiration.notification.delay");
        }

        //Get user userInfo attributes
        Principal principal = request.getUserPrincipal();
        String login = principal.getName();
        Profile profile = null;
        try {
            profile = Profile.findByLogin(login);
        }
        catch (SQLException e) {
            log.error("", e);
            throw new ServletException(e);
        }


        if (expirationDelay == -1 || expirationNotificationDelay == -1 || profile == null) {
            reloadFrames = true;

            //log
            logLogin(request, "Successfully login", "yes");

            request.getSession().removeAttribute("user.principal.backup");
        }
        else {
            if (profile.isUserAccountLocked()) {

                Locale locale = (Locale) request.getSession().getAttribute("preferredLocale");
                request.getSession().invalidate();

                request.getSession().setAttribute("preferredLocale", locale);
                request.getSession().setAttribute("org.apache.struts.action.LOCALE", locale);


                // Report and error
                errors.add("userAccountLocked", new ActionMessage(
                        "error.com.obbelio.map.security.loginAction.userAccountLocked"));

                //log
                logLogin(request, "userAccountLocked", "no");
            }
            else if (profile.isPasswordExpired()) {
                request.setAttribute("loginParams", "passwordIsExpired");
                request.getSession().setAttribute("passwordIsExpired", new Boolean("true"));
                errors.add("passwordIsExpired", new ActionMessage(
                        "error.com.obbelio.map.security.loginAction.passwordIsExpired"));
                request.getSession().setAttribute("loginParams", new ActionMessage(
                        "error.com.obbelio.map.security.loginAction.passwordIsExpired"));

                //log
                logLogin(request, "passwordIsExpired", "no");
            }
            else {
                int expIn = profile.getExpriresIn();
                if (expIn > -1 && expIn <= expirationNotificationDelay) {
                    request.getSession().setAttribute("loginParams", new ActionMessage(
                            "error.com.obbelio.map.security.loginAction.passwordWillExpire", profile.getExpriresIn() + ""));
                }

                reloadFrames = true;

                //log
                logLogin(request,
                        profile.getExpriresIn() > -1 ? "passwordWillExpire in "+profile.getExpriresIn()+" day(s)" : "Successfully login",
                        "yes");
            }
        }

        if(profile != null) {
             profile.updateLoginTries(0);
        }

        // ask the target page to reload its frames
        if (reloadFrames) {
            path = path + "?" + "reloadFrames=true";
        }

        ActionForward actionForward = new ActionForward(path, false);
        // Report any errors we have discovered back to the original form

        saveErrors(request, errors);

        response.setHeader("Connection", "close");

        return (actionForward);
    } // end execute method

    // -------------------------------------------------------- Private Methods

    /**
     * write trace
     *
     * @param request
     * @param info
     * @param error
     */
    private void logLogin(HttpServletRequest request, String info, String error) {
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("<Desc>OpenSession</Desc>");
        logBuilder.append("<Caller>").append(request.getUserPrincipal().getName()).append("</Caller>");
        logBuilder.append("<Info>").append(info).append("</Info>");
        logBuilder.append("<Successfully>").append(error).append("</Successfully>");
        logBuilder.append("<RemoteAddress>").append(request.getRemoteAddr()).append("</RemoteAddress>");
        logBuilder.append("<RemoteUser>").append(request.getRemoteUser()).append("</RemoteUser>");
        logBuilder.append("<HostName>").append(request.getHeader("HOST")).append("</HostName>");
        logBuilder.append("<Referer>").append(request.getHeader("REFERER")).append("</Referer>");
        log4jLogger.info(logBuilder.toString());
    }
}

/*
 * Filter that stores each HTTP request in a thread-local for the duration of the chain. It sends
 * users whose password is flagged as expired to the update-password page. A request without a
 * session counts as expired, so such requests for .jsp, .do or /app/ URIs outside the allowed list
 * are redirected too. Other URIs, such as images or scripts, pass through the chain unchanged.
 */
package com.obbelio.servlets;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginFilter implements Filter {

    private FilterConfig filterConfig = null;
    /**
     * Public and static so code further down the chain can read the current request. doFilter sets
     * it before the chain runs and removes it in finally, so a pooled thread does not keep an old
     * request.
     */
    public static ThreadLocal<HttpServletRequest> requestLocal = new ThreadLocal<HttpServletRequest>();
    private static final boolean debug = true;

    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain)
            throws IOException, ServletException {
        try {
            // When the response is not an HttpServletResponse, neither the chain nor the redirect
            // runs.
            if (response instanceof HttpServletResponse) {
                HttpServletRequest req = (HttpServletRequest) request;
                requestLocal.set((HttpServletRequest) request);
                
                String uri = req.getRequestURI();
                if (isPasswordExpired(req) && !isAllowedURI(uri)) {
                    String contextPath = req.getContextPath();
                    // Strips the context path so the checks below see only the
                    // application-relative part. With context "/shop" and URI "/shop/ui/x.jsp",
                    // appUri is "/ui/x.jsp", which contains ".jsp" and is redirected.
                    String appUri = uri.substring(contextPath.length());
                    if (appUri.indexOf(".jsp") == -1 && appUri.indexOf(".do") == -1 && appUri.indexOf("/app/") == -1) {
                        chain.doFilter(request, response);
                        return;
                    }
                    HttpServletResponse resp = (HttpServletResponse) response;
                    // relative to the server, so the client-supplied Host header is not trusted
                    String path = req.getContextPath();
                    String page = "/ui/base/pub/admin/userGroup/UpdatePasswordService.jsp";
                    // Redirects with a path relative to the server, built from the context path,
                    // and does not continue the chain.
                    resp.sendRedirect(path + page);
                } else {
                    chain.doFilter(request, response);
                    return;
                }
            }
        } finally {
            LoginFilter.requestLocal.remove();
        }
    }

    public FilterConfig getFilterConfig() {
        return (this.filterConfig);
    }

    public void setFilterConfig(FilterConfig filterConfig) {
        this.filterConfig = filterConfig;
    }

    public void destroy() {
    }

    public void init(FilterConfig filterConfig) {
        this.filterConfig = filterConfig;
    }

    public String toString() {
        return (this.getClass().getName());
    }

    public void log(String msg) {
        filterConfig.getServletContext().log(msg);
    }

    /**
     * Matches substrings anywhere in the full URI, so any URI containing, for example, "index" or
     * "services/" is allowed through.
     */
    private boolean isAllowedURI(String uri) {
        return (uri.indexOf("ui/base/pub/admin/userGroup/UpdatePasswordService") != -1 ||
                uri.indexOf("ui/base/pub/admin/userGroup/UserDetailsService") != -1 ||
                uri.indexOf("Header.jsp") != -1 ||
                uri.indexOf("ui/base/pub/auth/logout") != -1 ||
                uri.indexOf("map.security.UpdatePassword.do") != -1 ||
                uri.indexOf("index") != -1 ||
                uri.indexOf("ui/base/pub/pnstree/PnsTree") != -1 ||
                uri.indexOf("server.Pub/ChangeLang") != -1 ||
                uri.indexOf("services/") != -1 ||
                uri.indexOf("ui/base/limited/auth/login.do") != -1);

    }

    /**
     * Check if the user has his password expired already.
     * when the session is already expired we return true.
     * @param request
     * @return true if password is already expired. 
     */
    private boolean isPasswordExpired(HttpServletRequest request) {
        // getSession(false) never creates a session. Only the presence of the passwordIsExpired
        // attribute counts, whatever its value.
        if (request.getSession(false) != null) {
            return request.getSession(false).getAttribute("passwordIsExpired") != null;
        } else {
            return true;
        }
    }
}

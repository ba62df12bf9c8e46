/*
 * Servlet filter that redirects users who have no session or an expired password to the password
 * update page. While each chain call runs, it also publishes the current request through a static
 * ThreadLocal. The finally block removes it, so a pooled thread never keeps a stale request. Paths
 * that match the allow list pass through, and so do paths without ".jsp", ".do" or "/app/".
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
     * Other code on the same thread can read this only while doFilter is running.
     */
    public static ThreadLocal<HttpServletRequest> requestLocal = new ThreadLocal<HttpServletRequest>();
    private static final boolean debug = true;

    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain)
            throws IOException, ServletException {
        try {
            if (response instanceof HttpServletResponse) {
                HttpServletRequest req = (HttpServletRequest) request;
                requestLocal.set((HttpServletRequest) request);
                
                String uri = req.getRequestURI();
                if (isPasswordExpired(req) && !isAllowedURI(uri)) {
                    String contextPath = req.getContextPath();
                    String appUri = uri.substring(contextPath.length());
                    // The check uses the path after the context path, so resources such as images
                    // or scripts are never redirected.
                    if (appUri.indexOf(".jsp") == -1 && appUri.indexOf(".do") == -1 && appUri.indexOf("/app/") == -1) {
                        chain.doFilter(request, response);
                        return;
                    }
                    HttpServletResponse resp = (HttpServletResponse) response;
                    // relative to the server, so the client-supplied Host header is not trusted
                    String path = req.getContextPath();
                    String page = "/ui/base/pub/admin/userGroup/UpdatePasswordService.jsp";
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
        // Requires init to have run first, since filterConfig is set there.
        filterConfig.getServletContext().log(msg);
    }

    private boolean isAllowedURI(String uri) {
        return (matchesFragment(uri, "ui/base/pub/admin/userGroup/UpdatePasswordService") ||
                matchesFragment(uri, "ui/base/pub/admin/userGroup/UserDetailsService") ||
                matchesFragment(uri, "Header.jsp") ||
                matchesFragment(uri, "ui/base/pub/auth/logout") ||
                matchesFragment(uri, "map.security.UpdatePassword.do") ||
                matchesFragment(uri, "index") ||
                matchesFragment(uri, "ui/base/pub/pnstree/PnsTree") ||
                matchesFragment(uri, "server.Pub/ChangeLang") ||
                matchesFragment(uri, "services/") ||
                matchesFragment(uri, "ui/base/limited/auth/login.do"));

    }

    private static boolean matchesFragment(String uri, String fragment) {
        // Drops path parameters after ';', such as a session id, before matching.
        int semi = uri.indexOf(';');
        String path = (semi == -1) ? uri : uri.substring(0, semi);
        int i = path.lastIndexOf("/" + fragment);
        if (i == -1) {
            return false;
        }
        // The fragment must start a path segment and, unless it ends with '/', lie in the last
        // segment. For example, "/ctx/ui/base/pub/auth/logout.do" matches
        // "ui/base/pub/auth/logout". "/ctx/index/x" does not match "index" because a '/' follows
        // it. "/ctx/services/a/b" matches "services/".
        return fragment.endsWith("/") || path.indexOf('/', i + 1 + fragment.length()) == -1;
    }

    /**
     * Check if the user has his password expired already.
     * when the session is already expired we return true.
     * @param request
     * @return true if password is already expired. 
     */
    private boolean isPasswordExpired(HttpServletRequest request) {
        if (request.getSession(false) != null) {
            return request.getSession(false).getAttribute("passwordIsExpired") != null;
        } else {
            // A missing session counts as expired, so unauthenticated requests for pages are
            // redirected as well.
            return true;
        }
    }
}

package com.obbelio.jsptags;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Looks up a cookie of the request by name.
 */
public class GetCookieTag {

    /**
     * @return the first cookie of the request with this name, or null if there is none
     */
    public static Cookie getCookie(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                if (cookies[i].getName().equals(name)) {
                    return cookies[i];
                }
            }
        }
        return null;
    }
}

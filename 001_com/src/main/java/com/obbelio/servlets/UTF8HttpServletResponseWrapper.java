/*
 * Wraps a response and ignores every setLocale call, so a locale set through the wrapper never
 * reaches the wrapped response, while cookies are still passed straight through.
 */
package com.obbelio.servlets;

import java.util.Locale;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class UTF8HttpServletResponseWrapper extends HttpServletResponseWrapper
{
  private HttpServletResponse response;

  public UTF8HttpServletResponseWrapper(HttpServletResponse response)
  {
    super(response);

    this.response = response;
  }

  //
  // HttpServletResponseWrapper methods
  //

  public void setLocale(Locale locale)
  {
    // do nothing
  }

  public void addCookie(Cookie cookie)
  {
    response.addCookie(cookie);

    String cookieString = cookie.toString();
  }
}

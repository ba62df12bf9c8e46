package com.obbelio.map.publisher.server;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.Principal;
import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class PublisherServlet extends HttpServlet {

  public void init(ServletConfig config) throws ServletException {
    super.init(config);
  }

  /**
   * Destroys the servlet.
   */
  public void destroy() {

  }  
    
  protected void processRequest(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
    String username = URLDecoder.decode(request.getParameter("username"), "utf-8");

    String password = URLDecoder.decode(request.getParameter("password"), "utf-8");
    String workspace = request.getParameter("workspace");
    String update = request.getParameter("update");
  
    // As a protection, regenerate session before passing get msg
    // if new user
    HttpSession session = request.getSession();
    Principal principal = (Principal)session.getAttribute("user.principal");
    if(principal != null && !principal.getName().equals(username)) {
      session.invalidate();
      session = request.getSession();
    }
        
    // passing http params to session
    session.setAttribute("session.login.context", "publisher");
    session.setAttribute("publisher.username", username);
    session.setAttribute("publisher.password", password);
    session.setAttribute("publisher.workspace", workspace);
    session.setAttribute("publisher.update", update);
    String baseHREF = request.getScheme()+"://"+
                 request.getHeader("HOST")+request.getContextPath();
    response.sendRedirect(baseHREF+"/ui/base/author/initPublish.do");
  }

  /**
   * Handles the HTTP <code>GET</code> method.
   * @param request servlet request
   * @param response servlet response
   */
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
    processRequest(request, response);
  }

  /**
   * Handles the HTTP <code>POST</code> method.
   * @param request servlet request
   * @param response servlet response
   */
  protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
    processRequest(request, response);
  }

  /**
   * Returns a short description of the servlet.
   */
  public String getServletInfo() {
    return "Publisher Servlet";
  }

  /**
   * Resolves the locale of the application from the request
   * and stores it in the session attribute.
   */
  protected void resolveLocale(HttpServletRequest req) {
    String preferredLocale = req.getParameter("preferredLocale");
    if(preferredLocale != null && !preferredLocale.equals("")) {
      String lang = preferredLocale;
      String country = "";
      int index = preferredLocale.indexOf("_");
      if(index != -1) {
        lang = preferredLocale.substring(0, index);
        country = preferredLocale.substring(index + 1);
      }
      req.getSession().setAttribute("preferredLocale", new Locale(lang, country));
    }
    else {
      if(((Locale)req.getSession().getAttribute("preferredLocale")) == null) {
        req.getSession().setAttribute("preferredLocale", req.getLocale());
      }
    }
  }
}

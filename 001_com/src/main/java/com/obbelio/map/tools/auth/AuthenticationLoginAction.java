/*
 * Handles a login post by copying the j_username and j_password parameters into the session under
 * the same names and redirecting to the "default" forward. A missing parameter is stored as null,
 * which the servlet API treats like removing the attribute.
 */
package com.obbelio.map.tools.auth;

import com.obbelio.map.log.Constants;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action
 */
public class AuthenticationLoginAction extends Action implements Constants {
  /**
   * {@inheritDoc}
   */
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  throws ServletException {
    String login = request.getParameter("j_username");
    String password = request.getParameter("j_password");
    request.getSession().setAttribute("j_username", login);
    request.getSession().setAttribute("j_password", password);

    // The true flag makes Struts send a redirect rather than a forward, so reloading the next page
    // does not repost the login form.
    String path = mapping.findForward("default").getPath();
    return new ActionForward(path, true);
  }
}

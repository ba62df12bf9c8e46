/*
 * A Struts action that sets a new password for a login taken from the request. The normal form
 * uses userLogin/password; a request carrying refererPage uses login/pw and returns to the
 * user-service page with ?profile=login. An empty password skips any change. Otherwise
 * passwordUpdated rejects a password whose digest is in the profile's history, and accepts
 * anything else by storing it. Per-request values live in instance fields, which execute fills,
 * passwordUpdated reads and reset clears once the forward is built.
 */
package com.obbelio.map.security;

import com.obbelio.acl.PrincipalImpl;
import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;

import java.io.IOException;
import java.security.Principal;
import java.util.LinkedList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class UpdatePasswordAction
  extends Action
{
  private static final Log log = LogFactory.getLog(com.obbelio.map.security.UpdatePasswordAction.class);
  private ActionErrors errors = null;
  private String path = null;
  private String userLogin = null;
  private String password = null;
  private int passwordExpirationDelay = -1;
  private LinkedList passwordList = null;
  private long DAY_IN_MILLIS = 86400000L;
  
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    Principal principal = null;
    // Whether refererPage is present decides the parameter names here and every destination chosen
    // below.
    if (request.getParameter("refererPage") == null)
    {
      this.userLogin = request.getParameter("userLogin");
      this.password = request.getParameter("password");
    }
    else
    {
      this.userLogin = request.getParameter("login");
      this.password = request.getParameter("pw");
    }
    this.passwordExpirationDelay = Tools.getInt("password.expiration.delay", -1);
    
    this.errors = new ActionErrors();
    // Trimming makes a whitespace-only value such as "  " count as empty; this branch never calls
    // saveErrors.
    if (this.password.trim().length() == 0)
    {
      if (request.getParameter("refererPage") == null) {
        this.path = 
          mapping.findForward("/map.security.UpdatePasswordAction.fail")
          .getPath();
      } else {
        this.path = 
          (mapping.findForward("/map.security.UpdatePasswordAction.userService").getPath() + "?profile=" + this.userLogin);
      }
    }
    else
    {
      if (passwordUpdated())
      {
        // After a successful change, the session principal is replaced with one for the updated
        // login.
        request.getSession().setAttribute("user.principal", new PrincipalImpl(this.userLogin));
        
        request.getSession().removeAttribute("passwordIsExpired");
        if (request.getParameter("refererPage") == null) {
          this.path = 
            mapping.findForward("/map.security.UpdatePasswordAction.success")
            .getPath();
        } else {
          this.path = 
            (mapping.findForward("/map.security.UpdatePasswordAction.userService").getPath() + "?profile=" + this.userLogin);
        }
        request.setAttribute("error", "ok");
        request.setAttribute("reloadFrames", "true");
      }
      else
      {
        // The same message goes to the session under loginParams for the normal form, but into the
        // saved ActionErrors for the referer flow.
        ActionMessage error = new ActionMessage("error.com.obbelio.map.security.loginAction.passwordRecentlyUsed");
        request.setAttribute("loginParams", "passwordRecentlyUsed");
        if (request.getParameter("refererPage") == null)
        {
          this.path = 
            mapping.findForward("/map.security.UpdatePasswordAction.fail")
            .getPath();
          request.getSession().setAttribute("loginParams", error);
        }
        else
        {
          this.errors.add("passwordRecentlyUsed", error);
          this.path = 
            (mapping.findForward("/map.security.UpdatePasswordAction.userService").getPath() + "?profile=" + this.userLogin);
        }
      }
      saveErrors(request, this.errors);
    }
    // The second argument false means the path is forwarded to, not redirected to.
    ActionForward actionForward = new ActionForward(this.path, false);
    // reset runs after the ActionForward has copied path, because path is one of the fields it
    // clears.
    reset();
    return actionForward;
  }
  
  /**
   * Returns false both when the password is in the history and when any exception occurs, such as
   * a failed profile lookup, so execute reports either case as passwordRecentlyUsed.
   */
  private boolean passwordUpdated()
  {
    Profile profile = null;
    try
    {
      profile = Profile.findByLogin(this.userLogin);
      this.passwordList = profile.getPasswordsList();
      // The history holds digests, so the new plain password is digested before the lookup.
      if (this.passwordList.contains(StringUtil.digest(this.password))) {
        return false;
      }
      // The profile is stored first; updateUserTable then receives the new password together with
      // the history read before the change.
      profile.setPassword(this.password);
      profile.store();
      profile.updateUserTable(this.password, this.passwordList);
    }
    catch (Exception e)
    {
      log.debug("", e);
      return false;
    }
    return true;
  }
  
  private void reset()
  {
    this.errors = null;
    this.path = null;
    this.userLogin = null;
    this.password = null;
    this.passwordExpirationDelay = -1;
    this.passwordList = null;
  }
}

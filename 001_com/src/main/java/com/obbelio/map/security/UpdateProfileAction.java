/*
 * Struts action that creates or updates a user profile from request parameters and logs an audit
 * record for it. A "new" action is refused when the login already names a profile or a group.
 * Otherwise it fills an UpdateProfileCommand with the names, one value per role read from the
 * database and, for new profiles only, the password, then executes it and adds the user to checked
 * groups the caller owns. While doing this it builds a tagged history string for the info log. On
 * success setUpPasswordParams stores the password and its history, and the request is forwarded
 * with either error=ok or a password-reuse error.
 */
package com.obbelio.map.security;

import com.obbelio.acl.PrincipalImpl;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.log.Constants;
import com.obbelio.map.server.admin.UpdateProfileCommand;
import com.obbelio.util.StringUtil;

import java.io.IOException;
import java.security.Principal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.Vector;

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

public class UpdateProfileAction
  extends Action
  implements Constants
{
  private static final Log log = LogFactory.getLog(com.obbelio.map.security.UpdateProfileAction.class);
  /**
   * One day, 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
   */
  private long DAY_IN_MILLIS = 86400000L;
  
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    // The audit line later calls caller.getName(), so the session must hold this attribute.
    Principal caller = (Principal)request.getSession().getAttribute("user.principal");
    
    ActionErrors errors = new ActionErrors();
    UpdateProfileCommand cmd = new UpdateProfileCommand();
    String login = request.getParameter("login");
    String firstName = request.getParameter("fname");
    String lastName = request.getParameter("lname");
    // Appended to the fail forward path; it changes only to "userExists" when a new login
    // collides.
    String error = "fail";
    String path = "";
    
    String actionsHistory = "";
    // Ends up holding group membership after the last owned group is processed; it is ANDed with
    // the command's completion flag to decide success.
    boolean flag = true;
    // Any action containing "new" counts as creation, and a missing action parameter throws here.
    if ((request.getParameter("action").indexOf("new") != -1) && ((Profile.exists(login)) || (Group.exists(login))))
    {
      error = "userExists";
      actionsHistory = "<Error> USER ALREADY EXISTS </Error>";
    }
    else
    {
      cmd.setCaller(caller);
      cmd.setFirstName(firstName);
      cmd.setLastName(lastName);
      cmd.setLogin(login);
      cmd.setAction(request.getParameter("action"));
      // For an update, a name is recorded as changed when the stored value is null or differs; a
      // lookup failure only logs, and the command still runs.
      if (request.getParameter("action").equals("update"))
      {
        try
        {
          Profile targetProfile = Profile.findByLogin(login);
          if ((targetProfile.getFirstName() == null) || (!targetProfile.getFirstName().equals(firstName))) {
            actionsHistory = actionsHistory + "<Info>" + " NEW FIRST NAME " + firstName + "</Info>";
          }
          if ((targetProfile.getLastName() == null) || (!targetProfile.getLastName().equals(lastName))) {
            actionsHistory = actionsHistory + "<Info>" + " NEW LAST NAME " + lastName + "</Info>";
          }
        }
        catch (Exception e)
        {
          log.error("", e);
        }
      }
      else
      {
        actionsHistory = actionsHistory + "<Info>" + " FIRST NAME " + firstName + "</Info>";
        actionsHistory = actionsHistory + "<Info>" + " LAST NAME " + lastName + "</Info>";
      }
      int n = 0;
      Vector roles = new Vector();
      Vector rolesValues = new Vector();
      Vector rolesList = new Vector();
      Connection db = null;
      Statement stmt = null;
      try
      {
        db = StatsDataSource.getDataSource().getConnection();
        stmt = db.createStatement();
        // Role names come from the "selectRoles" SQL property; if the query fails, rolesList stays
        // empty and the command gets no roles.
        ResultSet rs = stmt.executeQuery(StatsDataSource.getSQLProperty(this, "selectRoles"));
        while (rs.next()) {
          rolesList.addElement(rs.getString("roleName"));
        }
      }
      catch (Exception e)
      {
        log.error("", e);
      }
      finally
      {
        try
        {
          if (stmt != null) {
            stmt.close();
          }
          if (db != null) {
            db.close();
          }
        }
        catch (Exception e)
        {
          log.error("", e);
        }
      }
      // roles and rolesValues are filled at the same index, and a value is null when the
      // role.<name> parameter is absent. On update a present box without current membership logs
      // ADDED, and an absent box with membership logs REMOVED.
      while (n < rolesList.size())
      {
        roles.addElement((String)rolesList.elementAt(n));
        rolesValues.addElement(request.getParameter("role." + (String)rolesList.elementAt(n)));
        if (request.getParameter("action").equals("update"))
        {
          if ((request.getParameter("role." + (String)rolesList.elementAt(n)) != null) && (!Role.isUserInRole(new PrincipalImpl(login), (String)rolesList.elementAt(n)))) {
            actionsHistory = actionsHistory + "<Info>" + "ADDED ROLE " + (String)rolesList.elementAt(n) + "</Info>";
          }
          if ((request.getParameter("role." + (String)rolesList.elementAt(n)) == null) && (Role.isUserInRole(new PrincipalImpl(login), (String)rolesList.elementAt(n)))) {
            actionsHistory = actionsHistory + "<Info>" + " REMOVED ROLE " + (String)rolesList.elementAt(n) + "</Info>";
          }
        }
        else if (request.getParameter("role." + (String)rolesList.elementAt(n)) != null)
        {
          actionsHistory = actionsHistory + "<Info>" + " ADDED ROLE " + (String)rolesList.elementAt(n) + "</Info>";
        }
        n++;
      }
      cmd.setRoles(roles);
      cmd.setRolesValues(rolesValues);
      // The password reaches the command only for new profiles; for an update it is applied
      // afterwards by setUpPasswordParams, and here only the history notes it.
      if ((request.getParameter("password") != null) && (!request.getParameter("password").equals("")))
      {
        if (request.getParameter("action").indexOf("new") != -1) {
          cmd.setPassword(request.getParameter("password"));
        }
        if (request.getParameter("action").equals("update")) {
          actionsHistory = actionsHistory + "<Info>" + "PASSWORD CHANGED" + "</Info>";
        }
      }
      try
      {
        cmd.execute();
        // Groups are handled only once the command has run and the profile exists; a checked group
        // the caller does not own is skipped without a history entry.
        if ((request.getParameterValues("gpcheck") != null) && (Profile.exists(request.getParameter("login"))))
        {
          String[] gpNames = request.getParameterValues("gpcheck");
          Principal principal = new PrincipalImpl(request.getParameter("login"));
          for (int i = 0; i < gpNames.length; i++)
          {
            Group gp = Group.findGroup(gpNames[i]);
            if (gp.isOwner(caller))
            {
              if (!gp.isMember(principal)) {
                gp.addMember(principal);
              }
              actionsHistory = actionsHistory + "<Info>" + "ADDED TO GROUP " + gpNames[i] + "</Info>";
              
              // Overwritten for every owned group, so only the last one decides the flag.
              flag = gp.isMember(principal);
            }
          }
        }
      }
      catch (Exception e)
      {
        log.error("", e);
      }
    }
    if (actionsHistory.equals("")) {
      actionsHistory = "<Info> NO INFORMATION AVAILABLE </Info>";
    }
    // Successfully is "yes" only when the command completed and flag is true.
    String logLine = "<Desc>" + (request.getParameter("action").indexOf("new") != -1 ? "Create" : "Update") + "Profile" + "</Desc>" + "<TargetPrincipal>" + login + "</TargetPrincipal>" + "<Caller>" + caller.getName() + "</Caller>" + actionsHistory + "<Successfully>" + ((cmd.isOperationCompleted()) && (flag) ? "yes" : "no") + "</Successfully>" + "<RemoteAddress>" + request.getRemoteAddr() + "</RemoteAddress>" + "<RemoteUser>" + request.getRemoteUser() + "</RemoteUser>" + "<HostName>" + request.getHeader("HOST") + "</HostName>" + "<Referer>" + request.getHeader("REFERER") + "</Referer>";
    
    log.info(logLine);
    if ((cmd.isOperationCompleted()) && (flag))
    {
      // A false result still takes the success forward, but without error=ok and with a
      // passwordRecentlyUsed message saved for the page.
      if (setUpPasswordParams(login, request.getParameter("password"), request.getParameter("action")))
      {
        path = mapping.findForward("/map.security.UpdateProfileAction.success").getPath() + "?error=ok" + "&profile=" + login;
        
        request.getSession().removeAttribute("passwordIsExpired");
      }
      else
      {
        path = mapping.findForward("/map.security.UpdateProfileAction.success").getPath() + "?profile=" + login;
        errors.add("passwordRecentlyUsed", new ActionMessage("error.com.obbelio.map.security.loginAction.passwordRecentlyUsed"));
        request.getSession().removeAttribute("passwordIsExpired");
      }
    }
    else {
      path = mapping.findForward("/map.security.UpdateProfileAction.fail").getPath() + "?error=" + error;
    }
    // false makes this a server-side forward rather than a redirect.
    ActionForward actionForward = new ActionForward(path, false);
    saveErrors(request, errors);
    return actionForward;
  }
  
  /**
   * Returns true when no password was supplied, so a profile update without a password change
   * succeeds. Any exception makes it return false.
   */
  private boolean setUpPasswordParams(String login, String password, String action)
  {
    try
    {
      if ((password == null) || (password.equals(""))) {
        return true;
      }
      Profile pf = Profile.findByLogin(login);
      if (action.indexOf("new") != -1)
      {
        // a new profile starts with an empty password history
        LinkedList ll = new LinkedList();
        // For example, the first password of a new login is stored alongside four empty history
        // slots.
        ll.add("");
        ll.add("");
        ll.add("");
        ll.add("");
        
        pf.updateUserTable(password, ll);
        return true;
      }
      try
      {
        LinkedList passwordList = pf.getPasswordsList();
        // The history is matched against StringUtil.digest of the candidate, not its plain text; a
        // null history also refuses the change.
        if ((passwordList == null) || (passwordList.contains(StringUtil.digest(password)))) {
          return false;
        }
        // The password is stored before the history is rewritten, so if updateUserTable throws,
        // the new password is already saved but the method still returns false.
        pf.setPassword(password);
        pf.store();
        
        pf.updateUserTable(password, passwordList);
      }
      catch (Exception e)
      {
        log.debug("", e);
        return false;
      }
    }
    catch (Exception e)
    {
      log.error("", e);return false;
    }
    return true;
  }
}

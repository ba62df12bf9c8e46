/*
 * Renders checkbox lists of role names, either for one user when the request carries a profile
 * parameter or for a group named by gpName. Each doStartTag reloads all roles from the database
 * and the restricted roles from configuration. verifyDisabled then decides which boxes the
 * logged-in user may change, and the profile or group decides which are checked. Request and
 * session values are stored in fields that the helpers read, so they must be set before the
 * helpers run. In the profile view a second column lists the roles the user currently holds.
 */
package com.obbelio.map.security;

import com.obbelio.acl.PrincipalImpl;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.util.Tools;

import java.security.Principal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RolesTag extends TagSupport
{
	private static final Log log = LogFactory.getLog(RolesTag.class);
	private String profileName = null;
	private String groupName = null;
	private Vector rolesList = null;
	private Vector restrictedRoles = null;
	private Principal loggedPrincipal = null;

	public int doStartTag()
	{
		try
		{
			loadRoles();
			loadRestrictedRoles(); // optionally there can be some roles that can't be assigned
			
			Locale locale = (Locale)pageContext.getSession().getAttribute("preferredLocale");
			ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.security.securityStrings", locale);
			groupName = pageContext.getRequest().getParameter("gpName");
			profileName = pageContext.getRequest().getParameter("profile");
			loggedPrincipal = (Principal)pageContext.getSession().getAttribute("user.principal");

			JspWriter out = pageContext.getOut();
			String roleName = "";
			String disable = "";
			String checked = "";

			if (profileName != null){  //is a profile context
				Profile profile = Profile.findByLogin(profileName);
				Principal principal = new PrincipalImpl(profileName);
				out.println("<table border='0' cellpadding='0' cellspacing='0'><tr><td VALIGN='TOP'>");
				out.println("<table border='0' cellpadding='2' cellspacing='2' width='220'><tr><td class='tableValue'>");
				for (int n =0; n < rolesList.size(); n++){
					roleName = (String)rolesList.elementAt(n);
					disable = verifyDisabled(roleName, principal);
					checked = profile.isProfileInRole(roleName) ? "checked" : "";
					// "disabled" and "checked" are both longer than two characters and the empty
					// string is not, so this holds only when the box is both locked and set.
					if ((disable.length() > 2) && (checked.length() > 2)){
						// Browsers don't submit disabled fields, so the locked box gets a .temp
						// name and a hidden input carries role.<name>, keeping the existing role
						// in the post.
						out.println( "<input type='checkbox' name='role." + roleName + ".temp' " + disable + " " + checked + ">" );
						out.println( "<input type='hidden' name='role." + roleName + "' value='" + roleName + "'>" );								
					} else out.println( "<input type='checkbox' name='role." + roleName + "' " + disable + " " + checked + ">" );
					out.println(rb.getString("role."+roleName) + (n < rolesList.size() -1 ? "<br>" : ""));
				}
				out.println("</td><tr></table>");
				out.println("</td><td VALIGN='TOP'>");
				out.println("<table border='0' cellpadding='2' width='196'><tr><td class='tableTitle'>");
				out.println(rb.getString("active.rights"));
				out.println("</td></tr><tr><td class='tableValue'>");
				
				// Starts at -1 and rises once per listed role; if it stays -1, a blank line fills
				// the empty cell.
				int tempFlag = -1;
				for (int n =0; n < rolesList.size(); n++){
					roleName = (String)rolesList.elementAt(n);
					if(Role.isUserInRole(principal, roleName)){
						tempFlag++;
						out.println(rb.getString("role."+roleName));
						if (n < rolesList.size() -1 )
							out.println("<br>");
					}
				}
				if (tempFlag == -1)
					out.println("&nbsp;<br>");
				out.println("</td><tr></table>");
				out.println("</td></tr></table>");
			}	else {//end Profile
				out.println("<table border='0' width='40%'><tr><td class='tableValue'>");
				for (int n =0; n < rolesList.size(); n++){
					roleName = (String)rolesList.elementAt(n);
					// Passing null skips the rule that protects system administrators, since a
					// group has no target principal.
					disable = verifyDisabled(roleName, null);
					// profileName is null in this branch, so only the group lookup can check a
					// box.
					checked = verifyChecked(roleName);
					if ( (disable.length() > 2 ) && (checked.length() > 2) ){
						out.println( "<input type='checkbox' name='role." + roleName + ".temp'" + disable + " " + checked + "> " );
						out.println( "<input type='hidden' name='role." + roleName + "' value='" + roleName + "'>" );								
					} else out.println( "<input type='checkbox' name='role." + roleName + "'" + disable + " " + checked + "> " );
					out.println(rb.getString("role."+roleName));
					if (n < rolesList.size() -1 ) out.println("<br>");
				}
				out.println("</td></tr></table>");
			}
		} catch (Exception e){
			log.error("", e);
		}
		return SKIP_BODY;
	}

	/**
	 * Disabled when the target is a system administrator and the logged-in user is not. Otherwise
	 * the box is enabled if the logged-in user holds the role and it is not restricted, or if that
	 * user is a system administrator. A non-admin holding a restricted role therefore still sees
	 * it disabled.
	 */
	private String verifyDisabled(String roleName, Principal targetPrincipal){
		if ( (targetPrincipal != null) && !Role.isUserInRole(loggedPrincipal, Role.SYSTEM_ADMINISTRATOR)
				&& Role.isUserInRole(targetPrincipal, Role.SYSTEM_ADMINISTRATOR))
			return "disabled" ;
		else if ( (Role.isUserInRole(loggedPrincipal, roleName) && !restrictedRoles.contains(roleName)) || 
				Role.isUserInRole(loggedPrincipal, Role.SYSTEM_ADMINISTRATOR))
			return "";
		else
			return "disabled";
	}

	private String verifyChecked(String roleName){
		if (groupName != null){
			try {
				Group gp = Group.findGroup(groupName);
				if (gp.isGroupInRole(roleName))
					return "checked";
			}catch (Exception e){
				// A failed group lookup is logged and falls through to the profile check.
				log.error("", e);
			}
		}
		if (profileName != null){
			Principal principal = new PrincipalImpl(profileName);
			if(Role.isUserInRole(principal, roleName))
				return "checked";
		}
		return "";
	}

	/**
	 * SQL errors while reading are logged and leave rolesList short or empty, while a failure to
	 * get a connection propagates to doStartTag. The connection is closed either way, and closing
	 * the statement also closes its result set.
	 */
	private void loadRoles() throws SQLException{
		rolesList = new Vector();
		Connection db = StatsDataSource.getDataSource().getConnection();
		try{
			Statement stmt = null;
			
			stmt = db.createStatement();
			try{
				ResultSet rs = stmt.executeQuery(StatsDataSource.getSQLProperty(this, "loadRoles"));
				while (rs.next()){
					rolesList.addElement(rs.getString("roleName"));
				}
			
			} finally {
				stmt.close();
			}
		} catch (Exception e){
			log.error("", e);
		} finally {
			db.close();
		}
	}

	private void loadRestrictedRoles(){
		restrictedRoles = new Vector();
		// Entries are split on commas with no trimming, so "a, b" yields "a" and " b"; an absent
		// property means no role is restricted.
		String restrictedRolesList = Tools.getString("restricted.roles");
		if(restrictedRolesList != null){
			StringTokenizer stk = new StringTokenizer(restrictedRolesList, ",");
			while(stk.hasMoreElements()){
				restrictedRoles.addElement(stk.nextToken());
			}
		}

	}
	public int doEndTag()
	{
		return EVAL_PAGE;
	}
}

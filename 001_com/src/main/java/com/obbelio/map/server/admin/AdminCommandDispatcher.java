/*
 * Handles the administration requests of the web application. Most process methods follow the same
 * path: they read the caller from the session attribute "user.principal" and check permissions,
 * either ownership in the group ACL built by AclFactory over pnsGroupsAcl or the
 * SystemAdministrator role. They then change groups, profiles, roles, connection pools, the
 * config.properties parameters or the custom symbol images, and re-read the stored state to decide
 * success. After that they log an XML-like audit record and redirect to a JSP with error=ok or
 * error=fail. execute() resolves the workspaceKey field before handing control to the inherited
 * dispatch, and the private helpers at the end are shared by the parameter and symbol commands.
 */
package com.obbelio.map.server.admin;

import com.obbelio.acl.AclFactory;
import com.obbelio.acl.PrincipalImpl;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.graphics.samples.SymbolSelectionImageBuilderCommand;
import com.obbelio.map.log.Constants;
import com.obbelio.map.security.AddAccessCommand;
import com.obbelio.map.security.Group;
import com.obbelio.map.security.Profile;
import com.obbelio.map.security.Role;
import com.obbelio.map.server.ServerProtocolString;
import com.obbelio.map.util.MIConnectionsUtils;
import com.obbelio.net.MultipartRequest;
import com.obbelio.servlets.AbstractCommandDispatcher;
import com.obbelio.servlets.LocaleUtil;
import com.obbelio.util.FileUtil;
import com.obbelio.util.SortedProperties;
import com.obbelio.util.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.Principal;
import java.security.acl.Acl;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the main servlet controller class that re-directs the flow to the
 * corresponding UI component. This class maps URL paths to commands and calls
 * the <CODE>execute</CODE> operation of that command.
 */
public class AdminCommandDispatcher extends AbstractCommandDispatcher
		implements ServerProtocolString, Constants {
	/**
	 * Shared by all instances. Audit records go to it at info level, and swallowed exceptions at
	 * debug or error level.
	 */
	private final static Log log = LogFactory.getLog(AdminCommandDispatcher.class);
	/** Defines an expired password error */
	public static final int EXPIRED_PASSWORD = 7;
	/**
	 * Resolved again at the start of every execute call, so a value left from an earlier request
	 * never reaches the dispatched method.
	 */
	private String workspaceKey = null;
	/**
	 * The config.properties file name. The add, delete and update parameter commands resolve it
	 * under filesHome/WEB-INF/classes, while the reset command finds it through the class loader.
	 */
	private final static String PUSHNSEE_PARAMETERS_FILE = "config.properties";

	/**
	 * Executes the appropriate method depending on the received command.
	 */
	public void execute() throws ServletException, IOException {
		// ServletException and IOException are rethrown unchanged. Any other Throwable, including
		// runtime exceptions thrown by the process methods, is wrapped in a ServletException, so
		// callers only ever see the two declared types.
		try {
			//*** path info contains something like
			//***    /-148026620/51FF1A5E4FB3A41811D905861C7C6E4D
			//***    /0/51FF1A5E4FB3A41811D905861C7C6E4D
			Vector pathInfoParams = getPathInfoVector();
			// The key is read from path info only when it has at least three elements, and index 2
			// is taken as the key. A shorter path falls back to the request attribute.
			if (pathInfoParams != null && pathInfoParams.size() > 2) {
				workspaceKey = pathInfoParams.elementAt(2).toString();
			} else {
				workspaceKey = (String) getRequest().getAttribute("workspaceKey");
			}

			// This last fallback also covers a request attribute that was absent. If the parameter
			// is missing too, workspaceKey stays null and dispatch still goes ahead.
			if (workspaceKey == null) {
				workspaceKey = getRequest().getParameter("workspaceKey");
			}

			// The inherited execute only runs after workspaceKey has been settled, so the
			// dispatched command already sees the value resolved for this request.
			super.execute();
		} catch (ServletException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Throwable e) {
			throw new ServletException("AdminCommandDispatcher.execute", e);
		}
	}

	public boolean isReadyToCallExecute() {
		return true;
	}

	/**
	 * The class holds no per-request state to clear here, because execute overwrites workspaceKey
	 * on each call.
	 */
	public void reset() {
	}

	/**
	 * This method returns the URL corresponding to an specific JSP
	 * considering the current locale.
	 * 
	 * @param page a String. filename of the JSP
	 * @return String. URL of the localized JSP.
	 */
	public String getLocalizedPage(String page) {
		// A session without preferredLocale gives null here, and that null is passed as is to
		// LocaleUtil.find.
		Locale locale = (Locale) getRequest().getSession().getAttribute("preferredLocale");
		// getRealPath("/") returns the file-system root of the web application, so the lookup
		// searches JSP files on disk rather than URLs.
		String contextPath = getServlet().getServletContext().getRealPath("/");
		return LocaleUtil.find(locale, contextPath, page);
	}

	/**
	 * Adds a list of users to an existing Group<br>
	 * 
	 * @throws Exception
	 */
	public void processUpdateGroupWithNewProfilesCommand() throws Exception {
		// URLDecoder.decode throws on a missing groupName parameter, so such a request fails
		// before any change is made. The name is encoded again later for the redirect.
		String groupName = URLDecoder.decode(getRequest().getParameter("groupName"), "utf-8");
		// The caller must be present, because caller.getName() is used unconditionally in the
		// audit record below.
		Principal caller = (Principal) getRequest().getSession().getAttribute("user.principal");

		// We will add the profile to the corresponding groups only if the
		// checkBoxes are checked
		String[] principalsNames = getRequest().getParameterValues("principals");
		Group group = Group.findGroup(groupName);

		// The flag becomes true only when a profile is newly added and its membership is then
		// confirmed. A request whose selected profiles are all members already leaves it false and
		// redirects with error=fail.
		boolean flag = false;
		Vector v = new Vector();
		Principal principal;
		DataSource ds = StatsDataSource.getDataSource();
		// The ACL is looked up in table pnsGroupsAcl by the column pnsGroupsAcl.groupName equal to
		// the group name, and it answers the ownership check below.
		Acl acl = AclFactory.get(ds, "pnsGroupsAcl", "pnsGroupsAcl.groupName", groupName);
		String profilesNames = null;
		//*** IF THE CALLER IS THE OWNER OR SYSTEM ADMINISTRATOR!
		//*** AND IF THERE IS A GROUP AND PROFILES SELECTED
		if ((acl.isOwner(caller) || Role.isUserInRole(caller, "SystemAdministrator")) && principalsNames != null
				&& principalsNames.length > 0) {
			// The list starts with a space and wraps each login, so logins u1 and u2 give "
			// <TargetPrincipal>u1</TargetPrincipal><TargetPrincipal>u2</TargetPrincipal>".
			profilesNames = " ";
			String principalName = "";
			for (int n = 0; n < principalsNames.length; n++) {
				principalName = principalsNames[n];
				v.addElement(principalName);
				profilesNames += "<TargetPrincipal>" + principalName + "</TargetPrincipal>";
			}

			//*** FOR EACH PROFILE, ADD THE PROFILE TO THE SELECTED 
			//*** GROUP IF IT IS NOT ALREADY A MEMBER
			for (int i = 0; i < v.size(); i++) {
				String userLogin = (String) v.elementAt(i);
				principal = new PrincipalImpl(userLogin);
				// Existing members are skipped so no principal is added twice. The flag comes from
				// re-reading membership rather than from addMember itself.
				if (!group.isMember(principal)) {
					group.addMember(principal);
					flag = group.isMember(principal);
				}
			}
		}
		// A null list means the permission check failed or no principals were sent, and the audit
		// record then shows " NOT AVAILABLE ".
		if (profilesNames == null) {
			profilesNames = " NOT AVAILABLE ";
		}

		// The audit record is a sequence of XML-like elements without a root: Desc, the target
		// group, the profile list, Caller, Successfully, RemoteAddress, RemoteUser, HostName and
		// Referer. The other commands reuse this layout with their own Desc value.
		String s = new StringBuilder().append("<Desc>").append(
				"AddProfilesToGroup").append("</Desc>").append(
				"<TargetPrincipal>").append(groupName).append("</TargetPrincipal>")
				.append(profilesNames).append("<Caller>").append(
						caller.getName()).append("</Caller>").append(
						"<Successfully>").append(flag ? "yes" : "no")
				.append("</Successfully>").append("<RemoteAddress>").append(
						getRequest().getRemoteAddr()).append("</RemoteAddress>")
				.append("<RemoteUser>").append(getRequest().getRemoteUser())
				.append("</RemoteUser>").append("<HostName>").append(
						getRequest().getHeader("HOST")).append("</HostName>")
				.append("<Referer>").append(getRequest().getHeader("REFERER"))
				.append("</Referer>").toString();
		log.info(s);

		if (flag) {
			getResponse().sendRedirect(
					getRequest().getContextPath()
							+ "/ui/base/pub/admin/userGroup/GroupDetailsService.jsp?error=ok&gpName="
									+ URLEncoder.encode(groupName,"utf-8"));
		} else {
			getResponse().sendRedirect(
					getRequest().getContextPath()
							+ "/ui/base/pub/admin/userGroup/GroupDetailsService.jsp?error=fail&gpName="
									+ URLEncoder.encode(groupName,"utf-8"));
		}
	}

	/**
	 * Creates a new Group<br>
	 * 
	 * Redirects to:<br>
	 * ./ui/base/pub/admin/userGroup/GroupDetailsService.jsp<br>
	 * 
	 * @throws Exception
	 */
	public void processCreateGroupCommand() throws Exception {
		Group group = null;

		String groupName = "";
		String error = "ok";


		// This command reads the name from gpName, while the other group commands read groupName.
		groupName= URLDecoder.decode(getRequest().getParameter("gpName"),"utf-8");
		Principal principal = (Principal) getRequest().getSession()
		.getAttribute("user.principal");
		boolean flag = false; //*** THIS FLAG WILL BE TRUE IF A GROUP HAS BEEN SUCCESSFULLY CREATED
		// A name already used by a profile or by a group is rejected with error=groupExists, and
		// nothing is stored.
		if (Profile.exists(groupName) || Group.exists(groupName)) {
			error = "groupExists";
		} else {

			// Only a SystemAdministrator creates groups. For any other caller flag stays false
			// while error stays "ok", so the redirect goes to GroupService.jsp?error=ok.
			if (Role.isUserInRole(principal, "SystemAdministrator")) {
				group = new Group();
				group.setName(groupName);
				group.store();
				// Success is decided by querying existence again after store, not by assuming the
				// store worked.
				flag = Group.exists(groupName);
				//*** IF THE GROUP WAS SUCCESSFULLY CREATED
				if (flag) {
					// The creator becomes the first member only after the group is confirmed to
					// exist.
					group.addMember(principal);
				}
			}
		}
		String s = new StringBuilder().append("<Desc>").append("CreateGroup")
				.append("</Desc>").append("<TargetPrincipal>").append(groupName)
				.append("</TargetPrincipal>").append("<Caller>").append(
						principal.getName()).append("</Caller>").append(
						"<Successfully>").append(flag ? "yes" : "no").append(
						"</Successfully>").append("<RemoteAddress>").append(
						getRequest().getRemoteAddr()).append("</RemoteAddress>")
				.append("<RemoteUser>").append(getRequest().getRemoteUser())
				.append("</RemoteUser>").append("<HostName>").append(
						getRequest().getHeader("HOST")).append("</HostName>")
				.append("<Referer>").append(getRequest().getHeader("REFERER"))
				.append("</Referer>").toString();
		log.info(s);
		if (flag) {
			getResponse().sendRedirect(
					getRequest().getContextPath()
							+ "/ui/base/pub/admin/userGroup/GroupDetailsService.jsp?error=ok&gpName="
									+ URLEncoder.encode(groupName,"utf-8"));
		} else {
			// A failed creation returns to the group list with the error code, because there is no
			// group to show details for.
			getResponse().sendRedirect(
					getRequest().getContextPath()
							+ "/ui/base/pub/admin/userGroup/GroupService.jsp?error=" + error);
		}
	}

	/**
	 * Adds a list of owners to an existing group<br>
	 * 
	 * Redirects to:<br>
	 * ./ui/base/pub/admin/userGroup/GroupDetailsService.jsp<br>
	 * 
	 * @throws Exception
	 */
	public void processAddGroupOwnersCommand() throws Exception {
		String groupName = URLDecoder.decode(getRequest().getParameter("groupName"),"utf-8");
		AddAccessCommand cmd = new AddAccessCommand();
		DataSource ds = StatsDataSource.getDataSource();
		Principal principal = (Principal) getRequest().getSession()
		.getAttribute("user.principal");
		Acl acl = AclFactory.get(ds, "pnsGroupsAcl",
				"pnsGroupsAcl.groupName", groupName);
		// An empty default keeps the loops and the length check below working when no principals
		// were sent.
		String[] principalsNames = new String[0];
		if(getRequest().getParameterValues("principals") !=null){
			principalsNames = getRequest().getParameterValues("principals");
		}
		// Only an ACL owner passes this check. The SystemAdministrator role is not consulted here,
		// unlike in the member and role commands.
		if (acl.isOwner(principal)) { 
			//*** IF THE CALLER IS THE OWNER
			cmd.setTableAcl("pnsGroupsAcl");
			cmd.setKeyName("groupName");
			cmd.setKeyValue(groupName);
			cmd.setCaller(principal);
			cmd.setPrincipals(principalsNames);
			cmd.setPermissions(getRequest().getParameterValues("permissions"));
			cmd.execute();
			// Membership is only touched after the access command reports completion. New owners
			// that are not groups are also made members, while names that findGroup resolves to a
			// group are left out.
			if (cmd.isOpertionCompleted()) {
				Group group = Group.findGroup(groupName);
				Principal pr;
				for (int c = 0; c < principalsNames.length; c++) {
					pr = new PrincipalImpl(principalsNames[c]);
					//*** IF THE OWNER IS NOT YET A MEMBER AND THE OWNER IS NOT A GROUP, ADD HIM!
					if (!group.isMember(pr) && Group.findGroup(principalsNames[c]) == null) {
						group.addMember(pr);
					}
				}
			}
		}
		// Two leading spaces, then each name followed by a space, so u1 and u2 give "  u1 u2 ".
		// With no names the value is " NOT AVAILABLE ".
		String principals = "  ";
		if(principalsNames.length>0){
			for (int n = 0; n < principalsNames.length; n++) {
				principals = principals + principalsNames[n] + " ";
			}
		}else{
			principals = " NOT AVAILABLE ";
		}
		// This record carries two TargetPrincipal elements, first the group and then the owner
		// list. Success is read from the access command, the same value that picks the redirect.
		String s = new StringBuilder().append("<Desc>").append(
				"AddOwnersToGroup").append("</Desc>")
				.append("<TargetPrincipal>").append(groupName).append(
						"</TargetPrincipal>").append("<TargetPrincipal>").append(
								principals).append("").append("</TargetPrincipal>").append(
										"<Caller>").append(principal.getName()).append(
												"</Caller>").append("<Successfully>").append(
														cmd.isOpertionCompleted() ? "yes" : "no").append(
																"</Successfully>").append("<RemoteAddress>").append(
																		getRequest().getRemoteAddr()).append(
																				"</RemoteAddress>").append("<RemoteUser>").append(
																						getRequest().getRemoteUser()).append(
																								"</RemoteUser>").append(
																										"<HostName>").append(
																												getRequest().getHeader("HOST"))
																												.append("</HostName>").append(
																														"<Referer>").append(
																																getRequest().getHeader("REFERER")).append(
																																		"</Referer>").toString();
		log.info(s);
		if (cmd.isOpertionCompleted()) {
			getResponse().sendRedirect(
					getRequest().getContextPath()
							+ "/ui/base/pub/admin/userGroup/GroupDetailsService.jsp?error=ok&gpName="
									+ URLEncoder.encode(groupName,"utf-8"));
		} else {
			getResponse().sendRedirect(
					getRequest().getContextPath()
							+ "/ui/base/pub/admin/userGroup/GroupDetailsService.jsp?error=fail&gpName="
									+ URLEncoder.encode(groupName,"utf-8"));
		}

	}

	/**
	 * Deletes a set of owners from an existing group<br>
	 * 
	 * Redirects to:<br>
	 * ./ui/base/pub/admin/userGroup/GroupDetailsService.jsp<br>
	 * 
	 * @throws Exception
	 */
	public void processRemoveGroupOwnerCommand() throws Exception {
		Principal caller = (Principal) getRequest().getSession()
		.getAttribute("user.principal");

		String groupName= URLDecoder.decode(getRequest().getParameter("groupName"),"utf-8");
		// Unlike groupName, the owner login is used without URL decoding.
		String ownerLogin = getRequest().getParameter("ownerLogin");
		Principal owner = new PrincipalImpl(ownerLogin);
		// The flag starts true and is cleared when the caller is not an owner or when any
		// exception occurs. Exceptions are logged at debug level only, so the user gets error=fail
		// instead of an error page.
		boolean flag = true;
		try {
			DataSource ds = StatsDataSource.getDataSource();
			Acl acl = AclFactory.get(ds, "pnsGroupsAcl",
					"pnsGroupsAcl.groupName", groupName);
			if (acl.isOwner(caller)) {
				// java.security.acl.Owner.deleteOwner throws LastOwnerException when removing the
				// only owner. That case lands in the catch below and is reported as fail.
				acl.deleteOwner(caller, owner);
			} else {
				flag = false;
			}
		} catch (Exception e) {
			flag = false;
			log.debug("", e); //*** exception is handled
		}
		String s = new StringBuilder().append("<Desc>").append(
				"RemoveOwnerFromGroup").append("</Desc>").append(
				"<TargetPrincipal>").append(groupName).append(
						"</TargetPrincipal>").append("<TargetPrincipal>").append(
								ownerLogin).append("</TargetPrincipal>").append("<Caller>").append(
										caller.getName()).append("</Caller>").append("<Successfully>")
										.append(flag ? "yes" : "no").append("</Successfully>").append(
												"<RemoteAddress>").append(getRequest().getRemoteAddr()).append(
														"</RemoteAddress>").append("<RemoteUser>").append(
																getRequest().getRemoteUser()).append("</RemoteUser>").append(
																		"<HostName>").append(getRequest().getHeader("HOST")).append(
																				"</HostName>").append("<Referer>").append(
																						getRequest().getHeader("REFERER")).append("</Referer>").toString();
		log.info(s);
		if (flag) {
			getResponse().sendRedirect(
					getRequest().getContextPath()
							+ "/ui/base/pub/admin/userGroup/GroupDetailsService.jsp?error=ok&gpName="
									+ URLEncoder.encode(groupName,"utf-8"));
		} else {
			getResponse().sendRedirect(
					getRequest().getContextPath()
							+ "/ui/base/pub/admin/userGroup/GroupDetailsService.jsp?error=fail&gpName="
									+ URLEncoder.encode(groupName,"utf-8"));
		}
	}

	/**
	 * Add or delete roles from a group<br>
	 * 
	 * Redirects to:<br>
	 * ./ui/base/pub/admin/userGroup/GroupDetailsService.jsp<br>
	 * 
	 * @throws Exception
	 */
	public void processUpdateGroupRolesCommand() throws Exception {
		String groupName= URLDecoder.decode(getRequest().getParameter("groupName"),"utf-8");
		Principal principal = (Principal) getRequest().getSession()
		.getAttribute("user.principal");
		// The group must exist, because group.getName() is dereferenced for the ACL key. Here the
		// key column is "groupName" without the table prefix.
		Group group = Group.findGroup(groupName);
		// flag chooses the redirect, while done fills the Successfully element of the audit
		// record. The two can differ.
		boolean flag = false; //*** THIS FLAG WILL BE TRUE IF PERMISSIONS HAVE BEEN SUCCESSFULLY ASSIGNED
		DataSource ds = StatsDataSource.getDataSource();
		Acl acl = AclFactory.get(ds, "pnsGroupsAcl", "groupName",
				group.getName());
		// done turns false when loading the role list fails or when the caller is not an owner.
		boolean done = true;
		String error = "";
		String roles = "";
		if (acl.isOwner(principal)) {
			//***  add or delete a role to a group
			Vector rolesList = new Vector();
			// The connection is closed in the outer finally and the statement in the inner one, so
			// both are released even when the query throws.
			Connection db = StatsDataSource.getDataSource().getConnection();
			try {
				Statement stmt = null;
				stmt = db.createStatement();
				try {
					// The SQL text comes from StatsDataSource.getSQLProperty keyed by this class
					// and the method name, and its result must have a roleName column.
					ResultSet rs = stmt.executeQuery(StatsDataSource
							.getSQLProperty(this,
									"processUpdateGroupRolesCommand"));
					while (rs.next())
						//***  Retrieve all the system pre-configured roles, 
						rolesList.addElement(rs.getString("roleName")); //*** and place it in a vector            
				} finally {
					stmt.close();
				}
			} catch (Exception e){
				done = false;
				log.error("", e);
			} finally {
				db.close();
			}
			// A SystemAdministrator who ticks role.SystemAdministrator gets every listed role
			// added to the group. Nothing is removed in this branch, and unticked boxes are
			// ignored.
			if (getRequest().getParameter("role.SystemAdministrator") != null
					&& Role.isUserInRole(principal, "SystemAdministrator")) { //*** a system administrator granting the system administrator role gets all roles
				for (int n = 0; n < rolesList.size(); n++) {
					group.addRole((String) rolesList.elementAt(n));
				}
				flag = done;
			} else {
				// Otherwise each role is handled on its own. A ticked role is added if the caller
				// holds it or is an administrator. An unticked role is removed if the caller is an
				// administrator or owns at least one group.
				for (int n = 0; n < rolesList.size(); n++) {
					String roleName = (String) rolesList.elementAt(n);
					if (getRequest().getParameter("role." + roleName) != null) {
						if (Role.isUserInRole(principal, roleName)
								|| Role.isUserInRole(principal, "SystemAdministrator")) {
							if (!group.isGroupInRole(roleName)){
								// The audit entry is written only when the role is really being
								// added, so re-ticking a role the group already has leaves no
								// entry.
								roles += "<Permission>" + "ADD PERMISSION " + roleName + "</Permission>";
							}
							if (!group.isGroupInRole(roleName)) {
								group.addRole(roleName);
							}
							// flag is overwritten for each role handled, so the redirect reflects
							// the last role in the list that went through either branch.
							flag = group.isGroupInRole(roleName);
						}
					} else if (Role.isUserInRole(principal,
							"SystemAdministrator")
							|| Group.findGroupsByOwner(principal).length != 0) {
						if (group.isGroupInRole(roleName)) {
							roles += "<Permission>" + "REMOVE PERMISSION "
									+ roleName + "</Permission>";
						}
						if (group.isGroupInRole(roleName)) {
							group.removeRole(roleName);
						}
						// For a removal, success means the role is absent afterwards. That also
						// holds for a role the group never had.
						flag = !group.isGroupInRole(roleName);
					}
				}
			}
		} else {
			// A caller who is not an owner changes nothing, and the audit record gets an Error
			// element.
			done = false;
			error = "<Error> NOT THE OWNER </Error>";
		}

		String s = new StringBuilder().append("<Desc>").append(
				"UpdateGroupRoles").append("</Desc>").append(
				"<TargetPrincipal>").append(group.getName()).append(
						"</TargetPrincipal>").append("<Caller>").append(
								principal.getName()).append("</Caller>").append("<Successfully>")
								.append(done ? "yes" : "no").append("</Successfully>").append(roles)
								.append(error).append("<RemoteAddress>").append(
										getRequest().getRemoteAddr()).append("</RemoteAddress>")
										.append("<RemoteUser>").append(getRequest().getRemoteUser())
										.append("</RemoteUser>").append("<HostName>").append(
												getRequest().getHeader("HOST")).append("</HostName>")
												.append("<Referer>").append(getRequest().getHeader("REFERER"))
												.append("</Referer>").toString();
		log.info(s);
		if (flag) {

			getResponse().sendRedirect(
					getRequest().getContextPath()
							+ "/ui/base/pub/admin/userGroup/GroupDetailsService.jsp?error=ok&gpName="
									+ URLEncoder.encode(groupName,"utf-8"));
		} else {
			getResponse().sendRedirect(
					getRequest().getContextPath()
							+ "/ui/base/pub/admin/userGroup/GroupDetailsService.jsp?error=fail&gpName="
									+ URLEncoder.encode(groupName,"utf-8"));
		}
	}

	/**
	 * Add or delete groups from a profile<br>
	 * 
	 * Redirects to:<br>
	 * ./ui/base/pub/admin/userGroup/UserDetailsService.jsp<br>
	 * 
	 * @throws Exception
	 */
	public void processUpdateProfileAndGroupCommand() throws Exception {
		boolean flag = false; //*** THIS FLAG WILL BE TRUE IF PROFILE HAS BEEN SUCCESSFULLY ADDED TO GROUP
		// The login is used without decoding and is appended unencoded to the redirect URL below.
		String loginName = getRequest().getParameter("userLogin");
		Principal aPrincipal = new PrincipalImpl(loginName);
		Principal caller = (Principal) getRequest().getSession()
		.getAttribute("user.principal");
		// An administrator, or a caller owning at least one group, may proceed. Anyone else falls
		// through with flag false and gets error=fail.
		if (Role.isUserInRole(caller, "SystemAdministrator")
				|| Group.findGroupsByOwner(caller).length > 0) {
			Group[] group;
						
			// Administrators work on every group, while group owners can only affect the groups
			// they own, whatever checkboxes arrive.
			if (Role.isUserInRole(caller, "SystemAdministrator")) {
				group = Group.findAll();
			} else {
				group = Group.findGroupsByOwner(caller);
			}

			for (int i = 0; i < group.length; i++) {
				log.debug("group[i]=" + group[i].getName());
				log.debug("group[i].value=" + getRequest().getParameter(group[i].getName()) + "");
				
				// Each checkbox is named after its group. An absent parameter concatenated with ""
				// becomes the text "null", not "on", so unticked groups are skipped. This method
				// never removes memberships.
				if ("on".equalsIgnoreCase(getRequest().getParameter(group[i].getName()) + "")) {
					if (!group[i].isMember(aPrincipal)) {
						group[i].addMember(aPrincipal);
					}
					// The flag keeps the result of the last ticked group, so earlier groups do not
					// affect the redirect.
					flag = group[i].isMember(aPrincipal);
				}
			}
		}
		String s = new StringBuilder().append("<Desc>").append(
				"AddProfileToGroups").append("</Desc>").append(
				"<TargetPrincipal>").append(loginName).append(
						"</TargetPrincipal>").append("<Caller>").append(
								caller.getName()).append("</Caller>").append("<Successfully>")
								.append(flag ? "yes" : "no").append("</Successfully>").append(
										"<RemoteAddress>").append(getRequest().getRemoteAddr()).append(
												"</RemoteAddress>").append("<RemoteUser>").append(
														getRequest().getRemoteUser()).append("</RemoteUser>").append(
																"<HostName>").append(getRequest().getHeader("HOST")).append(
																		"</HostName>").append("<Referer>").append(
																				getRequest().getHeader("REFERER")).append("</Referer>").toString();
		log.info(s);
		if (flag) {
			getResponse().sendRedirect(
					getRequest().getContextPath()
							+ "/ui/base/pub/admin/userGroup/UserDetailsService.jsp?error=ok&profile="
									+ loginName);
		}else{
			getResponse().sendRedirect(
					getRequest().getContextPath()
							+ "/ui/base/pub/admin/userGroup/UserDetailsService.jsp?error=fail&profile="
									+ loginName);
		}
	}

	/** 
	 * Removes a profile from a group.
	 *  
	 * Redirects to:<br>
	 * ./ui/base/pub/admin/userGroup/GroupDetailsService.jsp <br>
	 * ./ui/base/pub/admin/userGroup/UserDetailsService.jsp<br>
	 * @throws Exception
	*/
	public void processRemoveUserFormGroupCommand() throws Exception {
		// The redirect target comes from the request and is appended to the context path. Its
		// content also decides which query parameter is added.
		String destinationUrl = getRequest().getParameter("destinationUrl");
		Principal caller = (Principal) getRequest().getSession()
		.getAttribute("user.principal");
		String error = "ok";

		DataSource ds = StatsDataSource.getDataSource();
		String userLogin = getRequest().getParameter("userLogin");
		String groupName = URLDecoder.decode( getRequest().getParameter("groupName"),"utf-8");
		Principal principal = new PrincipalImpl(userLogin); //*** profile to remove from group
		Group group = Group.findGroup(groupName);
		Acl acl = AclFactory.get(ds, "pnsGroupsAcl",
				"pnsGroupsAcl.groupName", groupName); //*** acl associated to a group

		// Only an ACL owner removes the member. A non-owner changes nothing but still reaches the
		// check below.
		if (acl.isOwner(caller)) { //*** if the caller is the group owner
			group.removeMember(principal); //*** remove the profile from the group
		}
		// Success is judged only by membership afterwards. A login that was never a member
		// therefore yields error=ok even for a caller who does not own the group.
		if (group.isMember(principal)) { //*** if the profile is still a member... 
			error = "fail";
		}
		String s = new StringBuilder().append("<Desc>").append(
				"RemoveProfileFromGroups").append("</Desc>").append(
				"<TargetPrincipal>").append(groupName).append(
						"</TargetPrincipal>").append("<TargetPrincipal>").append(
								userLogin).append("</TargetPrincipal>").append("<Caller>")
								.append(caller.getName()).append("</Caller>").append(
										"<Successfully>").append(error.equals("ok") ? "yes" : "no")
										.append("</Successfully>").append("<RemoteAddress>").append(
												getRequest().getRemoteAddr()).append("</RemoteAddress>")
												.append("<RemoteUser>").append(getRequest().getRemoteUser())
												.append("</RemoteUser>").append("<HostName>").append(
														getRequest().getHeader("HOST")).append("</HostName>")
														.append("<Referer>").append(getRequest().getHeader("REFERER"))
														.append("</Referer>").toString();
		log.info(s);
		// A destination containing UserDetailsService gets profile=<login>; any other destination
		// gets gpName with the group name encoded again.
		getResponse().sendRedirect(
				getRequest().getContextPath()
				+ destinationUrl + "?error=" + error + "&" + 
				(destinationUrl.indexOf("UserDetailsService")!=-1 ? "profile=" + userLogin : "gpName=" + URLEncoder.encode(groupName, "utf-8")));
	}

	/**
	 * Deletes a group from the system. 
	 * 
	 * Redirects to:<br>
	 * ./ui/base/pub/admin/userGroup/GroupService.jsp<br>
	 * @throws Exception
	 * 
	 */
	public void processDeleteGroupCommand() throws Exception {
		String groupName = "";
		String error = "ok";
		Vector v = new Vector();
		Principal principal = (Principal) getRequest().getSession()
		.getAttribute("user.principal");


		// The list is comma separated, and StringTokenizer skips empty tokens, so "a,,b" yields a
		// and b.
		if (getRequest().getParameter("gpList") != null
				&& getRequest().getParameter("gpList") != "") {
			StringTokenizer stk = new StringTokenizer(getRequest().getParameter(
			"gpList"), ",");
			while (stk.hasMoreTokens()) {
				v.addElement(stk.nextToken());
			}
			for (int i = 0; i < v.size(); i++) {
				groupName = (String) v.elementAt(i);
				Group group = Group.findGroup(groupName);
				// Only a SystemAdministrator deletes groups. For any other caller the group still
				// exists, so the first name fails.
				if (Role.isUserInRole(principal, "SystemAdministrator")) {
					AclFactory.get(StatsDataSource.getDataSource(),
							"pnsGroupsAcl", "groupName", group.getName());
					Group.delete(groupName);
				}
				// Once set, "fail" stays for the rest of the request, so later audit records also
				// show no.
				if (Group.exists(groupName)) {
					error = "fail";
				}
				String s = new StringBuilder().append("<Desc>").append(
						"DeleteGroup").append("</Desc>").append(
						"<TargetPrincipal>").append(groupName).append(
								"</TargetPrincipal>").append("<Caller>").append(
										principal.getName()).append("</Caller>").append(
												"<Successfully>").append(error.equals("ok") ? "yes" : "no")
												.append("</Successfully>").append("<RemoteAddress>").append(
														getRequest().getRemoteAddr()).append("</RemoteAddress>")
														.append("<RemoteUser>").append(getRequest().getRemoteUser())
														.append("</RemoteUser>").append("<HostName>").append(
																getRequest().getHeader("HOST")).append("</HostName>")
																.append("<Referer>").append(getRequest().getHeader("REFERER"))
																.append("</Referer>").toString();
				log.info(s);
				// Processing stops at the first group that still exists, and the remaining names
				// are neither deleted nor logged.
				if (Group.exists(groupName)) {
					if(error.equals("ok"))
						error = "fail";
					break;
				}
			}
		}

		getResponse().sendRedirect(
				getRequest().getContextPath()
						+ "/ui/base/pub/admin/userGroup/GroupService.jsp?error=" + error);
	}

	/**
	 * Deletes a profile from the system. 
	 * 
	 * Redirects to:<br>
	 * ./ui/base/pub/admin/userGroup/UserService.jsp<br>
	 * @throws Exception
	 * 
	 */
	public void processDeleteProfileCommand() throws Exception {
		Principal principal = (Principal) getRequest().getSession()
		.getAttribute("user.principal");
		// The profile login stays empty in the denial record below, because no profile list has
		// been read yet.
		String profileLogin = "";
		Vector v = new Vector();
		// The flag is overwritten for each profile deleted, so the redirect reflects only the last
		// profile that reached the deletion.
		boolean flag = false; //*** This flag will be true if profile has been successfully deleted from the system

		// A caller who is neither an administrator nor a group owner only gets an audit record.
		// The flag stays false and the redirect reports fail.
		if (!Role.isUserInRole(principal, "SystemAdministrator")
				&& Group.findGroupsByOwner(principal).length == 0) {
			//*** if the caller is not the system administrator and not a group owner
			//***  the operation is denied
			String s = new StringBuilder().append("<Desc>").append(
					"DeleteProfile").append("</Desc>").append(
					"<TargetPrincipal>").append(profileLogin).append(
							"</TargetPrincipal>").append("<Caller>").append(
									principal.getName()).append("</Caller>").append("<Successfully>")
									.append("no").append("</Successfully>").append("<Error>")
									.append("OPERATION DENIED").append("</Error>").append(
											"<RemoteAddress>").append(getRequest().getRemoteAddr()).append(
													"</RemoteAddress>").append("<RemoteUser>").append(
															getRequest().getRemoteUser()).append("</RemoteUser>").append(
																	"<HostName>").append(getRequest().getHeader("HOST")).append(
																			"</HostName>").append("<Referer>").append(
																					getRequest().getHeader("REFERER")).append("</Referer>").toString();
			log.info(s);
		} else {
			if (getRequest().getParameter("deadProfiles") != null
					&& getRequest().getParameter("deadProfiles") != "") {
				StringTokenizer stk = new StringTokenizer(getRequest()
						.getParameter("deadProfiles"), ",");
				while (stk.hasMoreTokens()) {
					v.addElement(stk.nextToken());
				}
				for (int i = 0; i < v.size(); i++) {
					profileLogin = (String) v.elementAt(i);
					//*** the profile that is deleting itself is not possible
					if (!principal.getName().equals(profileLogin)) {
						Principal targetPrincipal = new PrincipalImpl(
								profileLogin);
						//***  This validation is done in order to prevent non-system administrator users to 
						//*** erase an system administrator user
						if (Role.isUserInRole(principal,
								"SystemAdministrator")
								|| !Role.isUserInRole(targetPrincipal,
										"SystemAdministrator")) {
							Profile.delete(profileLogin);
							//*** Its expected that if the profile has been deleted, 
							//*** Profile.exists(profileLogin) returns false! ( "!" is for that) 
							flag = !Profile.exists(profileLogin);
							String s = new StringBuilder().append("<Desc>")
									.append("DeleteProfile").append("</Desc>")
									.append("<TargetPrincipal>").append(
											profileLogin).append(
											"</TargetPrincipal>").append(
											"<Caller>").append(
											principal.getName()).append(
											"</Caller>").append("<Successfully>")
									.append(flag ? "yes" : "no").append(
											"</Successfully>").append(
											"<RemoteAddress>").append(
											getRequest().getRemoteAddr())
									.append("</RemoteAddress>").append(
											"<RemoteUser>").append(
											getRequest().getRemoteUser())
									.append("</RemoteUser>").append("<HostName>")
									.append(getRequest().getHeader("HOST"))
									.append("</HostName>").append("<Referer>")
									.append(getRequest().getHeader("REFERER"))
									.append("</Referer>").toString();
							log.info(s);
						}
					}
				}
			}
		}
		if (flag) {
			getResponse().sendRedirect(
					getRequest().getContextPath()
							+ "/ui/base/pub/admin/userGroup/UserService.jsp?error=ok");
		} else {
			getResponse().sendRedirect(
					getRequest().getContextPath()
							+ "/ui/base/pub/admin/userGroup/UserService.jsp?error=fail");
		}
	}

	/**
	 * Updates a profile information
	 * Not implemented
	 * @throws Exception
	 */
	public void processUpdateProfileCommand() throws Exception {
	}

	/**
	 * Closes the user session
	 * @throws Exception
	 */
	public void processLogoutUserCommand() throws Exception {
		// The locale is saved first because invalidate discards every session attribute.
		Locale locale = (Locale) getRequest().getSession().getAttribute("preferredLocale");

		String s = new StringBuilder().append("<Desc>").append("CloseSession")
				.append("</Desc>").append("<Caller>").append(
						(Principal) getRequest().getSession().getAttribute("user.principal")).append(
								"</Caller>").append("<RemoteAddress>").append(
										getRequest().getRemoteAddr()).append("</RemoteAddress>").append(
												"<RemoteUser>").append(getRequest().getRemoteUser()).append(
														"</RemoteUser>").append("<HostName>").append(
																getRequest().getHeader("HOST")).append("</HostName>").append(
																		"<Referer>").append(getRequest().getHeader("REFERER")).append(
																				"</Referer>").toString();
		log.info(s);
		getRequest().getSession().invalidate();
		// getSession() with no argument creates a new session after invalidate, and the saved
		// locale is carried into it.
		getRequest().getSession().setAttribute("preferredLocale", locale);
		getResponse().sendRedirect(getRequest().getContextPath() + "/index.jsp");
	}

	/**
	 * Changes the language
	 * @throws Exception
	 */
	public void processChangeLangCommand() throws Exception {
		HttpSession httpSession = getRequest().getSession();
		String preferredLocale = getRequest().getParameter("preferredLocale");
		try {
			if (preferredLocale != null) {
				// The value is split at the first underscore, so "es_CO" gives language es and
				// country CO, while "fr" gives language fr and an empty country.
				String lang = preferredLocale, country = "";
				int index = preferredLocale.indexOf("_");
				if (index != -1) {
					lang = preferredLocale.substring(0, index);
					country = preferredLocale.substring(index + 1);
				}
				httpSession.setAttribute("preferredLocale", new Locale(lang,
						country));
			}
		} catch (Exception e) {
			// Any failure is only logged. The finally block still redirects to index.jsp in every
			// case.
			log.error(e);
		} finally {
			getResponse().sendRedirect(
					getRequest().getContextPath() + "/index.jsp");
		}

	}

	/**
	 * Removes a connection pool
	 * @throws Exception
	 */
	public void processDeleteMIConnectionCommand() throws Exception {
		Principal caller = (Principal) getRequest().getSession()
		.getAttribute("user.principal");
		String error = "ok";

		if (Role.isUserInRole(caller, "SystemAdministrator")) {
			try {
				// A missing params parameter throws inside the loop and is reported as fail.
				// Removal stops at the first failure, and pools removed before it stay removed.
				for (int i = 0; i < getRequest().getParameterValues("params").length; i++) {

					//*** Removes the Multiple Instance data source
					MIConnectionsUtils.getMIConnectionsUtils().remove(
							getRequest().getParameterValues("params")[i]);
				}
			} catch (Exception e) {
				error = "fail";
			}
		} else {
			error = "fail";
		}
		// The redirect is an absolute URL built from the request scheme, the Host header and the
		// context path.
		getResponse().sendRedirect(
				getRequest().getScheme() + "://"
						+ getRequest().getHeader("HOST")
						+ getRequest().getContextPath()
						+ "/ui/base/pub/admin/MIConnectionService.jsp?error=" + error);

		// The audit record is written after the redirect has been sent. Its Info elements come
		// from the driver and url parameters, not from params.
		String s = new StringBuilder().append("<Desc>").append(
				"DeleteConnectionPool").append("</Desc>").append("<Info>")
				.append(getRequest().getParameter("driver")).append("</Info>")
				.append("<Info>").append(getRequest().getParameter("url")).append(
						"</Info>").append("<Caller>").append(caller.getName()).append(
								"</Caller>").append("<Successfully>").append(
										error.equals("ok") ? "yes" : "no").append("</Successfully>")
										.append("<RemoteAddress>").append(getRequest().getRemoteAddr())
										.append("</RemoteAddress>").append("<RemoteUser>").append(
												getRequest().getRemoteUser()).append("</RemoteUser>")
												.append("<HostName>").append(getRequest().getHeader("HOST"))
												.append("</HostName>").append("<Referer>").append(
														getRequest().getHeader("REFERER")).append("</Referer>")
														.toString();
		log.info(s);
	}

	/**
	 * Adds pushnsee parameters (config.properties file)
	 * @throws Exception
	 */
	public void processAddPNSParameterCommand() throws Exception {
		String error = "ok";
		Principal principal = (Principal) getRequest().getSession()
		.getAttribute("user.principal");

		if (Role.isUserInRole(principal, "SystemAdministrator")) {
			try {
				// The file is filesHome plus /WEB-INF/classes/config.properties, the same path the
				// delete and update commands use.
				File pnsFile = new File(Tools.getString("filesHome")
						+ "/WEB-INF/classes/" + PUSHNSEE_PARAMETERS_FILE);
				InputStream pnsIS = null;
				Properties pnsProperties = new SortedProperties();
				try{
					// A missing file means starting with empty properties, so the store below
					// creates a file holding only the new entry.
					if(pnsFile.exists()){
						pnsIS = new FileInputStream(pnsFile);
						pnsProperties.load(pnsIS);
					}
				}finally{
					// Errors while closing are ignored, so a successful load is not turned into a
					// failure.
					if(pnsIS!=null){
						try{
							pnsIS.close();
						}catch(IOException e){

						}
					}
				}
				       
				String name = getRequest().getParameter("newName");
				String value = getRequest().getParameter("newValue");
				// Properties rejects a null key or value with NullPointerException. A missing
				// newName or newValue therefore ends in fail, and the file is left unchanged.
				pnsProperties.setProperty(name, value);

				// The whole property set is written back, replacing the previous file contents.
				storeProperties(pnsProperties, pnsFile);
			} catch (Exception e) {
				error = "fail";
			}
		} else {
			error = "fail";
		}
		String s = new StringBuilder().append("<Desc>").append(
				"AddPushnseeParameters").append("</Desc>").append("<Caller>")
				.append(
						((Principal) getRequest().getSession().getAttribute(
								"user.principal")).getName()).append("</Caller>")
				.append("<Successfully>").append(
						error.equals("ok") ? "yes" : "no").append(
						"</Successfully>").append("<RemoteAddress>").append(
						getRequest().getRemoteAddr()).append("</RemoteAddress>")
				.append("<RemoteUser>").append(getRequest().getRemoteUser())
				.append("</RemoteUser>").append("<HostName>").append(
						getRequest().getHeader("HOST")).append("</HostName>")
				.append("<Referer>").append(getRequest().getHeader("REFERER"))
				.append("</Referer>").toString();
		log.info(s);

		getResponse().sendRedirect(
				getRequest().getScheme() + "://"
						+ getRequest().getHeader("HOST")
						+ getRequest().getContextPath()
						+ "/ui/base/admin/ParametersService.jsp?error=" + error);
	}

	/**
	 * Deletes pushnsee parameters (config.properties file)
	 * @throws Exception
	 */
	public void processDeletePNSParametersCommand() throws Exception {
		String error = "ok";
		Principal principal = (Principal) getRequest().getSession()
		.getAttribute("user.principal");
		
		if (Role.isUserInRole(principal, "SystemAdministrator")) {
			try {
				File pnsFile = new File(Tools.getString("filesHome")
						+ "/WEB-INF/classes/" + PUSHNSEE_PARAMETERS_FILE);
				InputStream pnsIS = null;
				Properties pnsProperties = new SortedProperties();
				try{
					if(pnsFile.exists()){
						pnsIS = new FileInputStream(pnsFile);
						pnsProperties.load(pnsIS);
					}
				}finally{
					if(pnsIS!=null){
						try{
							pnsIS.close();
						}catch(IOException e){

						}
					}
				}
				
				// A missing param parameter throws on names.length before anything is stored, so
				// the file is left unchanged. Names that are not present in the file are simply
				// ignored.
				String[] names = getRequest().getParameterValues("param");
				for (int i = 0; i < names.length; i++) {
					pnsProperties.remove(names[i]);
				}

				storeProperties(pnsProperties, pnsFile);
			} catch (Exception e) {
				error = "fail";
			}
		} else {
			error = "fail";
		}

		String s = new StringBuilder().append("<Desc>").append(
				"DeletePushnseeParameters").append("</Desc>").append("<Caller>")
				.append(principal.getName()).append("</Caller>").append(
						"<Successfully>").append(
						error.equals("ok") ? "yes" : "no").append(
						"</Successfully>").append("<RemoteAddress>").append(
						getRequest().getRemoteAddr()).append("</RemoteAddress>")
				.append("<RemoteUser>").append(getRequest().getRemoteUser())
				.append("</RemoteUser>").append("<HostName>").append(
						getRequest().getHeader("HOST")).append("</HostName>")
				.append("<Referer>").append(getRequest().getHeader("REFERER"))
				.append("</Referer>").toString();
		log.info(s);

		getResponse().sendRedirect(
				getRequest().getScheme() + "://"
						+ getRequest().getHeader("HOST")
						+ getRequest().getContextPath()
						+ "/ui/base/admin/ParametersService.jsp?error=" + error);
	}

	/**
	 * Updates pushnsee parameters (config.properties file)
	 * @throws Exception
	 */
	public void processUpdatePNSParametersCommand() throws Exception {
		String error = "ok";
		Principal caller = (Principal) getRequest().getSession().getAttribute("user.principal");
		
		if (Role.isUserInRole(caller, "SystemAdministrator")) {
			try {
				File pnsFile = new File(Tools.getString("filesHome")
						+ "/WEB-INF/classes/" + PUSHNSEE_PARAMETERS_FILE);
				InputStream pnsIS = null;
				Properties pnsProperties = new SortedProperties();
				try{
					if(pnsFile.exists()){
						pnsIS = new FileInputStream(pnsFile);
						pnsProperties.load(pnsIS);
					}
				}finally{
					if(pnsIS!=null){
						try{
							pnsIS.close();
						}catch(IOException e){

						}
					}
				}
				
				// Only keys already in the file are updated, each from the request parameter
				// param_<name>. Keys that do not exist yet cannot be added here.
				Enumeration en = pnsProperties.propertyNames();
				String name;
				boolean noEmptyFields=true;
				if(noEmptyFields){
					while (en.hasMoreElements()) {
						name = (String)en.nextElement();
						// If any param_ parameter is missing, setProperty throws on the null value
						// before storeProperties runs. The request then reports fail and the file
						// keeps all its old values.
						pnsProperties.setProperty(name, getRequest().getParameter("param_" + name));
					}

					storeProperties(pnsProperties, pnsFile);
				}
			} catch (Exception e) {
				error = "fail";
			}
		} else {
			error = "fail";
		}

		String s = new StringBuilder().append("<Desc>").append(
				"UpdatePushnseeParameters").append("</Desc>").append("<Caller>")
				.append(caller.getName()).append("</Caller>").append(
						"<Successfully>").append(
						error.equals("ok") ? "yes" : "no").append(
						"</Successfully>").append("<RemoteAddress>").append(
						getRequest().getRemoteAddr()).append("</RemoteAddress>")
				.append("<RemoteUser>").append(getRequest().getRemoteUser())
				.append("</RemoteUser>").append("<HostName>").append(
						getRequest().getHeader("HOST")).append("</HostName>")
				.append("<Referer>").append(getRequest().getHeader("REFERER"))
				.append("</Referer>").toString();
		log.info(s);

		getResponse().sendRedirect(
				getRequest().getScheme() + "://"
						+ getRequest().getHeader("HOST")
						+ getRequest().getContextPath()
						+ "/ui/base/admin/ParametersService.jsp?error=" + error);
	}

	/**
	 * Restores pushnsee parameters to its default values (uses the class loader to retrieve the config.properties and default_config.properties files)
	 * @throws Exception
	 */
	public void processResetPNSParametersCommand() throws Exception {
		String error = "ok";
		Principal principal = (Principal) getRequest().getSession().getAttribute("user.principal");

		if (Role
				.isUserInRole(principal, "SystemAdministrator")) {
			try {
				// Both files are found on the classpath through the class loader of Tools. This is
				// not the filesHome path that the other parameter commands use.
				Class clazz = Tools.class;
				ClassLoader cl = clazz.getClassLoader();
				
				//*** Gets the config.properties file
				URL pnsURL = cl.getResource(PUSHNSEE_PARAMETERS_FILE);
				// getResource returns null for a missing resource, and File(URI) accepts only
				// file: URIs. Either case throws here and is reported as fail.
				File pnsFile = new File(pnsURL.toURI());
				InputStream pnsIS = null;
				Properties pnsProperties = new SortedProperties();
				
				//*** Gets the default_config.properties file
				URL dURL = cl.getResource("default_config.properties");
				File dFile = new File(dURL.toURI());
				InputStream dIS = null;
				Properties dProperties = new SortedProperties();
				
				try{
					if(pnsFile.exists()){
						pnsIS = new FileInputStream(pnsFile);
						pnsProperties.load(pnsIS);
					}
					if(dFile.exists()){
						dIS = new FileInputStream(dFile);
						dProperties.load(dIS);
					}
				}catch(IOException e){
					throw e;
				}finally{
					if(pnsIS!=null){
						try{
							pnsIS.close();
						}catch(IOException e){

						}
					}
					if(dIS!=null){
						try{
							dIS.close();
						}catch(IOException e){
						
						}
					}
				}
				

				Enumeration en = dProperties.propertyNames();
				   
				String name;

				//*** Loads the configuration indicated in the "default_config.properties" file to the
				//*** config.properties file
				while (en.hasMoreElements()) {
					name = (String)en.nextElement();
					pnsProperties.setProperty(name, dProperties.getProperty(name));
				}

				storeProperties(pnsProperties, pnsFile);
			
			} catch (Exception e) {
				error = "fail";
			}
		} else {
			error = "fail";
		}

		String s = new StringBuilder().append("<Desc>").append(
				"ResetPushnseeParameters").append("</Desc>").append("<Caller>")
				.append(principal.getName()).append("</Caller>").append(
						"<Successfully>").append(
						error.equals("ok") ? "yes" : "no").append(
						"</Successfully>").append("<RemoteAddress>").append(
						getRequest().getRemoteAddr()).append("</RemoteAddress>")
				.append("<RemoteUser>").append(getRequest().getRemoteUser())
				.append("</RemoteUser>").append("<HostName>").append(
						getRequest().getHeader("HOST")).append("</HostName>")
				.append("<Referer>").append(getRequest().getHeader("REFERER"))
				.append("</Referer>").toString();
		log.info(s);

		getResponse().sendRedirect(
				getRequest().getScheme() + "://"
						+ getRequest().getHeader("HOST")
						+ getRequest().getContextPath()
						+ "/ui/base/admin/ParametersService.jsp?error=" + error);
	}

	/**
	 * Uploads a custom symbol
	 * @throws Exception
	 */
	public void processUploadCustomMapSymbolCommand() throws Exception {
		Principal principal = (Principal) getRequest().getSession()
		.getAttribute("user.principal");
		String error = "ok";
		String errorMessage = "";
		File newFile = null;
		if (Role.isUserInRole(principal, "SystemAdministrator")) {
			try {
				// The multipart body is parsed before the destination folder and the command are
				// set up.
				MultipartRequest mRequest = new MultipartRequest(
						getRequest());
				String destination = Tools.getString("filesHome") + "/WEB-INF/classes/symbols/Custom/";
				// mkdirs returns false when the folder already exists, and that result is ignored.
				new File(destination).mkdirs();

				// The command receives the destination folder and the session locale. After
				// execute, it supplies the uploaded temporary file and its name.
				CustomMapSymbolUploadCommand cmd = new CustomMapSymbolUploadCommand(
						new File(destination),(Locale)getRequest().getSession().getAttribute("preferredLocale"));

				cmd.setMRequest(mRequest);
				cmd.execute();

				File file = cmd.getUFile();
				// Encoding the name as ISO-8859-1 recovers its raw bytes, which are then decoded
				// as UTF-8. For example, the bytes C3 A9 read as Latin-1 appear as "Ã©" and become
				// "é".
				newFile = new File(destination, new String(cmd.getFileName().getBytes("ISO-8859-1"),"UTF-8"));
				FileUtil.copyFile(file, newFile);
			} catch (IOException e) {
				error = "fail";
				errorMessage = e.getMessage();
			} catch (Exception e) {
				error = "fail";
			}
		} else {
			error = "fail";
		}
		String s = new StringBuilder().append("<Desc>").append(
				"UploadCustomMapSymbols").append("</Desc>").append("<Info>")
				.append(newFile).append("</Info>").append("<Caller>").append(
						((Principal) getRequest().getSession().getAttribute(
								"user.principal")).getName()).append("</Caller>")
				.append("<Successfully>").append(
						error.equals("ok") ? "yes" : "no").append(
						"</Successfully>").append("<RemoteAddress>").append(
						getRequest().getRemoteAddr()).append("</RemoteAddress>")
				.append("<RemoteUser>").append(getRequest().getRemoteUser())
				.append("</RemoteUser>").append("<HostName>").append(
						getRequest().getHeader("HOST")).append("</HostName>")
				.append("<Referer>").append(getRequest().getHeader("REFERER"))
				.append("</Referer>").toString();
		log.info(s);
		// The symbol image cache is cleared only after a successful upload.
		if (error.equalsIgnoreCase("ok")){
			SymbolSelectionImageBuilderCommand.clearSelectedImageCash();
		}
		getResponse().sendRedirect(
				getRequest().getScheme() + "://"
						+ getRequest().getHeader("HOST")
						+ getRequest().getContextPath()
						+ "/ui/base/edit/CustomMapSymbolsService.jsp?error=" + error + "&errorMessage=" + errorMessage);
	}

	/**
	 * Deletes a custom symbol
	 * @throws Exception
	 */
	public void processDeleteCustomMapSymbolCommand() throws Exception {
		String error = "ok";
		String errorMessage = "";
		String elementName="";
		// The folder is first used without a trailing slash, and the slashed form is only tried
		// when a symbol is not found.
		String customMapSymbolsFolder = Tools.getString("filesHome") + "/WEB-INF/classes/symbols/Custom";
		
		Principal principal = (Principal) getRequest().getSession()
				.getAttribute("user.principal");
		
		if (Role.isUserInRole(principal, "SystemAdministrator")) {
			try {
				String[] customSymbols = getRequest().getParameterValues("customSymbol");
				for (int i = 0; i < customSymbols.length; i++) {
					String symbolName = customSymbols[i];
					// A name starting with ".." is marked as fail and skipped, but the other names
					// in the request are still processed.
					if(symbolName.startsWith("..")){
						error = "fail";
						continue;
					}
					File file = new File(customMapSymbolsFolder, symbolName);
					if (!file.exists()){
						// The reassigned folder is kept for later iterations. File(parent, child)
						// normalises the separator, so both forms name the same folder.
						customMapSymbolsFolder = Tools.getString("filesHome") + "/WEB-INF/classes/symbols/Custom/";
						file = new File(customMapSymbolsFolder, symbolName);
					}
					// The canonical check resolves "..", separators and symbolic links anywhere in
					// the name. A name such as "sub/../../x.gif" resolves outside the folder and
					// is skipped.
					if (!isInsideFolder(new File(customMapSymbolsFolder), file)) {
						error = "fail";
						continue;
					}
					
					if(isImageFile(file)){
						// The Info element is added before deletion for every image that passed
						// both checks.
						elementName += "<Info>"+file.getName()+"</Info>";

						file.delete();
					}else{
						error = "fail";
					}
				}
			} catch (Exception e) {
				error = "fail";
				//exception is handled
			}
		} else {
			error = "fail";
		}

		String s = new StringBuilder().append("<Desc>").append(
				"DeleteCustomMapSymbols").append("</Desc>").append(elementName)
				.append("<Caller>").append(
						principal.getName()).append("</Caller>").append(
						"<Successfully>").append(
						error.equals("ok") ? "yes" : "no").append(
						"</Successfully>").append("<RemoteAddress>").append(
						getRequest().getRemoteAddr()).append("</RemoteAddress>")
				.append("<RemoteUser>").append(getRequest().getRemoteUser())
				.append("</RemoteUser>").append("<HostName>").append(
						getRequest().getHeader("HOST")).append("</HostName>")
				.append("<Referer>").append(getRequest().getHeader("REFERER"))
				.append("</Referer>").toString();
		log.info(s);

		if (error.equalsIgnoreCase("ok")){
			SymbolSelectionImageBuilderCommand.clearSelectedImageCash();
		}
		getResponse().sendRedirect(
				getRequest().getScheme() + "://"
						+ getRequest().getHeader("HOST")
						+ getRequest().getContextPath()
						+ "/ui/base/edit/CustomMapSymbolsService.jsp?error=" + error);
	}
	
	/**
	 * Validates if a file is and image or no, comparing its extension with the valid ones
	 * @param file a File to be validated
	 * @return boolean : true if the specified file is an image, false otherwise
	 */
	private boolean isImageFile(File file) {
		// The name is lowercased first, so ".GIF" and ".JPG" match. Other image endings such as
		// ".jpeg" or ".png" are treated as non-images.
		return file.getName().toLowerCase().endsWith(".gif")
		|| file.getName().toLowerCase().endsWith(".jpg");
	}

	/**
	 * Checks whether a file lies within the given folder
	 * @param folder the base folder
	 * @param file the file to check
	 * @return boolean : true if the file is located inside the folder
	 * @throws IOException
	 */
	private boolean isInsideFolder(File folder, File file) throws IOException {
		// getCanonicalPath resolves relative parts and links, so the comparison is made on real
		// locations.
		String basePath = folder.getCanonicalPath();
		// Without the trailing separator, a sibling such as ".../Custom2/a.gif" would pass the
		// prefix test against ".../Custom". With it, the folder itself also does not count as
		// inside.
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Stores the properties in the given file and closes the stream
	 * @param properties the properties to store
	 * @param file the destination file
	 * @throws IOException
	 */
	private void storeProperties(Properties properties, File file) throws IOException {
		// Opening a FileOutputStream truncates the existing file before any properties are
		// written.
		FileOutputStream out = new FileOutputStream(file);
		try {
			// With a null comment, Properties.store writes only its timestamp comment line before
			// the entries.
			properties.store(out, null);
		} finally {
			// The stream is closed in finally so the file handle is released even when store
			// throws.
			out.close();
		}
	}

	
}

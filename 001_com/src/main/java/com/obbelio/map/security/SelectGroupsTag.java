/*
 * Renders a POST form listing groups as checkboxes: a system administrator sees every group, and
 * any other user sees only the groups they are a member of. Each checkbox is named after its group
 * and has no value, so a ticked box posts as groupName=on. The whole form, including its submit
 * button, is written and closed in doStartTag.
 */
package com.obbelio.map.security;

import java.security.Principal;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SelectGroupsTag extends TagSupport{
	private static final Log log = LogFactory.getLog(SelectGroupsTag.class);
	private String actionURI;
	private String target = "_self";
	private String name = "groups";

	public int doStartTag(){
		try{
			JspWriter out = pageContext.getOut();
			Principal principal = (Principal)pageContext.getSession().getAttribute("user.principal");
			Group[] groups = null;
			if( Role.isUserInRole(principal, Role.SYSTEM_ADMINISTRATOR))
				groups =  Group.findAll();
			else
				groups = Group.findByMembersLogin(principal.getName());

			out.println("<h2>User's Group</h2>");
			out.println("<p>");
			out.println("Select one or more groups for the current user.");
			
			out.print("</p><form name='");
			out.print(name);
			out.print("' action='");
			out.print(actionURI);
			// The target attribute defaults to _self, keeping the response in the same window or
			// frame.
			out.print("' target='");
			out.print(target);
			out.print("' method='POST'>");
			out.println();
			out.println();
			out.println();
			
			out.println("<table width='200'><tr><td class='tableTitle'>");
			out.println("Groups List");
			out.println("</td></tr><tr><td class='tableValue'>");

			// An empty group array still produces the table and submit button, with no boxes.
			for(int i=0; i< groups.length; i++){
				out.print("<input type='checkbox' name='" + AddAccessTag.escapeHtml(groups[i].getName()) + "' >");
				out.println(AddAccessTag.escapeHtml(groups[i].getName()));
				out.println("<br>");
			}
			out.println("</td></tr></table>");
			out.println("<br><br><input type='submit' value='Ok'>");
			out.println("</form>");
		}
		catch(Exception e){
			log.error("", e);
		}
		return SKIP_BODY;
	}

	public void setAction(String uri) {
		actionURI = uri;
	}
	public void setTarget(String target) {
		this.target = target;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public int doEndTag(){
		return EVAL_PAGE;
	}
}

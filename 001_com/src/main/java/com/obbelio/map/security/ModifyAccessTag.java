/*
 * Renders a POST form for editing the permissions one principal holds in an ACL row selected by
 * tableAcl, keyName and keyValue. doStartTag opens the form and prints a heading with the
 * principal's display name. It then prints one checkbox per comma-separated permission,
 * pre-checked when the ACL already grants it. doEndTag writes any buffered body and the Apply and
 * Cancel buttons, then closes the form. The button labels read from the bundle in doStartTag are
 * kept in fields for doEndTag, so the two calls must run in that order. Exceptions in either are
 * logged and swallowed, leaving whatever output was already written.
 */
package com.obbelio.map.security;

import com.obbelio.acl.AclFactory;
import com.obbelio.acl.PermissionImpl;
import com.obbelio.acl.PrincipalImpl;
import com.obbelio.map.db.StatsDataSource;

import java.security.Principal;
import java.security.acl.Acl;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ModifyAccessTag extends BodyTagSupport{
	private static final Log log = LogFactory.getLog(ModifyAccessTag.class);
	private String 	actionURI,
					permissions,
					principal,
					target = "_self",
					name = "groups",
					label = "Apply",
					cancelLabel = "Cancel",
					tableAcl,
					keyName,
					keyValue;
	private boolean bodycontent = false;
	
	public int doStartTag(){
		try{
			Locale locale = (Locale)pageContext.getSession().getAttribute("preferredLocale");
			ResourceBundle rb   = ResourceBundle.getBundle( "com.obbelio.map.security.securityStrings", locale);
			JspWriter out = pageContext.getOut();
			Principal caller = (Principal)pageContext.getSession().getAttribute("user.principal");
			
			Acl acl = AclFactory.get(StatsDataSource.getDataSource(), tableAcl, keyName, keyValue);
			// Bundle labels replace the "Apply"/"Cancel" defaults; if a lookup throws, the
			// defaults remain for doEndTag.
			label = rb.getString("buttonLabel");
			cancelLabel = rb.getString("buttonCancel");
		
			out.print("<form name='");
			out.print(name);
			out.print("' action='");
			out.print(actionURI);
			out.print("' method='POST'>");
			out.println();
			out.println();
			
			Profile profile = Profile.findByLogin(principal);
			// Shows "Last, First (login)" when a profile exists: last name L, first name F and
			// login u give "L, F (u)". Otherwise the raw principal string is shown.
			String user = AddAccessTag.escapeHtml(profile == null ? principal : profile.getLastName() + ", " + profile.getFirstName() + " (" + profile.getLogin() + ")");
			String pageTitle = MessageFormat.format(rb.getString("modifyTitle"), user );
			out.println("<h4>" + pageTitle + "</h4>");
			// Set table title
			out.print("<table>");
			out.print("<tr>");
			
			out.println("<td width='250' class='tableTitle'>" + rb.getString("permissions") + "</td>");
			
			out.print("</tr>");
			
			out.print("<tr>");
			out.print("<td width='250' class='tableValue'>");
			// Translate a comma-delimited list in permissions list
			StringTokenizer st = new StringTokenizer(permissions, ",");
			while (st.hasMoreTokens()) {
				String permis = st.nextToken();
				// A fresh enumeration is needed for every token because the inner loop consumes
				// it.
				Enumeration en = acl.getPermissions(new PrincipalImpl(principal));
				boolean checked = false;
				while (en.hasMoreElements()) {
					if (en.nextElement().equals(new PermissionImpl(permis))) {
						checked = true;
					}
				}
				out.print("<input type='checkbox' name='permissions' value='" + permis + "'" + (checked ? " checked" : "") + ">");
				// The permission token doubles as the bundle key for its visible label.
				out.println(rb.getString(permis) + "<br>");
			}
			out.print("</td>");
			out.print("</tr>");
			out.print("</table>");
			out.print("<br>");			
		}	
		catch(Exception e){
			log.error("", e);
		}
		// Buffering the body lets doEndTag print it inside the form, above the buttons.
		if (bodycontent) 
			return EVAL_BODY_BUFFERED;
		else
			return SKIP_BODY;
	}

	public void setAction(String uri) {
		actionURI = uri;
	}
	
	public void setPermissions(String permissions) {
		this.permissions = permissions;
	}

	public void setTarget(String target) {
		this.target = target;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setKeyValue(String keyValue) {
		this.keyValue = keyValue;
	}
	
	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}
	
	public void setTableAcl(String tableAcl) {
		this.tableAcl = tableAcl;
	}
	
	public void setPrincipal(String principal) {
		this.principal = principal;
	}

	public void setBodycontent(String bodycontent) {
		// Boolean(String) is true only for "true" in any letter case; null or any other text gives
		// false.
		this.bodycontent = new Boolean(bodycontent).booleanValue();
	}

	public int doEndTag(){
		try {
			JspWriter out = pageContext.getOut();
			if (bodycontent) 
				out.println(getBodyContent().getString());
			// The jQuery script styles the elements with ids apply and cancel; Cancel returns via
			// browser history instead of submitting.
			out.println("<script type=\"text/javascript\">var $j = jQuery.noConflict();$j(document).ready(function(){$j(\"#apply\").button();$j(\"#cancel\").button();});</script>");
			out.println("<input class=\"jqueryBlueButton\" id=\"apply\" type='submit' value='" + label + "'>");
			out.println("&nbsp;&nbsp;&nbsp;<input type='button' class=\"jqueryGrayButton\" id=\"cancel\" value='" + cancelLabel + "' onclick='history.back()'>");
			out.println("</form>");
		}
		catch(Exception e) {
			log.error("", e);
		}
		
		return EVAL_PAGE;
	}
}

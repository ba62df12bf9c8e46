/*
 * Renders the opening of a POST form that lists users as checkboxes named principals, each valued
 * with a login. A system administrator sees every profile; anyone else sees the members of their
 * own groups plus themselves. Entries are sorted by last name, first name and login, and logins
 * listed in selectedUsers start checked. doEndTag writes any buffered body and the localized
 * buttons read here, then closes the form, so it must follow doStartTag.
 */
package com.obbelio.map.security;

import java.security.Principal;
import java.text.Collator;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SelectUserTag extends BodyTagSupport
{
	private static final Log log = LogFactory.getLog(SelectUserTag.class);
	private Locale locale = null;
	private String actionURI = null;
	private String selectedUsers = null;
	private boolean bodycontent = false;
	private String label = "Apply";
	private String cancelLabel = "Cancel";
	
	public int doStartTag(){
		try{
			locale = (Locale)pageContext.getSession().getAttribute("preferredLocale");
			ResourceBundle rb   = ResourceBundle.getBundle( "com.obbelio.map.security.securityStrings", locale);

			JspWriter out = pageContext.getOut();
			Principal principal = (Principal)pageContext.getSession().getAttribute("user.principal");
			Group[] groups = null;
			label = rb.getString("buttonLabel");
			cancelLabel = rb.getString("buttonCancel");
			if( Role.isUserInRole(principal, Role.SYSTEM_ADMINISTRATOR))
				groups =  Group.findAll();
			else
				groups = Group.findByMembersLogin(principal.getName());

			out.print("<form name='selectUserForm' action='");
			out.print(actionURI);
			out.print("' method='POST'>");
			out.println();
			out.println();
			out.print("<table>");
			out.print("<tr>");
			out.print("<td width='250' class='tableTitle'><b>");
			out.print(rb.getString("user"));
			out.print("</b></td><tr>");

			// Keying by login in a TreeMap drops duplicates when a user belongs to several of the
			// caller's groups.
			Map map = new TreeMap();
			if( Role.isUserInRole(principal, Role.SYSTEM_ADMINISTRATOR)) {
				Profile[] profiles = Profile.findAll();
				for(int j=0; j<profiles.length; j++) {
					Profile profile = profiles[j];
					map.put(profile.getLogin(),profile);
				}
			}
			else {
				for(int i=0; i< groups.length; i++) {
					Profile[] profiles = Profile.findByGroup(groups[i]);
					for(int j=0; j< profiles.length; j++) {
						Profile profile = profiles[j];
						map.put(profile.getLogin(),profile);
					}
				}
				
				// Adds the caller when none of their groups lists them, so they appear in the list
				// too.
				if (!map.containsKey(principal.getName())) {
					map.put(principal.getName(),Profile.findByLogin(principal.getName()));
				}				
			}
			
			out.print("<td valign='top' width='250' class='tableValue'>");

			Collection coll = map.values();
			Iterator  iterator = coll.iterator();
			// Get the users sorted by user's last and first name
			Vector tmpV = new Vector();
			Profile[] prfls = null; 
			while( iterator.hasNext() ) {
				Profile prof= (Profile)iterator.next();
				tmpV.addElement(prof);
			}    
			// The values are copied into an array so Arrays.sort can reorder them with the
			// comparator.
			prfls = new Profile[tmpV.size()];
			tmpV.copyInto(prfls);
				
			Arrays.sort( prfls, new Comparator(){    
				public int compare( Object o1, Object o2 ) {
					// Compares last name, first name and login concatenated without separators,
					// using the collator for the JVM default locale rather than the session
					// locale.
					return Collator.getInstance().compare(((Profile)o1).getLastName() + ((Profile)o1).getFirstName() + ((Profile)o1).getLogin()  + "",
							((Profile)o2).getLastName() + ((Profile)o2).getFirstName() + ((Profile)o2).getLogin() + "");
				}
				
	            public boolean equals(Object obj) { 
	                return false; 
	            }
			});
			
			List list = new LinkedList();
			// selectedUsers is a comma-separated login list; a null or empty value leaves every
			// box unchecked, and tokens are matched exactly, without trimming.
			if( selectedUsers != null && !selectedUsers.equals("") ) {
				StringTokenizer stk = new StringTokenizer( selectedUsers, "," );
				while( stk.hasMoreElements() ) list.add( stk.nextToken() );
			}
			
			String checked = "";
			for( int h=0; h < prfls.length; h++ ) {
				// Reassigned on both branches, so a previous match never carries into the next
				// row.
				if( list.contains( prfls[h].getLogin() ))
					checked = "CHECKED";
				else
					checked = "";
				
				out.print("<input type='checkbox' name='principals' " + "value='" + AddAccessTag.escapeHtml(prfls[h].getLogin()) + "'" + checked + "> ");
				out.println(AddAccessTag.escapeHtml(prfls[h].getLastName()) + ", " + AddAccessTag.escapeHtml(prfls[h].getFirstName()) + " (" + AddAccessTag.escapeHtml(prfls[h].getLogin()) + ")");
				out.print("<br>");
			}

			out.print("</td></tr></table>");
			// Buffering the body lets doEndTag place it inside the form, just before the buttons;
			// after an exception the method falls through to return SKIP_BODY.
			if (!bodycontent)
				return SKIP_BODY;
			else
				return EVAL_BODY_BUFFERED;
		}
		catch(Exception e){
			log.error("", e);
		}
		return SKIP_BODY ;
	}

	public void setAction(String uri) {
		actionURI = uri;
	}    

	public void setSelectedUsers( String selectedUsers ) {
		this.selectedUsers = selectedUsers;
	}
	
	public void setBodycontent(String bodycontent) {
		log.info( "AddAccessTag.setBodycontent() bodycontent = " + bodycontent );
		// Boolean(String) yields true only for "true", ignoring case.
		this.bodycontent = new Boolean(bodycontent).booleanValue();
	}

	public int doEndTag(){
		try
		{
			JspWriter out = pageContext.getOut();
			if (bodycontent) out.println(getBodyContent().getString());
			// Same button script as ModifyAccessTag: it styles the elements with ids apply and
			// cancel, and Cancel goes back in browser history.
			out.println("<script type=\"text/javascript\">var $j = jQuery.noConflict();$j(document).ready(function(){$j(\"#apply\").button();$j(\"#cancel\").button();});</script>");
			out.println("<input class=\"jqueryBlueButton\" id=\"apply\" type='submit' value='" + label + "'>");
			out.println("&nbsp;&nbsp;&nbsp;<input type='button' class=\"jqueryGrayButton\" id=\"cancel\" value='" + cancelLabel + "' onclick='history.back()'>");
			out.println("</form>");
		}
		catch(Exception e){
			log.error("", e);
		}
		return EVAL_PAGE;
	}   
}

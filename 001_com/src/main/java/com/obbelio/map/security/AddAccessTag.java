package com.obbelio.map.security;

import com.obbelio.servlets.LocaleUtil;

import java.security.Principal;
import java.text.Collator;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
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

/**
 * This Class generates the HTML code for the tag
 * com.obbelio.map.security.AddAccessTag.
 * 
 */
public class AddAccessTag extends BodyTagSupport {

    /** commons logging instance */
    private static final Log log = LogFactory.getLog(AddAccessTag.class);
    private String actionURI;
    private String permissions;
    private String target = "_self"; // target is normally _self, could be
												// _blank
    private String name = "groups";
    private Locale locale = null;
    /**
     * When true, doStartTag buffers the tag body and doEndTag writes it before the buttons.
     */
    private boolean bodycontent = false;

    /**
     * Set when doStartTag fails, so doEndTag writes no body or buttons.
     */
    private boolean startFailed = false;

    /**
     * These defaults are replaced from the resource bundle in doStartTag.
     */
    private String label = "Apply";

    private String cancelLabel = "Cancel";

    public int doStartTag() {
        startFailed = false;
        try {
            // Set the locale
            locale = (Locale) pageContext.getSession().getAttribute(
                    "preferredLocale");
            // The bundle is looked up with the session locale. A missing attribute gives a null
            // locale, getBundle then throws, and the catch below logs it and nothing is rendered.
            ResourceBundle rb = ResourceBundle.getBundle(
                    "com.obbelio.map.security.securityStrings", locale);
            JspWriter out = pageContext.getOut();
            Principal principal = (Principal) pageContext.getSession()
                    .getAttribute("user.principal");

            // Get the group to display
            Group[] groups = null;

            // The labels are read here so doEndTag, which has no bundle, prints localized button
            // text.
            label = rb.getString("buttonLabel");
            cancelLabel = rb.getString("buttonCancel");

            // System administrators get every group; other users get only the groups they belong
            // to, which also limits the users listed below.
            if (Role.isUserInRole(principal, "SystemAdministrator")) {
                groups = Group.findAll();
            } else {
                groups = Group.findByMembersLogin(principal.getName());
            }

            // Sort the groups by name using a comparator
            Arrays.sort(groups, new Comparator() {

                public int compare(Object o1, Object o2) {
                    return Collator.getInstance().compare(
                            ((Group) o1).getName() + "",
                            ((Group) o2).getName() + "");
                }

                // This is the comparator's own equality; Arrays.sort never calls it.
                public boolean equals(Object obj) {
                    return false;
                }
            });
            out.print("<SCRIPT language='JavaScript' src='ui/base/edit/access/js/AddAccessContent.js'></SCRIPT>");

            out.print("<SCRIPT language='JavaScript'>");
            // The messages are defined as page globals before the form whose onsubmit calls
            // verifySelections.
            out.print("var NONE_PERMISSION_SELECTED='"+rb.getString("js.NONE_PERMISSION_SELECTED")+"';");
            out.print("var NONE_PRINCIPAL_SELECTED='"+rb.getString("js.NONE_PRINCIPAL_SELECTED")+"';");
            out.print("</SCRIPT>");

            out.print("<form name='");
            out.print(name);
            out.print("' action='");
            out.print(actionURI);
            out.print("' method='POST' onsubmit='return verifySelections(this);'>");
            out.println();
            out.println();

            // permissions selection
            out.print("<table>");
            out.print("<tr>");
            out.println("<td width='250' class='tableTitle'>"
                    + rb.getString("permissions") + "</td>");
            out.print("</tr>");

            out.print("<tr>");
            out.print("<td width='250' class='tableValue'>");

            // Each token is both the checkbox value and a bundle key. Tokens are not trimmed, so
            // "read, write" yields " write". A missing key throws and stops the rendering partway.
            StringTokenizer st = new StringTokenizer(permissions, ",");
            while (st.hasMoreTokens()) {
                String permis = st.nextToken();
                out.print("<input type='checkbox' name='permissions' value='"
                        + permis + "'>");
                out.println(rb.getString(permis));
                out.print("<br>");
            }

            out.print("</td>");
            out.print("</tr>");

            out.print("</table>");
            out.print("<br>");

            out.print("<table>");
            out.print("<tr>");
            out.print("<td width='250' class='tableTitle'><b>");
            out.print(rb.getString("user"));
            out.print("</b></td>");
            out.print("<td width='20'></td>");
            out.print("<td width='200' class='tableTitle'><b>");
            out.print(rb.getString("group"));
            out.print("</b></td>");
            out.print("</tr>");

            out.print("<tr>");

            // Process group, now do users
            // put users into a map keyed by login
            Map map = new TreeMap();
            if (Role.isUserInRole(principal, "SystemAdministrator")) {
                Profile[] profiles = Profile.findAll();
                for (int j = 0; j < profiles.length; j++) {
                    Profile profile = profiles[j];
                    map.put(profile.getLogin(), profile);
                }
            } else {
                for (int i = 0; i < groups.length; i++) {
                    // otherwise get the members of the user's groups
                    Profile[] profiles = Profile.findByGroup(groups[i]);
                    for (int j = 0; j < profiles.length; j++) {
                        Profile profile = profiles[j];
                        map.put(profile.getLogin(), profile);
                    }
                }
                // also add current user.
                if (!map.containsKey(principal.getName()))
                    map.put(principal.getName(), Profile.findByLogin(principal
                            .getName()));
            }
            out
                    .print("<td valign='top' width='250' class='tableValueGroup'>");
            Collection coll = map.values();
            Iterator iterator = coll.iterator();
            Vector tmpV = new Vector();
            Profile[] prfls = null;
            while (iterator.hasNext()) {
                Profile prof = (Profile) iterator.next();
                tmpV.addElement(prof);
            }
            prfls = new Profile[tmpV.size()];
            tmpV.copyInto(prfls);
            // Sort the profiles by lastname, firstname, login using a
            // comparator
            Arrays.sort(prfls, new Comparator() {

                public int compare(Object o1, Object o2) {
                    return Collator.getInstance().compare(
                            ((Profile) o1).getLastName()
                                    + ((Profile) o1).getFirstName()
                                    + ((Profile) o1).getLogin() + "",
                            ((Profile) o2).getLastName()
                                    + ((Profile) o2).getFirstName()
                                    + ((Profile) o2).getLogin() + "");
                }

                public boolean equals(Object obj) {
                    return false;
                }
            });
            for (int h = 0; h < prfls.length; h++) {
                // The login is the posted principal value and the visible text is escaped as well.
                out.print("<input type='checkbox' name='principals' value='"
                        + escapeHtml(prfls[h].getLogin()) + "' > ");
                out.println(escapeHtml(prfls[h].getLastName() + ", "
                        + prfls[h].getFirstName() + " " + "("
                        + prfls[h].getLogin() + ")"));
                out.print("<br>");
            }

            out.print("</td>");
            out.print("<td width='20'></td>");

            out.print("<td valign='top' width='200' class='tableValueGroup'>");
            Vector vecGroupName = new Vector();
            for (int i = 0; i < groups.length; i++) {
                vecGroupName.add(groups[i].getName());
            }
            Object[] GroupName = vecGroupName.toArray();
            Arrays.sort(GroupName);
            for (int i = 0; i < GroupName.length; i++) {
                // Groups post in the same "principals" field as logins, so a group and a user with
                // the same name send the same value.
                out.print("<input type='checkbox' name='principals' value='"
                        + escapeHtml(GroupName[i].toString()) + "'> ");
                out.println(escapeHtml(GroupName[i].toString()));
                out.print("<br>");
            }
            out.print("</td>");
            out.print("</tr>");

            out.print("</table>");

            out.print("<br>");

            if (!bodycontent)
                return SKIP_BODY;
            else
                return EVAL_BODY_BUFFERED;
        } catch (Exception e) {
            // Any failure leaves whatever HTML was already written and returns SKIP_BODY.
            log.error("", e);
            startFailed = true;
        }
        return SKIP_BODY;
    }

    /**
     * Escapes a value for use in HTML text and single-quoted attributes.
     */
    static String escapeHtml(Object value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Sets the the action attribute (mandatory)
     * 
     * @param uri
     *            URI the form is submitted to
     */
    public void setAction(String uri) {
        actionURI = uri;
    }

    /**
     * Sets the permissions attribute, a comma separated list of the
     * permissions offered in the form.
     * 
     * @param permissions
     *            list of possible permissions
     */
    public void setPermissions(String permissions) {
        this.permissions = permissions;
    }

    /**
     * Sets the target attribute.
     * 
     * @param target
     *            can be _self or _blank
     */
    public void setTarget(String target) {
        this.target = target;
    }

    /**
     * Sets the value used in the name attribute of the form.
     * 
     * @param name
     *            value used to set name of the form created by the tag.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * sets the bodytag, which is true if the body of the tag is to be written
     * before the buttons of the form.
     * 
     * @param b
     */
    public void setBodycontent(String b) {
        log.info("AddAccessTag.setBodycontent() bodycontent = " + b);
        // new Boolean(b) is true only for "true" in any case; null and any other text give false.
        this.bodycontent = new Boolean(b).booleanValue();
    }

    public int doEndTag() {
        try {
            JspWriter out = pageContext.getOut();

            if (startFailed) {
                // doStartTag failed, so only the form is closed and no buttons are written.
                out.println("</form>");
                return EVAL_PAGE;
            }

            if (bodycontent)
                out.println(getBodyContent().getString());

            out
                    .println("<script type=\"text/javascript\">var $j = jQuery.noConflict();$j(document).ready(function(){$j(\"#apply\").button();$j(\"#cancel\").button();});</script>");
            out.println("<input class=\"jqueryBlueButton\" id=\"apply\" type='submit' value='" + label + "'>");
            out
                    .println("&nbsp;&nbsp;&nbsp;<input type='button' class=\"jqueryGrayButton\" id=\"cancel\" value='" + cancelLabel + "' onclick='history.back()'>");

            // This closes the form opened in doStartTag; if doStartTag failed before the form tag,
            // this tag closes nothing.
            out.println("</form>");

        } catch (Exception e) {
            log.error("", e);
        }
        return EVAL_PAGE;
    }

    /**
     * Finds the localized version of a page through LocaleUtil.
     * 
     * @param page
     *            relative path to the page
     * @return String the localized page path
     */
    public String getLocalizedPage(String page) {
        String contextPath = pageContext.getServletContext().getRealPath("/");

        // The locale is the one set in doStartTag and is null if that has not run.
        return LocaleUtil.find(locale, contextPath, page);
    }
}

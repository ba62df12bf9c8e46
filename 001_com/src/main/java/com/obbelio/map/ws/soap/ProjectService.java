/*
 * Serves two remote calls that return XML text. getToolList loads a workspace and lists each
 * property name containing ".use" whose value is exactly "true". getProjectList turns the
 * credentials into a principal, either anonymous or checked through getPrincipal against the
 * stored profile. It then runs a WorkspaceListCommand filtered for that principal and writes one
 * Project element per workspace that has a WOR file, holding its title, key, WOR modification date
 * and timestamp, ACL owners and groups. The only shared state is the static logger, so calls do
 * not depend on one another.
 */
package com.obbelio.map.ws.soap;

import com.obbelio.acl.PrincipalImpl;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.WorkspaceUtils;
import com.obbelio.map.security.Profile;
import com.obbelio.map.security.Role;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.admin.WorkspaceListCommand;
import com.obbelio.map.server.admin.WorkspaceListFilter;
import com.obbelio.map.server.admin.WorkspaceListFilterFactory;
import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;

import java.io.File;
import java.io.StringWriter;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProjectService implements Remote {

    private static final Log log = LogFactory.getLog(ProjectService.class);

     public String getToolList(String workspaceKey) throws RemoteException {

        log.debug("WebServices, ProjectService.getToolslist: " + workspaceKey);

        StringWriter writer = new StringWriter();
        MapWrapper mapWrapper = null;
        String response = null;
        try {
            // The workspace is built fresh from the key on every call, so this method needs no map
            // session.
            Workspace workspace = ServerWorkspaceFactory.create(workspaceKey);
            Enumeration enumTool = workspace.getProperties().propertyNames();

            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = builder.newDocument();
            Element root = doc.createElement("root");
                      
            doc.appendChild(root);
            
            while (enumTool.hasMoreElements()) {
                String name = (String) enumTool.nextElement();
            
                // indexOf matches ".use" anywhere in the name, not only as a suffix. matches()
                // treats "true" as a regex over the whole value, so values such as "TRUE" or "true
                // " are left out.
                if (name.indexOf(".use")!=-1 && workspace.getProperty(name).matches("true")){
                    Element tool = doc.createElement("tool");          
                    tool.appendChild(doc.createTextNode(name));
                    root.appendChild(tool);
                }
                
            }
            DOMSource domSource = new DOMSource(doc);
            StreamResult result = new StreamResult(writer);

            // Use a Transformer for output
            TransformerFactory tf = TransformerFactory.newInstance();

            // A transformer created without a stylesheet copies the DOM unchanged and writes it to
            // the StringWriter as text.
            Transformer transformer = tf.newTransformer();

            transformer.transform(new DOMSource(doc), result);
            // Only CRLF pairs are removed, which keeps a Windows-style serializer from breaking
            // the reply over lines; a lone "\n" would remain.
            response = writer.toString().replaceAll("\r\n","");

        } catch (Exception e) {
            log.error("", e);
            // Any failure, including an unknown workspace key, reaches the client as a
            // RemoteException with an empty message; the cause is only in the log.
            throw new RemoteException("", e);
        } 
        return response;
    }

    /**
     * Get the list of projects.
     */
    public String getProjectList(String userName, String password)
            throws RemoteException {

        log.debug("WebServices, ProjectService.getProjectList: " + userName);

        // Authentication
        Principal principal = null;

        try {
            // A null user name gives the anonymous principal with no password check. Otherwise the
            // password is decoded and then digested, so getPrincipal compares it with the
            // profile's password in digested form.
            if (userName != null) {
                principal = getPrincipal(
                        userName,
                        StringUtil.digest(StringUtil.decode(password)));
            } else {
                principal = PrincipalImpl.ANONYMOUS;
            }
        } catch (Exception iae) {
            // Decode or digest errors and the locked or expired RuntimeExceptions from
            // getPrincipal all end here, so the client sees the same login message for each of
            // them.
            throw new RemoteException("Login failed ... Verify your username and password then retry.");
        }

        if (principal == null) {
            // getPrincipal returns null when no profile is found or the digests differ.
            throw new RemoteException("Login failed ... Verify your username and password then retry.");
        }

        // Workspace list action
        StringBuffer projectListXML = new StringBuffer();
        projectListXML.append("<Projects>");
        try {

            // Is the user a system administrator
            boolean isSystemAdministrator = false;

            // Find the project list for this user
            WorkspaceListCommand wlc = new WorkspaceListCommand();
            // The filter is built from the principal, so the listing depends on the caller; an
            // anonymous principal gets its own filter too.
            WorkspaceListFilter filter = WorkspaceListFilterFactory.create(principal);
           

            wlc.addFilter(filter);
            
            // execute must run before getWorkspaces, which returns the command's result.
            wlc.execute();         
	
            Vector vWorkspaces = wlc.getWorkspaces();

            // Verify user's role
            if (principal != null
                    && Role.isUserInRole(principal, "SystemAdministrator")) {
                isSystemAdministrator = true;
            }

            boolean isWorkspaceOwner = Role.isUserInRole(principal,
                    "SystemAdministrator");
            boolean isWorkspaceAuthor = Role.isUserInRole(principal, "Author");

            // Skip the workspaces without a WOR file
            for (int i = 0; i < vWorkspaces.size(); i++) {
                Workspace workspace = (Workspace) vWorkspaces.elementAt(i);

                File[] dFiles = WorkspaceUtils.getWorFiles(new File(workspace.getPath()));
                // Workspaces whose directory holds no WOR file are left out of the reply entirely,
                // not listed with empty fields.
                if (dFiles==null || dFiles.length ==0){
                    continue;
                }
              

                // Retrieve the entries
                ArrayList authors = new ArrayList();
                ArrayList authorisedGroups = new ArrayList();
                // The ACL is read from the stats database for each workspace, keyed by the decoded
                // workspace key.
                DataSource dt = StatsDataSource.getDataSource();
                String workspaceKey = StringUtil.decode(workspace.getKey());
                Acl acl = com.obbelio.acl.AclFactory.get(dt, "'pnsProjectsAcl'",
                        "workspaceKey", workspaceKey);
                boolean isOwner = acl.isOwner(principal);

                Enumeration e = acl.entries();
                while (e.hasMoreElements()) {
                    AclEntry entry = (AclEntry) e.nextElement();

                    // Only entries whose principal owns the ACL count as authors, and the contains
                    // check keeps each name once even when it has several entries.
                    if (acl.isOwner(entry.getPrincipal())
                            && !authors.contains(entry.getPrincipal().getName())) {
                        authors.add(entry.getPrincipal().getName());
                    }

                    // Any entry whose principal name is an existing group is listed as an
                    // authorised group, whether or not it is also an owner.
                    if (com.obbelio.map.security.Group.exists(entry.getPrincipal().getName())){
                        authorisedGroups.add(entry.getPrincipal().getName());
                    }

                }
                
                projectListXML.append("<Project>");
                Date date = null;
                long time = -1;
                if (dFiles != null && dFiles.length != 0) {
                    // Workspace date, based on WOR DATE (not real workspace
                    // date)
                	
                	File dFile = dFiles[0];
                	// Only the first WOR file returned is used. The date and the raw millisecond
                	// value come from its modification time, not from the workspace itself.
                	date = new Date(dFile.lastModified());
                	time = dFile.lastModified();
                }
                else{
                	Calendar c = Calendar.getInstance();
                	//Set date to a very old date
                	c.set(1900, Calendar.JANUARY, 1);
                	date = c.getTime();                 	
                	time = c.getTimeInMillis();
                }

                // The long date style is always in English, whatever the server or session locale.
                DateFormat dmf = DateFormat.getDateInstance(DateFormat.LONG,
                        Locale.ENGLISH);

                projectListXML.append("<Name>"
                        + StringUtil.escape(workspace.getTitle()) + "</Name>");

                // The key is written as stored, not decoded, unlike the key used for the ACL
                // lookup, and it is not escaped.
                projectListXML.append("<WorkspaceKey>" + workspace.getKey()
                        + "</WorkspaceKey>");

                projectListXML.append("<PublicationDate>" + dmf.format(date)
                        + "</PublicationDate>");
               
                // The raw millisecond value lets clients compare publication times without parsing
                // the formatted date.
                projectListXML.append("<PublicationTimeStamp>" + time
                      + "</PublicationTimeStamp>");

                projectListXML.append("<Authors>");
                {
                    String author = null;
                    ArrayList correctedAuthor = new ArrayList();
                    for (int y = 0; y < authors.size(); y++) {
                        projectListXML.append("<Author>"
                                + StringUtil.escape((String) authors.get(y))
                                + "</Author>");
                    }
                }
                projectListXML.append("</Authors>");
                projectListXML.append("<AuthorizedGroups>");

                for (int q = 0; q < authorisedGroups.size(); q++) {
                    projectListXML.append("<AuthorizedGroup>"
                            + StringUtil.escape((String) authorisedGroups.get(q))
                            + "</AuthorizedGroup>");
                }
                projectListXML.append("</AuthorizedGroups>");

                projectListXML.append("</Project>");

            }
            // The closing tag is added only after every workspace succeeds; any exception discards
            // the partial XML and throws instead.
            projectListXML.append("</Projects>");
        } catch (Exception e) {
            log.error("", e);
            throw new RemoteException("", e);
        } 
        return projectListXML.toString();
    }

    /**
     * Authenticate user
     * 
     * @param userName
     *            user name
     * @param password
     *            user password
     * @return Principal
     * @throws RemoteException
     */
    private Principal getPrincipal(java.lang.String userName,
            java.lang.String password) throws RemoteException{

        // -1 marks a setting that is absent or empty. The lock and expiry checks below run only
        // when the expiration delay is configured.
        int expirationDelay = -1;
        int expirationNotificationDelay = -1;

        // Get the configuration parameters
        if (Tools.getString("password.expiration.delay") != null
                && !Tools.getString("password.expiration.delay").equals("")) {
            expirationDelay = Tools.getInt("password.expiration.delay");
        }

        if (Tools.getString("password.expiration.notification.delay") != null
                && !Tools.getString("password.expiration.notification.delay").equals(
                        "")) {
            expirationNotificationDelay = Tools.getInt("password.expiration.notification.delay");
        }

        Profile profile = null;
        try {
            // A failed lookup is only logged and leaves the profile null, which yields a null
            // principal rather than an exception.
            profile = Profile.findByLogin(userName);
        } catch (Exception e) {
            log.error("", e);
            
        }

        if (expirationDelay != -1 && profile != null
                && profile.isUserAccountLocked()) {

            // The RuntimeException carries a short code as its message. getProjectList catches it
            // and replaces it with the generic login failure.
            throw new RuntimeException("userAccountLocked");
        }

        if (expirationDelay != -1 && profile != null
                && profile.isPasswordExpired()) {
            throw new RuntimeException("passwordIsExpired");
        }

        // Verify user id
        Principal principal = null;
        // The stored password must equal the already digested input string exactly, including
        // case.
        if (profile != null && profile.getPassword().equals(password)) {
            principal = new PrincipalImpl(userName);
        }
        return principal;
    }

}

/*
 * Serves the geobase web actions: browsing folders, creating subfolders, deleting resources,
 * granting, changing and revoking access, and adding or removing root directories. The
 * process*Command methods read request parameters and the session attribute "user.principal",
 * resolve a path against a root named by its description, and check rights through SharedTable
 * ownership or the SystemAdministrator role. They then perform the change, and most of them finish
 * with an HTTP redirect to a JSP whose error parameter is "ok" on success or a short code
 * otherwise. Most outcomes are also written as a tag-delimited audit record to the "operations"
 * log4j logger. The private helpers share, modifyAccess and deleteAccess walk a directory tree
 * depth first, handling children before the folder itself, and reuse one access command object for
 * the whole walk.
 */
package com.obbelio.map.geobase;

import com.obbelio.acl.PermissionImpl;
import com.obbelio.map.db.RootReference;
import com.obbelio.map.db.SharedTable;
import com.obbelio.map.geobase.node.FolderNode;
import com.obbelio.map.geobase.node.Node;
import com.obbelio.map.geobase.node.NodeFactory;
import com.obbelio.map.geobase.node.TableNode;
import com.obbelio.map.log.Constants;
import com.obbelio.map.security.AddAccessCommand;
import com.obbelio.map.security.DeleteAccessCommand;
import com.obbelio.map.security.LastOwnerException;
import com.obbelio.map.security.ModifyAccessCommand;
import com.obbelio.map.security.Permissions;
import com.obbelio.map.security.Role;
import com.obbelio.map.server.TableEventDispatcher;
import com.obbelio.servlets.AbstractCommandDispatcher;
import com.obbelio.servlets.LocaleUtil;
import com.obbelio.util.Tools;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

/**
 * getRequest, getResponse, getServlet and forward are inherited from AbstractCommandDispatcher and
 * supply the current request, response and servlet to every handler below.
 */
public class CommandDispatcher extends
     	                    	AbstractCommandDispatcher  implements Constants {
    /**
     * Commons-logging logger for diagnostic messages. It is assigned once in the static block
     * below and shared by all instances.
     */
    private static Log log = null;
    /**
     * Receives the audit records built by the handlers. Log4j returns the same logger for the same
     * name, so every instance writes to one "operations" logger.
     */
    private Logger log4jLogger = Logger.getLogger("operations");

    static {
        log = LogFactory.getLog(CommandDispatcher.class);
    }

    /**
     * Nothing to clear: the handlers keep no per-request state in fields, only locals.
     */
    @Override
    public void reset() {}

    /**
     * Uses the locale stored in the session under "preferredLocale" and the web application's real
     * filesystem root, and lets LocaleUtil.find pick the page variant.
     */
    public String getLocalizedPage(String page) {
        Locale locale = (Locale) getRequest().getSession().getAttribute("preferredLocale");
        String contextPath = getServlet().getServletContext().getRealPath("/");
        return LocaleUtil.find(locale, contextPath, page);
    }
       
    /**
     * Redirects to the folder view for one selected entry, or back with error=notBrowsable. The
     * entry is the first "params" value, taken relative to the decoded "root". When "params" is
     * absent the method returns without sending a redirect.
     */
    public void processBrowseCommand() throws Exception {
        String root = URLDecoder.decode(getRequest().getParameter("root"),"utf-8");
        RootReference rootReference = RootReference.getByDescription(root);
        // Only the first value of a multi-valued "params" is used. Any further selections are
        // ignored.
        String params= getRequest().getParameterValues("params") != null ? getRequest().getParameterValues("params")[0] : null;
        NodeFactory factory = new NodeFactory();
        String base = getRequest().getScheme() + "://" + getRequest().getHeader("HOST") + getRequest().getContextPath() + "/";
        // Built before the branch and used only when the node is not browsable. It carries the
        // original folder and root so the view reopens where the user was.
        String errorURL = getRequest().getScheme() + "://" + getRequest().getHeader("HOST") + getRequest().getContextPath() + "/ui/base/geobase/ShowFolderService.jsp?folder=" + URLEncoder.encode(getRequest().getParameter("folder"),"utf-8") + "&root=" + URLEncoder.encode(root,"utf-8");
        if (params!= null) {
        		String folderName = RootReference.getAbsolutePath(root, params);
            Node node = factory.getNode(folderName);
            // isExpendable is the test that decides whether the node can be opened as a folder
            // view.
            if (node.isExpendable()) {
                // The node path is turned back into a path relative to the root reference, so the
                // redirect names the folder the same way the request did.
                getResponse().sendRedirect(base + "ui/base/geobase/ShowFolderService.jsp?root=" + URLEncoder.encode(root,"utf-8")+ "&folder=" + URLEncoder.encode(rootReference.getRootRelativePathString(node.getPath()),"utf-8"));
            }
            else {
                getResponse().sendRedirect(errorURL +"&error=notBrowsable");
            }
        }
    }

            /**
             * Creates one subfolder, named by "dir", inside the decoded root/folder path. The
             * order is: name validation, owner check on the parent, existence check, mkdir, then a
             * SharedTable entry for the new folder. Every branch except the owner refusal writes
             * an audit record.
             */
            public void processAddDirectoryCommand() throws Exception {
                    log.info("GeobaseCommandDispatcher.processAddDirectoryCommand() root : " +URLDecoder.decode(getRequest().getParameter("root"),"utf-8"));
                    log.info("GeobaseCommandDispatcher.processAddDirectoryCommand() folder : " + URLDecoder.decode(getRequest().getParameter("folder"),"utf-8"));
                    // The session principal is required: each audit record below calls getName on
                    // it.
                    Principal principal = (Principal) getRequest().getSession().getAttribute("user.principal");
                    // Both "root" and "folder" are URL-decoded before being combined into an
                    // absolute filesystem path.
                    String folderName = RootReference.getAbsolutePath(URLDecoder.decode(getRequest().getParameter("root"),"utf-8"),URLDecoder.decode(getRequest().getParameter("folder"),"utf-8"));
                    String dirName = getRequest().getParameter("dir");
                    String error = null;
                    String errorLog = null;

                    // A missing or empty name yields noFolderName. A name is rejected only when it
                    // contains a forbidden character; a name such as "maps" passes.
                    if (dirName != null && !dirName.equals("")) {
                            // The pattern matches any name containing one of \ / : * ? " % < > or
                            // |. So "a/b" or "x?y" gives invalidSubdirectory, which also stops the
                            // name from reaching into another directory through a separator.
                            if (dirName.matches(".*[\\\\/:\\*\\?\\\"%<>\\|].*")) {
                                    error = "invalidSubdirectory";
                                    errorLog = "NO SUBDIRECTORY NAME";
                            }
                    } else {
                            error = "noFolderName";
                            errorLog = "NO FOLDER NAME";
                    }

                    // A validation failure sends the user back to the form with the original query
                    // string plus the error code. The log text comes from errorLog, set in the
                    // branches above.
                    if (error != null) {
                            // nous reourner erreur
                            getResponse().sendRedirect(getRequest().getScheme() + "://" 
                                    + getRequest().getHeader("HOST") + getRequest().getContextPath() 
                                    + "/ui/base/geobase/AddDirectoryService.jsp?" 
                                    + getRequest().getQueryString() + "&error=" + error);
                            // Audit records share one layout across this class: Desc, the path
                            // context, Caller, an optional Error, Successfully yes/no, then remote
                            // address, remote user, Host header and Referer.
                            String s = "<Desc>CreateGeobaseSubDirectory</Desc>" + 
                                    "<RootDir>" + folderName + "</RootDir>" + "<Caller>" + 
                                    principal.getName() + "</Caller>" + "<Error>" + errorLog + 
                                    "</Error>" + "<Successfully>" + "no" + "</Successfully>" + 
                                    "<RemoteAddress>" + getRequest().getRemoteAddr() + 
                                    "</RemoteAddress>" + "<RemoteUser>" + getRequest().getRemoteUser() + 
                                    "</RemoteUser>" + "<HostName>" + getRequest().getHeader("HOST") + 
                                    "</HostName>" + "<Referer>" + getRequest().getHeader("REFERER") + 
                                    "</Referer>";
                            // sendRedirect only commits the response, so execution continues here
                            // and the record is logged after the redirect has been issued. The
                            // return that follows is what stops the handler.
                            log4jLogger.info(s);
                            return;
                    }

                    // Only an owner of the parent folder may create inside it. This refusal
                    // redirects to the folder view with ownerFolder and writes no audit record.
                    if (!SharedTable.checkPermission(new NodeFactory().getNode(folderName).getPath(), principal, new PermissionImpl("owner"))) {
                            getResponse().sendRedirect(getRequest().getScheme() + "://" + getRequest().getHeader("HOST") + getRequest().getContextPath() + "/ui/base/geobase/ShowFolderService.jsp?" + getRequest().getQueryString() + "&error=ownerFolder");
                            return;
                    }

                    // The canonical form resolves the joined parent and child path, so the
                    // existence check and mkdir act on the resolved location.
                    File file = new File(folderName,dirName).getCanonicalFile();

                    // An existing file or folder of that name is reported back with the name in
                    // errorMessage, and nothing is created.
                    if (file.exists()) {
                            // nous reourner erreur
                            getResponse().sendRedirect(getRequest().getScheme() + "://" + getRequest().getHeader("HOST") + getRequest().getContextPath() + "/ui/base/geobase/AddDirectoryService.jsp?" + getRequest().getQueryString() + "&error=folderExists&errorMessage=" + URLEncoder.encode(dirName,"utf-8"));	    
                            String s = "<Desc>CreateGeobaseSubDirectory</Desc>" + "<RootDir>" + 
                                    folderName + "</RootDir>" + "<Info>" + "SUB DIRECTORY " + dirName + 
                                    "</Info>" + "<Caller>" + principal.getName() + "</Caller>" + 
                                    "<Error>" + "FOLDER ALREADY EXISTS" + "</Error>" + 
                                    "<Successfully>" + "no" + "</Successfully>" + "<RemoteAddress>" + 
                                    getRequest().getRemoteAddr() + "</RemoteAddress>" + "<RemoteUser>" + 
                                    getRequest().getRemoteUser() + "</RemoteUser>" + "<HostName>" + 
                                    getRequest().getHeader("HOST") + "</HostName>" + "<Referer>" + 
                                    getRequest().getHeader("REFERER") + "</Referer>";
                            log4jLogger.info(s);
                            return;
                    }

                    // mkdir creates a single level and returns false on any failure. That case is
                    // reported as createFolder.
                    if (!file.mkdir()) {
                            // nous reourner erreur
                            getResponse().sendRedirect(getRequest().getScheme() + "://" + getRequest().getHeader("HOST") + getRequest().getContextPath() + "/ui/base/geobase/AddDirectoryService.jsp?" + getRequest().getQueryString() + "&error=createFolder&errorMessage=" + URLEncoder.encode(dirName,"utf-8"));	        	
                            String s = "<Desc>CreateGeobaseSubDirectory</Desc>" + "<RootDir>" + 
                                    folderName + "</RootDir>" + "<Info>" + "SUB DIRECTORY " + dirName + 
                                    "</Info>" + "<Error>" + "FOLDER WAS NOT CREATED" + "</Error>" + 
                                    "<Caller>" + principal.getName() + "</Caller>" + 
                                    "<Successfully>" + "no" + "</Successfully>" + "<RemoteAddress>" + 
                                    getRequest().getRemoteAddr() + "</RemoteAddress>" + "<RemoteUser>" + 
                                    getRequest().getRemoteUser() + "</RemoteUser>" + "<HostName>" + 
                                    getRequest().getHeader("HOST") + "</HostName>" + "<Referer>" + 
                                    getRequest().getHeader("REFERER") + "</Referer>";
                            log4jLogger.info(s);
                            return;
                    }
                    // The new folder gets its SharedTable entry keyed by its node path, created
                    // with the caller as argument, before the success redirect.
                    new SharedTable(new NodeFactory().getNode(file.getCanonicalPath()).getPath()).create(principal);
                    // Success returns to the folder view with the original query string and
                    // error=ok.
                    getResponse().sendRedirect(getRequest().getScheme() + "://" + getRequest().getHeader("HOST") + getRequest().getContextPath() + "/ui/base/geobase/ShowFolderService.jsp?" + getRequest().getQueryString() + "&error=ok");
                    String s = "<Desc>CreateGeobaseSubDirectory</Desc>" + "<RootDir>" + folderName + 
                            "</RootDir>" + "<Info>" + "SUB DIRECTORY " + dirName + "</Info>" + 
                            "<Caller>" + principal.getName() + "</Caller>" + 
                            "<Successfully>" + "yes" + "</Successfully>" + "<RemoteAddress>" + 
                            getRequest().getRemoteAddr() + "</RemoteAddress>" + "<RemoteUser>" + 
                            getRequest().getRemoteUser() + "</RemoteUser>" + "<HostName>" + 
                            getRequest().getHeader("HOST") + "</HostName>" + "<Referer>" + 
                            getRequest().getHeader("REFERER") + "</Referer>";
                    log4jLogger.info(s);
            }
            
            /**
             * Deletes each selected resource named by "params" under "root". For each one, in
             * order, it checks ownership, then that no references remain, then deletes the node,
             * announces table deletions, and removes the shared table entry. The first refusal or
             * failure redirects and returns. Resources handled earlier in the loop stay deleted.
             */
            public void processDeleteCommand() throws Exception {
                    String root = URLDecoder.decode(getRequest().getParameter("root"),"utf-8");
                    String[] params = getRequest().getParameterValues("params");
                    NodeFactory factory = new NodeFactory();
                    ArrayList list = new ArrayList();
                    Principal principal = (Principal) getRequest().getSession().getAttribute("user.principal");
                    // Error redirects return to the same folder view. The folder and root are
                    // carried URL-encoded.
                    String errorURL = getRequest().getScheme() + "://" + getRequest().getHeader("HOST") + getRequest().getContextPath() 
                            + "/ui/base/geobase/ShowFolderService.jsp?folder=" 
                            + URLEncoder.encode(getRequest().getParameter("folder"),"utf-8") 
                            + "&root=" + URLEncoder.encode(root,"utf-8");
                    // Collects one Info element per resource reached in the loop. It is used only
                    // in the final success record.
                    String ressourceNames = "";

                    if (params != null) {
                            for (int i = 0; i < params.length; i++) {
                                    // Each selected value is URL-decoded on its own and then
                                    // resolved against the decoded root.
                                    String folderName = RootReference.getAbsolutePath(root, URLDecoder.decode(params[i],"utf-8"));
                                    log.info("GeobaseCommanddispatcher.processDeletecommand() : " + params[i]);
                                    Node node = factory.getNode(folderName);
                                    ressourceNames += "<Info>" + " RESSOURCE " + node.getPath() + "</Info>";
                                    // Ownership is checked per resource, so a single non-owned
                                    // item stops the batch at that point with error=owner.
                                    if (!SharedTable.checkPermission(node.getPath(), principal,new PermissionImpl("owner"))) {
                                            // nous reourner erreur
                                            getResponse().sendRedirect(errorURL + "&error=owner");
                                            String s = "<Desc>DeleteGeobaseRessource</Desc>" + "<RootDir>" + root + "</RootDir>" + "<Info>" + " RESSOURCE " + 
                                                    node.getPath() + "</Info>" + "<Error>" + "NOT OWNER OF THE RESSOURCE" + 
                                                    "</Error>" + "<Caller>" + principal.getName() + "</Caller>" + "<Successfully>" + 
                                                    "no" + "</Successfully>" + "<RemoteAddress>" + getRequest().getRemoteAddr() + 
                                                    "</RemoteAddress>" + "<RemoteUser>" + getRequest().getRemoteUser() + 
                                                    "</RemoteUser>" + "<HostName>" + getRequest().getHeader("HOST") + "</HostName>" + 
                                                    "<Referer>" + getRequest().getHeader("REFERER") + "</Referer>";
                                            log4jLogger.info(s);
                                            return;
                                    }
                                    // The shared table is fetched before the node is deleted, so
                                    // its entry can still be removed after the file is gone.
                                    SharedTable st = SharedTable.get(node.getPath());

                                    // A SharedTable entry with a reference count above zero blocks
                                    // deletion with error=used. When there is no entry, no
                                    // reference check applies.
                                    if (st != null && st.getReferenceCount() > 0) {
                                            // nous reourner erreur
                                            getResponse().sendRedirect(errorURL + "&error=used");
                                            String s = "<Desc>DeleteGeobaseRessource</Desc>" + "<RootDir>" + root + "</RootDir>" + "<Info>" + 
                                                    " RESSOURCE " + node.getPath() + "</Info>" + "<Error>" + 
                                                    "TABLE HAS REFERENCES" + "</Error>" + "<Caller>" + principal.getName() + "</Caller>" + 
                                                    "<Successfully>" + "no" + "</Successfully>" + "<RemoteAddress>" + 
                                                    getRequest().getRemoteAddr() + "</RemoteAddress>" + "<RemoteUser>" + 
                                                    getRequest().getRemoteUser() + "</RemoteUser>" + "<HostName>" + 
                                                    getRequest().getHeader("HOST") + "</HostName>" + "<Referer>" + 
                                                    getRequest().getHeader("REFERER") + "</Referer>";
                                            log4jLogger.info(s);
                                            return;
                                    }

                                    // When delete fails, a folder whose first file from
                                    // getAllFiles still lists entries is reported as
                                    // folderNotEmpty; any other failure is reported as
                                    // unableToDeleteElement. The audit record carries the same
                                    // error text in both cases.
                                    if (!node.delete()) {
                                            list.add(node.getName());
                                            if (node instanceof FolderNode && node.getAllFiles()[0].listFiles().length>0)
                                                    getResponse().sendRedirect(errorURL + "&error=folderNotEmpty");
                                            else
                                                    getResponse().sendRedirect(errorURL + "&error=unableToDeleteElement");                        	
                                            String s = "<Desc>DeleteGeobaseRessource</Desc>" + "<RootDir>" + root + "</RootDir>" + "<Info>" + " RESSOURCE " + 
                                                    node.getPath() + "</Info>" + "<Caller>" + principal.getName() + "</Caller>" + "<Error>" + "FOLDER NOT EMPTY" + 
                                                    "</Error>" + "<Successfully>" + "no" + "</Successfully>" + "<RemoteAddress>" + 
                                                    getRequest().getRemoteAddr() + "</RemoteAddress>" + "<RemoteUser>" + 
                                                    getRequest().getRemoteUser() + "</RemoteUser>" + "<HostName>" + 
                                                    getRequest().getHeader("HOST") + "</HostName>" + "<Referer>" + 
                                                    getRequest().getHeader("REFERER") + "</Referer>";
                                            log4jLogger.info(s);
                                            return;
                                    }
                                    // a deleted table is announced to the table event listeners
				    if (node instanceof TableNode) {
                                            TableEventDispatcher.getTableEventDispatcher().dispatch("delete", node.getPath());
				    }
                                    // check if there is an associated shared table
                                    if (st != null)
                                            st.delete(principal);
                            }
                    }
                    // Reached after every item succeeds. It is also reached when "params" is
                    // absent, in which case nothing was deleted and the redirect still says ok.
                    getResponse().sendRedirect(getRequest().getScheme() + "://" 
                            + getRequest().getHeader("HOST") + getRequest().getContextPath() 
                            + "/ui/base/geobase/ShowFolderService.jsp?" 
                            + getRequest().getQueryString() + "&error=ok");
                    // One success record lists every deleted resource through ressourceNames.
                    String s = "<Desc>DeleteGeobaseRessource</Desc>" + "<RootDir>" + root + 
                            "</RootDir>" + ressourceNames + "<Caller>" + principal.getName() + 
                            "</Caller>" + "<Successfully>" + "yes" + "</Successfully>" + 
                            "<RemoteAddress>" + getRequest().getRemoteAddr() + "</RemoteAddress>" + 
                            "<RemoteUser>" + getRequest().getRemoteUser() + "</RemoteUser>" + 
                            "<HostName>" + getRequest().getHeader("HOST") + "</HostName>" + 
                            "<Referer>" + getRequest().getHeader("REFERER") + "</Referer>";
                    log4jLogger.info(s);
            }



	/**
	 * Grants the selected principals the selected permissions on "path" under "root", optionally
	 * down the whole subtree. It then grants "use" on each folder from the current one up to the
	 * root, and redirects to the share page. The return URL always carries error=ok.
	 */
	public void processShareCommand() throws Exception {
		String root = URLDecoder.decode(getRequest().getParameter("root"),"utf-8");
		Principal caller = (Principal) getRequest().getSession().getAttribute("user.principal");
		// "path" is URL-decoded and resolved against the decoded root into an absolute filesystem
		// path.
		String path = RootReference.getAbsolutePath(root, URLDecoder.decode(getRequest().getParameter("path"),"utf-8"));
		log.info("GeobaseCommandDispatcher.processShareCommand() path = " + path);

		// The return URL re-encodes the raw "path" and "folder" parameters, so the share page
		// receives them as the request sent them.
		String url = new StringBuilder()
			.append(getRequest().getScheme())
			.append("://")
			.append(getRequest().getHeader("HOST"))
			.append(getRequest().getContextPath())
			.append("/ui/base/geobase/ShareService.jsp?path=") 
			.append(URLEncoder.encode(getRequest().getParameter("path"),"utf-8"))
			.append("&root=")
			.append(URLEncoder.encode(root,"utf-8"))
			.append("&folder=")
			.append(URLEncoder.encode(getRequest().getParameter("folder"),"utf-8"))
			.append("&error=ok")
			.toString();

		// Recursion is requested only when a "recurse" parameter is present and the path is a
		// directory. For a plain file, share handles that file alone.
		share(
			new NodeFactory(), new AddAccessCommand(), new File(path).getCanonicalFile(), caller, getRequest().getParameterValues("principals"), getRequest().getParameterValues("permissions"),
			getRequest().getParameter("recurse") != null && new File(path).isDirectory()
		);

		// Runs after the grant so the chain of parent folders is opened as well.
		setSharePath();

		getResponse().sendRedirect(url);
	}

	/**
	 * Walks from the current "folder" up through its parents to the root directory. At each level
	 * it ensures a SharedTable entry exists and grants the requested principals "use" on it. For
	 * root /data and folder /data/a/b, the levels are /data/a/b, /data/a, then /data. It returns
	 * early at the first level where the caller is neither an owner nor a SystemAdministrator,
	 * leaving higher levels untouched.
	 */
	private void setSharePath() throws Exception {
		RootReference rootReference = RootReference.getByDescription(URLDecoder.decode(getRequest().getParameter("root"),"utf-8")); 
		// The loop ends when the walked file's pathname compares equal to this root pathname.
		File rootFile = new File(rootReference.getPathName());
		// The starting point is the "folder" parameter, not the shared "path". Parents of the
		// shared item are covered from the folder being viewed upward.
		File file = new File(rootReference.getAbsolutePath(URLDecoder.decode(getRequest().getParameter("folder"),"utf-8"))).getCanonicalFile();
		log.info("GeobaseCommandDispatcher.setSharePath() file = " + file.getCanonicalPath());
		while (true) {
			SharedTable sharedTable = null;
			// A level without an entry gets one through the no-argument create before its
			// permissions are checked.
			if ((sharedTable = SharedTable.get(file.getCanonicalPath())) == null) {
				sharedTable = new SharedTable(file.getCanonicalPath());
				sharedTable.create();
			}
			// Owner rights on this level, or the SystemAdministrator role, are required to
			// continue. Otherwise the walk stops here.
			if (!sharedTable.checkPermission(
				(java.security.Principal) getRequest().getSession().getAttribute("user.principal"),
				new com.obbelio.acl.PermissionImpl("owner")
			) && !Role.isUserInRole(
				(java.security.Principal) getRequest().getSession().getAttribute("user.principal"),
				"SystemAdministrator"
			)) {
				return;
			}
			// A new command is built per level. The ACL table is pnsSharedTablesAcl, keyed by
			// pathName equal to the canonical path.
			AddAccessCommand cmd = new AddAccessCommand();
			cmd.setTableAcl("pnsSharedTablesAcl"); 
			cmd.setKeyName("pathName"); 
			cmd.setKeyValue(file.getCanonicalPath());
			cmd.setCaller((java.security.Principal) getRequest().getSession().getAttribute("user.principal"));
			cmd.setPrincipals(getRequest().getParameterValues("principals"));
			// Only "use" is granted on the parents, whatever permissions were requested for the
			// item itself.
			cmd.setPermissions(new String[] {"use"});
			cmd.execute();
			// compareTo returns 0 when both abstract pathnames are equal, which ends the walk at
			// the root.
			if (file.compareTo(rootFile) == 0)
				break;
			file = file.getParentFile();
		}
	}

	/**
	 * Ensures a SharedTable entry for the file. If the file is a directory and recurse is set, it
	 * first visits every sharable child, creating missing entries and descending only into
	 * children the caller owns. It then executes the grant for this file, so children are granted
	 * before their parent. The single cmd object is reused: every setter is called again before
	 * each execute, so no field carries over from a previous file.
	 */
	private void share(NodeFactory factory, AddAccessCommand cmd, File file, Principal principal, String principals[], String permissions[], boolean recurse) throws Exception {
		log.info("GeobaseCommandDispatcher.share() " + file.getCanonicalPath());
		if (SharedTable.get(file.getCanonicalPath()) == null)
			new SharedTable(file.getCanonicalPath()).create();

		if (file.isDirectory() && recurse) {
			File files[] = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				Node node = factory.getNode(files[i].getCanonicalPath());
				if (node.isSharable()) {
					SharedTable st = SharedTable.get(files[i].getCanonicalPath());
					if (st == null) {
						st = new SharedTable(files[i].getCanonicalPath());
						st.create();
					}
					// A child the caller does not own is skipped together with its whole subtree,
					// without an error.
					if (st.checkPermission(principal, Permissions.OWNER))
						share(factory, cmd, files[i], principal, principals, permissions, recurse);
				}
			}
		}

		cmd.setTableAcl("pnsSharedTablesAcl"); 
		cmd.setKeyName("pathName");
		cmd.setKeyValue(file.getCanonicalPath());
		cmd.setCaller(principal);
		cmd.setPrincipals(principals);
		cmd.setPermissions(permissions);
		cmd.execute();

		// The audit fields come from the request parameters, not the method arguments, so each
		// file in a recursive share logs the same principals and permissions.
		String targetPrincipals = "";
		String permissionsList = "";
		String flag = "no";
		if(getRequest().getParameterValues("principals")!= null)
		{
			String [] p=getRequest().getParameterValues("principals");
			for(int n=0;n<p.length;n++)
				targetPrincipals=targetPrincipals+ "<TargetPrincipal>"+ p[n]+ "</TargetPrincipal>";
	}
		if(getRequest().getParameterValues("permissions")!= null)
	{	
		// Successfully is "yes" only when a "permissions" parameter was sent.
		flag = "yes";		
		String [] per=getRequest().getParameterValues("permissions");
		for(int n=0;n<per.length;n++)
			permissionsList=permissionsList+ "<Permission>"+ per[n]+ "</Permission>";	
		}


	// The Info element uses File.toString, which for the canonical file passed in is its canonical
	// path.
	String s = "<Desc>ShareGeobaseRessource</Desc>" + "<RootDir>" + URLDecoder.decode(getRequest().getParameter("root"),"utf-8") 
	+ "</RootDir>" + targetPrincipals + permissionsList + "<Info>" + " RESSOURCE " + file 
	+ "</Info>" + "<Caller>" + principal.getName() + "</Caller>" + "<Successfully>" + flag 
	+ "</Successfully>" + "<RemoteAddress>" + getRequest().getRemoteAddr() + "</RemoteAddress>" 
	+ "<RemoteUser>" + getRequest().getRemoteUser() + "</RemoteUser>" + "<HostName>" 
	+ getRequest().getHeader("HOST") + "</HostName>" + "<Referer>" 
	+ getRequest().getHeader("REFERER") + "</Referer>";
	log4jLogger.info(s);       	        	                
	}

	/**
	 * Changes one target principal's permissions on the file and, when recurse is set on a
	 * directory, first on every sharable child the caller owns, depth first. This mirrors share.
	 * No entry is created for the top file here; the caller creates it. Exceptions from execute,
	 * such as LastOwnerException, propagate out. In that case the failing file writes no audit
	 * record, while files already handled keep their change.
	 */
	private void modifyAccess(NodeFactory factory, ModifyAccessCommand cmd, File file, Principal principal, String cible, String permissions[], boolean recurse) throws Exception {
		// Never reassigned, so every record written here reports Successfully as yes.
		String error = "ok";
		String permissionsList = "";
		if(permissions!=null)
		{
			for(int n=0;n< permissions.length;n++)
				permissionsList=permissionsList+"<Permission>"+permissions[n]+"</Permission>";	
		}

		if (file.isDirectory() && recurse) {
			File files[] = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				Node node = factory.getNode(files[i].getCanonicalPath());
				if (node.isSharable()) {
					SharedTable st = SharedTable.get(files[i].getCanonicalPath());
					if (st == null) {
						st = new SharedTable(files[i].getCanonicalPath());
						st.create();
					}
					// Only children where the caller holds owner are descended into; any other
					// child and its subtree are skipped.
					if (st.checkPermission(principal, new PermissionImpl("owner")))
						modifyAccess(factory, cmd, files[i], principal, cible, permissions, recurse);
				}
			}
		}

		cmd.setTableAcl("pnsSharedTablesAcl"); 
		cmd.setKeyName("pathName");
		cmd.setKeyValue(file.getCanonicalPath());
		cmd.setCaller(principal);
		// Unlike share, a single principal name is set through setPrincipal.
		cmd.setPrincipal(cible);
		cmd.setPermissions(permissions);
		cmd.execute();

		String s = "<Desc>ModifyGeobaseRessourceAccess</Desc>" + "<Info>" + "FILE " + file.getCanonicalPath() + "</Info>" + permissionsList + "<Caller>"+ principal.getName()+"</Caller>" +
		"<Successfully>"+(error.equals("ok")?"yes":"no") + "</Successfully>"+ "<RemoteAddress>"+
		getRequest().getRemoteAddr() + "</RemoteAddress>" + "<RemoteUser>"+
		getRequest().getRemoteUser() + "</RemoteUser>"+ "<HostName>"+
		getRequest().getHeader("HOST") + "</HostName>" + "<Referer>" +
		getRequest().getHeader("REFERER") + "</Referer>";
		log4jLogger.info(s);
	}

	/**
	 * Changes the permissions of one "principal" on "path", optionally recursively, and then
	 * chooses the return page. Here "root" and "path" are not URL-decoded first, unlike
	 * processShareCommand.
	 */
	public void processModifyAccessCommand() throws Exception {
		Principal caller = (Principal) getRequest().getSession().getAttribute("user.principal");
		String redirect = getRequest().getScheme() + "://" + getRequest().getHeader("HOST") +  getRequest().getContextPath();
		String root = getRequest().getParameter("root");
		String path = RootReference.getAbsolutePath(root,getRequest().getParameter("path"));
		// The entry for the top path is ensured before the change. It is the same entry used for
		// the ownership check after the change.
		SharedTable st = SharedTable.get(new File(path).getCanonicalPath());
		// permisions may be null when no "permissions" parameter was sent. It is passed on as is.
		String []permisions=getRequest().getParameterValues("permissions");
		if (st == null) {
			st = new SharedTable(new File(path).getCanonicalPath());
			st.create();
		}

		// A LastOwnerException from any level redirects to the permissions page with
		// elementNeedAtLeastOneOwner and stops the handler.
		try {
			modifyAccess(new NodeFactory(),new ModifyAccessCommand(),new File(path), caller, getRequest().getParameter("principal"),permisions,
	getRequest().getParameter("recurse") != null && new File(path).isDirectory());
		} catch(LastOwnerException e) {
			getResponse().sendRedirect(redirect + "/ui/base/geobase/PermissionsService.jsp?path="
	+ URLEncoder.encode(getRequest().getParameter("path"),"utf-8") + "&root=" + URLEncoder.encode(root,"utf-8")
	+ "&folder=" + URLEncoder.encode(getRequest().getParameter("folder"),"utf-8") + "&error=elementNeedAtLeastOneOwner"
	+ "&principal=" + URLEncoder.encode(getRequest().getParameter("principal"),"utf-8") + "&errorMessage=" + URLEncoder.encode(RootReference.getDependance(e.getMessage()).getRootRelativePathString(e.getMessage()),"utf-8"));
			return;
		}	

		// The check runs after the change. A caller who still owns the item returns to its share
		// page; one who removed their own ownership is sent to a listing instead.
		if (st.checkPermission(caller, new PermissionImpl("owner"))){
			getResponse().sendRedirect(redirect + "/ui/base/geobase/ShareService.jsp?path="
	+ URLEncoder.encode(getRequest().getParameter("path"),"utf-8")
	+ "&root="
	+ URLEncoder.encode(root,"utf-8")
	+ "&folder="
	+ URLEncoder.encode(getRequest().getParameter("folder"),"utf-8")
	+ "&error=ok");
		} else if (getRequest().getParameter("path").equals("")) {
			// An empty "path" means the root itself was edited, so the caller goes back to the
			// root list.
			getResponse().sendRedirect(redirect + "/ui/base/geobase/GeobaseService.jsp"
	+ "?root="
	+ URLEncoder.encode(root,"utf-8")
	+ "&folder="
	+ URLEncoder.encode(getRequest().getParameter("folder"),"utf-8")
	+ "&error=ok");
		} else {
			// Otherwise the caller returns to the folder that contains the item.
			getResponse().sendRedirect(redirect + "/ui/base/geobase/ShowFolderService.jsp"
	+ "?root="
	+ URLEncoder.encode(root,"utf-8")
	+ "&folder="
	+ URLEncoder.encode(getRequest().getParameter("folder"),"utf-8")
	+ "&error=ok");
		}
	}

	/**
	 * Revokes the principals' access on the file and, when recurse is set on a directory, first on
	 * every sharable child the caller owns, depth first. Missing SharedTable entries for children
	 * are created on the way. LastOwnerException from execute propagates to the caller, and files
	 * already handled keep their change.
	 */
	private void deleteAccess(NodeFactory factory, DeleteAccessCommand cmd, File file, Principal principal, String principals[], boolean recurse) throws Exception {
		if (file.isDirectory() && recurse) {
			File files[] = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (factory.getNode(files[i].getCanonicalPath()).isSharable()) {
					SharedTable st = SharedTable.get(files[i].getCanonicalPath());
					if (st == null) {
						st = new SharedTable(files[i].getCanonicalPath());
						st.create();
					}
					if (st.checkPermission(principal, new PermissionImpl("owner")))
						deleteAccess(factory, cmd, files[i], principal, principals, recurse);
				}
			}
		}

		cmd.setTableAcl("pnsSharedTablesAcl"); 
		cmd.setKeyName("pathName");
		cmd.setKeyValue(file.getCanonicalPath());
		cmd.setCaller(principal);
		cmd.setPrincipals(principals);
		cmd.execute();

		String principalsList = "";
		String flag = "no";
		// The target principals logged are the "params" request values. Successfully is "yes" only
		// when that parameter is present, and the record is identical for every file in a
		// recursive walk.
		if(getRequest().getParameterValues("params")!= null)
	{	
		flag = "yes";		
		String [] p=getRequest().getParameterValues("params");
		for(int n=0; n<p.length;n++)
		principalsList=	principalsList+ "<TargetPrincipal>"+ p[n]+ "</TargetPrincipal>";	
		}
		String s = "<Desc>RemoveGeobaseSharedRessource</Desc>" + "<RootDir>" 
	+ URLDecoder.decode(getRequest().getParameter("root"),"utf-8") + "</RootDir>" + "<Info>" + " RESSORCE " + file + "</Info>" 
	+ principalsList 
	+ "<Caller>"+((Principal) getRequest().getSession().getAttribute("user.principal")).getName() 
	+ "</Caller>" + "<Successfully>" + flag + "</Successfully>"+ "<RemoteAddress>" 
	+ getRequest().getRemoteAddr() + "</RemoteAddress>" + "<RemoteUser>" 
	+ getRequest().getRemoteUser() + "</RemoteUser>"+ "<HostName>" 
	+ getRequest().getHeader("HOST") + "</HostName>" + "<Referer>" 
	+ getRequest().getHeader("REFERER") + "</Referer>";
	log4jLogger.info(s);
	}

	/**
	 * Removes the principals listed in "params" from the access list of "path", optionally
	 * recursively, and then chooses the return page as processModifyAccessCommand does. A
	 * last-owner refusal returns to the share page rather than the permissions page.
	 */
	public void processDeleteAccessCommand() throws Exception {
		String [] principals = null;
		// principals stays null when no "params" value was sent. It is handed to the command
		// unchanged.
		if (getRequest().getParameterValues("params") != null)
	principals = getRequest().getParameterValues("params");

	String redirect = getRequest().getScheme() + "://" + getRequest().getHeader("HOST") + getRequest().getContextPath();
	Principal caller = (Principal) getRequest().getSession().getAttribute("user.principal");
	String root = getRequest().getParameter("root");
	String path = RootReference.getAbsolutePath(root, getRequest().getParameter("path"));
	// The entry for the top path is ensured before the removal, and reused for the ownership check
	// afterward.
	SharedTable st = SharedTable.get(new File(path).getCanonicalPath());

	if (st == null) {
		st = new SharedTable(new File(path).getCanonicalPath());
		st.create();
	}

	try {
		deleteAccess(new NodeFactory(), 
				new DeleteAccessCommand(), 
				new File(path), 
				caller,
				principals, 
				getRequest().getParameter("recurse") != null && new File(path).isDirectory()
				);
	} catch(LastOwnerException e) {
		// The error page shows the path from the exception message, relative to the root it
		// belongs to.
		getResponse().sendRedirect(redirect 
				+ "/ui/base/geobase/ShareService.jsp?path=" 
				+ URLEncoder.encode(getRequest().getParameter("path"),"utf-8")
				+ "&root="
	+ URLEncoder.encode(root,"utf-8")
	+ "&folder="
	+ URLEncoder.encode(getRequest().getParameter("folder"),"utf-8")
	+ "&error=elementNeedAtLeastOneOwner"
	+ "&errorMessage="
	+ URLEncoder.encode(RootReference.getDependance(e.getMessage()).getRootRelativePathString(e.getMessage()),"utf-8"));
	return;
	}
	// The check is made after the removal. If the caller removed their own owner access, they are
	// sent to a listing instead of the share page.
	if (st.checkPermission(caller, new PermissionImpl("owner"))) {
		getResponse().sendRedirect(redirect 
				+ "/ui/base/geobase/ShareService.jsp?path=" 
				+ URLEncoder.encode(getRequest().getParameter("path"),"utf-8")
				+ "&root=" 
	+ URLEncoder.encode(root,"utf-8")
	+ "&folder=" 
	+ URLEncoder.encode(getRequest().getParameter("folder"),"utf-8")
	+ "&error=ok");
	} else if (getRequest().getParameter("path").equals("")) {
		getResponse().sendRedirect(redirect 
				+ "/ui/base/geobase/GeobaseService.jsp" 
				+ "?root=" 
	+ URLEncoder.encode(root,"utf-8")
	+ "&folder="
	+ URLEncoder.encode(getRequest().getParameter("folder"),"utf-8")
	+ "&error=ok");
	} else 
		getResponse().sendRedirect(redirect 
				+ "/ui/base/geobase/ShowFolderService.jsp" 
				+ "?root=" 
	+ URLEncoder.encode(root,"utf-8")
	+ "&folder="
	+ URLEncoder.encode(getRequest().getParameter("folder"),"utf-8")
	+ "&error=ok");		
	}

	/**
	 * Lets only an owner of the current folder open the add form. Others are redirected back with
	 * ownerFolder. No audit record is written on either path.
	 */
	public void processAddCommand() throws Exception {
		String root = URLDecoder.decode(getRequest().getParameter("root"),"utf-8");
		Principal principal = (Principal) getRequest().getSession().getAttribute("user.principal");
		String folderName = RootReference.getAbsolutePath(root, URLDecoder.decode(getRequest().getParameter("folder"),"utf-8"));

		NodeFactory nodeFactory = new NodeFactory();

		Node node = nodeFactory.getNode(folderName);

		if (!SharedTable.checkPermission(node.getPath(), principal,new com.obbelio.acl.PermissionImpl("owner"))) {
			getResponse().sendRedirect(getRequest().getScheme() 
					+ "://" 
					+ getRequest().getHeader("HOST") 
					+ getRequest().getContextPath() 
					+ "/ui/base/geobase/ShowFolderService.jsp?folder=" 
					+ URLEncoder.encode(getRequest().getParameter("folder"),"utf-8")
					+ "&root=" 
		+ URLEncoder.encode(root,"utf-8")
		+ "&error=ownerFolder");

		return;
		}	

		// A server-side forward, not a redirect. The add page sees the same request and its
		// parameters.
		this.forward("/ui/base/geobase/AddService.jsp");
	}

	/**
	 * Opens the share page for one entry, the first "params" value, relative to the root. It
	 * requires the node to be sharable and the caller to own it. Without "params" the path is
	 * empty, which resolves to the root path itself.
	 */
	public void processShowAccessCommand() throws Exception {	

		String redirect = getRequest().getScheme() + "://" 
		+ getRequest().getHeader("HOST") 
		+ getRequest().getContextPath();
		String root = getRequest().getParameter("root");
		String folder = getRequest().getParameter("folder");
		String param = (getRequest().getParameterValues("params") != null) 
		? getRequest().getParameterValues("params")[0] : "";
		String url = "/ui/base/geobase/ShareService.jsp?path=" 
		+ URLEncoder.encode(param,"utf-8") 
		+ "&folder=" 
		+ URLEncoder.encode(folder, "utf-8") 
		+ "&root=" 
	+ URLEncoder.encode(root, "utf-8");

	Principal principal = (Principal) getRequest().getSession().getAttribute("user.principal");
	// The root's filesystem path is resolved with the session, not through getAbsolutePath as the
	// other handlers do.
	String rootNativePathname = RootReference.getAbsolutePathFromRootDependantPath(root,getRequest().getSession());
	// The selected entry is joined to that root path and canonicalized before the node lookup.
	String folderName = new File(rootNativePathname, param).getCanonicalPath();
	NodeFactory nodeFactory = new NodeFactory();
	Node node = nodeFactory.getNode(folderName);

	if (!node.isSharable()) {
		getResponse().sendRedirect(getRequest().getScheme() 
				+ "://" 
				+ getRequest().getHeader("HOST") 
				+ getRequest().getContextPath() 
				+ "/ui/base/geobase/ShowFolderService.jsp?folder=" 
				+ URLEncoder.encode(folder,"utf-8")
				+ "&root=" 
	+ URLEncoder.encode(root, "utf-8")
	+ "&error=notSharable");

	return;
	}

	if (!SharedTable.checkPermission(node.getPath(), principal,new com.obbelio.acl.PermissionImpl("owner"))) {
		// When the user came from the root list, identified by "GeobaseService" in the Referer,
		// the owner refusal returns there; otherwise it returns to the folder view.
		if (getRequest().getHeader("REFERER") != null && getRequest().getHeader("REFERER").indexOf("GeobaseService") != -1)
			getResponse().sendRedirect(redirect + "/ui/base/geobase/GeobaseService.jsp?error=owner");
		else 
			getResponse().sendRedirect(redirect 
					+ "/ui/base/geobase/ShowFolderService.jsp?folder=" 
		+ URLEncoder.encode(folder,"utf-8")
		+ "&root="
		+ URLEncoder.encode(root,"utf-8")
		+ "&error=owner");

		return;
	}	
	log.info("GeobaseCommandDispatcher.processShowAccessCommand() root = " + getRequest().getParameter("root"));		
	// Success is a redirect, not a forward. The share page gets path, folder and root in its query
	// string.
	getResponse().sendRedirect(redirect + url);
	}

	/**
	 * Registers a filesystem directory as a new root under the given description. Only a
	 * SystemAdministrator may do this. The checks run in order: description unused, path exists,
	 * path is a directory, and the two RootReference inclusion checks. Each refusal redirects to
	 * the form with its own code and writes an audit record. Caller is logged through the
	 * principal's toString rather than getName.
	 */
	public void processAddGeobaseCommand() throws Exception {
		Principal caller = (Principal) getRequest().getSession().getAttribute("user.principal");
		String pathname = getRequest().getParameter("pathname");
		String description = getRequest().getParameter("description");
		String error = "ok";
		// The canonical form is used for every filesystem and inclusion check below, and for the
		// stored path.
		File file = new File(pathname).getCanonicalFile();

		if (!Role.isUserInRole(caller, "SystemAdministrator")) {
			getResponse().sendRedirect(getRequest().getScheme() + "://" + getRequest().getHeader("HOST") + getRequest().getContextPath() + "/ui/base/geobase/AddGeobaseService.jsp?error=owner");
			String s = "<Desc>AddGeobaseRootDirectory</Desc>" + "<Path>" + pathname + "</Path>" + "<RootDir>" + description + "</RootDir>" + "<Caller>" + caller + "</Caller>" + "<Error>" + "NOT SYSTEM ADMINISTRATOR" + "</Error>" + "<Successfully>" + "no" + "</Successfully>" + "<RemoteAddress>" + getRequest().getRemoteAddr() + "</RemoteAddress>" + "<RemoteUser>" + getRequest().getRemoteUser() + "</RemoteUser>" + "<HostName>" + getRequest().getHeader("HOST") + "</HostName>" + "<Referer>" + getRequest().getHeader("REFERER") + "</Referer>";
			log4jLogger.info(s);
			return;
		}

		// Descriptions act as unique keys, since other handlers look roots up by description.
		if (RootReference.getByDescription(description) != null) {
			error = "descriptionExists";
			getResponse().sendRedirect(getRequest().getScheme() + "://" + getRequest().getHeader("HOST") + getRequest().getContextPath() + "/ui/base/geobase/AddGeobaseService.jsp?error=" + error + "&errorMessage=" + URLEncoder.encode(description,"utf-8"));
			String s = "<Desc>AddGeobaseRootDirectory</Desc>" + "<Path>" + pathname + "</Path>" + "<RootDir>" + description + "</RootDir>" + "<Caller>" + caller + "</Caller>" + "<Error>" + "DESCRIPTION ALREADY EXISTS" + "</Error>" + "<Successfully>" + "no" + "</Successfully>" + "<RemoteAddress>" + getRequest().getRemoteAddr() + "</RemoteAddress>" + "<RemoteUser>" + getRequest().getRemoteUser() + "</RemoteUser>" + "<HostName>" + getRequest().getHeader("HOST") + "</HostName>" + "<Referer>" + getRequest().getHeader("REFERER") + "</Referer>";
			log4jLogger.info(s);
			return;
		}

		if (!file.exists()) {
			error = "folderNoExists";
			getResponse().sendRedirect(getRequest().getScheme() + "://" + getRequest().getHeader("HOST") + getRequest().getContextPath() + "/ui/base/geobase/AddGeobaseService.jsp?error=" + error + "&errorMessage=" + URLEncoder.encode(pathname,"utf-8"));
			String s = "<Desc>AddGeobaseRootDirectory</Desc>" + "<Path>" + pathname + "</Path>" + "<RootDir>" + description + "</RootDir>" + "<Caller>" + caller + "</Caller>" + "<Error>" + "FOLDER DO NOT EXIST" + "</Error>" + "<Successfully>" + "no" + "</Successfully>" + "<RemoteAddress>" + getRequest().getRemoteAddr() + "</RemoteAddress>" + "<RemoteUser>" + getRequest().getRemoteUser() + "</RemoteUser>" + "<HostName>" + getRequest().getHeader("HOST") + "</HostName>" + "<Referer>" + getRequest().getHeader("REFERER") + "</Referer>";
			log4jLogger.info(s);
			return;
		}

		if (!file.isDirectory()) {
			error = "notDir";
			getResponse().sendRedirect(getRequest().getScheme() + "://" + getRequest().getHeader("HOST") + getRequest().getContextPath() + "/ui/base/geobase/AddGeobaseService.jsp?error=" + error + "&errorMessage=" + URLEncoder.encode(pathname,"utf-8"));
			String s = "<Desc>AddGeobaseRootDirectory</Desc>" + "<Path>" + pathname + "</Path>" + "<RootDir>" + description + "</RootDir>" + "<Caller>" + caller + "</Caller>" + "<Error>" + "NOT A DIRECTORY" + "</Error>" + "<Successfully>" + "no" + "</Successfully>" + "<RemoteAddress>" + getRequest().getRemoteAddr() + "</RemoteAddress>" + "<RemoteUser>" + getRequest().getRemoteUser() + "</RemoteUser>" + "<HostName>" + getRequest().getHeader("HOST") + "</HostName>" + "<Referer>" + getRequest().getHeader("REFERER") + "</Referer>";
			log4jLogger.info(s);
			return;
		}

		// verifyInclude and verifyIncluded lead to distinct codes, includeRoot and rootIncluded.
		// Their audit records carry the same error text.
		if (RootReference.verifyInclude(file.getCanonicalPath())) {
			error = "includeRoot";
			getResponse().sendRedirect(getRequest().getScheme() + "://" + getRequest().getHeader("HOST") + getRequest().getContextPath() + "/ui/base/geobase/AddGeobaseService.jsp?error=" + error + "&errorMessage=" + URLEncoder.encode(pathname,"utf-8"));
			String s = "<Desc>AddGeobaseRootDirectory</Desc>" + "<Path>" + pathname + "</Path>" + "<RootDir>" + description + "</RootDir>" + "<Caller>" + caller + "</Caller>" + "<Error>" + "ROOT INCLUDED" + "</Error>" + "<Successfully>" + "no" + "</Successfully>" + "<RemoteAddress>" + getRequest().getRemoteAddr() + "</RemoteAddress>" + "<RemoteUser>" + getRequest().getRemoteUser() + "</RemoteUser>" + "<HostName>" + getRequest().getHeader("HOST") + "</HostName>" + "<Referer>" + getRequest().getHeader("REFERER") + "</Referer>";
			log4jLogger.info(s);
			return;
		}

		if (RootReference.verifyIncluded(file.getCanonicalPath())) {
			error = "rootIncluded";
			getResponse().sendRedirect(getRequest().getScheme() + "://" + getRequest().getHeader("HOST") + getRequest().getContextPath() + "/ui/base/geobase/AddGeobaseService.jsp?error=" + error + "&errorMessage=" + URLEncoder.encode(pathname,"utf-8"));
			String s = "<Desc>AddGeobaseRootDirectory</Desc>" + "<Path>" + pathname + "</Path>" + "<RootDir>" + description + "</RootDir>" + "<Caller>" + caller + "</Caller>" + "<Error>" + "ROOT INCLUDED" + "</Error>" + "<Successfully>" + "no" + "</Successfully>" + "<RemoteAddress>" + getRequest().getRemoteAddr() + "</RemoteAddress>" + "<RemoteUser>" + getRequest().getRemoteUser() + "</RemoteUser>" + "<HostName>" + getRequest().getHeader("HOST") + "</HostName>" + "<Referer>" + getRequest().getHeader("REFERER") + "</Referer>";
			log4jLogger.info(s);
			return;
		}

		// toString of the canonical file is its canonical path, so the root is stored in
		// normalized form.
		new RootReference(file.toString(), description).create((Principal) getRequest().getSession().getAttribute("user.principal"));
		// error is still "ok" here, because each refusal branch returned before this point.
		getResponse().sendRedirect(getRequest().getScheme() + "://" + getRequest().getHeader("HOST") + getRequest().getContextPath() + "/ui/base/geobase/GeobaseService.jsp?error=" + error);
		String s = "<Desc>AddGeobaseRootDirectory</Desc>" + "<Path>" + pathname + "</Path>" + "<RootDir>" + description + "</RootDir>" + "<Caller>" + caller + "</Caller>" + "<Successfully>" + "yes" + "</Successfully>" + "<RemoteAddress>" + getRequest().getRemoteAddr() + "</RemoteAddress>" + "<RemoteUser>" + getRequest().getRemoteUser() + "</RemoteUser>" + "<HostName>" + getRequest().getHeader("HOST") + "</HostName>" + "<Referer>" + getRequest().getHeader("REFERER") + "</Referer>";
		log4jLogger.info(s);
	}

	/**
	 * Unregisters each root named by a URL-decoded "params" description. It requires the
	 * SystemAdministrator role, owner rights on each root, and that the root is not the configured
	 * workspaces home. The first refusal redirects and returns, and roots handled before it stay
	 * removed. A caller who is not an administrator gets error=fail with an audit record listing
	 * the requested descriptions.
	 */
	public void processDeleteGeobaseCommand() throws Exception {
		String [] paths = getRequest().getParameterValues("params");
		String error = "ok";
		Principal principal = (Principal) getRequest().getSession().getAttribute("user.principal");
		if (Role.isUserInRole(principal, "SystemAdministrator")) {
			if (paths != null)
				for (int i = 0; i < paths.length; i++) {
					RootReference root = RootReference.getByDescription(URLDecoder.decode(paths[i],"utf-8"));
					String pathname = root.getPathName();
					if (!root.checkPermission(principal, new PermissionImpl("owner"))) {
						error = "owner";
						getResponse().sendRedirect(getRequest().getScheme() 
								+ "://" 
								+ getRequest().getHeader("HOST") 
								+ getRequest().getContextPath() 
								+ "/ui/base/geobase/GeobaseService.jsp?error=" 
								+ error);
						String s = "<Desc>RemoveGeobaseRootDirectory</Desc>" + "<Path>" + pathname + "</Path>" + "<Caller>" + principal.getName() + "</Caller>" + "<Successfully>" + "no" + "</Successfully>" + "<RemoteAddress>" + getRequest().getRemoteAddr() + "</RemoteAddress>" + "<RemoteUser>" + getRequest().getRemoteUser() + "</RemoteUser>" + "<HostName>" + getRequest().getHeader("HOST") + "</HostName>" + "<Referer>" + getRequest().getHeader("REFERER") + "</Referer>";
						log4jLogger.info(s);
						return;
					}
					// Both sides are canonicalized, so two spellings of the same directory still
					// count as the workspaces home.
					String workspacesHome = Tools.getString("workspacesHome");
					if (new File(pathname).getCanonicalFile().equals(new File(workspacesHome).getCanonicalFile())) {
						error = "deleteWorkspacesHome";
						getResponse().sendRedirect(getRequest().getScheme() 
								+ "://" 
								+ getRequest().getHeader("HOST") 
								+ getRequest().getContextPath() 
								+ "/ui/base/geobase/GeobaseService.jsp?error=" 
								+ error);
						String s = "<Desc>RemoveGeobaseRootDirectory</Desc>" + "<Path>" + pathname + "</Path>" + "<Caller>" + principal.getName() + "</Caller>" + "<Successfully>" + "no" + "</Successfully>" + "<RemoteAddress>" + getRequest().getRemoteAddr() + "</RemoteAddress>" + "<RemoteUser>" + getRequest().getRemoteUser() + "</RemoteUser>" + "<HostName>" + getRequest().getHeader("HOST") + "</HostName>" + "<Referer>" + getRequest().getHeader("REFERER") + "</Referer>";
						log4jLogger.info(s);
						return;
					}
					// The root reference is deleted first. The SharedTable entry keyed by the same
					// pathname is then removed if one exists.
					root.delete(principal);
					// delete shared table if exists
					SharedTable st = SharedTable.get(root.getPathName());
					if (st != null)
						st.delete(principal);
					// error is still "ok" at this point, so each record here reports Successfully
					// as yes.
					String s = "<Desc>RemoveGeobaseRootDirectory</Desc>" + "<Path>" + pathname + "</Path>" + "<Caller>" + principal.getName() + "</Caller>" + "<Successfully>" + (error.equals("ok")?"yes":"no") + "</Successfully>" + "<RemoteAddress>" + getRequest().getRemoteAddr() + "</RemoteAddress>" + "<RemoteUser>" + getRequest().getRemoteUser() + "</RemoteUser>" + "<HostName>" + getRequest().getHeader("HOST") + "</HostName>" + "<Referer>" + getRequest().getHeader("REFERER") + "</Referer>";
					log4jLogger.info(s);
				}
		} else {
			error = "fail";
			String filesList = "";
			if(paths != null && paths.length > 0)
				for(int n = 0;n<paths.length;n++)
					filesList = filesList + "<Info>"+paths[n]+"</Info>";
			else 
				filesList = "<Info>N/A</Info>";
			String s = "<Desc>RemoveGeobaseRootDirectory</Desc>"
				+ filesList
				+ "<Error>"
				+ "NOT SYSTEM ADMINISTRATOR"
				+ "</Error>"
				+ "<Caller>"
				+ principal.getName()+"</Caller>"
				+ "<Successfully>"
				+ "no" + "</Successfully>"
				+ "<RemoteAddress>"
				+ getRequest().getRemoteAddr() + "</RemoteAddress>"
				+ "<RemoteUser>"
				+ getRequest().getRemoteUser() + "</RemoteUser>"
				+ "<HostName>"
				+ getRequest().getHeader("HOST") + "</HostName>"
				+ "<Referer>"
				+ getRequest().getHeader("REFERER") + "</Referer>";
			log4jLogger.info(s);
		}			
		// Reached after every root succeeds, and in the non-administrator case. Each refusal
		// inside the loop has already redirected and returned.
		getResponse().sendRedirect(getRequest().getScheme() 
				+ "://" 
				+ getRequest().getHeader("HOST") 
				+ getRequest().getContextPath() 
				+ "/ui/base/geobase/GeobaseService.jsp?error=" 
				+ error);

	}
}

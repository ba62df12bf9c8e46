/*
 * Keeps a database list of named storage roots, each pairing a directory on disk with a
 * description, and converts paths between absolute form and "description/relative" form. Loading
 * the class runs verify to add the "Projects Files" root for the workspacesHome setting, then init
 * to drop stale per-session roots, then two SQL updates. Per-session roots live under the servlet
 * container's temp directory, and getAll merges them with the stored roots, filters and sorts
 * them. Every SQL text is read with StatsDataSource.getSQLProperty under this class's key, and
 * each method opens and closes its own connection.
 */
package com.obbelio.map.db;

import com.obbelio.acl.AclEntryImpl;
import com.obbelio.acl.AclFactory;
import com.obbelio.acl.PermissionImpl;
import com.obbelio.acl.PrincipalImpl;
import com.obbelio.map.security.Permissions;
import com.obbelio.map.security.Role;
import com.obbelio.util.FileUtil;
import com.obbelio.util.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.Permission;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Collator;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RootReference {

    private static final Log log = LogFactory.getLog(RootReference.class); 
    
    /**
     * Native path of the root directory; the create, delete and get statements use it as the key.
     */
    private String pathname = null;
    /**
     * Used as the root's name in "description/relative" paths and by getByDescription; a
     * "httpSessionData" prefix marks a per-session root.
     */
    private String description = null;
    static{
        // remove old and create default
    	verify(null);
    	// Runs after verify so the default root row already exists; it then removes any session
    	// root rows found at class load.
    	init();
    	// Runs last; a failure here is only logged, so loading the class still succeeds.
    	hackTablesGeobase();
    }

    /**
     * Both fields stay null until the setters are called, and the path methods need them set
     * first.
     */
    public RootReference() {
    	
    }
    
    public RootReference(String pathname, String description) {
        
        this.pathname = pathname;
        this.description = description;
    }
    
    
    /**
     * Runs the two updates stored as hackTablesGeobase1 and hackTablesGeobase2 on one statement;
     * if the first throws, the second is skipped and the warning is logged.
     */
    private static void hackTablesGeobase(){
    	try {
            Connection db = StatsDataSource.getDataSource().getConnection();
            try {
            	Statement st = db.createStatement();
            	try {
            		log.debug("hack "+StatsDataSource.getSQLProperty("com.obbelio.map.db.RootReference", "hackTablesGeobase1"));
					st.executeUpdate(StatsDataSource.getSQLProperty("com.obbelio.map.db.RootReference", "hackTablesGeobase1"));
					log.debug("hack "+StatsDataSource.getSQLProperty("com.obbelio.map.db.RootReference", "hackTablesGeobase2"));
					st.executeUpdate(StatsDataSource.getSQLProperty("com.obbelio.map.db.RootReference", "hackTablesGeobase2"));
					
				} finally{
					st.close();
				}
            } finally{
            	db.close();
            }	
		} catch (Exception e) {
			log.warn("Unable to apply hack to solve 'tables' geobase path problem ('/./')",e);
		}
    }
    
    
    /**
     * Reads every root row; each one whose description starts with "httpSessionData" loses its
     * shared-file and ACL rows, its root row and its directory. A failing row is logged and the
     * loop goes on, and the outer Throwable catch keeps class initialisation from failing.
     */
    private static void init(){
        try {
            Connection db = StatsDataSource.getDataSource().getConnection();
            Statement st = db.createStatement();
            ResultSet rs = null;
            try {
                rs = st.executeQuery(StatsDataSource.getSQLProperty("com.obbelio.map.db.RootReference", "getAll"));
                Vector vector =  new Vector();
                while (rs.next()) {
                    String pathname = rs.getString("pathname");
                    String description = rs.getString("description");
                    try {
                    	File f = new File(pathname);
                    	log.debug("init : verifying root path : "+ pathname);
						RootReference root = new RootReference(pathname, description);
						// A null description throws here and is handled by the per-row catch like
						// any other cleanup error.
						if(description.startsWith("httpSessionData")){
							log.debug("init : deleting root path : "+pathname);
							root.removeSharedFilesReferences();
							// delete calls removeSharedFilesReferences again after removing the
							// row, so the references are removed twice.
							root.delete(PrincipalImpl.SYSTEM_ADMINISTRATOR);
							FileUtil.deleteDirectory(pathname);
						}
					} catch (Exception e) {
						log.error("Unable to clean pathname:"+pathname,e);
					}
                }
            } finally {
                // rs is still null if the query threw; the empty catches absorb that so the
                // connection is still closed.
                try { rs.close(); } catch (Exception e) { }
                try { st.close(); } catch (Exception e) { }
                db.close();
            }
        } catch (Throwable e) {
            log.error("",e);
            
        }
    }

    /**
     * ones absolute (native file system) pathname
     * @param pathname 
     */
    public void setPathName(String pathname) {
        this.pathname = pathname;
    }

    /**
     * ones absolute (native file system) pathname
     * @return pathname 
     */
    public String getPathName() {
        return pathname;
    }

    /**
     * the root's description, used as its display name
     * @param description 
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * the root's description, used as its display name
     * @return description
     */
    public String getDescription() {
        return description;
    }
    /**
     * This method return a localized version of the root reference's desciption
     * to be used in the UI. For exemple the local name of a httpSession root 
     * may be diplayed differently in each locale.
     * @param locale the locale to use
     * @return .
     */
	public String getLocalizedDescription(Locale locale) {
		// MissingResourceException is thrown if the bundle lacks a key. "Projects Files" matches
		// anywhere in the description, but the session name must be a prefix; other roots show
		// their raw description.
		ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.geobase.LocalString",locale);
		if(description.indexOf("Projects Files")!=-1){
			return rb.getString("ui.base.geobase.navAction.projectFiles");
		}else if(description.startsWith("httpSessionData")){
			return rb.getString("root.httpSessionData.display.name");
		}else {
			return description;
		}
	}

	/**
     * This method take a subDir absolute path name and return a path name
     * relative to the root node (pathname).
     * 
     * @param subPath absolute path name
     * @return root relative pathname
	 * @throws Exception 
     */
    public String getRootRelativePathString(String subPath) throws Exception{
        // get canonical forms of root and sub node file path
        File rootFile = new File(getPathName()).getCanonicalFile();
        
        // Both sides are canonical, so "." segments and symlinks resolve before comparing; the
        // root itself yields "".
        File file = new File(subPath).getCanonicalFile();
        if(file.compareTo(rootFile)==0){
        	return "";
        }
        Vector v = new Vector();
        
        StringBuffer sb = new StringBuffer();
        // Walks up from the file, pushing each name to the front, until a parent equals the root.
        // With root /data/geo and /data/geo/a/b, v becomes [a, b] and the result is "a/b" with the
        // platform separator.
        for(int i = 0;;i++){
            v.insertElementAt(file.getName(),0);
            file = file.getParentFile();
            if(file == null){ // top node reached
                break;
            }
            else if(file.compareTo(rootFile)==0){ // common parent dir found (root)
                for(int j = 0;j<v.size();j++){
                    sb.append((String)v.elementAt(j));
                    if(j < v.size() -1){
                        sb.append(""+File.separatorChar);
                    }
                }
                return sb.toString();
            }
        }
        
        // Reached when the top of the tree is hit without meeting the root; the original subPath
        // is returned unchanged, not its canonical form.
        return subPath;
    }
        
    /** this getAbsolutePath use the file.getCanonicalPath method to
     * calculate a java friendly String representing the absolute path.
     */
    public static String getAbsolutePath(String description, String path) throws Exception{
    	// Any "..", even inside a name such as "a..b", is refused. An unknown description makes
    	// getByDescription return null, so the next line throws NullPointerException.
    	if (path.indexOf("..") != -1){
            throw new IOException("'..' not allowed in path");
        }
        return new File(getByDescription(description).getPathName(),path).getCanonicalPath();
    }
    
    /**
     * Same check as the static form, but resolves against this root's own path.
     */
    public String getAbsolutePath(String path) throws Exception{
    	if (path.indexOf("..") != -1){
            throw new IOException("'..' not allowed in path");
        }
        return new File(getPathName(),path).getCanonicalPath();
    }
    
    /**
     * This method take a subDir absolute path name and return a path name
     *  relative to the common root node (pathname).
     * 
     * @param subPath absolute path name
     * @return root relative pathname
     * @throws Exception
     */
    public static String getRootDependantPathString(String subPath) throws Exception{
    	// A null locale means the raw description, not the localized one, starts the result.
    	return getRootDependantPathString( subPath, null);
    }
    /**
     * This method take a subDir absolute path name and return a path name
     *  relative to the common root node (pathname).
     * 
     * @param subPath absolute path name
     * @return root relative pathname
     * @throws Exception
     */
    public static String getRootDependantPathString(String subPath, Locale locale) throws Exception{
    	
    	// get canonical forms of root and sub node file path

    	RootReference root = getDependance(subPath);

    	// With no matching root the text "missing geobase" is returned instead of an exception.
    	if (root == null) {
    		return "missing geobase";
    	}
        File rootFile = new File(root.getPathName()).getCanonicalFile();
        
        File file = new File(subPath).getCanonicalFile();
      
        Vector v = new Vector();
        
        StringBuffer sb = new StringBuffer();
        // The result starts with the root's display name, so it can be passed back through the
        // HttpSession overload of getAbsolutePathFromRootDependantPath.
        if (locale != null) {
    		sb.append(root.getLocalizedDescription(locale));
    	} else {
    		sb.append(root.getDescription());
    	}
        if(file.compareTo(rootFile)!=0){
        	// Same upward walk as getRootRelativePathString, but joined with "/" always. With root
        	// "Projects Files" at /ws, /ws/p/map.xml gives "Projects Files/p/map.xml"; the root
        	// itself gives "Projects Files/".
        	for(int i = 0;;i++){
        		v.insertElementAt(file.getName(),0);
        		file = file.getParentFile();
        		if(file == null){ // top node reached
        			break;
        		}
        		else if(file.compareTo(rootFile)==0){ // common parent dir found (root)
        			for(int j = 0;j<v.size();j++){
        				sb.append("/"+(String)v.elementAt(j));
        				
        			}
        			return sb.toString();
        		}
        	}
        } else {
        	sb.append("/");
        }
        // Also reached when the walk hits the top without meeting the root; the collected names
        // are dropped and only the description is returned.
        return sb.toString();
    }
    
    
    public static RootReference getDependance(String subPath) throws Exception{
    	// Null caller and session: only stored roots, with no permission filter, in getAll order.
    	RootReference[] roots = RootReference.getAll(null, null);
    	String nativeSubPath = new File(subPath).getCanonicalPath();
    	for (int i = 0; i < roots.length; i++) {
			// The test is containment, not prefix: the first root in getAll order whose canonical
			// path appears anywhere in the canonical subPath is returned.
			if (nativeSubPath.indexOf(new File(roots[i].getPathName()).getCanonicalPath())!=-1) {
				return roots[i];
			}
		}
    	return null;
    }
    

    /**
     * This method transforms a rootDependantPath into a absolute Path
     */
    public static String getAbsolutePathFromRootDependantPath(
    		String inPathname, 
    		HttpSession session) throws Exception{
    	String s = inPathname;
    	// Splits at the first "/": t is the display name and u the rest with its leading "/"; with
    	// no "/", u is empty.
    	int i = s.indexOf('/');
        if(i==-1){
        	i = s.length();
        }
        String t = s.substring(0,i);
        String u = s.substring(i);            
        // The display name is compared in the session's "preferredLocale" bundle, the same one
        // getLocalizedDescription uses.
        Locale locale = (Locale)session.getAttribute("preferredLocale");
        ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.geobase.LocalString",locale);
        if(t.equals(rb.getString("ui.base.geobase.navAction.projectFiles"))){
        	t = "Projects Files";
        } else if (t.equals(rb.getString("root.httpSessionData.display.name"))) {
			// This rebuilds the directory name getHttpSessionRoot stores as the description: for
			// session id ABC, the localized session name followed by "/maps/a.xml" becomes
			// "httpSessionDataABC/maps/a.xml".
			t = "httpSessionData"+session.getId();
		}            
        return RootReference.getAbsolutePathFromRootDependantPath(t+u);
    }
    
    
    /**
     * This method transforms a rootDependantPath into a absolute Path
     */
    public static String getAbsolutePathFromRootDependantPath(String pathname) throws Exception{
            String path = pathname;
            // Tokens split on both the platform separator and "/". The first token must be the
            // whole description, so an empty path throws NoSuchElementException.
            StringTokenizer st = new StringTokenizer(path,File.separator+"/");
            
            RootReference rootReference = RootReference.getByDescription(st.nextToken());
            if(rootReference == null){
                throw new FileNotFoundException();
            }
            
            String rootPathname = rootReference.getPathName();

            String subPathname = "";
            if(st.hasMoreTokens()){
                // Assumes the path starts with the exact description plus one separator: "Projects
                // Files/p/a.xml" gives "p/a.xml".
                subPathname = path.substring(rootReference.getDescription().length()+1);
            }

            File f = new File(rootPathname,subPathname);
            
            String canonicalRoot = new File(rootPathname).getCanonicalPath();
            String canonicalPath = f.getCanonicalPath();
            // Adding the separator stops a sibling such as /data/geo2 passing as inside /data/geo;
            // the endsWith test avoids "//" when the root is "/".
            String rootPrefix = canonicalRoot.endsWith(File.separator)
                    ? canonicalRoot : canonicalRoot + File.separator;
            // After canonicalisation a "../" or symlink leading out of the root is refused, while
            // the root itself is accepted.
            if(!canonicalPath.equals(canonicalRoot) && !canonicalPath.startsWith(rootPrefix)){
                throw new IOException("path is outside of its root");
            }
            
            return canonicalPath;
        }
        
    
    public static RootReference [] getAll(Principal caller, HttpSession session) throws Exception{
       
    	
    	if (session != null) {
    		// Makes the session directory, row and ACL exist before the stored rows are read, so
    		// the session root is in the list.
    		getHttpSessionRoot(caller, session);
		}
    	List rootList = new LinkedList(Arrays.asList(getPersistentRoots(caller)));

    	
    	
    	ListIterator it = rootList.listIterator();
    	while (it.hasNext()) {
			RootReference root = (RootReference)it.next();
			String description = root.getDescription();
			// Only roots of other sessions are dropped; with a null session every session root
			// stays.
			if (description.startsWith("httpSessionData") &&
				session != null &&
				description.indexOf(session.getId()) == -1
			){
				it.remove();
			}
		}
		
    	// Order: session roots first, then "Projects Files", then the rest by case-sensitive
    	// String.compareTo; only the sign of each result matters.
    	Collections.sort(rootList, new Comparator() {
				public int compare(Object o1, Object o2) {
					RootReference r1 = (RootReference)o1;
					RootReference r2 = (RootReference)o2;
					
					if (r1.getDescription().startsWith("httpSessionData")) {
						return -1;
					} else if (r1.getDescription().equals("Projects Files") && 
								r2.getDescription().startsWith("httpSessionData")) {
						return 1;
					} else 	if (r1.getDescription().equals("Projects Files") && 
							!r2.getDescription().startsWith("httpSessionData")) {
					return -11;
					} else if (r2.getDescription().startsWith("httpSessionData") ||
							r2.getDescription().equals("Projects Files")) {
						return 1;
					} else {
						return r1.getDescription().compareTo(r2.getDescription());
					}
				}
			});

		return (RootReference[])rootList.toArray(new RootReference[rootList.size()]);
	}
    
    /**
     * The directory and description share the name "httpSessionData" plus the session id, which
     * ties the root to its session. The first call makes the directory, stores the listener and
     * creates the row; later calls make sure the caller holds OWNER and USE on its shared table.
     */
    public static RootReference getHttpSessionRoot(Principal caller, HttpSession session) throws Exception {
    	ServletContext sc = session.getServletContext();
    	// The standard servlet context attribute for the container's per-application temp
    	// directory.
    	final String temp = sc.getAttribute("javax.servlet.context.tempdir").toString();
    	final String tempDirName = temp + "/" + "httpSessionData" + session.getId();
    	File dir = new File(tempDirName);
		RootReference root = new RootReference(dir.getPath(), dir.getName());
		if(!dir.exists()){
			log.debug("making dir for session :"+dir);
			dir.mkdirs();
			// create(caller) follows, so the caller also gets a SharedTable entry for the new
			// root.
			session.setAttribute("com.obbelio.map.geobase.root.http.session", new RootReferenceSessionListener(tempDirName,caller,dir));
			root.create(caller);
		} else {
	    	
	        SharedTable table = SharedTable.get(root.getPathName());
	        // Without OWNER, the caller is made an ACL owner, with the system administrator acting
	        // as granter.
	        if(!table.checkPermission(caller, Permissions.OWNER)){
	            // The caller does not have owner permission on the resource in
	            // which case we grant it to him by creating a overriding ACL for
	            // it
	            
	            Acl acl = AclFactory.get(
						StatsDataSource.getDataSource(),
						"'pnsSharedTablesAcl'",
	                    "pathName",
	                    table.getPathName());
	            
	            acl.addOwner(PrincipalImpl.SYSTEM_ADMINISTRATOR,caller);
	        }

	        
	        if(!table.checkPermission(caller, Permissions.USE)) {

	            // The entry grants both OWNER and USE to the caller.
	            Permission useOwnerPermisions[] = {
						Permissions.OWNER,
	                    Permissions.USE
	            };
	            
	            AclEntryImpl entry = new AclEntryImpl();
	            
	            entry.addPermission(useOwnerPermisions[0]);
	            entry.addPermission(useOwnerPermisions[1]);
	            
	            entry.setPrincipal(caller);
	            
				Acl acl = AclFactory.get(
						StatsDataSource.getDataSource(),
						"pnsSharedTablesAcl",
						"pathName",
						table.getPathName());
	            
				acl.addOwner(PrincipalImpl.SYSTEM_ADMINISTRATOR, caller);
	            acl.addEntry(caller,entry);
	        }
	        // Both checks run again after granting; an AssertionError means the grants did not
	        // take effect.
	        if(!table.checkPermission(caller, Permissions.USE)){
	            throw new AssertionError();
	        }
	        
	        if(!table.checkPermission(caller, Permissions.OWNER)){
	            throw new AssertionError();
	        }
		}
		return root;
	}
		
	public static RootReference[] getPersistentRoots(Principal caller) throws Exception {
		// Runs verify first so the default root row exists before reading.
		verify(caller);
		Connection db = StatsDataSource.getDataSource().getConnection();
		Statement st = db.createStatement();
		ResultSet rs = null;
		try {
			rs = st.executeQuery(StatsDataSource.getSQLProperty("com.obbelio.map.db.RootReference", "getAll"));
			Vector vector =  new Vector();
			while (rs.next()) {
				RootReference root = new RootReference(rs.getString("pathname"),rs.getString("description"));
				// A null caller skips the filter; otherwise the "use" permission is needed, and
				// checkPermission also lets system administrators pass.
				if(caller == null ||
						root.checkPermission(caller, new PermissionImpl("use"))) {
					vector.addElement(root);
				}
			}
			RootReference[] roots = new RootReference[vector.size()];
			vector.copyInto(roots);
			
			Arrays.sort(roots, new Comparator(){

				String workspacesHome = Tools.getString("workspacesHome");
				public int compare(Object o1, Object o2) {
				    
				    String tempPath;
                    try {
                        // The root whose stored path equals the canonical workspacesHome sorts
                        // first; verify stores that path in canonical form so they match. The rest
                        // sort by Collator on the description, which is also the fallback if the
                        // path lookup throws.
                        tempPath = new File(workspacesHome).getCanonicalPath();
                        boolean w1 = tempPath.equals(((RootReference)o1).getPathName());
                        boolean w2 = tempPath.equals(((RootReference)o2).getPathName());
                        if (w1 != w2) {
                            return w1 ? -27 : 27;
                        }
                    } catch (Exception e) {
                        log.error("getPersistentRoots error",e);
                    }
					return (Collator.getInstance().compare(
								((RootReference)o1).getDescription(),
								((RootReference)o2).getDescription()
							));
				}
				public boolean equals(Object obj) {
					return false;
				}
			});
			return roots;
		} finally {
			try { rs.close(); } catch (Exception e) { }
			try { st.close(); } catch (Exception e) { }
			db.close();
		}
	}
    
    public static RootReference [] getAll() throws Exception {
    	return getAll(null, null);
    }

    /**
     * Returns the first row matching pathname in the "get" query, or null if there is none.
     */
    public static RootReference get(String pathname) throws Exception {
        Connection db = StatsDataSource.getDataSource().getConnection();
        String sql = StatsDataSource.getSQLProperty("com.obbelio.map.db.RootReference","get");
        PreparedStatement pstmt = db.prepareStatement(sql);
        ResultSet rs = null;
        try {
            pstmt.setString(1,pathname);
            rs = pstmt.executeQuery();
            Vector vector =  new Vector();
            if (rs.next()) {
               return new RootReference(rs.getString("pathname"),
                         rs.getString("description")
               );
            }
            return null; 
        } finally {
            if(rs!=null){
                rs.close();
            }
            pstmt.close();
            db.close();
        }
    }    

    
    
    /**
     * Returns the first row matching description, or null; the two getAbsolutePath lookups depend
     * on this.
     */
    public static RootReference getByDescription(String description) throws Exception {
        Connection db = StatsDataSource.getDataSource().getConnection();
        String sql = StatsDataSource.getSQLProperty("com.obbelio.map.db.RootReference","getByDescription");
        PreparedStatement pstmt = db.prepareStatement(sql);
        ResultSet rs = null;
        try {
            pstmt.setString(1,description);
            rs = pstmt.executeQuery();
            Vector vector =  new Vector();
            if (rs.next()) {
                return new RootReference(
                        rs.getString("pathname"),
                        rs.getString("description")
                );
            }
            return null;
        } finally {
            if(rs!=null){
                rs.close();
            }
            if(pstmt!=null){
                pstmt.close();
            }
            if(db!=null){
                db.close();
            }
        }
    }

    public void create(Principal principal) throws Exception {
        Connection db = StatsDataSource.getDataSource().getConnection();
        // getSQLProperty is given this instance instead of a class-name string here.
        String sql = StatsDataSource.getSQLProperty(this,"create");
        PreparedStatement pstmt = db.prepareStatement(sql);

        pstmt.setString(1,pathname);
        pstmt.setString(2,description);
        
        try {
            pstmt.executeUpdate();
        } finally {
            pstmt.close();
            db.close();
        }
        // Only with a principal is a SharedTable made for the path, so verify's default root gets
        // no entry at create time.
        if (principal != null){ 
            new SharedTable(pathname).create(principal);
        }
    }

    /**
     * This method deletes the root node from the database but not from the file system
     * 
     * @param principal
     * @throws Exception
     */
    public void delete(Principal principal) throws Exception {
        // Removes only the row; the directory stays on disk.
        Connection db = StatsDataSource.getDataSource().getConnection();
        String sql = StatsDataSource.getSQLProperty(this,"delete");
        PreparedStatement pstmt = db.prepareStatement(sql);
        pstmt.setString(1,pathname);
        
        // Prepare to perform a transaction
        db.setAutoCommit(false);
        try {
        	pstmt.executeUpdate();
            db.commit();
        } catch(SQLException e) {
            // Rollback
        	log.error(e);
        	// An SQLException is logged and rolled back, not rethrown, so the caller cannot see
        	// the failure.
        	db.rollback();
        } finally {
        	// Close database connection
        	db.setAutoCommit(true);
            pstmt.close();
            db.close();
        }
        
        // remove the shared files references below this root
        this.removeSharedFilesReferences();
    }

    /**
     * Runs two statements with the same parameters: the root's exact path and a LIKE pattern of
     * everything below it. ACL rows go first; any error stops the rest and is only logged.
     */
    private void removeSharedFilesReferences() throws Exception{
        PreparedStatement pstmt = null;
        Connection connection = StatsDataSource.getDataSource().getConnection();
        
        String escapeS = StatsDataSource.getSQLProperty(this, "escape");
        
        // When the "escape" property is "true", backslashes in the pattern are doubled, so C:\ws
        // gives C:\\ws\\%.
        boolean escape = escapeS.equals("true");
        
        // The root's own path, and a pattern of the paths below it: a sibling root whose path only
        // begins with this one's (/data/geo2 beside /data/geo) keeps its rows.
        String below = new File(getPathName(), "%").getPath();

        try { 

            String sql = StatsDataSource.getSQLProperty(this,"removeSharedFilesReferences.acl");
            
            log.debug("removeSharedFilesReferences.acl : "+ sql+ " " + getPathName() + " " + (escape ? escape(below) : below));
            
            pstmt = connection.prepareStatement(sql);
            // ACL rows are removed before the references; errors are only logged.
            pstmt.setString(1,getPathName());
            pstmt.setString(2,escape ? escape(below) : below);
            pstmt.executeUpdate();
            pstmt.close();

            sql = StatsDataSource.getSQLProperty(this,"removeSharedFilesReferences");
            
            log.debug("removeSharedFilesReferences : "+ sql + " "+ getPathName() + " " + (escape ? escape(below) : below));
            pstmt = connection.prepareStatement(sql);
            pstmt.setString(1,getPathName());
            pstmt.setString(2,escape ? escape(below) : below);
            pstmt.executeUpdate();
            
        } catch(Exception e){
            log.error("removeSharedFilesReferences error",e);
        }
        finally{
            try{
                if(pstmt != null){
                    pstmt.close();
                }
                if(connection != null){
                    connection.close();
                }
                
            }
            catch(Exception e){
            }
        }
    }
    
    /**
     * Creates the default "Projects Files" root if it does not exist yet.
     */
    public static void verify(Principal principal) {
        // The principal is not used. Any error, including a missing workspacesHome, is only
        // logged.
        try {
            if(!exists(new File(Tools.getString("workspacesHome")).getCanonicalPath())){
                String workspacesHome = Tools.getString("workspacesHome");
                RootReference root = new RootReference(
                				new File(workspacesHome).getCanonicalPath(),
									"Projects Files");
                // A null principal: the row is created with no SharedTable entry.
                root.create(null);
            }
            
        } catch (Exception e) {
            log.error("Verify principal error",e);
        }
    }
    
    private static boolean exists(String pathname) throws Exception {
        Connection db = StatsDataSource.getDataSource().getConnection();
        PreparedStatement pstmt = null;
        boolean result;
        try {
            
            pstmt = db.prepareStatement(StatsDataSource.getSQLProperty("com.obbelio.map.db.RootReference","exists"));
            pstmt.setString(1,pathname);
            
            ResultSet rs = pstmt.executeQuery();
            // Any row returned by the "exists" query counts as present.
            if(rs.next()){
                result = true;
            }else{
                result = false;
            }
            
        } finally {
            try { pstmt.close(); } catch (Exception e) { }
            db.close();
        }
        return result;
    }

    public boolean checkPermission(Principal principal, Permission permission) throws Exception
    {
	    DataSource dataSource = StatsDataSource.getDataSource();
	    String pathname = getPathName();
		String aclTable = "'pnsSharedTablesAcl'";
	    Acl acl = AclFactory.get(
				dataSource,
				aclTable,
	            "pathName",
	            pathname);
        // The system administrator role passes without an ACL match; otherwise the
        // pnsSharedTablesAcl entry for this path decides.
        if(    Role.isUserInRole(principal , "SystemAdministrator") || 
               acl.checkPermission(principal, permission)){
            return true;
        };
        return false;
     }

    public static boolean checkPermission(String pathname,Principal principal,Permission permission) throws Exception {
        SharedTable st = SharedTable.get(pathname);
        // An unknown path gets a SharedTable created before the check, so checking leaves a row
        // behind.
        if(st == null){
            st = new SharedTable(pathname);
            st.create();
        }
        
        return st.checkPermission(principal, permission);
    }
    
    
    /**
     * Doubles each backslash between names: C:\ws\p becomes C:\\ws\\p, and /ws/p stays as it is.
     * s must contain a non-backslash character, or nextToken throws.
     */
    public static String escape( String s )
	{
	    StringBuffer sb = new StringBuffer( s.length() );
	    // Empty tokens are dropped, so leading, trailing and repeated backslashes do not survive:
	    // \\srv\x becomes srv\\x.
	    StringTokenizer st = new StringTokenizer( s, "\\", false );
	    sb.append( st.nextToken() );
	    while ( st.hasMoreTokens() )
	    {
	        sb.append( "\\\\" );
	        sb.append( st.nextToken() );
	    }
	    return sb.toString();
	}
    
    
    public static boolean verifyInclude(String pathname) throws Exception{
        PreparedStatement pstmt = null;
        Connection db = null;
        ResultSet rs = null;
        try {            
            db = StatsDataSource.getDataSource().getConnection();
            
            pstmt = db.prepareStatement(StatsDataSource.getSQLProperty("com.obbelio.map.db.RootReference","verifyInclude"));
            // "/ws/p" becomes the pattern "/ws/p%". No separator is added, so rows for "/ws/p2"
            // match too.
            pstmt.setString(1,escape(pathname)+"%");
            rs = pstmt.executeQuery();
            if(rs.next()){
                return true;
            }
            return false;
        }
        finally{
            if(rs!=null){
                rs.close();
            }
            if(pstmt!=null){
                pstmt.close();
            }
            if(db!=null){
                db.close();
            }
        }

    }
    
    public static boolean verifyIncluded(String pathname) throws Exception{
        
        try {
            RootReference [] refs = getAll();
            for(int i = 0;i<refs.length;i++){
                // Stored root paths are matched as substrings, with no canonicalisation. getAll()
                // leaves out the session root and applies no permission filter.
                if(pathname.indexOf(refs[i].getPathName())!=-1){
                    return true;
                }
            }
            return false;
        }
        finally{
           
        }

    }

    /**
     * Used in log messages.
     */
    public String toString() {
        return "RootReference [description=" + description
                + ", pathname=" + pathname + "]";
    }

}

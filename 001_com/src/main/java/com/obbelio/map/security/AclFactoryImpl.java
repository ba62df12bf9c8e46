/*
 * Supplies java.security.acl.Acl objects, serving two quoted pseudo-table names from LRU caches
 * and everything else from database-backed AclImpl instances. getImpl fills the shared
 * principal-to-groups map once. It then routes shared-table lookups to getSharedTableAcl, which
 * loads the ACLs of the requested path and its siblings in one query, and project lookups to
 * getProjectAcl, which copies one database ACL into a cached object. With syncAclMultiJvm set, the
 * last-modified times of two marker files under workspacesHome act as invalidation flags between
 * JVMs: clearAllCache touches them, and each cache compares them with its build time at most every
 * two minutes.
 */
package com.obbelio.map.security;

import com.obbelio.acl.AclEntryImpl;
import com.obbelio.acl.AclFactory;
import com.obbelio.acl.PermissionImpl;
import com.obbelio.acl.PrincipalImpl;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.util.Tools;

import java.io.File;
import java.io.IOException;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.AclNotFoundException;
import java.security.acl.NotOwnerException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AclFactoryImpl extends AclFactory {

    private static final Log log = LogFactory.getLog(AclFactoryImpl.class);
    /**
     * Cache limits come from configuration; they are static, so the constructor's reset of
     * non-positive values applies to every instance.
     */
    private static int SHARED_TABLES_ACL_CACHE_MAX = Tools.getInt("shared_table.acl.cache.max", 400);
    private static int PROJECTS_ACL_CACHE_MAX = Tools.getInt("project.acl.cache.max", 200);
    

    
    /**
     * Replaces zero or negative configured limits with the defaults. The removeEldestEntry
     * overrides below read the static limits on every put, so the reset governs eviction even
     * though the map fields are initialised before this body runs.
     */
    public AclFactoryImpl() {
        if (SHARED_TABLES_ACL_CACHE_MAX <= 0) {
            SHARED_TABLES_ACL_CACHE_MAX = 400;
        }
        if (PROJECTS_ACL_CACHE_MAX <= 0) {
            PROJECTS_ACL_CACHE_MAX = 200;
        }
    }
    



    float loadFactor = .75f;
    /**
     * Shared-table ACLs keyed by pathname; the access-order flag (true) makes the map evict the
     * least recently read entry once its size passes SHARED_TABLES_ACL_CACHE_MAX.
     */
    Map cache = new LinkedHashMap((int) (PROJECTS_ACL_CACHE_MAX / loadFactor), loadFactor, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > SHARED_TABLES_ACL_CACHE_MAX;
        }
    };
    
    /**
     * Project ACLs keyed by targetValue, evicted least recently read first once more than
     * PROJECTS_ACL_CACHE_MAX are held.
     */
    Map projectAclCache = new LinkedHashMap((int) (PROJECTS_ACL_CACHE_MAX / loadFactor), loadFactor, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > PROJECTS_ACL_CACHE_MAX;
        }
    };

    /**
     * Marker file whose last-modified time tells other JVMs to drop their shared-table cache; it
     * is created empty on first use and only its timestamp is used.
     */
    public File getCacheFile() throws IOException {
        File f = new File(Tools.getString("workspacesHome"), "acl");
        if (!f.exists()) {
            f.createNewFile();
        }
        return f;
    }

    /**
     * Same role as getCacheFile, for the project cache.
     */
    public File getProjectCacheFile() throws IOException {
        File f = new File(Tools.getString("workspacesHome"), "projectacl");
        if (!f.exists()) {
            f.createNewFile();
        }
        return f;
    }

    

    /**
     * Clears both caches in this JVM and, with syncAclMultiJvm, touches both marker files so other
     * JVMs find a timestamp newer than their build flag at their next check and clear too;
     * failures touching the files are only logged.
     */
    public void clearAllCache() {
        cache.clear();
        projectAclCache.clear();
        if (syncAclMultiJvm) {
            try {
                getCacheFile().setLastModified(System.currentTimeMillis());
                getProjectCacheFile().setLastModified(System.currentTimeMillis());
            } catch (Exception e) {
                log.error("unable to update cache times", e);
            }
        }
    }

 
    
    @Override
    public Acl createImpl(DataSource dataSource, String aclTable, String targetColumn, String targetValue, Principal owner) {
        // Uses the AclImpl constructor that also writes an OWNER row for owner.
        return new AclImpl(dataSource, aclTable, targetColumn, targetValue, owner, this);
    }

    /**
     *
     * Serves the "'pnsSharedTablesAcl'" and "'pnsProjectsAcl'" pseudo-tables
     * from the caches, unless caching is disabled, and falls back to a
     * database-backed AclImpl otherwise.
     */
    @Override
    public Acl getImpl(DataSource dataSource, String aclTable, String targetColumn, String targetValue) {
        Acl acl = null;
        try {

            // Any value other than "false" for aclCacheDisabled bypasses both caches, and the
            // group map is filled only on this cached path.
            if (Tools.getString("aclCacheDisabled", "false").equals("false")) {
                updateProfileGroupMap();
                
                // The single quotes are part of the marker name and are stripped before use, so a
                // database fallback after a cache miss also gets the bare table name.
                if ("'pnsSharedTablesAcl'".equals(aclTable)) {
                    aclTable = "pnsSharedTablesAcl";
                    try {
                        acl = getSharedTableAcl(dataSource, aclTable, targetColumn, targetValue);
                    } catch (AclNotFoundException ex) {
                        // A cache miss is not an error: acl stays null and the database-backed
                        // AclImpl below answers instead.
                        acl = null;
                    }
                } else // the project table name is matched case-insensitively
                if (aclTable.toLowerCase().equals("'pnsProjectsAcl'".toLowerCase())) { 
                    aclTable = "pnsProjectsAcl";
                    acl = getProjectAcl(dataSource, aclTable, targetColumn, targetValue);
                }
            }
            if (acl == null) {
                acl = new AclImpl(dataSource, aclTable, targetColumn, targetValue,this);
            }

        } catch (NullPointerException e) {
            // NullPointerException passes through unchanged; every other failure, such as a
            // StringIndexOutOfBoundsException from a path without a separator, is logged and
            // wrapped in a RuntimeException.
            throw e;
        } catch (Exception e) {
            log.error("", e);
            throw new RuntimeException(e);
        }

        return acl;
    }

    /**
     * Times of the last marker-file check per cache; static, so shared by all factory instances.
     */
    static private long lastCacheVerify = 0;
    static private long lastProjectCacheVerify = 0;
    final static private long verifyInterval = 120000; // 2 min
    /**
     * Time each cache was last rebuilt; a marker file modified after this means another JVM
     * invalidated the ACLs.
     */
    static private long cacheFlag = 0;
    static private long projectCacheFlag = 0;
    
    /**
     * Only the string "true", in any case, enables the marker-file synchronisation.
     */
    static private boolean syncAclMultiJvm = new Boolean(Tools.getString("syncAclMultiJvm", "false")).booleanValue();

    public Acl getSharedTableAcl(DataSource dataSource, String aclTable, String targetColumn, String targetValue) throws Exception {
        /*
        
        algo
        first, initialize the cache, and will be responsible to rebuild the cache
        if out of date
        
        then, just look up in the map for the right ACL
        
        if not present, throw a AclNotFoundException and the system will try
        the database
        */
        
        try {
		   if (syncAclMultiJvm) {
		            // The marker is checked at most once per verifyInterval, so an invalidation
		            // from another JVM can go unseen for up to two minutes.
		            if (System.currentTimeMillis() - lastCacheVerify > verifyInterval) {
		                log.trace("verify cache file flag");
		                if (cacheFlag < getCacheFile().lastModified()) {
		                    log.trace("clearing cache");
		                    cache.clear();
		                }
		                lastCacheVerify = System.currentTimeMillis();
		
		            }
		        }
        } catch (Exception e) {
            // A failed check is logged and the possibly stale cache is still used.
            log.error("unable to verify cache times",e);
        }
        
        // first, let's look up and see if we currently have the data...
        Acl acl = (Acl) cache.get(targetValue);
        
        if (acl == null) {
            log.debug("building cache");
		    // The flag is taken before querying, so an invalidation stamped while the rebuild runs
		    // is newer and clears the cache at a later check.
		    cacheFlag = System.currentTimeMillis();
            // the cache is not yet initialized, rebuild it
            // looking for 
            // pnsSharedTablesAcl.* targetValue= pnsSharedTables/... 
            // only the direct children of the parent of targetValue are put in the cache

            // let's take the parent of targetValue as a LIKE prefix
            String parent = targetValue;
            // targetValue must contain File.separatorChar, otherwise i is -1 and substring throws.
            // Example with '/' as separator: "pnsSharedTables/foo" gives i = 15 and the LIKE
            // pattern "pnsSharedTables%".
            int i = parent.lastIndexOf(File.separatorChar);
            parent = parent.substring(0, i);
            parent = parent + "%";

            String sql = StatsDataSource.getSQLProperty(this, "getSharedTablesAcl");
                
            Connection db = dataSource.getConnection();
            
            // InstantDB and MySQL need the \ (backslash) double-escaped
            // for searching in a LIKE
            // e.g. LIKE 'DataStore:\\\\%'
            // otherwise the '\' disappears ...
            String dbname = db.getMetaData().getDatabaseProductName();
            // replaceAll matches one backslash and writes two, so DataStore:\% becomes
            // DataStore:\\% on these two databases.
            if (dbname.toLowerCase().indexOf("instantdb") != -1 || dbname.toLowerCase().indexOf("mysql") != -1) {
                parent = parent.replaceAll("\\\\", "\\\\\\\\");
            }
            
            PreparedStatement pstmt = null;
            try {
                pstmt = db.prepareStatement(sql);
                pstmt.setString(1, parent);
                String principal="";
                String permission="";
                Principal owner = null;
                
                // The only bound value is the LIKE pattern; result columns 1 to 3 are pathname,
                // principal and permission.
                ResultSet rs = pstmt.executeQuery();
             
                // in order to get the permission, we have to map the row in the database
                // with a permission in the AclEntryImpl
                
                // entries contains all the AclEntry objects for a pathname
                // the key is +principal|+pathname
                Map entries = new HashMap();
              
                  
                while (rs.next()) {
                
                                           
                    // With i = 15, "pnsSharedTables/foo/bar" has a separator at index 19 and is
                    // skipped, while "pnsSharedTables/foo" has none after 15 and is kept.
                    String pathname = rs.getString(1);
                    // skip anything deeper than a direct child, e.g. 'pnsSharedTables/foo/bar/myfile.txt'
                    if (pathname.indexOf(File.separatorChar,i+1)!=-1) continue;
                    
                    principal = rs.getString(2);
                    permission = rs.getString(3);
                    
                    // The first row for a pathname creates its ACL and caches it at once, so later
                    // rows for the same path, and ACLs left from an earlier build, are reused.
                    Object o = cache.get(pathname);
                    // SYSTEM_ADMINISTRATOR is passed as the caller to setName, addOwner and
                    // addEntry on every cached ACL; the database rows supply the real owners and
                    // entries.
                    owner = PrincipalImpl.SYSTEM_ADMINISTRATOR;

                    if (o == null) {
                        acl = new com.obbelio.acl.AclImpl(owner);
                        acl.setName(owner, pathname);
                        cache.put(pathname, acl);
                    } else {
                        acl = (Acl) o;
                    }
                    
                    if (permission.equals(Permissions.OWNER.toString())) {
                        acl.addOwner(owner, new PrincipalImpl(principal));
                    }

                    // Rows for one principal on one path share a single AclEntry keyed
                    // "principal|pathname"; e.g. rows (alice, read) and (alice, write) on the same
                    // path add both permissions to one entry.
                    AclEntry entry = (AclEntry) entries.get(principal + "|" + pathname);
                    if (entry == null) {
                      
                        entry = new AclEntryImpl();
                        entry.setPrincipal(new PrincipalImpl(principal));
                        entries.put(principal + "|" + pathname, entry);
                    }
                    entry.addPermission(new PermissionImpl(permission));
                    acl.addEntry(owner, entry);


                }
                       
                entries.clear();
                rs.close();
                           
                
           } catch (Exception e) {
                // A failed build is only logged; the lookup below then decides between a hit from
                // whatever was cached and AclNotFoundException.
                log.error("",e);
            } finally {
                try {
                    // pstmt is null if prepareStatement failed; the empty catches swallow that and
                    // any close error.
                    pstmt.close();
                } catch (Exception xe) {}
                try {
                    db.close();
                } catch (Exception xe) {}
            }                    

            
        }
        
        // Looked up again because the build may not have produced targetValue; a miss here makes
        // getImpl fall back to the database.
        acl = (Acl)cache.get(targetValue);
        if (acl == null) {
            
            throw new AclNotFoundException();
        }

        return acl;
    }
    
    
    
     /**
      * Fills com.obbelio.acl.AclImpl.principalGroupMap with the groups of each profile login,
      * returning at once while the map is non-empty.
      */
     public void updateProfileGroupMap() throws SQLException {
         
        // check if it's not empty
        if (!com.obbelio.acl.AclImpl.principalGroupMap.isEmpty()){
            return;
        }
        
        log.info("AclFactoryImpl.updateProfileGroupMap");
        
        // The emptiness test runs outside the lock, so two threads can both reach this point; the
        // per-login null check inside keeps a second pass from replacing sets already stored.
        synchronized(com.obbelio.acl.AclImpl.principalGroupMap) {
        
            Profile[] p = Profile.findAll();
            for (int k = 0; k < p.length; k++) {
                String name = p[k].getLogin();
                if (com.obbelio.acl.AclImpl.principalGroupMap.get(name) == null) {
                Set set = new HashSet();
                try {
                    Group[] g = Group.findByMembersLogin(name);
                    if (g != null && g.length > 0) {
                        for (int j = 0; j < g.length; j++) {
                            set.add(g[j]);
                        }
                    }
                } catch (Exception e) {
                    // A failed group lookup is logged and the login still gets an empty set.
                    log.error("", e);
                }
                com.obbelio.acl.AclImpl.principalGroupMap.put(name, set);
                }
            }
        }
    }

    public Acl getProjectAcl(DataSource dataSource, String aclTable, String targetColumn, String targetValue) throws Exception {
        try {
		   if (syncAclMultiJvm) {
		            // Same two-minute marker check as getSharedTableAcl, against the project
		            // marker file.
		            if (System.currentTimeMillis() - lastProjectCacheVerify > verifyInterval) {
		                log.trace("verify project cache file flag");
		                if (projectCacheFlag < getProjectCacheFile().lastModified()) {
		                    log.trace("clearing project cache");
		                    projectAclCache.clear();
		                }
		                lastProjectCacheVerify = System.currentTimeMillis();
		
		            }
		        }
        } catch (Exception e) {
            log.error("unable to verify cache times",e);
        }
        
        // Unlike the shared-table cache, a miss here loads only this one targetValue.
        Acl acl = (Acl)projectAclCache.get(targetValue);
        
        if (acl == null) {

            log.debug("building project cache");
			projectCacheFlag = System.currentTimeMillis();
            acl = new AclImpl(dataSource, aclTable, targetColumn, targetValue,this);
            // copyAcl reads the database ACL's entries and owners once into a
            // com.obbelio.acl.AclImpl, and that copy is what gets cached.
            acl = copyAcl(acl);
            projectAclCache.put(targetValue, acl);
        }
        return acl;
    }

    /**
     * Copies entries and owners into a new com.obbelio.acl.AclImpl, acting as
     * SYSTEM_ADMINISTRATOR. For a database-backed source, entries() runs one query and isOwner may
     * query per entry; the copied name is whatever getName returns, which for a database-backed
     * AclImpl is null unless setName was called.
     */
    private Acl copyAcl(Acl in) throws Exception {
        Acl out = new com.obbelio.acl.AclImpl();
        out.setName(PrincipalImpl.SYSTEM_ADMINISTRATOR, in.getName());
        for (Enumeration e = in.entries(); e.hasMoreElements(); ) {
            AclEntry entry = (AclEntry)e.nextElement();
            out.addEntry(PrincipalImpl.SYSTEM_ADMINISTRATOR, entry);
            if (in.isOwner(entry.getPrincipal())) {
                out.addOwner(PrincipalImpl.SYSTEM_ADMINISTRATOR, entry.getPrincipal());
            }
        }
        return out;
    }

    /***************************************************************************
     * Delete an acl.
     */
    @Override
    public boolean deleteImpl(Principal caller, DataSource dataSource, String aclTable, String targetColumn, String targetValue) throws NotOwnerException {

        // Only an owner of the ACL returned by get may delete it. The removeAcl template gets {0}
        // = aclTable and {1} = targetColumn and deletes by targetValue, connecting through
        // StatsDataSource.getDataSource() rather than the dataSource argument.
        if (get(dataSource, aclTable, targetColumn, targetValue).isOwner(caller)) {
            String sql = new MessageFormat(StatsDataSource.getSQLProperty(this, "removeAcl")).format(new Object[]{aclTable, targetColumn});

            // PreparedStatement : remove the rows of targetValue from the acl table
            Connection db = null;
            PreparedStatement pstmt = null;
            try {
                db = StatsDataSource.getDataSource().getConnection();
                pstmt = db.prepareStatement(sql);
                pstmt.setString(1, targetValue);
                pstmt.executeUpdate();
                return true;
            } catch (Exception e) {
                log.error("", e);
                // Any database error returns false instead of throwing.
                return false;
            } finally {
                try {
                    if (pstmt != null) {
                        pstmt.close();
                    }
                    if (db != null) {
                        db.close();
                    }
                } catch (Exception e) {
                }
            }
        } else {
            throw new NotOwnerException();
        }

    }
  
   
}

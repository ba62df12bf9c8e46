/*
 * Exports one workspace's database records and files into a replication directory so they can be
 * imported elsewhere. export() first checks that nothing from an earlier export is in the target
 * directory and that the project is in the database. It then opens the .sql writer shared by the
 * appendSQLFile calls and collects the parent directories of tables stored outside the workspace.
 * Next it loads group names, which the two ACL exporters need to sort each principal into the
 * group or user dependency set. It then writes project, ACL, property and saved-session INSERT
 * lines, writes the dependencies report, and finally moves the workspace directory into the
 * target.
 */
package com.obbelio.map.replication;

import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.parser.wor.MapInfoTable;
import com.obbelio.util.FileUtil;
import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExportProjectCommandImpl implements ExportProjectCommand {
    private static final Log log = LogFactory.getLog(ExportProjectCommandImpl.class);
    
    /**
     * Plain (decoded) form of the key passed to the constructor; it names the output files, the
     * workspace folder and every query parameter.
     */
    private String decodedWorkspaceKey;
    private File replicationDirectory;
    /**
     * Opened by export() and shared by every appendSQLFile call; it is null until export() runs.
     */
    private PrintWriter sqlWriter;
    /**
     * TreeSets keep the report lines sorted and drop duplicates, so a principal seen in many rows
     * is listed once per permission kind.
     */
    private TreeSet user_dependencies;
    private TreeSet group_dependencies;
    private TreeSet path_dependencies;
    /**
     * Filled by fillGroupNames(); only its keys are read, to tell group principals from user
     * principals.
     */
    private TreeMap groupNames ;
    private DataSource dataSource;

    public ExportProjectCommandImpl(String workspaceKey, String path, boolean debugMode) throws ReplicationException {
        this.decodedWorkspaceKey = null;
        this.replicationDirectory = null;
        this.sqlWriter = null;
        this.user_dependencies = new TreeSet();
        this.group_dependencies = new TreeSet();
        this.path_dependencies = new TreeSet();
        this.groupNames = new TreeMap();
        this.dataSource = null;
        
        try {
            // A key that fails to decode is reported as a ReplicationException, so callers handle
            // a single exception type.
            decodedWorkspaceKey = StringUtil.decode(workspaceKey);
        } catch (Exception e) {
            throw new ReplicationException("Invalid workspace key, please provide a valid encrypted workspaceKey.");
        }
        if(path==null) throw new ReplicationException("Exporting path doesnt exist: null");

        replicationDirectory = new File(path);
        // This constructor takes the shared StatsDataSource pool; the other constructor accepts a
        // caller-supplied DataSource instead.
        dataSource = StatsDataSource.getDataSource();
    }
    
    public ExportProjectCommandImpl(DataSource dataSource, String workspaceKey, String path, boolean debugMode) throws ReplicationException {
        this.decodedWorkspaceKey = null;
        this.replicationDirectory = null;
        this.sqlWriter = null;
        this.user_dependencies = new TreeSet();
        this.group_dependencies = new TreeSet();
        this.path_dependencies = new TreeSet();
        this.groupNames = new TreeMap();
        this.dataSource = null;
        
        try {
            decodedWorkspaceKey = StringUtil.decode(workspaceKey);
        } catch (Exception e) {
            throw new ReplicationException("Invalid workspace key, please provide a valid encrypted workspaceKey.");
        }
        if(path==null) throw new ReplicationException("Exporting path doesnt exist: null");

        replicationDirectory = new File(path);
        this.dataSource = dataSource;
    }
    
    /**
     * Loads every group name from the selectPnsGroups query into groupNames, mapping each name to
     * itself. It must run before exportAcl() and exportSessionInfoAcl(), or every principal would
     * be reported as a user.
     */
    private void fillGroupNames() throws Exception{
        Statement pstmt=null;
        ResultSet rs=null;
        Connection con=null;
        try{
	        con = dataSource.getConnection();
	        
	        String sql =  StatsDataSource.getSQLProperty("com.obbelio.map.replication.ReplicationTool","selectPnsGroups");
	        pstmt = con.createStatement();
	        rs = pstmt.executeQuery(sql);
	        while(rs.next()){
	                String principal=rs.getString("groupName");
	                groupNames.put(principal,principal);
	            }
        } finally {
            if(rs!=null) rs.close();
            if(pstmt!=null) pstmt.close();
            if(con!=null) con.close();
        }
    }
    
    /**
     * Returns true or throws. It refuses to overwrite an earlier export: any of <key>.sql,
     * <key>_dependencies.txt or a <key> folder in the target stops the export before anything is
     * written.
     */
    private boolean validate() throws Exception{
        if(decodedWorkspaceKey==null) throw new ReplicationException("WorkspaceKey cannot be null.");
        File existingSQLFile = new File(replicationDirectory.getPath()+System.getProperty("file.separator")+decodedWorkspaceKey+".sql");
        File existingDepFile = new File(replicationDirectory.getPath()+System.getProperty("file.separator")+decodedWorkspaceKey+"_dependencies.txt");
        File existingWORDir = new File(replicationDirectory.getPath()+System.getProperty("file.separator")+decodedWorkspaceKey);

        if(existingSQLFile.exists() || existingDepFile.exists() || existingWORDir.exists()) 
            throw new ReplicationException("This workspaces has already been exported to that directory. Choose a different directory or remove existing files.");

        boolean workspaceExist = false;
        // The directory check comes before the database lookup, so a missing path is reported even
        // when the key is also unknown.
        if(!replicationDirectory.exists()) 
            throw new ReplicationException("Exporting path doesnt exist: " + replicationDirectory.getPath());
        else if(!projectExist())  
            throw new ReplicationException("This workspaceKey doesnt exist in the database: " + decodedWorkspaceKey);
        
        return true;
        
    }

    public void export() throws Exception {
        try{
            validate();
            
            // The writer is opened only after validate(), because creating <key>.sql first would
            // make validate() see an existing export.
            sqlWriter = new PrintWriter(new FileOutputStream(replicationDirectory.getPath()+System.getProperty("file.separator")+decodedWorkspaceKey+".sql"));
            
            // Runs before any SQL is written, so a workspace that cannot be loaded or has no
            // tables fails with only an empty .sql file created.
            findSharedTables();
            fillGroupNames();
            
            // The project row is written first so that, on import, the ACL, property and session
            // rows that follow come after it in the batch.
            appendSQLFile("insertProjects",new String[]{decodedWorkspaceKey});
            
            exportAcl();
            
            log.info("Exporting project from " + Tools.getString("workspacesHome") + System.getProperty("file.separator") + decodedWorkspaceKey + " to " + replicationDirectory.getPath()); 
            
            log.debug("Export: Acl");        
            
            exportProjectProperties();
            
            log.debug("Export: ProjectProperties");
            
            exportSessionInfo();
            
            log.debug("Export: Session Info");
            
            exportSessionInfoAcl();
            
            log.debug("Export: Session Acl");
            
            writeDependenciesFile();
            
            log.debug("Export: Dependencies file");
            
        }finally{
        	// Closing here flushes the buffered SQL even when a later step throws.
        	if(sqlWriter!=null) sqlWriter.close();
        }
        // Runs only when every step above succeeded, since an exception skips it. The workspace is
        // moved, not copied, so it leaves workspacesHome.
        copyWorkspaceDir();
    }
    
    /**
     * Loads the workspace through ServerWorkspaceFactory, which is given the re-encoded key. Each
     * table whose file lies outside the workspace folder adds its parent directory to
     * path_dependencies.
     */
    private void findSharedTables() throws Exception {
        Workspace workspace = ServerWorkspaceFactory.get(StringUtil.encode(decodedWorkspaceKey));
        String workspacesHome = Tools.getString("workspacesHome");
        
	        Table[] tables = workspace.getTables();
	        if(tables==null) throw new ReplicationException("Workspace " + decodedWorkspaceKey + " not found in " + workspacesHome);

	        for (int i = 0; i < tables.length; i++) { 
	            MapInfoTable mit = tables[i].getMapInfoTable();
	            
	            	mit.getSpecifiedFilePath();
		            File file = mit.getFile();
		            
		            // Example: with workspacesHome=/w and key p1, localHome is /w/p1/, so
		            // /shared/roads.tab adds /shared and /w/p1/a.tab adds nothing.
		            String localHome = workspacesHome+System.getProperty("file.separator")+decodedWorkspaceKey+System.getProperty("file.separator");
		            if(!file.getPath().startsWith(localHome)){ // only tables stored outside the workspace directory are shared dependencies
		                if(!path_dependencies.contains(file.getParent()))path_dependencies.add(file.getParent());
		            }
	        }
    }
    
    /**
     * Writes three sections in a fixed order (groups, users, shared table paths), each under a
     * "###" header line and each sorted by its TreeSet.
     */
    private void writeDependenciesFile()  throws Exception{
    	PrintWriter dependenciesWriter = null;
    	try{
	        dependenciesWriter = new PrintWriter(new FileOutputStream(replicationDirectory.getPath()+System.getProperty("file.separator")+decodedWorkspaceKey+"_dependencies.txt"));
	        dependenciesWriter.println("### GROUPS ###");
	        writeDependencies(dependenciesWriter,group_dependencies);
	        dependenciesWriter.println("### USERS ###");
	        writeDependencies(dependenciesWriter,user_dependencies);
	        dependenciesWriter.println("### SHARED TABLES PATHS ###");
	        writeDependencies(dependenciesWriter,path_dependencies);
    	}finally{
    		if(dependenciesWriter!=null) dependenciesWriter.close();
    	}
    }
    private void writeDependencies(PrintWriter dependenciesWriter,TreeSet dependencies)  throws Exception{
        Iterator it = dependencies.iterator();
        while(it.hasNext()){
            String key = (String) it.next();
            dependenciesWriter.println(key);
        }
    }
    /**
     * Writes one insertPnsProjectsAcl line per ACL row of the project. The principal and
     * permission are escaped with normalize(), and each principal is recorded as a group or user
     * dependency.
     */
    private void exportAcl() throws Exception{
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Connection con = null;
        try {
	        con = dataSource.getConnection();
	        String sql =   StatsDataSource.getSQLProperty("com.obbelio.map.replication.ReplicationTool","selectAcl");
	        pstmt = con.prepareStatement(sql);
	        pstmt.setString(1,decodedWorkspaceKey);
	        rs= pstmt.executeQuery();
	        while(rs.next()){
	                String principal=rs.getString("principal");
	                String permission=rs.getString("permission");
	            
	                appendSQLFile("insertPnsProjectsAcl",new String[]{decodedWorkspaceKey,normalize(principal),normalize(permission)});
	                if(groupNames.containsKey(principal)){
		                // Lines look like "GROUP: editors, Project permissions", so one principal
		                // can show up once for project permissions and once for session
		                // permissions.
		                if(!group_dependencies.contains("GROUP: " + principal + ", Project permissions"))group_dependencies.add("GROUP: " + principal + ", Project permissions");
	                }
	                else if(!user_dependencies.contains("USER: " + principal + ", Project permissions"))user_dependencies.add("USER: " + principal + ", Project permissions");
	            }
        } finally {
            if(rs!=null) rs.close();
            if(pstmt!=null) pstmt.close();
            if(con!=null) con.close();
        }
    }
    /**
     * Same flow as exportAcl() but for saved-session ACLs. Rows are keyed by sessionInfoId, and
     * the dependency lines are tagged "Saved Sessions permissions".
     */
    private void exportSessionInfoAcl() throws Exception{
    	PreparedStatement pstmt = null;
    	ResultSet rs = null;
    	Connection con = null;
    	
    	try{
	    	con = dataSource.getConnection();
	    	String sql =   StatsDataSource.getSQLProperty("com.obbelio.map.replication.ReplicationTool","selectSessionInfoAcl");
	    	pstmt = con.prepareStatement(sql);
	    	pstmt.setString(1,decodedWorkspaceKey);
	    	rs= pstmt.executeQuery();
	    	while(rs.next()){
	                String principal=rs.getString("principal");
	                String permission=rs.getString("permission");
	                String sessionInfoId=rs.getString("sessionInfoId");
	                appendSQLFile("insertPnsSessionInfoAcl",new String[]{sessionInfoId+"",normalize(principal),normalize(permission)});
	                if(groupNames.containsKey(principal)){
		                if(!group_dependencies.contains("GROUP: " + principal + ", Saved Sessions permissions"))group_dependencies.add("GROUP: " + principal + ", Saved Sessions permissions");
	                }
	                else if(!user_dependencies.contains("USER: " + principal + ", Saved Sessions permissions"))user_dependencies.add("USER: " + principal + ", Saved Sessions permissions");
	            }
    	}finally {
            if(rs!=null) rs.close();
            if(pstmt!=null) pstmt.close();
            if(con!=null) con.close();
    	}
    }
    
    /**
     * The key is escaped here too, since it is placed in the SQL text rather than bound as a
     * parameter.
     */
    private void exportProjectProperties() throws Exception{
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Connection con = null;
        try {
	        con = dataSource.getConnection();
	        String sql =   StatsDataSource.getSQLProperty("com.obbelio.map.replication.ReplicationTool","selectProjectsProperties");
	        pstmt = con.prepareStatement(sql);
	        pstmt.setString(1,decodedWorkspaceKey);
	        rs= pstmt.executeQuery();
	        while(rs.next()){
	                String propertyName=rs.getString("propertyName");
	                String propertyValue=rs.getString("propertyValue");
	                appendSQLFile("insertPnsProjectsProperties",new String[]{normalize(decodedWorkspaceKey),normalize(propertyName),normalize(propertyValue)});
	            }
        }finally {
            if(rs!=null) rs.close();
            if(pstmt!=null) pstmt.close();
            if(con!=null) con.close();
        }
    }
    
    /**
     * One insertPnsSessionInfo line per saved session, in the same order as the
     * insertPnsSessionInfo pattern's arguments.
     */
    private void exportSessionInfo() throws Exception{
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Connection con = null;
        try {
	        con = dataSource.getConnection();
	        String sql = StatsDataSource.getSQLProperty("com.obbelio.map.replication.ReplicationTool","selectSessionInfo");
	        pstmt = con.prepareStatement(sql);
	        pstmt.setString(1,decodedWorkspaceKey);
	        rs= pstmt.executeQuery();
	        
	        while(rs.next()){
	            String description=rs.getString("description");
	            String name=rs.getString("name");
	            int sessionInfoType=rs.getInt("sessionInfoType");
	            Date dateLastAccess=rs.getDate("dateLastAccess");
	            Date dateCreation=rs.getDate("dateCreation");
	            int valid=rs.getInt("valid");
	            int sessionInfoId=rs.getInt("sessionInfoId");
	            // The ints are made Strings first because MessageFormat formats a Number with
	            // locale grouping; 1234 could otherwise become "1,234". The dates are passed as
	            // Date objects, so the pattern decides their text form.
	            appendSQLFile("insertPnsSessionInfo",new Object[]{decodedWorkspaceKey,normalize(description),normalize(name),sessionInfoType+"",dateLastAccess,dateCreation,valid+"",sessionInfoId+""});
	            
	        }
        } finally {
            if(rs!=null) rs.close();
            if(pstmt!=null) pstmt.close();
            if(con!=null) con.close();
        }
    }
    
    private void copyWorkspaceDir() throws Exception{
        String workspacesHome = Tools.getString("workspacesHome");
        // Creates <target>/<key> before FileUtil.moveDirectory moves the workspace folder's
        // contents into it.
        new File(replicationDirectory.getPath()+System.getProperty("file.separator")+decodedWorkspaceKey).mkdir();
        FileUtil.moveDirectory(workspacesHome+System.getProperty("file.separator")+decodedWorkspaceKey,replicationDirectory.getPath()+System.getProperty("file.separator")+decodedWorkspaceKey);
    }
    
    /**
     * Fills the named MessageFormat pattern with the given args and writes the result as one line.
     * The import reads each line as one statement, so every call must produce exactly one line.
     */
    private void appendSQLFile(String msgKey,Object[] args) throws Exception{
        MessageFormat mf = new MessageFormat(StatsDataSource.getSQLProperty("com.obbelio.map.replication.ReplicationTool",msgKey));
        sqlWriter.println(mf.format(args));
    }
    
    /**
     * True when the selectWorkspaceKey query returns at least one row for the key.
     */
    private boolean projectExist() throws Exception{
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Connection con = null;
        try {
	        con = dataSource.getConnection();
	        String sql = StatsDataSource.getSQLProperty("com.obbelio.map.replication.ReplicationTool","selectWorkspaceKey");
	        pstmt = con.prepareStatement(sql);
	        pstmt.setString(1,decodedWorkspaceKey);
	        rs= pstmt.executeQuery();
	        if (rs.next()) return true;
	        else return false;
        }finally {
            if(rs!=null) rs.close();
            if(pstmt!=null) pstmt.close();
            if(con!=null) con.close();
        }
    }
    
    /**
     * Escapes text for embedding in single-quoted SQL values. Example: O'Brien\x becomes
     * O\'Brien\\x. Backslashes are doubled first; doing the quote step first would double the
     * backslash it adds.
     */
    private static String normalize(String s) {
        //Replace BackSlash by double backSlash, then added backslash before single quote.
        s = Tools.replace(s,"\\","\\\\");
        s = Tools.replace(s,"\'","\\'");
        return s;
    }
    
    /**
     * Prints a sample string to stderr before and after normalize(), to show the escaping.
     */
    public static void main(String args[]){
        String maString = "le Qu\u0439bec /p " + "\\" + "p \\'\\' ";
        System.err.println("Before: " + maString);
        System.err.println("Normalized: " + normalize(maString));
    }
    
}

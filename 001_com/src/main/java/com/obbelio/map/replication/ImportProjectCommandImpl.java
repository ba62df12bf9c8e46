/*
 * Imports a project produced by the export: it reads <key>.sql and the <key> workspace folder from
 * a replication directory. The existence check runs before validate(). If the project is already
 * in the database it is deleted, rows and files, but only when replaceExisting is set; otherwise
 * the import stops. The SQL lines are then run as one batch and the folder is moved into
 * workspacesHome. When importSavedSessions is false, the session rows and the session folder that
 * were just brought in are removed again.
 */
package com.obbelio.map.replication;

import com.obbelio.map.db.StatsDataSource;
import com.obbelio.util.FileUtil;
import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImportProjectCommandImpl implements ImportProjectCommand {
    private static final Log log = LogFactory.getLog(ImportProjectCommandImpl.class);
    
    private String checkWorkspaceKey;
    private File replicationDirectory;
    private boolean replaceExisting;
    private boolean importSavedSessions;
    private boolean workspaceAlreadyExist;
    private String decodedWorkspaceKey;
    private DataSource dataSource;

    public ImportProjectCommandImpl(String workspaceKey,
            String path) throws ReplicationException {
        // Defaults: do not replace an existing project, keep saved sessions, no debug.
        this(workspaceKey, path, false, true, false);
    }
    
    public ImportProjectCommandImpl(String workspaceKey, String path,
            boolean replaceExisting, boolean importSavedSessions,
            boolean debugMode) throws ReplicationException {
        this.checkWorkspaceKey = null;
        this.replicationDirectory = null;
        this.replaceExisting = false;
        this.importSavedSessions = true;
        this.workspaceAlreadyExist = false;
        this.decodedWorkspaceKey = null;
        this.dataSource = null;
        
        try {
            // A key that cannot be decoded is turned into a ReplicationException, as in the export
            // command.
            decodedWorkspaceKey = StringUtil.decode(workspaceKey);
        } catch (Exception e) {
            throw new ReplicationException("Invalid workspace key, please provide a valid encrypted workspaceKey.");
        }
        replicationDirectory = new File(path);
        this.replaceExisting = replaceExisting;
        this.importSavedSessions = importSavedSessions;
        this.dataSource = StatsDataSource.getDataSource();
    }

    public ImportProjectCommandImpl(DataSource dataSource, String workspaceKey,
            String path, boolean replaceExisting, boolean importSavedSessions,
            boolean debugMode) throws ReplicationException {
        this.checkWorkspaceKey = null;
        this.replicationDirectory = null;
        this.replaceExisting = false;
        this.importSavedSessions = true;
        this.workspaceAlreadyExist = false;
        this.decodedWorkspaceKey = null;
        this.dataSource = null;
        
        try {
            decodedWorkspaceKey = StringUtil.decode(workspaceKey);
        } catch (Exception e) {
            throw new ReplicationException("Invalid workspace key, please provide a valid encrypted workspaceKey.");
        }
        replicationDirectory = new File(path);
        this.replaceExisting = replaceExisting;
        this.importSavedSessions = importSavedSessions;
        this.dataSource = dataSource;
    }


    public void importProject() throws Exception{
        log.info("Importing project " + decodedWorkspaceKey + " into " + Tools.getString("workspacesHome") + " ,replaceExisting=" + replaceExisting + ",importSavedSessions=" + importSavedSessions + "]");
        // The result is held in a local variable that hides the field of the same name; only the
        // local is read below.
        boolean workspaceAlreadyExist = projectExist();
        
        
        // Validation step
        validate();

        // The three cases are: existing with replace, so delete then import; existing without
        // replace, so stop before any change; not existing, so import directly.
        if (workspaceAlreadyExist && replaceExisting) deleteExistingProject();
        else if (workspaceAlreadyExist && !replaceExisting) throw new ReplicationException("This project already exists, use the 'replace' argument if you want to override it.");
        insertProject();
        copyWorkspaceDir();
        // Remove saved sessions if asked
        if (!importSavedSessions) removeSavedSessions();
    }
    
    /**
     * Deletes the project's session ACL rows, then its session rows, in one batch, then deletes
     * the workspace's "session" subfolder under workspacesHome.
     */
    private void removeSavedSessions() throws Exception{
        Statement st = null;
        Connection con= null;
        
        
        try{
	        con = dataSource.getConnection();
	        st = con.createStatement();
	        st.addBatch(getDeleteSql("deleteSessionInfoAcl"));
	        st.addBatch(getDeleteSql("deleteSessionInfo"));
	        st.executeBatch();
        }finally{
        	try{
            	if (st != null) st.close();
            	if (con != null) con.close();
        	}
        	catch(SQLException sq){
        		log.error("",sq);
        	}
        }
        
        String workspacesHome = Tools.getString("workspacesHome");
        FileUtil.delete(new File(workspacesHome+System.getProperty("file.separator")+decodedWorkspaceKey+System.getProperty("file.separator")+"session"));
    }
    /**
     * Adds each line of <key>.sql as its own batch statement, matching the export's one line per
     * statement, and runs them together. An empty file gives an empty batch.
     */
    private void insertProject() throws Exception{
        
        Statement st = null;
        Connection con= null;
        FileReader fr = null;
        BufferedReader reader = null;
        
        try{
            
            con = dataSource.getConnection();
	        st = con.createStatement();
	        fr = new FileReader(new File(replicationDirectory.getPath()+System.getProperty("file.separator")+decodedWorkspaceKey+".sql"));
	        reader = new BufferedReader(fr);
	        for (String line = reader.readLine(); line != null; line = reader.readLine()) st.addBatch(line);
	        st.executeBatch();
        
        }finally{
        	try{
            	if(reader!=null)reader.close();
        		if(fr!=null) fr.close();
            	if (st != null) st.close();
            	if (con != null) con.close();
            }
        	catch(SQLException sq){
        		log.error("",sq);
        	}
        }
    }
    
    /**
     * Removes the project's rows from every related table, with the projects row last, then
     * deletes its workspace folder. Files are deleted only if the batch did not throw.
     */
    private void deleteExistingProject() throws Exception{
        
        Statement st = null;
        Connection con= null;
        
        try{
        
	        con = dataSource.getConnection();
	        
	        st = con.createStatement();
	        st.addBatch(getDeleteSql("deleteProjectsProperties"));
	        st.addBatch(getDeleteSql("deleteProjectsAcl"));
	        st.addBatch(getDeleteSql("deleteSessionInfoAcl"));
	        st.addBatch(getDeleteSql("deleteSessionInfo"));
	        st.addBatch(getDeleteSql("deleteProjects"));
	        st.executeBatch();
	        
        }finally{
        	try{
            	if (st != null) st.close();
            	if (con != null) con.close();
        	}
        	catch(SQLException sq){
        		log.error("",sq);
        	}
        }
        deleteExistingProjectFiles();
    }
    
    private void deleteExistingProjectFiles() throws Exception{
        String workspacesHome = Tools.getString("workspacesHome");
        FileUtil.delete(new File(workspacesHome+System.getProperty("file.separator")+decodedWorkspaceKey));       
    }
    
    /**
     * Fills the named delete pattern's {0} with the escaped key; for example, key O'Hara becomes
     * O\'Hara.
     */
    private String getDeleteSql(String queryKey) throws Exception{
        MessageFormat mf = new MessageFormat(StatsDataSource.getSQLProperty("com.obbelio.map.replication.ReplicationTool",queryKey));
        return mf.format(new String[]{normalize(decodedWorkspaceKey)});
    }
    
    private static String normalize(String s) {
        //Replace BackSlash by double backSlash, then added backslash before single quote.
        s = Tools.replace(s,"\\","\\\\");
        s = Tools.replace(s,"\'","\\'");
        return s;
    }
    
    /**
     * Returns true or throws. It needs the .sql file and the workspace folder in the replication
     * directory; the dependencies file is not checked.
     */
    private boolean validate() throws Exception{
        if(decodedWorkspaceKey==null) throw new ReplicationException("WorkspaceKey cannot be null.");
        File existingSQLFile = new File(replicationDirectory.getPath()+System.getProperty("file.separator")+decodedWorkspaceKey+".sql");
        File existingDepFile = new File(replicationDirectory.getPath()+System.getProperty("file.separator")+decodedWorkspaceKey+"_dependencies.txt");
        File existingWORDir = new File(replicationDirectory.getPath()+System.getProperty("file.separator")+decodedWorkspaceKey);

        if(!existingSQLFile.exists()) throw new ReplicationException("No sql file found: " + existingSQLFile.getPath());
        else if(!existingWORDir.exists())  throw new ReplicationException("No workspace directory found: " + existingWORDir.getPath());
        else if(!replicationDirectory.exists())  throw new ReplicationException("Exporting path doesnt exist: " + replicationDirectory.getPath());
        
        return true;
        
    }
    
    /**
     * True when the selectWorkspaceKey query finds at least one row for the key.
     */
    private boolean projectExist() throws Exception{
    	PreparedStatement pstmt = null;
        ResultSet rs = null;
        Connection con = null;
        try{
	        String sql = StatsDataSource.getSQLProperty("com.obbelio.map.replication.ReplicationTool","selectWorkspaceKey");
	        
	        con = dataSource.getConnection();
	        
	        pstmt = con.prepareStatement(sql);
	        pstmt.setString(1,decodedWorkspaceKey);
	        rs = pstmt.executeQuery();
	        if (rs.next()) return true;
	        else return false;
        }finally{
        	if(rs!=null) rs.close();
        	if(pstmt!=null) pstmt.close();
        	if(con!=null) con.close();
        }
    }
    
    /**
     * Creates the destination folder, then moves the exported workspace folder's contents into it,
     * so the replication directory no longer holds them.
     */
    private void copyWorkspaceDir() throws Exception{
        String workspacesHome = Tools.getString("workspacesHome");
        new File(workspacesHome+System.getProperty("file.separator")+decodedWorkspaceKey).mkdir();
        FileUtil.moveDirectory(replicationDirectory.getPath()+System.getProperty("file.separator")+decodedWorkspaceKey,workspacesHome+System.getProperty("file.separator")+decodedWorkspaceKey);
    }
}

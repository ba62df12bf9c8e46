/*
 * Runs as a periodic task that deletes projects whose workspace can no longer be loaded. It reads
 * workspace keys with the "execute" SQL property and encodes each non-empty key. When
 * ServerWorkspaceFactory returns null for a key, its ACL rows are deleted and then the project.
 * One connection is shared by the loop and by cleanACL, and it is closed in the finally.
 */
package com.obbelio.map.server.maintenance;

import com.obbelio.map.db.Project;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.AbstractPeriodicElement;
import com.obbelio.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProjectsCleaner extends AbstractPeriodicElement{

	/**
	 * The logger is created on the first call to execute, so clean and cleanACL depend on execute
	 * having run first.
	 */
	private static Log log = null;
	
	
	public ProjectsCleaner() {
		super();
	}

	public void execute() {
		
		if (log == null){
			log = LogFactory.getLog(ProjectsCleaner.class);
		}
		
		log.debug("com.obbelio.map.server.maintenance.ProjectsCleaner.execute()");
		java.sql.Statement st = null;
		ResultSet rs = null;
		String sql = StatsDataSource.getSQLProperty(this, "execute");
		String workspaceKey;
		String encodedKey;
		Connection connection = null;
		try{
			connection = StatsDataSource.getDataSource().getConnection();
			st = connection.createStatement( ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			rs = st.executeQuery(sql);
			
			workspaceKey = "";
			encodedKey = "";
			while (rs.next()){		
				workspaceKey = rs.getString("workspaceKey");
				log.debug("workspaceKey:" + workspaceKey);
				
				// Null or empty keys are skipped, so they are never encoded or looked up.
				if (workspaceKey != null && workspaceKey.length() > 0){
					encodedKey = StringUtil.encode(workspaceKey);
					log.debug("encodedKey:" + encodedKey);
					Workspace workspace = ServerWorkspaceFactory.get(encodedKey);
					log.debug("workspace=" + workspace);
					if (workspace == null){
						// An exception from clean leaves the loop through the outer catch, so the
						// rows after it wait for the next run.
						this.clean(workspaceKey, connection);
					}																	
				}
			}	
		}
		catch(Exception e){
			log.error("", e);
		}
		finally{
			try{
				if (st != null){
					st.close();
				}
				if (connection != null){
					connection.close();
				}
			}catch (Exception e){
				
			}
		}
	}


	
	/**
	 * ACL rows are removed before the project itself. Because cleanACL logs its own errors, the
	 * project is deleted even if the ACL delete fails.
	 */
	private void clean(String workspaceKey, Connection connection) throws Exception{
		log.debug("cleaning project " + workspaceKey);
		cleanACL(workspaceKey, connection);		
		//delete the project 
		Project project = new Project(workspaceKey, null);
		project.delete();
	}

	
	private void cleanACL(String workspaceKey, Connection connection){
		
		PreparedStatement pstmt = null;
		try{
			StatsDataSource.getSQLProperty(this, "cleanACL");
			// The ACL rows are matched on the raw workspace key, not the encoded one.
			pstmt = connection.prepareStatement("delete from pnsProjectsAcl where workspaceKey = ?");
			pstmt.setString(1, workspaceKey);
			pstmt.executeUpdate();		

		}catch (Exception e){
			log.error("", e);
		}finally{
			try{
				if (pstmt != null){
					pstmt.close();
				}
			}catch(Exception e){
				
			}
		}		
	}
}

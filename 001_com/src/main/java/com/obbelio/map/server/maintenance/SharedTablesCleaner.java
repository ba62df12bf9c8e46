/*
 * Runs as a periodic task that deletes rows whose "pathname" file no longer exists on disk, first
 * in pnsSharedTablesAcl and then in pnsSharedTables. Both the select and the delete come from SQL
 * properties with the table name inserted as {0} by MessageFormat. Each table gets its own
 * connection, and a failed delete is logged without stopping the scan.
 */
package com.obbelio.map.server.maintenance;

import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.server.AbstractPeriodicElement;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SharedTablesCleaner extends AbstractPeriodicElement {

	public SharedTablesCleaner() {
		super();
	}
	
	private static final Log log = LogFactory
			.getLog(SharedTablesCleaner.class);

	public void execute() {
		// The ACL table is cleaned first, so if the second call fails, no ACL rows are left
		// pointing at deleted shared-table rows.
		cleanTable("pnsSharedTablesAcl");
		cleanTable("pnsSharedTables");
	}


	private void cleanTable(String table){
				
		java.sql.Statement st = null;
		ResultSet rs = null;
		// MessageFormat treats single quotes in the property pattern as quoting, so literal quotes
		// in that SQL must be doubled.
		String sql = MessageFormat.format(StatsDataSource.getSQLProperty(this, "cleanTable"), new Object[] {table})
		;
		Connection connection = null;
		try{
			connection = StatsDataSource.getDataSource().getConnection();
			st = connection.createStatement( ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			rs = st.executeQuery(sql);
			String path = null;
			
			while(rs.next()){
				path = rs.getString("pathname");
				File f = new File(path);
				// Only rows whose file is missing are deleted, and existing files are left
				// untouched. A null pathname makes new File throw, which ends the whole scan
				// through the catch.
				if ( ! f.exists() ){
					this.removePath(path, table, connection);
				}
			}
		}catch (Exception e) {
			log.error("", e);
		}
		finally{
			try{
				if (rs != null){
					rs.close();
				}
				if (st != null){
					st.close();
				}
				if (connection != null){
					connection.close();
				}
			}
			catch (Exception es) {}
		}
	}

	
	/**
	 * The delete runs on the caller's open connection while the caller's result set is still being
	 * read.
	 */
	private void removePath(String pathname, String tableName, Connection connection) throws Exception{
		
		PreparedStatement pstmt = null;
		
		try{
			String sql = MessageFormat.format(StatsDataSource.getSQLProperty(this, "removePath"), new Object[] {tableName});
			pstmt = connection.prepareStatement(sql);
			
			pstmt.setString(1, pathname);
			
			pstmt.executeUpdate();		
		}catch(Exception e){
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

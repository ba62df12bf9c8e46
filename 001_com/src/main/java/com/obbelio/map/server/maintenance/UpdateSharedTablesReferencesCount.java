/*
 * Runs as a periodic task that recomputes how many workspaces reference each shared table file.
 * First it loads every server workspace and counts, by canonical path, the persistent tables whose
 * file lies outside the workspace's own directory. Then, for each row from the "verifyRefs" query
 * whose pathname exists, it compares the stored refCount with that count and updates the row if
 * they differ. A count of -1 from verify means the lookup failed, and that row is left unchanged.
 */
package com.obbelio.map.server.maintenance;

import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.AbstractPeriodicElement;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateSharedTablesReferencesCount extends	AbstractPeriodicElement {

	public UpdateSharedTablesReferencesCount() {
		super();
	}

	private static final Log log = LogFactory.getLog(UpdateSharedTablesReferencesCount.class);
	

	public void execute() {
		log.debug("Start execute()");
		this.verifyRefs();
	}


	private void verifyRefs(){

		java.sql.Statement st = null;
		ResultSet rs = null;
		String sql = StatsDataSource.getSQLProperty(this, "verifyRefs");
		Connection connection = null;
		try{
			// The count map is built before the connection is opened. If it fails, the run ends in
			// the catch without touching any row.
			Hashtable hashtable = this.getHashtablePaths();
			connection = StatsDataSource.getDataSource().getConnection();
			st = connection.createStatement( ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			rs = st.executeQuery(sql);
			int refs = -1;
			String path = null;
			
			while (rs.next()){
				path = rs.getString("pathname");
				
				if ( new File(path).exists() ){
					
					refs = this.verify(path, hashtable);
					
					if ( refs != -1){
						int refReg = rs.getInt("refCount");
				
						if ( refReg != refs ){
							// The update is skipped when the counts already match, so only rows
							// that changed are written.
							this.updateRefs(path, refs, connection);
						}
					}	
				}	
			}	
		}catch (Exception e) {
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
			}catch (Exception es) {}	
		}
	}
	
	
	private Hashtable getHashtablePaths() throws Exception{
		
		Workspace[] wksps = null;
		
		String[] wkspsKeys = ServerWorkspaceFactory.get();
		wksps = new Workspace[wkspsKeys.length];
		
		for (int i = 0; i < wksps.length; i++) {			
			// Null keys, and workspaces that throw while loading, become null entries that
			// setHashtablePaths skips.
			if (wkspsKeys[i] != null){
				try{
					wksps[i] = ServerWorkspaceFactory.get(wkspsKeys[i]);
					}catch (Exception es){
						wksps[i] = null;
					}
				}
			else{
				wksps[i] = null;
				}
			}
			
		Hashtable hashtable =  new Hashtable();
		
		for (int i = 0; i < wksps.length; i++) {	
			 this.setHashtablePaths( wksps[i], hashtable );
		}
		return hashtable;	
	}
	
	
	private void setHashtablePaths( Workspace workspace, Hashtable hashtable ) throws IOException{
		
		Integer refs;
		
		try{
			if( (workspace == null) ){return;}
				log.debug("setHashtablePaths() path:" + workspace.getPath());
			// Canonical paths are used so that different spellings of the same directory or file
			// compare equal.
			String worPath = new File( workspace.getPath() ).getCanonicalPath();
			Table[] tables = workspace.getTables();
			PersistentTable table;
			File file;	
			for(int j = 0; j < tables.length; j++){
				if ( tables[j] instanceof PersistentTable ){
					table = (PersistentTable) tables[j];
					try{			
						// Tables with no file, or whose file name is literally "null", are not
						// counted.
						if ( (table.getFile() != null) && (!table.getFile().getName().equals("null") ) ){
							file = table.getFile();			
							// Files in the workspace's own directory are local and not counted.
							// With workspace /w/a, /shared/t.tab counts and /w/a/t.tab does not.
							if( !file.getParentFile().getCanonicalPath().equals(worPath) ){
								refs = (Integer) hashtable.get( file.getCanonicalPath() );
								if ( refs == null ){
									// The first reference stores 1, and each later one stores the
									// old value plus one. Three workspaces sharing a file give 3.
									hashtable.put( file.getCanonicalPath(), new Integer(1) );
									}
								else{
									hashtable.put( file.getCanonicalPath(), new Integer( refs.intValue() + 1 ) );
									}	
								}
							}	
						}
					catch(Exception e){
						// A failure on one table is logged, and the loop moves on to the next
						// table.
						log.error("Workspace : " + workspace.getKey() + "; table : " + table.getFile(), e );
							}				}
				}
			}
		catch(NullPointerException e){
			// Only NullPointerExceptions outside the per-table try reach here, such as a null
			// workspace path. Rethrowing it aborts the whole run through verifyRefs' catch.
			log.error("setHashtablePaths() Workspace :" + workspace.getKey() , e);
			throw e;
		}
		}
	
	
	private int verify(String pathname, Hashtable hashtable) {
		
		int toReturn;
	
		try{
			pathname = new File(pathname).getCanonicalPath();
			
			// If the path is not found, its last four characters are replaced with ".tab". For
			// example, /shared/t.dat is looked up as /shared/t.tab.
			if( hashtable.get(pathname) == null ){pathname = pathname.substring(0, pathname.length()-4 ) + ".tab";}
			// A path with no counted references gives 0, so the stored refCount is set to zero.
			if( hashtable.get(pathname) == null ) {return 0;}
			toReturn = ((Integer) hashtable.get(pathname)).intValue();
		}catch (Exception e) {
			log.error("", e);
			// Paths shorter than four characters, or paths that cannot be made canonical, end up
			// here and return -1.
			return -1;
		}
		return toReturn;
	}
	
	
	/**
	 * The refs value binds to the first parameter and the raw database pathname, not the canonical
	 * one, to the second.
	 */
	private void updateRefs(String pathname, int refs, Connection connection){
		log.debug(".updateRefs() : " + pathname);
		PreparedStatement pstmt = null;
		try{
			pstmt = connection.prepareStatement(StatsDataSource.getSQLProperty(this, "updateRefs"));
			pstmt.setInt(1, refs) ;
			pstmt.setString(2, pathname) ;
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
	
	
	public static void main(String[] args) {
		String testString= "1;5;10";
		System.out.println(testString);

	}

}

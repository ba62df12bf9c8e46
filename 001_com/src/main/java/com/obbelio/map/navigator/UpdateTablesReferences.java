package com.obbelio.map.navigator;

import com.obbelio.map.db.SharedTable;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.Table;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.session.TableEventListener;

import java.io.File;

/**
 * Base for listeners that keep shared-table reference records in step with saved workspaces.
 */
abstract class UpdateTablesReferences implements TableEventListener {
	
	public UpdateTablesReferences() {
		super();
	}

	/*
	 * @see com.obbelio.map.session.TableEventListener#tableEvent(com.obbelio.map.server.MapWrapper, com.obbelio.map.om.Table)
	 */
	@Override
	public abstract boolean tableEvent(MapWrapper mapWrapper,Table table) throws Exception;
	
	 
		//Verify if the table reference needs to be updated or created
		protected void verifyReference(MapWrapper mapWrapper,PersistentTable pTable) throws Exception {
		// A table inside the workspace directory gets a SharedTable record if it has none. A table
		// elsewhere adds a reference only if a record already exists.
		File dir = new File(mapWrapper.getWorkspace().getPath());
			//If the reference reside in the same directory as the workspace
			SharedTable st = SharedTable.get(pTable.getFile().getCanonicalPath());
			if(pTable.getFile().getParentFile().equals(dir)) {
				if(st != null) {
					return;
				}
				st = new SharedTable(pTable.getFile().getCanonicalPath());
				st.create();
				return;
			} 
			
			if(st == null) return;
			//If not, check if there one SharedTable already in the server and update the count
			st.addReferenceCount();
			st.update();
		}
}

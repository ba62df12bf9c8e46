/*
 * Handles table events on save: a persistent table whose file is not among the files of the
 * server's stored copy of this workspace goes to verifyReference. Other tables are ignored, and
 * true is always returned.
 */
package com.obbelio.map.navigator;

import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;

public class UpdateTablesReferencesFromSave extends UpdateTablesReferences {

	@Override
	public boolean tableEvent(MapWrapper mapWrapper,Table table) throws Exception {
		if (table instanceof PersistentTable) {
			PersistentTable pTable = (PersistentTable) table;
			if (isNewTable(mapWrapper,pTable)) {
				verifyReference(mapWrapper,pTable);
			}
		}
		return true;
	}

	/**
	 * Files are compared with File.equals against the workspace the server holds under the same
	 * key, so only tables added since then count as new.
	 */
	private boolean isNewTable(MapWrapper mapWrapper,PersistentTable pTable) throws Exception {
        Workspace originalWorkspace = ServerWorkspaceFactory.get(mapWrapper.getWorkspace().getKey());
        Table[] tables = originalWorkspace.getTables();
		for(int i=0;i<tables.length;i++) {
			if(tables[i] instanceof PersistentTable) {
				if(((PersistentTable)tables[i]).getFile().equals(pTable.getFile())) return false;
			}
		}
		return true;
	}
}

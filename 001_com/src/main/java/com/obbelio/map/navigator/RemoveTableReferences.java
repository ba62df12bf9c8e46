package com.obbelio.map.navigator;

import com.obbelio.map.db.SharedTable;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.session.SaveListener;

import java.io.File;

/**
 * When a save operation is done, the references to shared tables that are
 * no longer used by the project are removed.
 * <br><br>
 * The shared table will see its reference count reduced of 1 for each
 * removed reference.
 *
 */
public class RemoveTableReferences 
implements SaveListener {

	private Workspace originalWorkspace;
	
	public boolean beginSave(MapWrapper mapWrapper) throws Exception {
		// keep the workspace as it was before the save
		originalWorkspace = ServerWorkspaceFactory.get(
				mapWrapper.getWorkspace().getKey());
		return true;
	}
	
	public boolean endSave(MapWrapper mapWrapper) throws Exception {
		Workspace newWorkspace = mapWrapper.getWorkspace();
		Table[] tables = originalWorkspace.getTables();

		for (int i = 0; i < tables.length; i++) {
			if (tables[i] instanceof PersistentTable) {
				PersistentTable ptable = (PersistentTable)tables[i];
				if (!isUsingShared(ptable, originalWorkspace)) {
					// do nothing
				} else {
					boolean isInUse = isInUse(ptable.getFile(), newWorkspace);
					if (!isInUse) {
						// table not in use in this project, removing a reference
						SharedTable st = SharedTable.get(
								ptable.getFile().getCanonicalPath());
						if (st!=null) {
							st.removeReferenceCount();
							st.update();
						}
					} //else do nothing
				}
			} // else must not be a shared table. 
		}
		return true;
	}
	
	private boolean isUsingShared(PersistentTable ptable, Workspace workspace) {
		// true if the file is in another folder than the project's
		return !ptable.getFile().getParentFile().equals(
					new File(workspace.getPath()));
	}
	
	private boolean isInUse(File file, Workspace workspace) {
		Table[] tables = workspace.getTables();
		for (int i = 0; i < tables.length; i++) {
			if (tables[i] instanceof PersistentTable) {
				PersistentTable ptable = (PersistentTable)tables[i];
				if (file.equals(ptable.getFile())) {
					return true;
				}
			}
		}
		return false;
	}
}

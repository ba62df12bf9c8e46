/*
 * Keeps a reference count on shared table files: for a persistent table, the SharedTable record
 * for its canonical path is fetched, or created owned by the stored principal, and is bumped when
 * the file lies outside the workspace folder.
 */
package com.obbelio.map.navigator;

import com.obbelio.map.db.SharedTable;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.Table;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.session.TableEventListener;

import java.io.File;
import java.security.Principal;

/**
 * This class is done to manage the referenceCount of a shared table.
 */
public class ModifySharedTableInfo 
implements TableEventListener {

	Principal principal = null;
	
	public ModifySharedTableInfo(Principal principal) {
		this.principal = principal;
	}
	
	public boolean tableEvent(MapWrapper mapWrapper, Table table) 
	throws Exception{
		if (table instanceof PersistentTable) {
			File dir = new File(mapWrapper.getWorkspace().getPath());
			File file = ((PersistentTable)table).getFile();
			SharedTable st = SharedTable.get(file.getCanonicalPath());
			if (st == null) {
				st = new SharedTable(file.getCanonicalPath());
				st.create(principal);
			}
			// A file directly in the workspace folder belongs to the project itself and adds no
			// reference.
			if (!file.getParentFile().equals(dir)) {
				st.addReferenceCount();
				st.update();
			}
		}
		return true;
	}
}

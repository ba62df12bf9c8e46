/*
 * Checks the dialog selection before a table is used. Exactly one non-blank filename must be
 * selected, and it is resolved against the current folder to a native path. That file must exist
 * and pass the shared-table USE permission check.
 */
package com.obbelio.map.geobase.filedialog;

import com.obbelio.map.db.RootReference;
import com.obbelio.map.db.SharedTable;
import com.obbelio.map.security.Permissions;
import com.obbelio.servlets.ui.fd.Constants;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;

public class UseTableValidator implements Validator, Constants {

	public void validate(GeobaseHandler handler) throws SecurityException {
		
		// checks that only one file is selected.
		Collection collection = handler.getSelectedFiles();
		
		// Zero and several selected files are both refused, so exactly one entry remains below.
		if (collection.size() < 1) {
			throw new IllegalArgumentException("error.no_file_selected");
		}
		
		if (collection.size() > 1) {
			throw new IllegalArgumentException("error.no_file_selected");
		}

		Iterator it = null;
		
		try {
			
			String nativePathname = null;
			String filename = null;
			String geobasePathname = null;
			File f = null;
			
			it = collection.iterator();
			
			if (it.hasNext()) { 
				filename = (String)it.next();
			}
			else {
				throw new Exception();
			}
			
			if (filename == null || filename.trim().length() == 0) {
				throw new IllegalArgumentException("error.no_file_selected");
			}

			geobasePathname = handler.getNodeList().getPathname() + "/" + filename;
			
			nativePathname = RootReference.getAbsolutePathFromRootDependantPath(geobasePathname, handler.getHttpSession());
			
			// Tries name.TAB, then name.tab, then the bare name; for a selection "roads" the first
			// existing one of roads.TAB, roads.tab and roads is checked.
			f = new File(nativePathname + ".TAB");
			if (! f.exists()) {
				f = new File(nativePathname + ".tab");
				if (! f.exists()) {
					f = new File(nativePathname);
				}
				if (! f.exists()) {
					throw new RuntimeException("error.cannot_read_file");
				}
			}
					
			// Checks that the principal may use the selected table.
			if (! SharedTable.checkPermission(f.getCanonicalPath(), handler.getPrincipal(), Permissions.USE)) {
				throw new SecurityException("error.cannot_read_file");
			}
		}
		catch (SecurityException e) {
			throw e;
		}
		catch (Exception e) {
			throw new RuntimeException("error.cannot_read_file", e);
		}
		
	}
}

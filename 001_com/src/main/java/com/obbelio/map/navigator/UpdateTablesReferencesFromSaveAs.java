/*
 * Handles table events on save-as: every persistent table goes to verifyReference, with no check
 * against a stored workspace, and true is always returned.
 */
package com.obbelio.map.navigator;

import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.Table;
import com.obbelio.map.server.MapWrapper;

public class UpdateTablesReferencesFromSaveAs extends UpdateTablesReferences {
	
	@Override
	public boolean tableEvent(MapWrapper mapWrapper,Table table) throws Exception {
		if(table instanceof PersistentTable) {
			verifyReference(mapWrapper,(PersistentTable)table);     		
		}
        return true;
	}


}

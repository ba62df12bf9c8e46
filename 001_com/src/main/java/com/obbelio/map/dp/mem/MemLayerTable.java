/*
 * Persistent table record for an in-memory layer, whose underlying table is typed "MEM" at
 * construction.
 */
package com.obbelio.map.dp.mem;

import com.obbelio.map.om.AbstractPersistentTable;

public class MemLayerTable extends AbstractPersistentTable {

	public static String JSON_FILE = "\\NORTHWIND\\MEM\\JSON_FILE"; 
	
	private MemTableId id;	
	
	public MemLayerTable(MemTableId id){
		getMapInfoTable().setType("MEM");

		this.id = id;		
	}		
	
	
	@Override
	public String getDefaultTabLoaderName() {
		// Must match MemLayerTabLoader's fully qualified name; moving or renaming that class
		// requires updating this string.
		return "com.obbelio.map.dp.mem.MemLayerTabLoader";
	}
}

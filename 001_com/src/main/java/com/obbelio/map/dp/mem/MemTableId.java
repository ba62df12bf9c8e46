/*
 * Mutable pair of map instance key and table name that names one in-memory table. Both fields
 * start null, and equals is inherited from Object, so two ids compare by identity.
 */
package com.obbelio.map.dp.mem;

public class MemTableId {

	private String memTableName;
	private String mapInstanceKey;
	
	public String getMapInstanceKey() {
		return mapInstanceKey;
	}
	public void setMapInstanceKey(String mapInstanceKey) {
		this.mapInstanceKey = mapInstanceKey;
	}	
	public String getMemTableName() {
		return memTableName;
	}
	public void setMemTableName(String memTableName) {
		this.memTableName = memTableName;
	}
}

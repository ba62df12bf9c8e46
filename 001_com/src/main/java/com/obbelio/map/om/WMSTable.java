/*
 * Subtype of Table that adds no methods of its own.
 */
package com.obbelio.map.om;

public interface WMSTable extends Table {
	
}

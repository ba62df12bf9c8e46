/*
 * Table subtype with no members of its own. It only inherits AbstractTable behaviour.
 */
package com.obbelio.map.om;

public class UndefinedTable extends AbstractTable {
	
}

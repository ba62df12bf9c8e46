package com.obbelio.map.om;

/**
 * This is a base class for custom tables which are essentially a wrapper around
 * MapInfoTable and other tabular information.
 *  @uml.dependency   supplier="com.obbelio.map.om.access.managed.attribute"
 */
public class DynamicTable extends AbstractTable {
	public DynamicTable() {
		// Tags the wrapped MapInfo table with type ODBC when it is built.
		getMapInfoTable().setType("ODBC");
	}
}

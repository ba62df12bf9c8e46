package com.obbelio.map.om;

/**
 * This is a specialization they may be useful to have just to
 * identify the tables.
 *  @uml.dependency   supplier="com.obbelio.map.om.access.managed.attribute"
 */
public class ExcelTable
	extends MITABTable {
}

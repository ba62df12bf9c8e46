/*
 * Concrete class with no members of its own. All of its behaviour comes from AbstractWMSTable.
 */
package com.obbelio.map.om;

public class WMSTableClient extends AbstractWMSTable {

}

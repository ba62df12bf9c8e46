/*
 * Sets the wrapped MapInfo table's type to "DataBinding" whenever an instance is constructed.
 */
package com.obbelio.map.om;

public class DataBindingTable
   extends AbstractTable {

    public DataBindingTable () {
        getMapInfoTable().setType("DataBinding");
    }

}

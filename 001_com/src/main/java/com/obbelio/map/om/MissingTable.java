/*
 * A persistent table type that adds nothing to AbstractPersistentTable.
 */
package com.obbelio.map.om;

public class MissingTable extends AbstractPersistentTable
{
}

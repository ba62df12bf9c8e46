/*
 * Persistent table subtype with no members of its own. All of its behaviour is inherited.
 */
package com.obbelio.map.om;

public class TileServerTable extends AbstractPersistentTable {

}

/*
 * Declares Access tables as their own MITABTable subtype without adding any behavior.
 */
package com.obbelio.map.om;

public class AccessTable extends MITABTable {
}

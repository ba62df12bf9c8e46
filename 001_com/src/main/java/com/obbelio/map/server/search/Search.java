/*
 * Appends matching hits to a list and reports whether any were found; levels rank hit depth.
 */
package com.obbelio.map.server.search;

import java.util.List;

public interface Search
{
	Integer LEVEL_1 = new Integer(1);
	Integer LEVEL_2 = new Integer(2);
	Integer LEVEL_3 = new Integer(3);

	boolean search(List hits, HitsMetaData hitsMetaData);
}

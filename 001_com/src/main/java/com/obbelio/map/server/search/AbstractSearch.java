/*
 * Base search that reports no hits by default and builds each hit as a three-element list of
 * description, URL and level.
 */
package com.obbelio.map.server.search;

import java.util.LinkedList;
import java.util.List;

public abstract class AbstractSearch implements Search{

	public boolean search(List hits, HitsMetaData hitsMetaData)
	{
		return false;
	}

	protected List createHit(String desc, String url, Integer level)
	{
		List list = new LinkedList();
		list.add(desc);
		list.add(url);
		list.add(level);

		return list;
	}
}

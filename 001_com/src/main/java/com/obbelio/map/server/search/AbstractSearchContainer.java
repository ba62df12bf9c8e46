/*
 * Composite search that runs its registered child searches and, when any of them hits, emits its
 * own heading hit from thisHit followed by the children's hits.
 */
package com.obbelio.map.server.search;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Abstract implementation of a search.
 *
 */
public abstract class AbstractSearchContainer extends AbstractSearch implements SearchContainer
{
	List searchers = new LinkedList();

	public void add(Search searcher)
	{
		searchers.add(searcher);
	}

	public boolean search(List hits, HitsMetaData hitsMetaData)
	{
		Iterator it = searchers.iterator();
		boolean bHit = false;
		List subHits = new LinkedList();
		Search search;

		while(it.hasNext())
		{
			search = (Search)it.next();
			// The non-short-circuit |= makes every child run even after an earlier child has
			// already hit.
			bHit |= search.search(subHits, hitsMetaData);
		}

		if(bHit)
		{
			if(thisHit() != null)
				hits.add(thisHit());
			hits.addAll(subHits);
		}

		return bHit;
	}
}

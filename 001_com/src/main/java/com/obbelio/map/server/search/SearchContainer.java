/*
 * A search that holds child searches and supplies its own heading hit.
 */
package com.obbelio.map.server.search;

import java.util.List;

/**
 *  Interface of search
 *
 */
public interface SearchContainer extends Search
{
	void add(Search searcher);
	boolean search(List hits, HitsMetaData hitsMetaData);
	List thisHit();
}

/*
 * Runs the full search when the expression is non-empty: system, project and geobase containers in
 * that order, all appending to the same hit list and sharing one HitsMetaData for counters.
 */
package com.obbelio.map.server.search;

import java.security.Principal;
import java.util.List;

public class PushnseeSearch{

	public PushnseeSearch(List list, HitsMetaData hitsMetaData, Principal principal)
	{
		// An empty expression leaves the list and counters unchanged.
		if(hitsMetaData.expression.length() > 0)
		{
	    	SystemSearchContainer systemSearchContainer = new SystemSearchContainer(principal, hitsMetaData.locale);
	    	systemSearchContainer.search(list, hitsMetaData);
	
	    	ProjectListSearchContainer projectListSearchContainer = new ProjectListSearchContainer(principal, hitsMetaData.locale);
	    	projectListSearchContainer.search(list, hitsMetaData);

	    	GeobaseSearchContainer geobaseSearchContainer = new GeobaseSearchContainer(principal, hitsMetaData.locale);
	    	geobaseSearchContainer.search(list, hitsMetaData);

		}
	}
}

package com.obbelio.map.server.search;

import java.util.Locale;

/**
 * Class to put metadata of search
 *
 * @see com.obbelio.map.server.search.PushnseeSearch
 */
public class HitsMetaData
{
	public int numberOfHits = 0; //number of results
	public int numberOfElements = 0; //number of concepts with occurences
	public int numberOfSections = 0; //number of concepts branches with occurences
	public int numberOfProjects = 0; //number of projects with occurences

	/**
	 * Matched as a substring against lower-cased text, so it should be given in lower case.
	 */
	public String expression; //search expression
	public Locale locale;
}

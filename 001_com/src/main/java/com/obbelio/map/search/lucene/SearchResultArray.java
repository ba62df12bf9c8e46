/*
 * Collects SearchResult objects in a json-lib JSONArray, which turns each bean into a JSON object
 * through its getters, and renders the JSON text in toString.
 */
package com.obbelio.map.search.lucene;

import net.sf.json.JSONArray;

public class SearchResultArray
{
    JSONArray searchResultList = new JSONArray();

    public SearchResult add( SearchResult searchResult ) throws Exception
    {
        searchResultList.add( searchResult );
        return searchResult;
    }

    @Override
    public String toString()
    {
        return searchResultList.toString();
    }
    
}

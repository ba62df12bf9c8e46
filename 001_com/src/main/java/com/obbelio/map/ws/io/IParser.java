/*
 * Contract for parsing a search configuration's text into a SearchConfig.
 */
package com.obbelio.map.ws.io;

import com.obbelio.map.ws.search.SearchConfig;

/**
 * Interface of a parser
 */
public interface IParser {
    
    public SearchConfig parseSearchConfig(String searchConfig) throws Exception;

}

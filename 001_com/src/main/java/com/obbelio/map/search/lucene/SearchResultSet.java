/*
 * Gathers SearchResultArray groups under a title and writes them, by string concatenation, as one
 * JSON object shaped {"title": "...", "resultsList": [{"resultItem": [...]}, ...]}. The embed
 * height, unit and search values travel with the set but are not included in that output.
 */
package com.obbelio.map.search.lucene;

import java.util.ArrayList;
import java.util.List;

public class SearchResultSet
{
    Integer embedHeight = null;
    String unitValue = null;
    String searchValue = null;
    String resultsProjectTitle = null;

    public Integer getEmbedHeight()
    {
        return embedHeight;
    }

    public void setEmbedHeight( Integer embedHeight )
    {
        this.embedHeight = embedHeight;
    }

    public String getResultsProjectTitle()
    {
        return resultsProjectTitle;
    }

    public void setResultsProjectTitle( String resultsProjectTitle )
    {
        this.resultsProjectTitle = resultsProjectTitle;
    }

    public String getSearchValue()
    {
        return searchValue;
    }

    public void setSearchValue( String searchValue )
    {
        this.searchValue = searchValue;
    }

    public String getUnitValue()
    {
        return unitValue;
    }
    
    public void setUnitValue( String unitValue )
    {
        this.unitValue = unitValue;
    }

    List<SearchResultArray>  resultsList = new ArrayList();

    public SearchResultArray add( SearchResultArray searchResult ) throws Exception
    {
        resultsList.add( searchResult );
        return searchResult;
    }

    @Override
    public String toString()
    {
        // A null title is appended as the text null inside the quotes, so the JSON holds the
        // string "null".
        StringBuffer resultBuf = new StringBuffer().append("{\"title\": \"").append(resultsProjectTitle).append("\",") .append( "\"resultsList\": [" );
        // prefix is empty before the first item and a comma after it, so two arrays give
        // [{...},{...}] with no trailing comma, and an empty list gives [].
        String prefix="";
        int count=0;
        for (SearchResultArray result : resultsList)
        {
            resultBuf.append(prefix);
            resultBuf.append("{\"resultItem\": ").append( result.toString() ).append("}");
            prefix=",";
        }

        return resultBuf.append("]}").toString();
    }
}

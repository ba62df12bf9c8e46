/*
 * Builds Lucene queries in which a phrase must match in every given field, optionally limited to
 * one workspace, and rejects wildcard and fuzzy syntax. The field-list overload parses the phrase
 * once per field, and the workspace overload adds a required key term to that result.
 */
package com.obbelio.map.search.lucene;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class ProjectQueryParser extends QueryParser
{
    public static Query parse(String workspaceKey, String phrase, String[] fields, Analyzer analyzer)
    throws org.apache.lucene.queryParser.ParseException
    {
        // The cast holds because the field-list overload always returns a BooleanQuery. The
        // workspace term skips the analyzer, so it must equal the stored key exactly.
        BooleanQuery bQuery = ( BooleanQuery ) parse(phrase, fields, analyzer);
        Query projectQuery = new TermQuery(new org.apache.lucene.index.Term("WorkspaceKey", workspaceKey));
        bQuery.add( projectQuery, BooleanClause.Occur.MUST );
        return bQuery;
    }

    public static Query parse(String phrase, String[] fields, Analyzer analyzer )
    throws org.apache.lucene.queryParser.ParseException
    {
        // For fields {"title","body"} and phrase "map", this yields +title:map +body:map. An empty
        // field array yields a query with no clauses.
        BooleanQuery bQuery = new BooleanQuery();

        for (String field : fields)
        {
            QueryParser parser = new ProjectQueryParser( field, analyzer );
            Query q = parser.parse(phrase);
            bQuery.add(q, BooleanClause.Occur.MUST);
        }
        return bQuery;
    }

    public ProjectQueryParser( String field, Analyzer analyzer )
    {
        super( field, analyzer );
    }

    @Override
    protected final Query getWildcardQuery( String field, String term )
    throws ParseException
    {
        // A phrase such as "map*" makes the whole parse fail instead of expanding the term.
        throw new ParseException("Wildcard Query not allowed.");
    }

    @Override
    protected final Query getFuzzyQuery( String field, String term, float minSimilarity )
    throws ParseException
    {
        throw new ParseException("Fuzzy Query not allowed.");
    }

}

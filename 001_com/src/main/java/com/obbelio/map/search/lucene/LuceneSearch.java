/*
 * Runs a two-pass Lucene search for map features. The user text is stripped of accents, split on
 * hyphens, whitespace and apostrophes, and turned into a phrase in which every non-empty token
 * ends in an asterisk. A first query over the "all" field goes with the tokens to
 * Indexer.getProjectIndexer, which returns an in-memory directory. A second query over
 * "FieldValue" is run against that directory, and its top hits become a FeatureDocsList. Each call
 * overwrites the fields indexedProject, searchTermsString and searchDuration, which
 * insertSearchHit reads later, so concurrent calls on one instance overwrite each other's values.
 */
package com.obbelio.map.search.lucene;

import com.obbelio.util.SpringContextUtil;
import com.obbelio.util.StringUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.RAMDirectory;

public class LuceneSearch
{
    private static final Log log = LogFactory.getLog( LuceneSearch.class );
    /**
     * Passed to SearchTimer.stop at the end of each search, so every search logs its elapsed
     * milliseconds while this stays true.
     */
    private boolean isTimeLogged = true;

    /**
     * Set by the most recent getResults call and read by insertSearchHit; null until a search has
     * run.
     */
    IndexedProject indexedProject;
    long searchDuration;
    String searchTermsString;

    /**
     * Cap passed to getFeatureDocs by the workspace-scoped getResults only; it stays 0 unless
     * setMaxResults is called first.
     */
    private int maxResults;

    /**
     * Restricts both queries to one workspace by requiring a WorkspaceKey term equal to the
     * decoded key. Returns null if any step throws, because the exception is only logged and
     * docsList keeps its initial null. mapWidth and mapHeight are used only to build the
     * IndexedProject.
     */
    public FeatureDocsList getResults( String encodedWorkspaceKey, String valueStringOrig, int mapWidth, int mapHeight )
    {
        String valueString = ISOLatinAnalyzer.removeAccents( valueStringOrig );
        
        SearchTimer searchTime = SearchTimer.start( "Lucene search.getResults: ", valueString );

        searchTermsString = valueString;
        // Splits on any single hyphen, whitespace character or apostrophe, so "Saint-Jean  d'Arc"
        // gives "Saint", "Jean", "", "d", "Arc", where the empty piece comes from the double
        // space.
        String[] searchTokens = valueString.split("[\\-\\s']");

        String decodedWorkspaceKey = null;
        if( encodedWorkspaceKey != null )
        {
            decodedWorkspaceKey = StringUtil.decode( encodedWorkspaceKey );
        }

        IndexSearcher siteIndexSearcher = null;
        org.apache.lucene.store.Directory projectDirectory = null;
        FeatureDocsList docsList = null;
        String[] fields = { "all" };

        try
        {
            StringBuffer fuzzyPhrase = new StringBuffer();
            boolean afterFirstToken = false;
            // Blank tokens are skipped and afterFirstToken puts a single space between terms, so
            // the tokens above give "Saint* Jean* d* Arc*" with no leading space and no bare "*".
            for ( String token : searchTokens )
            {
                if ( token.trim().equals( "" ) )
                {
                    continue;
                }
                if ( afterFirstToken )
                {
                    fuzzyPhrase.append( " " );
                }
                afterFirstToken = true;
                fuzzyPhrase.append( token ).append( "*" );
            }
            // First pass: each term must match the "all" field and the workspace key must match;
            // the query goes with the tokens to getProjectIndexer, and the directory it returns is
            // searched below.
            Query projectQuery = ProjectQueryParser.parse( decodedWorkspaceKey, fuzzyPhrase.toString(), fields
                    , IndexedProject.getAnalyzer()
            );
            indexedProject = new IndexedProject( encodedWorkspaceKey, -1, false, mapWidth, mapHeight, searchTokens );
            projectDirectory = Indexer.getProjectIndexer( indexedProject, projectQuery, searchTokens );
            
            // Opened read-only; the finally block closes it on both success and failure.
            siteIndexSearcher = new IndexSearcher( projectDirectory, true );
            ( ( RAMDirectory ) projectDirectory ).sizeInBytes();
            
            fields = new String[1];
            fields[0] = "FieldValue";
            // Second pass: the same phrase, still restricted to the workspace, but the terms must
            // now match the FieldValue field.
            projectQuery = ProjectQueryParser.parse( decodedWorkspaceKey, fuzzyPhrase.toString(), fields, IndexedProject.getAnalyzer() );
            
            // Only the 100 best-scoring hits are loaded; getFeatureDocs then applies maxResults to
            // them.
            TopDocs topDocs = siteIndexSearcher.search( projectQuery, 100 );
            
            docsList = indexedProject.getFeatureDocs( getDocs( siteIndexSearcher, topDocs ), maxResults );
            docsList.setSearchPhrase(searchTokens);
        }
        catch ( Exception ex )
        {
            // Any failure ends here, including a ParseException from the query parser. The method
            // then returns null, so callers must handle a null list.
            log.debug(ex);
        }
        finally
        {
            try
            {
                // The searcher is still null when the failure happened before it was opened.
                if ( siteIndexSearcher != null )
                {
                    siteIndexSearcher.close();
                }
            }
            catch (IOException ex)
            {
                log.debug(ex);
            }
        }
        // The timer stops after the try block, so failed searches also get a duration.
        searchDuration = searchTime.stop( isTimeLogged );

        return docsList;
    }

    /**
     * Loads the stored Document for each hit in score order. The array has one entry per hit, so
     * it is empty when nothing matched.
     */
    Document[] getDocs( IndexSearcher siteIndexSearcher, TopDocs topDocs )
            throws IOException
    {
        Document[] docs = new Document[topDocs.scoreDocs.length];
        for ( int i = 0; i < topDocs.scoreDocs.length; i++ )
        {
            ScoreDoc scoreDoc = topDocs.scoreDocs[i];
            docs[i] = siteIndexSearcher.doc( scoreDoc.doc );
        }
        return docs;
    }

    /**
     * Logs the last search as a "ProjectSearch" hit through the hitService bean, with comments
     * such as "[StartTime: s][Duration: 42][Terms: Saint-Jean]", where s is
     * indexedProject.startTime. It dereferences indexedProject, so a getResults call must come
     * first.
     */
    public void insertSearchHit( HttpServletRequest request )
    {
        String action = "ProjectSearch";

        String startTime = Long.toString( indexedProject.startTime );
        String duration = Long.toString( searchDuration );
        StringBuffer comments = new StringBuffer().append( "[StartTime: " ).append( startTime ).append( "]" );
        comments.append( "[Duration: " ).append( duration ).append( "]" );
        comments.append( "[Terms: " ).append( searchTermsString ).append( "]" );

        HitService hitService = (HitService)SpringContextUtil.getBean( "hitService" );
        hitService.insertHit( indexedProject.decodedWorkspaceKey, action, comments.toString(), request );
    }
 
    
    /**
     * Site-wide variant: it uses the same two passes with no WorkspaceKey clause, builds the
     * IndexedProject from the tokens alone and passes no maxResults cap. It also returns null on
     * any failure.
     */
    public FeatureDocsList getResults(String valueStringOrig)
    {
        String valueString = ISOLatinAnalyzer.removeAccents( valueStringOrig );

        SearchTimer searchTime = SearchTimer.start( "Lucene search.getResults: ", valueString );
        searchTermsString = valueString;
        String[] searchTokens = valueString.split("[\\-\\s']");
        
        IndexSearcher siteIndexSearcher = null;
        org.apache.lucene.store.Directory projectDirectory = null;
        FeatureDocsList docsList = null;
        String[] fields = { "all" };
        try
        {
            StringBuffer fuzzyPhrase = new StringBuffer();
            boolean afterFirstToken = false;
            for ( String token : searchTokens )
            {
                if ( token.trim().equals( "" ) )
                {
                    continue;
                }
                if ( afterFirstToken )
                {
                    fuzzyPhrase.append( " " );
                }
                afterFirstToken = true;
                fuzzyPhrase.append( token ).append( "*" );
            }

            Query projectQuery = ProjectQueryParser.parse( fuzzyPhrase.toString(), fields, IndexedProject.getAnalyzer() );
            
            indexedProject = new IndexedProject( searchTokens );
            projectDirectory = Indexer.getProjectIndexer( indexedProject, projectQuery, searchTokens );
            siteIndexSearcher = new IndexSearcher( projectDirectory, true );
            ( ( RAMDirectory ) projectDirectory ).sizeInBytes();
            fields = new String[1];
            fields[0] = "FieldValue";
            projectQuery = ProjectQueryParser.parse( fuzzyPhrase.toString(), fields, IndexedProject.getAnalyzer() );
            TopDocs topDocs = siteIndexSearcher.search( projectQuery, 100 );
            docsList = indexedProject.getFeatureDocs( getDocs( siteIndexSearcher, topDocs ) );
            docsList.setSearchPhrase(searchTokens);
            
        }
        catch ( Exception ex )
        {
            log.debug( ex );
        }
        finally
        {
            try
            {
                if ( siteIndexSearcher != null )
                {
                    siteIndexSearcher.close();
                }
            }
            catch ( IOException ex )
            {
                log.debug( ex );
            }
        }
        searchDuration = searchTime.stop( isTimeLogged );
        return docsList;
    }

    /**
     * Only the four-argument getResults reads this value, so it must be set before that call.
     */
    public void setMaxResults( int maxResults )
    {
        this.maxResults = maxResults;
    }

}

/*
 * Turns workspace events into index maintenance through Indexer. "update" reindexes the workspace,
 * "new" indexes it and "delete" removes it, each by the encoded workspace key. Any other event
 * name does nothing.
 */
package com.obbelio.map.search.lucene;

import com.obbelio.map.server.WorkspaceEventListener;
import com.obbelio.util.StringUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReIndexProjectListener implements WorkspaceEventListener
{
    private static Log log = LogFactory.getLog( ReIndexProjectListener.class );

    @Override
    public void dispatch( String eventName, String workspaceKey )
    {
        try
        {
            // Names are compared exactly, so case matters. A null eventName throws here and is
            // handled by the catch below.
            if ( eventName.equals( "update" ) )
            {
                log.debug( "reindex project " + StringUtil.decode(workspaceKey) + " (" + workspaceKey + ")" );
                Indexer.reindex( workspaceKey );
            }
            if ( eventName.equals( "new" ) )
            {
                log.debug( "index project " + StringUtil.decode(workspaceKey) + " (" + workspaceKey + ")" );
                Indexer.index( workspaceKey );
            }
            if ( eventName.equals( "delete" ) )
            {
                log.debug( "delete index project " + StringUtil.decode(workspaceKey) + " (" + workspaceKey + ")" );
                Indexer.removeIndex( workspaceKey );            
            }
        }
        catch ( Throwable e )
        {
            // Catching Throwable means no indexing failure, not even an Error, propagates to the
            // caller of dispatch; it is only logged.
            log.error( "Unable to index project " + StringUtil.decode(workspaceKey) + " (" + workspaceKey + ")", e );
        }

    }
    
}

/*
 * Measures wall-clock durations in milliseconds for a named operation and logs them. A timer comes
 * from start(), which stamps the start time, or from create(), which needs reset() before use.
 * stop() or compare() then stamps the end time. compare() also tracks a per-instance longest time
 * across repeated runs.
 */
package com.obbelio.map.search.lucene;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SearchTimer
{
    private String name;
    private String decodedWorkspaceKey;
    private long longestTime = -1;
    private long start;
    private long stop;

    private static final Log log = LogFactory.getLog(SearchTimer.class);

    private SearchTimer( String name, String decodedWorkspaceKey )
    {
        this.decodedWorkspaceKey = decodedWorkspaceKey;
        this.name = name;
    }

    public static SearchTimer start( String name, String decodedWorkspaceKey )
    {
        SearchTimer timer = new SearchTimer( name, decodedWorkspaceKey );
        timer.start = System.currentTimeMillis();
        return timer;
    }

    /**
     * Leaves the start time at zero, so call reset() before stop() or compare().
     */
    public static SearchTimer create( String name, String decodedWorkspaceKey )
    {
        return new SearchTimer( name, decodedWorkspaceKey );
    }

    // (Re)starts the timer at the current time.
    public void reset()
    {
        this.start = System.currentTimeMillis();
    }

    public long stop()
    {
        this.stop = System.currentTimeMillis();
        return this.getTime();
    }

    public long compare( boolean logIfLonger )
    {
        this.stop = System.currentTimeMillis();
        if ( this.getTime() > longestTime )        
        {
            if ( logIfLonger )
            {
                log.info( "*** CurrentDuration: " + this.getTime() + " - Longer for " + this.name + ": Previous time: " + longestTime );
            }
            // The stored maximum is cleared once it passes 40 ms. Runs of 25, 50 and 60 ms store
            // 25, then 50, then -1, because 50 already exceeds 40 when 60 arrives.
            longestTime = ( longestTime > 4 * 10 ) ? -1 : this.getTime();
        }
        return this.getTime();
    }

    public long stop( boolean isTimeLogged )
    {
        this.stop();
        if ( isTimeLogged )
        {
            this.logMilliseconds();
        }
        return this.getTime();
    }

    long getTime()
    {
        return this.stop - this.start;
    }

    long getSeconds()
    {
        // Integer division truncates, so 1999 ms reports as 1 second.
        return ( ( this.stop - this.start ) / 1000 );
    }

    public void logSeconds()
    {
        log.info("Time in seconds " + this.name + ": " + this.getSeconds());
    }

    public void logMilliseconds()
    {
        log.info("Time in seconds " + this.name + ": " + this.getTime());
    }

    public void logMaxTime()
    {
        log.info( "=*=*= Current longest time: " + longestTime + " for " + this.decodedWorkspaceKey + " " + this.name );
    }
}

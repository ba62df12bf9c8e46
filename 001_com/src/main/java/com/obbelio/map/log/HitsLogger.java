/*
 * Keeps a registry of hit-logger subclasses keyed by class name, each created by reflection and
 * initialised once, and hands hit records to them on one shared background thread. The static
 * block reads the disable switch and eagerly registers the map and nav hit loggers from settings
 * with defaults. The log methods queue work on a single-thread executor, so writes run in
 * submission order off the caller's thread; after stopExecutors shuts it down, further submissions
 * are rejected.
 */
package com.obbelio.map.log;

import com.obbelio.map.server.MapWrapper;
import com.obbelio.util.Tools;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class HitsLogger {
    private static Log log = LogFactory.getLog(HitsLogger.class);
    private static Map<String,HitsLogger> hitLogs = new HashMap<String,HitsLogger>();
    
    /**
     * When true, the log methods queue nothing; read once at class load.
     */
    private static boolean disabled = false;
    
    /*
     * use single threaded executor service
     */
    private static ExecutorService executorService = Executors.newSingleThreadExecutor();
    
    static {
        String mapHitsDisabledValue = Tools.getString("logger.maphits.disabled");
        disabled = Boolean.parseBoolean(mapHitsDisabledValue);
       
        get(Tools.getString("logger.maphits.class","com.obbelio.map.log.MapHitsLoggerImpl"));
        get(Tools.getString("logger.navhits.class","com.obbelio.map.log.NavHitsLoggerImpl"));        
    }
    
    /**
     * Creates, initialises and caches an instance under the map's lock, so concurrent callers
     * share one per name. A failed creation is logged, returns null and is retried on the next
     * call; a null name creates nothing and returns null.
     */
    public static HitsLogger get(String clazz){
        synchronized (hitLogs) {
            if(hitLogs.get(clazz) == null && clazz != null){
                try {
                    HitsLogger hitsLogger = (HitsLogger)Class.forName(clazz).newInstance();
                    hitsLogger.init();
                    hitLogs.put(clazz,hitsLogger);
                } catch (Exception e) {
                    log.error(e);
                }
            }
            return hitLogs.get(clazz);
        }
    }
    
    
    /**
     * Exceptions from logHits inside the task are logged so the shared worker thread keeps serving
     * later tasks.
     */
    public void log(final MapWrapper mapWrapper, final Principal principal, final String ip, final boolean embed, final String referer) {
        if (hitLogs != null && !disabled) {
            executorService.execute(new Runnable() {
                public void run() {
                    try {
                        logHits(mapWrapper,principal,ip,embed,referer);
                    } catch (Exception ex) {
                        log.error(ex);
                    }
                }
            });
        }
    }
    
    /**
     * Same queuing as above with embed fixed to true.
     */
    public void log(final MapWrapper mapWrapper, final Principal principal, final String ip,final String referer) {
        if (hitLogs != null && !disabled) {
            executorService.execute(new Runnable() {
                public void run() {
                    logHits(mapWrapper,principal,ip,true,referer);
                }
            });
        }
    }
    
    public void logHits(MapWrapper mapWrapper, Principal principal, String ip,String referer) {
        logHits(mapWrapper,principal,ip,true,referer);
    }
    abstract public void logHits(MapWrapper mapWrapper, Principal principal,String ip, boolean embed,String referer);
    abstract public void init();

    public static void stopExecutors() {
        if(executorService != null)
            executorService.shutdown();
    }
}

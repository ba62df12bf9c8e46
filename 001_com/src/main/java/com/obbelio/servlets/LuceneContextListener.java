/*
 * Context listener with no startup work. At shutdown it calls IndexQueueManager.closeQueueMgr to
 * close the Lucene index queue manager. Any Throwable from that call is logged rather than passed
 * to the container, so teardown of the rest of the context goes on.
 */
package com.obbelio.servlets;

import com.obbelio.map.search.lucene.IndexQueueManager;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Closes the Lucene index queue manager when the ServletContext is destroyed.
 */
public class LuceneContextListener implements ServletContextListener{
	private static final Log log = LogFactory.getLog(LuceneContextListener.class);
	public void contextInitialized (ServletContextEvent sce ) {}
	
	public void contextDestroyed   (ServletContextEvent sce ) {
		try {
			log.info("Shutting down Lucene ThreadExectionManager");
			IndexQueueManager.closeQueueMgr();
		} catch (Throwable e){
			log.error("Unable to shutdown down Lucene ThreadExectionManager",e);
		}
	}
}

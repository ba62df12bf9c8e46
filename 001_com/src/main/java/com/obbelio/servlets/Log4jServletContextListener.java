/*
 * At context shutdown, stops Log4j and then the HitsLogger executors. Each step has its own try
 * block, so a failure in the first still lets the second run. Nothing happens at startup.
 */
package com.obbelio.servlets;

import com.obbelio.map.log.HitsLogger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.LogManager;

/**
 * Shuts down the Log4j LogManager and the HitsLogger executors
 * when the ServletContext is destroyed.
 */
public class Log4jServletContextListener implements ServletContextListener{
	private static final Log log = LogFactory.getLog(Log4jServletContextListener.class);
	public void contextInitialized (ServletContextEvent sce ) {}
	
	public void contextDestroyed   (ServletContextEvent sce ) {
		try {
			log.info("Shuting down LogManager (log4j)");
			LogManager.shutdown();
		} catch (Throwable e){
			log.error("Unable to shutdown LogManager (log4j)",e);
		}
		// Runs even if the Log4j shutdown above failed. A Throwable here is logged, not propagated
		// to the container.
		try{
			HitsLogger.stopExecutors();
		} catch (Throwable e){
			log.error("Problem occured while trying to send a SHUTDOWN to HitLogger ExecutorService",e);
		}
	}
}

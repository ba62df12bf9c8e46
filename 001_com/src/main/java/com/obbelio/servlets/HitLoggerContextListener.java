/*
 * Context listener whose startup and shutdown callbacks both do nothing. The HitsLogger executors
 * are stopped by Log4jServletContextListener instead.
 */
package com.obbelio.servlets;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HitLoggerContextListener implements ServletContextListener{
    private static final String sql = "SHUTDOWN";
	private static final Log log = LogFactory.getLog(HitLoggerContextListener.class);
	public void contextInitialized (ServletContextEvent sce ) {}
	
	public void contextDestroyed   (ServletContextEvent sce ) {
	}
	
}

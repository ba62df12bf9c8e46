/*
 * At context shutdown, takes one connection from StatsDataSource and checks its JDBC URL. Only
 * when the URL names HSQLDB does it run a SHUTDOWN statement, and other databases are left
 * untouched. Nothing happens at startup.
 */
package com.obbelio.servlets;

import com.obbelio.map.db.StatsDataSource;

import java.sql.Connection;
import java.sql.Statement;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Issues a "SHUTDOWN" to hsqldb as soon as the 
 * ServletContext is destroyed.
 */
public class HSQLDBServletContextListener implements ServletContextListener{
    private static final String sql = "SHUTDOWN";
	private static final Log log = LogFactory.getLog(HSQLDBServletContextListener.class);
	public void contextInitialized (ServletContextEvent sce ) {}
	
	public void contextDestroyed   (ServletContextEvent sce ) {
		try{
			Connection connection = StatsDataSource.getDataSource().getConnection();
			try{
				// Upper-casing the URL makes the test case-insensitive, so a URL beginning
				// "jdbc:hsqldb:" matches ":HSQLDB:".
				if (       connection.getMetaData().getURL().toUpperCase().indexOf(":HSQLDB:") != -1
						){
					log.info("Since HSQLDB seems to be the SGBD, explicitly issuing a normal SHUTDOWN to HSQLDB");
					Statement stmt = connection.createStatement();
					try{
						stmt.execute(sql);
					} finally {
						stmt.close();
					}
				}
			} finally{
				connection.close();
			}
		} catch (Throwable e){
			log.error("Problem occured while trying to send a SHUTDOWN to HSQLDB",e);
		}

	}
	
}

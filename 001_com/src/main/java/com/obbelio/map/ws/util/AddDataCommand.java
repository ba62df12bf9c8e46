/*
 * Builds an HSQLDB file database from a DataSource, writes a .TAB descriptor that points a JDBC
 * loader at that database, and then registers the .TAB file as a shared table for the given owner.
 * perform runs these three steps in order, and the database path is derived the same way in each
 * step by adding "__hsqldb" to the given path. The first exception stops the remaining steps; it
 * is logged and not passed on to the caller.
 */
package com.obbelio.map.ws.util;

import com.obbelio.map.db.SharedTable;
import com.obbelio.map.db.imprt.CreateMIGTableCommand;
import com.obbelio.map.db.imprt.DataSource;
import com.obbelio.map.db.imprt.FillMIGTableCommand;
import com.obbelio.map.loader.DataJDBCTabLoader;
import com.obbelio.map.om.JDBCTable;
import com.obbelio.map.om.PersistentTable;

import java.io.File;
import java.security.Principal;
import java.sql.Connection;
import java.sql.DriverManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AddDataCommand {
	
	private static final Log log = LogFactory.getLog(AddDataCommand.class);

	public void perform(String tabFilePath, DataSource ds, Principal owner) {
		try {
			createDatabase(ds, tabFilePath);
			createTABFile(tabFilePath);
			shareTable(tabFilePath, owner);
		}
		catch (Exception e) {
			// The error is logged with an empty message and swallowed, so a caller cannot tell
			// whether the table was created.
			log.error("", e);
		}
	}

	private void createDatabase(DataSource ds, String tabFilePath) throws Exception {
		// For "/data/roads", this removes "/data/roads__hsqldb.properties". Only that file is
		// deleted, and the result of delete is ignored.
		deleteExistingDB(tabFilePath + "__hsqldb");
		createAndFillMIGTable(ds, tabFilePath);
	}

	private void deleteExistingDB(String fileName) {
		File propFile = new File(fileName + ".properties");
		if (propFile.exists()) {
			propFile.delete();
		}
	}

	private void createAndFillMIGTable(DataSource ds, String fileName) throws Exception {
		log.debug("jdbc:hsqldb:"+fileName+"__hsqldb;shutdown=true");
		Class.forName("org.hsqldb.jdbcDriver");
		// With shutdown=true, HSQLDB shuts the database down when its last connection closes, so
		// the close in the finally block writes the files to disk.
		Connection conn = DriverManager.getConnection("jdbc:hsqldb:" + fileName + "__hsqldb;shutdown=true");
		try {
		// The table is created before it is filled, and both commands use the same connection.
		CreateMIGTableCommand c = new CreateMIGTableCommand();
			c.setDataSource(ds);
			c.setConnection(conn);
			c.execute();
			FillMIGTableCommand f = new FillMIGTableCommand();
			f.setDataSource(ds);
			f.setConnection(conn);
			f.execute();
		}
		finally {
			conn.close();
		}
	}

	private void createTABFile(String tabFilePath) throws Exception {
		PersistentTable tab = new JDBCTable();
		tab.getMetadata().add("\\KOREM\\JDBC\\Driver", "org.hsqldb.jdbcDriver");
		// This URL must match the one opened in createAndFillMIGTable so the loader reads the
		// database that was just filled.
		tab.getMetadata().add("\\KOREM\\JDBC\\URL", "jdbc:hsqldb:" + tabFilePath + "__hsqldb;shutdown=true");
		tab.getMetadata().add("\\KOREM\\JDBC\\Table", "data");
		tab.getMetadata().add("\\KOREM\\JDBC\\Loader", DataJDBCTabLoader.class.getName());
		File f = new File(tabFilePath+".TAB");
		tab.setFile(f);
		tab.write();
	}

	private void shareTable(String tabFilePath, Principal owner) throws Exception {
		// This depends on createTABFile having already written the .TAB file.
		new SharedTable(tabFilePath+".TAB").create(owner);
	}

}

package com.obbelio.map.system.maintenance;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs an SQL script of an update: statements end with ';' at the end of a line; lines starting
 * with "--" or "//" are comments. Each statement run is written to the log writer and counted.
 */
public class KMSScriptRunner {

	private Connection connection;
	private boolean autoCommit;
	private boolean stopOnError;
	private PrintWriter logWriter;
	private int queriesQuantity = 0;

	/**
	 * @param autoCommit false leaves the commit or rollback to the caller
	 * @param stopOnError true stops at the first failing statement and throws its error; false
	 *            logs it and goes on
	 */
	public KMSScriptRunner(Connection connection, boolean autoCommit, boolean stopOnError) {
		this.connection = connection;
		this.autoCommit = autoCommit;
		this.stopOnError = stopOnError;
	}

	public void setLogWriter(PrintWriter logWriter) {
		this.logWriter = logWriter;
	}

	public void runScript(Reader reader) throws IOException, SQLException {
		connection.setAutoCommit(autoCommit);
		BufferedReader lines = new BufferedReader(reader);
		StringBuilder command = new StringBuilder();
		String line;
		while ((line = lines.readLine()) != null) {
			String trimmed = line.trim();
			if (trimmed.length() == 0 || trimmed.startsWith("--") || trimmed.startsWith("//")) {
				continue;
			}
			if (trimmed.endsWith(";")) {
				command.append(trimmed, 0, trimmed.length() - 1);
				execute(command.toString());
				command.setLength(0);
			} else {
				command.append(trimmed).append(' ');
			}
		}
		if (command.toString().trim().length() > 0) {
			execute(command.toString());
		}
	}

	private void execute(String sql) throws SQLException {
		log(sql);
		Statement statement = connection.createStatement();
		try {
			statement.execute(sql);
			queriesQuantity++;
		} catch (SQLException e) {
			log("Error: " + e.getMessage());
			if (stopOnError) {
				throw e;
			}
		} finally {
			statement.close();
		}
	}

	private void log(String text) {
		if (logWriter != null) {
			logWriter.println(text);
		}
	}

	/**
	 * @return the number of statements that ran without error
	 */
	public int getQueriesQuantity() {
		return queriesQuantity;
	}
}

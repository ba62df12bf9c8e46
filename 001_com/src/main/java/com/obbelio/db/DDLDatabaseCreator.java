/*
 * main builds the creator from command-line arguments, execute reads the file one statement at a
 * time through readStatement, and executeStatement sends each statement over a connection opened
 * on first use. The reader and the connection are fields, so main can report the reader's line
 * number on SQL errors and can commit and close the connection in its finally block.
 */
package com.obbelio.db;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 
 * Executes the statements of a DDL text file, separated by blank lines,
 * against a database in a single transaction.
 */
public class DDLDatabaseCreator {
    private static Log log = LogFactory.getLog(DDLDatabaseCreator.class);
    
    String filename = null;
    String dataURL = null;
    String driverName = null;
    String userName = null;
    String password = null;
    private LineNumberReader lnr = null;
    Connection connection = null;

    /**
     * Arguments are file name, URL, driver class, user and an optional password that defaults to
     * empty; fewer than four throws ArrayIndexOutOfBoundsException, which main turns into the
     * usage message and exit code 1.
     */
    public DDLDatabaseCreator(String args[]) {
        
        filename = args[0];
        dataURL = args[1];
        driverName = args[2];
        userName = args[3];
        if (args.length < 5)
            password = "";
        else
            password = args[4];
    }
    
    /**
     * Skips blank lines, then joins lines up to the next blank line, separated by newlines. A newline
     * therefore counts as whitespace between tokens. Returns null at end of file, when
     * readLine's null makes trim throw.
     */
    private String readStatement() throws Exception {
        StringBuffer sb = new StringBuffer();
        String line = null;
        try {
            do {
                line = lnr.readLine();
            } while ((line.trim()).length() == 0);
        } catch (Exception e) {
            return null;
        }
        // For the lines "CREATE TABLE t (", "id INT)" and a blank line, this returns both lines,
        // each followed by a newline, and leaves the reader past the blank line; a final statement
        // with no blank line after it ends on the end-of-file exception.
        try {
            while ((line.trim()).length() > 0) {
                sb.append(line).append('\n');
                line = lnr.readLine();
            }
        } catch (Exception e) {
            return sb.toString();
        }
        return sb.toString();
    }
    
    private void executeStatement(String s) throws Exception {
        log.debug("STATEMENT ="+s);
        Class.forName(driverName);
        // Opened once and reused with autocommit off, so nothing is committed until main's finally
        // block runs.
        if(connection == null) {
        	connection = DriverManager.getConnection(dataURL,userName,password);
         	connection.setAutoCommit(false);
                
        }
        Statement statement = connection.createStatement();
        try {
            statement.executeUpdate(s);
        } finally {
            statement.close();
        }
    }
    
    private void execute() throws Exception {
        File file = new File(filename);
        lnr = new LineNumberReader(new FileReader(file));
        while (true) {
            String statementText = readStatement();
            // readStatement skips blank lines before collecting, so it returns either null at end
            // of file or non-empty text; null is what ends this loop.
            if (statementText == null || statementText.length() == 0)
                break;
            executeStatement(statementText);
        }
    }
    
    public static void main(String[] args) {
        DDLDatabaseCreator d = null;
        try {
            try {
                d = new DDLDatabaseCreator(args);
            } catch (Exception e) {
                DDLDatabaseCreator.usage();
                System.exit(1);
            }
            d.execute();
        } catch (SQLException e) {
            // The reader's line number is where reading stopped, which is past the last line of
            // the failing statement.
            log.error("ERROR at line " + d.lnr.getLineNumber(),e);
        } catch (Exception e) {
            log.error("",e);
        } finally {
		try {
			try {
				// Commit runs after success and after failure alike; if no connection was ever
				// opened, the resulting NullPointerException is logged by the catch below.
				d.connection.commit();
				Thread.sleep(10000);
			} finally {
				d.connection.close();
			}
			Thread.sleep(10000);
		} catch (Exception ex) {
			log.error("", ex);
		}
        }
        System.exit(0);
    }
    
    static void usage() {
        log.debug("java com.obbelio.db.DDLDatabaseCreator filename dataURL driverName userName password");
    }
}

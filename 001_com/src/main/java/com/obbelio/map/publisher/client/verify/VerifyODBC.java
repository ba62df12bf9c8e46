/*
 * Walks every workspace table and asks ODBCTableUtils whether it is a database table. For each
 * database table it checks the connection and query by either the Oracle Spatial or the Postgres
 * route, and it collects one error per failing table. Each error pairs a file name with a
 * localized message, and formatErrors renders them as one HTML list under a header. No errors
 * gives null, and a missing workspace gives a single unknown-error entry with no file name.
 */
package com.obbelio.map.publisher.client.verify;

import com.obbelio.map.om.Table;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Checks the connection and the query of every database table in the workspace.
 */
public class VerifyODBC extends AbstractClientVerify {

	private static Log log = LogFactory.getLog(VerifyODBC.class);

	/**
	 * One helper serves all tables: verifyTable re-points it with setTable before querying, so its
	 * answers refer to the table set last.
	 */
	private ODBCTableUtils utils = new ODBCTableUtils();

	public String verify() {
		log.debug("Verifying the ODBC connections in the file");

		ResourceBundle bundle = ResourceBundle.getBundle("com.obbelio.map.publisher.client.verify.verify", locale);

		// Read from the applet's parameters and passed to every connection check;
		// Applet.getParameter gives null when the parameter is absent.
		String baseHREF = applet.getParameter("baseHREF");

		List<String[]> errors = new ArrayList<String[]>();

		if (workspace != null) {
			Table[] tables = workspace.getTables();

			for (Table table : tables) {
			    String res = verifyTable(table, baseHREF, bundle);
			    if (res != null) {
			        errors.add(new String [] {table.getMapInfoTable().getFile().getName(), res});
			    }
			}
		} else {
        	errors.add(new String[]{null, bundle.getString("verifyOdbc.unknown_error")});
		}
		return errors.isEmpty() ? null : formatErrors(errors, bundle);
	}
	
	/**
	 * Replaces the helper that later verify calls use for every table.
	 */
	public void setUtils(ODBCTableUtils utils) {
		this.utils = utils;
	}

	/**
	 * Returns null for a table that is not a database table and for a passing check. A non-empty
	 * key from the helper is looked up in the bundle, and an IOException becomes the unknown-error
	 * message.
	 */
	private String verifyTable(Table table, String baseHREF, ResourceBundle bundle) {
		utils.setTable(table);
	
		if (utils.isDatabaseTable()) {
			if (utils.isOracleSpatial()) {
				try {
					String verifyMessageKey = utils.verifyConnectionAndQuery(baseHREF);
					// A null or empty key means the connection and the query both passed.
					if(verifyMessageKey == null || "".equals(verifyMessageKey)) {
						return null;
					} else {
					    return bundle.getString(verifyMessageKey);
					}
				} catch (IOException ex) {
					log.error("IOException while verifying the connection name and query", ex);
					return bundle.getString("verifyOdbc.unknown_error");
				}
			} else {
				try {
					String verifyMessageKey = utils.verifyPostgresConnectionAndQuery(baseHREF);
					if(verifyMessageKey == null || "".equals(verifyMessageKey)) {
						return null;
					} else {
					    return bundle.getString(verifyMessageKey);
					}					
				} catch (IOException ex) {
					log.error("IOException while verifying the connection name and query", ex);
					return bundle.getString("verifyOdbc.unknown_error");
				}
			}
		}
		return null;
	}
    
	private String formatErrors(List<String[]> errors, ResourceBundle bundle) {
        String errorHeader = bundle.getString("verifyOdbc.header");
        StringBuilder builder = new StringBuilder(errorHeader);
        builder.append("<UL style='margin: 0pt;'>");
        for (String[] error : errors) {
            // The message is used as a MessageFormat pattern with the file name as argument {0};
            // for the missing-workspace entry the argument is null, so {0} shows as "null".
            builder.append("<LI>").append(MessageFormat.format(error[1], error[0]));
        }
        builder.append("</UL>");
        return builder.toString();
    }
	

}

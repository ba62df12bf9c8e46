package com.obbelio.map.publisher.client.actions;

import com.obbelio.map.util.odbc.ODBCUtils;
import com.obbelio.map.util.odbc.PostgresODBCUtils;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * A command that verifies if the connection string and query are valid.
 *
 */
public class VerifyPostgresODBCAction extends Action {

	/** Logger for this action. */
	private static Log log = LogFactory.getLog(VerifyPostgresODBCAction.class);

	/** The object used to verify the connectivity. */
	private ODBCUtils utils;

	/**
	 * Initializes the attributes.
	 *
	 */
	public VerifyPostgresODBCAction() {
        try {
    		utils = new PostgresODBCUtils();
        } catch(IOException ex) {
            log.error("Error initializing ODBCUtils", ex);
        }
	}

	/**
	 * Executes the logic of this action.
	 *
	 * @throws Exception If an error occurs that needs to be reported.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String connectionString = request.getParameter("connectionString");
        String query = request.getParameter("query");

		// The connection string may hold credentials, so only the query is logged.
		log.debug("Verifying the parameters: " + query);

		String message;
		synchronized (this) {
			utils.setConnectionStringAndQuery(connectionString, query);
			message = utils.validateConnectionStringAndQuery();
		}
		if (message != null) {
			PrintWriter pw = response.getWriter();
			pw.print(message);
		}

        return null;
	}

	/**
	 * A method to set the verify utils instance.
	 *
	 */
	public synchronized void setUtils(ODBCUtils utils) {
		this.utils = utils;
	}
}

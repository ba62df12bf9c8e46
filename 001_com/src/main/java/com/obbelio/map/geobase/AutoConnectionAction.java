package com.obbelio.map.geobase;

import com.obbelio.map.util.MIConnectionsUtils;
import com.zalberio.dp.conn.ConnectionFactory;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Struts action that points the wizard at a named MapInfo pooled connection, stores its driver and
 * credentials in the session and lists the tables it can see.
 */
public class AutoConnectionAction extends Action {

	private static Log log = LogFactory.getLog(AutoConnectionAction.class);

	// Table types excluded from the drop down list
	private static String[] excludedTypes = { "system", "sequence", "index" };

	/**
	 * Case-insensitive substring match, so a type such as "SYSTEM TABLE" is excluded by "system".
	 */
	private static boolean includeType(String type) {
		type = type.toLowerCase();
		for (String excludedType : excludedTypes) {
			if (type.contains(excludedType)) {
				return false;
			}
		}
		return true;
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		// The session must already hold "dBconnectionProperties"; it is written to below without a
		// null check.
		Properties dBconnectionProperties = (Properties) request.getSession()
				.getAttribute("dBconnectionProperties");

		// 'Report' or save these errors
		ActionErrors errors = new ActionErrors();
		AutoConnectionForm autoConnectionForm = (AutoConnectionForm) form;
		// Check if Form is directly called by the struts UI
		String connection = (request.getParameter("miconnectionKey") != null) ? request
				.getParameter("miconnectionKey") : autoConnectionForm
				.getMiConnectionKey();
		String path = null;

		List list = null;

		// Get My current MiConnections
		Properties properties = null;

		try {
			// A null result for an unknown key makes selectAll throw, which ends on the failure
			// forward below.
			properties = MIConnectionsUtils.getMIConnectionsUtils()
					.getProperties(connection);
			if (properties != null) {
				// The "jdbc:mipool:" prefix is what makes getConnection use ConnectionFactory
				// rather than DriverManager.
				dBconnectionProperties.setProperty("url", "jdbc:mipool:"
						+ properties.getProperty("name"));
			}
		} catch (Exception e) {
			log.error("", e);

			errors.add("miConnectionKey", new ActionMessage(
					"error.com.obbelio.map.geobase.autoConnectionAction.miConnectionKey"));

			// Forward control to the failure page
			path = mapping
					.findForward("/map.geobase.AutoConnection.fail")
					.getPath();
			// A forward rather than a redirect, so the errors saved in the request reach the
			// failure page.
			ActionForward actionForward = new ActionForward(path, false);
			saveErrors(request, errors);
			request.setAttribute("errors", "yes");
			return actionForward;

		}
		try {
			// selectAll also stores driver, user and password in the session, and returns null
			// when no table is found.
			list = selectAll(properties, dBconnectionProperties, request);
		} catch (Exception e) {
			log.error("", e);

			errors.add("miConnectionKey", new ActionMessage(
					"error.com.obbelio.map.geobase.autoConnectionAction.miConnectionKey"));

			// Forward control to the failure page
			path = mapping
					.findForward("/map.geobase.AutoConnection.fail")
					.getPath();
			ActionForward actionForward = new ActionForward(path, false);
			saveErrors(request, errors);
			request.setAttribute("errors", "yes");
			return actionForward;
		}

		if (properties != null) {
			// Save the table list in the session
			request.getSession().setAttribute("dbTableNameList", list);

			// Must come after selectAll, which sets the "driver" property this filter reads.
			ConnectionUtil.setDbAccesTypeToSession(request.getSession(),
					dBconnectionProperties);

			request.getSession().setAttribute("dBconnectionProperties",
					dBconnectionProperties);
			path = mapping
					.findForward("/map.geobase.AutoConnection.success")
					.getPath();
			// A redirect on success; the table list and properties travel in the session, not the
			// request.
			return new ActionForward(path, true);
		}

		path = mapping
				.findForward("/map.geobase.AutoConnection.failure")
				.getPath();
		return new ActionForward(path, false);
	}

	/**
	 * Convenience method for getting the product version of the database for
	 * the given url
	 * 
	 * @param driver
	 *            the class name of the database driver
	 * @param jdbcUrl
	 *            the JDBC URL to connect
	 * @param properties
	 *            connection properties
	 * @return the database product version
	 * @exception Exception
	 */
	public static String getDatabaseProductVersion(String driver,
			String jdbcUrl, Properties properties) throws Exception {
		Connection sqlConnection = getConnection(driver, jdbcUrl, properties);
		try {
			return getDatabaseProductVersion(sqlConnection);
		} finally {
			sqlConnection.close();
		}
	}

	/**
	 * Convenience method for getting the product version from the connection
	 * meta data
	 * 
	 * @param sqlConnection
	 *            the connection
	 * @return the database product version
	 */
	public static String getDatabaseProductVersion(Connection sqlConnection)
			throws Exception {
		DatabaseMetaData dbmd = sqlConnection.getMetaData();
		return dbmd.getDatabaseProductVersion();
	}

	/**
	 * Convenience method for getting the database meta data for the given
	 * properties
	 * 
	 * @param driver
	 *            the class name of the database driver
	 * @param jdbcUrl
	 *            the JDBC URL to connect
	 * @param properties
	 *            connection properties
	 * @return the DatabaseMetaData
	 * @exception Exception
	 */
	public static DatabaseMetaData getDatabaseMetaData(String driver,
			String jdbcUrl, Properties properties) throws Exception {
		Connection sqlConnection = getConnection(driver, jdbcUrl, properties);
		return getDatabaseMetaData(sqlConnection);
	}

	/**
	 * Convenience method for getting the database meta data of the connection
	 * 
	 * @param sqlConnection
	 *            the connection
	 * @return the DatabaseMetaData
	 */
	public static DatabaseMetaData getDatabaseMetaData(Connection sqlConnection)
			throws Exception {
		return sqlConnection.getMetaData();
	}

	/**
	 * Gets the connection using the specified driver, url, and connection
	 * properties
	 * 
	 * @param driver
	 *            the database driver
	 * @param jdbcUrl
	 *            the JDBC URL to the database
	 * @param properties
	 *            the connection properties
	 * @return the connection
	 */
	public static Connection getConnection(String driver, String jdbcUrl,
			Properties properties) throws Exception {
		// Loads the driver class so it can register with DriverManager; throws if the class cannot
		// be found.
		Class.forName(driver);
		Connection sqlConnection = null;
		// Pool URLs go through ConnectionFactory; any other URL goes through DriverManager.
		if (jdbcUrl.startsWith("jdbc:mipool:")) {
			sqlConnection = ConnectionFactory.getConnection(jdbcUrl, properties);
		} else {
			sqlConnection = DriverManager.getConnection(jdbcUrl, properties);
		}
		return sqlConnection;
	}

	/**
	 * Finds all the tables for the given schema. If none are found, tries
	 * again with the schema in uppercase, and if that fails too, without a
	 * schema.
	 * 
	 * @param dbmd
	 *            the database meta data instance; should be valid connection
	 * @return Returns a list of strings containing the names of tables in the
	 *         user's schema
	 * @exception Exception
	 *                thrown if there is a problem getting the tables
	 */
	public static List getTables(DatabaseMetaData dbmd, String schema)
			throws Exception {
		// list collects table names; l collects the table types to ask for.
		List list = new LinkedList();
		List l = new LinkedList();
		// Types come from the driver, so each database's own type names are used.
		ResultSet rs = dbmd.getTableTypes();
		while (rs.next()) {
			String type = rs.getString(1);
			if (includeType(type)) {
				l.add(type);
			}
		}
		rs.close();
		// getTables takes the type filter as an array.
		String[] types = new String[l.size()];
		int i = 0;
		for (Iterator it = l.iterator(); it.hasNext(); i++) {
			String type = (String) it.next();
			if (type != null) {
				types[i] = type;
			}
		}
		// With a null schema, JDBC does not narrow the search by schema.
		rs = dbmd.getTables(null, schema, null, types);

		// addToList throws on an empty result, which drives the fallback: the schema as given,
		// then upper-cased (e.g. "scott" becomes "SCOTT"), then every schema.
		try {
			addToList(list, rs);
		} catch (Throwable t) {
			try {
				rs.close();
			} catch (Exception e) {
			}
			// Try uppercase in case that's what it is
			rs = dbmd.getTables(null, schema.toUpperCase(), null, types);
			try {
				addToList(list, rs);
			} // it's not there for this user, try for all
			catch (Exception e) {
				try {
					rs.close();
				} catch (Exception e1) {
				}
				// Last resort lists the tables of every schema; if this is empty too, an empty
				// list is returned.
				rs = dbmd.getTables(null, null, null, types);
				try {
					addToList(list, rs);
				} // if this one too fails, return EMPTY List
				catch (Exception ex) {

				}
			}
		} finally {
			// Closes the result set opened last; earlier ones are closed in the catch blocks.
			try {
				rs.close();
			} catch (Exception e) {
			}
		}

		return list;
	}

	/**
	 * Throws instead of returning a count so that an empty result set moves getTables on to its
	 * next attempt.
	 */
	private static void addToList(List l, ResultSet rs) throws Exception {
		if (rs.next()) {
			do {
				l.add(rs.getString("TABLE_NAME"));
			} while (rs.next());
		} else {
			throw new Exception("No tables");
		}
	}

	/**
	 * Saves driver, user, password and instance into prop and the session before connecting, so
	 * they are kept even if the connection fails. Returns null rather than an empty list when no
	 * table is found.
	 */
	public List selectAll(Properties connElements, Properties prop,
			HttpServletRequest request) throws Exception {
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		ResultSetMetaData rsmd = null;
		String driver = connElements.getProperty("driver");
		String user = connElements.getProperty("user");
		String password = connElements.getProperty("password");
		String instance = connElements.getProperty("instance");
		saveProperties(driver, user, password, null, instance, prop, request);
		List list = null;
		try
		{
			String jdbcUrl = "jdbc:mipool:" + connElements.getProperty("name");
			Properties empty = new Properties();
			// Only the pool name in the URL selects the connection; no properties are passed.
			connection = getConnection(driver, jdbcUrl, empty);
			
			DatabaseMetaData dbmd = connection.getMetaData();
			
			prop.setProperty("database.version", getDatabaseProductVersion(connection));
			
			// Populate table list drop-down; use an empty list if
			// SQLException
			try {
				// The database user name is the first schema searched.
				list = getTables(dbmd, user);
			} catch (SQLException e) {
				list = new ArrayList();
				log.error("Unable to populate available tables list", e);	
			}
			
			
		} finally {
			if (connection != null)
				connection.close();
			if (statement != null)
				statement.close();
			if (resultSet != null)
				resultSet.close();
		}
		// An empty list becomes null, which execute then stores in the session as is.
		if (list.size() < 1) {
			return null;
		}

		return list;
	}

	/**
	 * url is accepted but not stored. Properties rejects null values, so driver, user and password
	 * must be non-null.
	 */
	public void saveProperties(String driver, String user, String password,
			String url, String instance, Properties prop,
			HttpServletRequest request) {
		prop.setProperty("manConnection", "false");
		prop.setProperty("driver", driver);
		prop.setProperty("user", user);
		prop.setProperty("password", password);
		if (instance != null) {
			prop.setProperty("instance", instance);
		}

		// The same object is stored, so later changes to prop are seen through the session.
		request.getSession().setAttribute("dBconnectionProperties", prop);

	}

}

package com.obbelio.map.db.imprt.struts;

import com.obbelio.map.db.RootReference;
import com.obbelio.map.db.SharedTable;
import com.obbelio.map.db.imprt.CreateMIGTableCommand;
import com.obbelio.map.db.imprt.DataSource;
import com.obbelio.map.db.imprt.FillMIGTableCommand;
import com.obbelio.map.db.imprt.ImportDataException;
import com.obbelio.map.geobase.filedialog.GeobaseHandler;
import com.obbelio.map.loader.DataJDBCTabLoader;
import com.obbelio.map.log.Constants;
import com.obbelio.map.log.OperationLogger;
import com.obbelio.map.om.JDBCTable;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.security.Permissions;
import com.obbelio.map.tools.joindata.struts.GotoWizardPublishData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.Principal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action to publish data.
 */
public class SaveAs extends Action implements Constants {

	private static Log log = LogFactory.getLog(SaveAs.class);
	
	public static final String HSQL_DRIVER = "org.hsqldb.jdbcDriver";
	public static final String LAST_PUBLISHED_TABLE_SESSION_KEY =
		"last.published.table";
	public static final String ERROR_NO_FILE_NAME = "error.no_file_name";

	/**
	 * Publish a data on the server, using the file selected in the dataFileDialog.
	 */
	public ActionForward execute(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws ServletException {
		Principal caller =
			(Principal) request.getSession().getAttribute("user.principal");
		String error = "ok";
		HttpSession session = request.getSession();
		Exception exception = null;
		GeobaseHandler handler = null;
		try {
			String geobasePathname = "";
			String nativePathname = "";
			DataSource dataSource =
				(DataSource) session.getAttribute("dataSource");

			try {
				handler =
					(GeobaseHandler) session.getAttribute("dataFileDialog");

				// On cancel the session entries are removed and "error.publish_cancel" is thrown.
				// getForward matches that exact message to show Close.jsp instead of an error
				// page.
				if (handler.isCancelled()) {
					// unallocate the session variables
					cancelCleanSession(session);
					// create an exception
					throw new Exception("error.publish_cancel");
				}

				Collection collection = handler.getSelectedFiles();
				Iterator it = collection.iterator();
				
				if (!it.hasNext()) {
					throw new IOException(ERROR_NO_FILE_NAME);
				}
				
				String filename = (String) it.next();
				if (filename == null || filename.trim().length() == 0) {
					throw new IOException(ERROR_NO_FILE_NAME);
				}

				String parentGeobasePathname =
					handler.getNodeList().getPathname();

				geobasePathname =
					handler.getNodeList().getPathname() + "/" + filename;

				String parentNativePathname =
					RootReference.getAbsolutePathFromRootDependantPath(
						parentGeobasePathname,
						session);

				nativePathname =
					RootReference.getAbsolutePathFromRootDependantPath(
						geobasePathname,
						session);

				// The names are compared after canonical resolution, so a file name such as "../x"
				// or "a/b", whose target does not sit directly in the chosen folder, is rejected
				// before anything is written.
				if (!isDirectChild(parentNativePathname, nativePathname)) {
					throw new IOException("error.cannot_write_not_owner");
				}

				if (!SharedTable.checkPermission(parentNativePathname, caller, Permissions.OWNER)) {
					throw new IOException("error.cannot_write_not_owner");
				}

				// parse data file and create database
				dataSource.setTablePathname(geobasePathname);
				// Order matters: the database is built first, then the TAB file that points to it,
				// then the share entry for that TAB file. A failure in an earlier step skips the
				// later ones.
				createDatabase(dataSource, nativePathname);
				createTABFile(nativePathname, dataSource, caller);
				shareTable(nativePathname, caller);

				// remove the upload file from the session
				File file = (File) session.getAttribute("uploadFile");
				if (file != null) {
					session.removeAttribute("uploadFile");
				}
				
				// Set only after every publish step has succeeded.
				session.setAttribute(LAST_PUBLISHED_TABLE_SESSION_KEY, geobasePathname);
				
			} catch (java.io.IOException ex) {
				exception = ex;
			} catch (ImportDataException ex) {
				exception = ex;
			} catch (Exception ex) {
				exception = ex;
			} finally {
				// The data source's field typing is reset only on failure. Errors from that reset
				// are ignored, so the original exception is the one logged and forwarded.
				if (exception != null) {
					try {
						dataSource.initializeFieldType();
					} catch (Exception e) {
						// ignore
					}
				}
			}

			if (exception != null) {
				log.error("", exception);
			}
			log(
				request,
				caller,
				geobasePathname,
				nativePathname,
				exception != null ? "fail" : "ok");

		} catch (Exception ex) {
			// Only failures while logging reach this point. Failures of the publish itself were
			// caught above and end in a forward.
			throw new ServletException(ex);
		}

		return getForward(exception, request, handler);
	}

	/**
	 * Tells whether the given path names an entry located directly
	 * inside the given parent directory.
	 * @param parentPathname the parent directory pathname
	 * @param pathname the entry pathname
	 * @return true if the entry is directly inside the parent directory
	 * @throws IOException if a pathname cannot be resolved
	 */
	private static boolean isDirectChild(String parentPathname, String pathname)
		throws IOException {
		// Canonical forms drop "." and ".." segments. For "/r/p" and "/r/p/../q/t" the target's
		// parent is "/r/q", which is not "/r/p", so the result is false.
		File parentDir = new File(parentPathname).getCanonicalFile();
		File target = new File(pathname).getCanonicalFile();
		return parentDir.equals(target.getParentFile());
	}

	/**
	 * Return a local forward
	 * @param exception the exception in case of process failed.
	 * @param request object
	 * @return ActionForward
	 */
	ActionForward getForward(
		Exception exception,
		HttpServletRequest request,
		GeobaseHandler handler) {

		HttpSession session = request.getSession();

		String page = handler.getPage();

		// parse query string (without a frame it starts with '&')
		String[] parts = page.substring(page.indexOf('?') + 1).replaceFirst("^&", "").split("&|=");
		Map map = new HashMap();
		for (int i = 0; i < parts.length; i += 2) {
			map.put(parts[i], parts[i + 1]);
		}
		String frame = (String) map.get("frame");
		page = null;

		// select the page to show
		boolean haveFrame = frame != null && (!frame.equalsIgnoreCase("null"));
		if (haveFrame) {
			page = "/ui/custom/Wizard.jsp";
		} else {
			page = "/ui/base/db/importData/PublishDataService.jsp";
		}

		// check mapInstanceKey If the import data used a dataFileDialog based
		// on mapj instances this value is asigned to mapInstanceKey param,
		// otherwise the value is null
		String mapInstanceKey = request.getParameter("mapInstanceKey");

		String pageLocalized = getLocalizedPage(page, request);

		// select the forward
		String errorMessage = null;
		String content = "/ui/base/db/importData/UploadProcessResume.jsp";
		// The content page follows the outcome: success shows the resume and cancel closes. An
		// IOException returns to the file choice, an ImportDataException to the field list, and
		// anything else to the upload step.
		if (exception != null) {

			errorMessage = exception.getMessage();

			// is a normal cancel
			if (errorMessage != null
				&& errorMessage.equalsIgnoreCase("error.publish_cancel")) {
				content = "/ui/base/db/importData/Close.jsp";
			} else if (exception instanceof IOException) {
				// the same page for any io problem
				content = "/ui/base/db/importData/SaveAs.jspf";
			} else if (exception instanceof ImportDataException) {
				// the wizard resume for import operation
				content = "/ui/base/db/importData/DataFileFieldList.jsp";
			} else {
				// the operation do a excption return to first wizard page
				content = "/ui/base/db/importData/DataFileUpload.jsp";
			}
		}

		String contentLocalized = content;

		String uri =
			pageLocalized
				+ "?"
				+ "frame="
				+ frame
				+ (mapInstanceKey == null
					? "" : "&mapInstanceKey=" + mapInstanceKey)
				+ (haveFrame
					? "&incl=" + contentLocalized : "&center=" + contentLocalized)
				+ (errorMessage != null ? "&errorMessage=" + encodeParam(errorMessage) : "");

		// This is a redirect, so the error message key travels as a query parameter, not as a
		// request attribute.
		return new ActionForward(uri, true);
	}

	/**
	 * Encodes a value for use as a query parameter.
	 * @param value the raw value
	 * @return the encoded value
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Return the localized version of a page.
	 * @param page the page path
	 * @param request the current request
	 * @return the localized page path
	 */
	String getLocalizedPage(String page, HttpServletRequest request) {
		return GotoWizardPublishData.getLocalizedPage(
			getServlet(),
			page,
			request);
	}

	/**
	 * Creates a TAB file describing a native database.
	 * @param pathname TAB file pathname and database pathname.
	 * @param dataSource contains the table fields to create database on TAB file
	 * @param caller
	 * @throws Exception
	 */
	private void createTABFile(
		String pathname,
		DataSource dataSource,
		Principal caller)
		throws Exception {

		PersistentTable table = new JDBCTable();
		table.getMetadata().add("\\KOREM\\JDBC\\Driver", HSQL_DRIVER);
		// This URL must match the one built in createAndFillMIGTable. For pathname "/d/sales" both
		// point at "/d/sales__hsqldb", so the TAB file opens the database that was just filled.
		table.getMetadata().add(
			"\\KOREM\\JDBC\\URL",
			"jdbc:hsqldb:" + pathname + "__hsqldb;shutdown=true");
		table.getMetadata().add("\\KOREM\\JDBC\\Table", "data");
		table.getMetadata().add(
			"\\KOREM\\JDBC\\Loader",
			DataJDBCTabLoader.class.getName());
		File file = new File(pathname + ".TAB");
		table.setFile(file);
		table.write();
	}

	/**
	 * Shares the table.
	 * @param pathname The TAB file pathname.
	 * @param caller
	 * @throws Exception
	 */
	private void shareTable(String pathname, Principal caller)
		throws Exception {

		// An existing share for the TAB file is kept as it is, so publishing again under the same
		// name keeps that share.
		if (SharedTable.get(pathname + ".TAB") == null) {
			SharedTable share = new SharedTable(pathname + ".TAB");
			share.create(caller);
		}
	}

	// Log operation.
	private void log(
		HttpServletRequest request,
		Principal caller,
		String pathname,
		String databaseTable,
		String error) {
		OperationLogger operationLogger = OperationLogger.getLogger();
		Map map = new TreeMap();
		map.put("TABFile", pathname);
		// Only the TAB pathname is recorded. The outcome is "yes" when error is exactly "ok",
		// otherwise "no".
		operationLogger.log(
			"PublishData",
			caller,
			"ok".equals(error) ? "yes" : "no",
			request,
			map);

	}

	/**
	 * Remove session variables after cancel
	 * @param session the sessio where locate attributes
	 */

	private void cancelCleanSession(HttpSession session) {
		session.removeAttribute("dataSource");
		session.removeAttribute("dataFileDialog");
		session.removeAttribute("uploadFile");
	}

	/**
	 * Creates a native database table, from the given data source.
	 */
	private void createDatabase(DataSource dataSource, String pathname)
		throws Exception {
		// Only the HSQL properties file is removed. For "/d/sales" that is
		// "/d/sales__hsqldb.properties".
		deleteExistingDB(pathname + "__hsqldb");
		createAndFillMIGTable(dataSource, pathname);
	}

	/**
	 * Deletes the existing database, if any.
	 * @param pathname HSQL database pathname.
	 */
	private void deleteExistingDB(String pathname) {
		File propertyFile = new File(pathname + ".properties");
		if (propertyFile.exists()) {
			propertyFile.delete();
		}
	}

	/**
	 * Creates and fills the MIG table.
	 */
	private void createAndFillMIGTable(
		DataSource dataSource,
		String pathname)
		throws Exception {

		Class.forName(HSQL_DRIVER);
		Connection db =
			DriverManager.getConnection(
				"jdbc:hsqldb:"
					+ pathname
					+ "__hsqldb;shutdown=true");
		try {
			CreateMIGTableCommand createCmd = new CreateMIGTableCommand();
			createCmd.setDataSource(dataSource);
			createCmd.setConnection(db);
			createCmd.execute();

			FillMIGTableCommand fillCmd = new FillMIGTableCommand();
			fillCmd.setDataSource(dataSource);
			fillCmd.setConnection(db);
			fillCmd.execute();
		} finally {
			db.close();
		}
	}

	/**
	 * create the database properties file to store hsql data
	 * @param inPathname
	 * @throws Exception
	 */
	public static void createDatabaseProperties(String inPathname)
		throws Exception {

		// For inPathname "/d/sales", the database is "/d/sales__hsqldb" and name is
		// "sales__hsqldb", so indexPath becomes "./sales__hsqldb/indexes".
		String pathname = inPathname + "__hsqldb";

		// create database dir
		new File(pathname).mkdir();
		// Splits on both '\' and '/' so the last segment is found with either separator style.
		String[] parts = pathname.split("\\\\|/");
		String name = parts[parts.length - 1];

		File file = new File(pathname + ".properties");
		// An existing properties file aborts with "file_exist" before the template is read, so
		// that file is never overwritten.
		if (file.exists()) {
			throw new Exception("file_exist");
		}

		URL url = SaveAs.class.getClassLoader().getResource("com/obbelio/map/session/admin.properties");
		InputStream is = url.openStream();
		Properties props = new Properties();

		try {
			// A template that fails to load is only logged. The path entries below are still
			// written and stored.
			props.load(is);
		} catch (Exception e) {
			log.error("", e);
		} finally {
			is.close();
		}

		props.put("indexPath", "./" + name + "/indexes");
		props.put("systemPath", "./" + name + "/system");
		props.put("tablePath", "./" + name + "/tables");
		props.put("tmpPath", "./" + name + "/tmp");
		props.put("traceFile", pathname + "/trace.log");

		FileOutputStream fos = new FileOutputStream(file);

		try {
			props.store(fos, " Published data file " + pathname);
		} finally {
			fos.close();
		}
	}
}

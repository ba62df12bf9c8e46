/*
 * Serves the publishing client's HTTP commands. Each processXxxCommand method reads request
 * parameters or a UTF-8 body of key=value lines, runs a command object or a file check, and
 * replies either by forwarding to a JSP or by writing key=value lines through respondOk. For
 * uploads, processRetrieveFilesTransferParametersCommand creates a folder under publisherTemp in
 * the container temp directory and returns it as remoteDir. processFilesExistCommand reports name
 * clashes, processUpdateResumeCommand accepts only a remoteDir inside publisherTemp, and
 * processAbortTransferCommand hands that folder to AbortTransferCommand. Publishing actions also
 * write an audit record to the "operations" log4j logger.
 */
package com.obbelio.map.publisher.server;

import com.obbelio.map.edit.UseSharedTableEditorCommand;
import com.obbelio.map.log.Constants;
import com.obbelio.map.om.ColumnDefinition;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.servlets.AbstractCommandDispatcher;
import com.obbelio.servlets.LocaleUtil;
import com.obbelio.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLEncoder;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

public class CommandDispatcher extends AbstractCommandDispatcher implements Constants {

	/**
	 * Diagnostic logger for this class; audit records go to log4jLogger instead.
	 */
	private static Log log = LogFactory.getLog(CommandDispatcher.class);

	/**
	 * Named "operations" logger that receives only the XML-like audit records built in
	 * processUpdateResumeCommand.
	 */
	private Logger log4jLogger = Logger.getLogger("operations");

	//	-------------------------------------------------------------------------
	/**
	 * Execute les commandes
	 * <br>
	 * Appelle la methode execute de la super classe <br>
	 * (AbstractCommandDispatcher).
	 * @throws ServletException
	 */
	//	-------------------------------------------------------------------------
	public void execute() throws ServletException, IOException {
		// IOException and ServletException pass through unchanged; any other Throwable from the
		// superclass dispatch, Errors included, is wrapped so callers only see the declared
		// exception types.
		try {
			log.info("PublisherCommandDispatcher.execute");
			super.execute();
		} catch (IOException e) {
			throw e;
		} catch (ServletException e) {
			throw e;
		} catch (Throwable e) {
			throw new ServletException("PublisherCommandDispatcher.execute", e);
		}

	}
	//	:~ PublisherCommandDispatcher::execute ()

	//	-------------------------------------------------------------------------
	/**
	 * Teste si la CommandDispatcher est prête à l'exécution.
	 * <br>
	 * Here is always ready.
	 * @return boolean
	 */
	//	-------------------------------------------------------------------------
	public boolean isReadyToCallExecute() {
		// Returning true means dispatch never waits on any setup step.
		return true;
	}
	//	:~ PublisherCommandDispatcher::isReadyToCallExecute ()

	//	-------------------------------------------------------------------------
	/**
	 * Méthode reset.
	 */
	//	-------------------------------------------------------------------------
	public void reset() {
	}
	//	:~ PublisherCommandDispatcher::reset ()

	//	-------------------------------------------------------------------------
	/**
	 * @param page The page
	 * @return the localized page for the preferred locale of the session.
	 */
	//	-------------------------------------------------------------------------
	public String getLocalizedPage(String page) {
		// The locale comes from the session attribute preferredLocale and is handed to
		// LocaleUtil.find along with the real file path of the context root.
		Locale locale = (Locale) getRequest().getSession().getAttribute("preferredLocale");
		String contextPath = getServlet().getServletContext().getRealPath("/");
		return LocaleUtil.find(locale, contextPath, page);
	}

	//	-------------------------------------------------------------------------
	/**
	 * Affiche les tables partageables.
	 */
	//	-------------------------------------------------------------------------
	public void processInfoSharedTablesCommand() throws Exception {
		//		-------------------------------------------------------------------------
		//		Traite la commande : ShowSharedTables
		//		-------------------------------------------------------------------------
		try {
			// Reads labelColumn0_name/_type, labelColumn1_name/_type and so on, stopping at the
			// first missing or empty name, so a gap ends the list: names for 0, 1 and 3 give two
			// definitions. The type may be null and is passed as it is.
			String fieldName = null, fieldType = null;
			Vector columnDefinitions = new Vector();
			for (int i = 0;; i++) {
				fieldName = getRequest().getParameter("labelColumn" + i + "_name");
				fieldType = getRequest().getParameter("labelColumn" + i + "_type");
				if (fieldName == null || fieldName.equals(""))
					break;
				columnDefinitions.addElement(new ColumnDefinition(fieldName, fieldType, false));
			}
			// The command setters take arrays, so the Vector is copied into one of exactly its
			// size.
			ColumnDefinition[] labelSources = new ColumnDefinition[columnDefinitions.size()];
			columnDefinitions.copyInto(labelSources);

			// A fresh Vector keeps the label columns out of the thematic list, which follows the
			// same naming scheme with the thematicColumn prefix.
			columnDefinitions = new Vector();
			for (int i = 0;; i++) {
				fieldName = getRequest().getParameter("thematicColumn" + i + "_name");
				fieldType = getRequest().getParameter("thematicColumn" + i + "_type");
				if (fieldName == null || fieldName.equals(""))
					break;
				columnDefinitions.addElement(new ColumnDefinition(fieldName, fieldType, false));
			}
			ColumnDefinition[] thematicSources = new ColumnDefinition[columnDefinitions.size()];
			columnDefinitions.copyInto(thematicSources);

			// ask for the shared tables
			UseSharedTableEditorCommand cmd = new UseSharedTableEditorCommand();
			cmd.setLabelColumns(labelSources);
			cmd.setThematicColumns(thematicSources);

			// The caller identity is read from the session attribute user.principal.
			cmd.setPrincipal(
				(Principal) getRequest().getSession().getAttribute("user.principal"));

			cmd.execute();

			// The executed command is stored under its class name so Publisher.jsp can read its
			// results.
			getRequest().setAttribute("UseSharedTableEditorCommand", cmd);
			forward("/ui/base/publisher/Publisher.jsp");

		} catch (Exception e) {
			// On failure the same JSP is shown in error mode (publisherPage=PublisherError,
			// errorName=ShowSharedTables); the exception is logged after forwarding and not
			// rethrown.
			getRequest().setAttribute("publisherPage", "PublisherError");
			getRequest().setAttribute("errorName", "ShowSharedTables");
			forward("/ui/base/publisher/Publisher.jsp");
			log.error("", e);
		}
	}
	//	:~ PublisherCommandDispatcher::processInfoSharedTablesCommand ()

	//	-------------------------------------------------------------------------
	/**
	 * Met à jour le projet.
	 */
	//	-------------------------------------------------------------------------
	public void processWorkspaceUpdateInfoCommand() throws Exception {

		log.info("processWorkspaceUpdateInfoCommand:" + getRequest().getParameter("workspaceKey"));
		// Exceptions from the command propagate to execute, which wraps them; on success the
		// properties it produced are sent back as key=value lines.
		WorkspaceUpdateInfoCommand cmd = new WorkspaceUpdateInfoCommand();
		cmd.setWorkspaceKey(getRequest().getParameter("workspaceKey"));
		cmd.execute();
		Properties properties = cmd.getProperties();
		respondOk(properties);
	}
	//	-------------------------------------------------------------------------
	/**
	 * Faire un ping pour savoir si le service est disponible ou pas.
	 */
	//	-------------------------------------------------------------------------
	public void processPingCommand() throws Exception {

		// Fixed reply success=true, so any successful reply means the service is reachable.
		Properties properties = new Properties();
		properties.setProperty("success", "true");
		respondOk(properties);
	}

	//	-------------------------------------------------------------------------
	/**
	 * Retourner la directory pour transférer le fichier publié
	 */
	//	-------------------------------------------------------------------------
	public void processRetrieveFilesTransferParametersCommand() throws Exception {
		try {

			log.info("processRetrieveFilesTransferParametersCommand()");

			// javax.servlet.context.tempdir is the standard servlet-context attribute holding the
			// container's temporary directory for this web application.
			File file =
				(File) getServlet().getServletContext().getAttribute("javax.servlet.context.tempdir");
			File dir = new File(file, "publisherTemp");
			// mkdir creates only the last level, and its result is not checked.
			if (!dir.exists())
				dir.mkdir();
			Properties properties = new Properties();
			// The folder is named after the session id; if it exists, id+"0", id+"1" and so on are
			// tried: when "S" and "S0" exist, "S1" is used.
			File tmpDir = new File(dir, getRequest().getSession().getId());
			for (int i = 0; tmpDir.exists(); i++)
				tmpDir = new File(dir, getRequest().getSession().getId() + i);
			// The mkdir result is only logged; remoteDir is returned either way.
			boolean a = tmpDir.mkdir();
			log.info("PublisherCommandDispatcher.processRetrieveFilesTransferParametersCommand() dir = "
					+ tmpDir
					+ " ; "
					+ a);
			// The reply is the single line remoteDir=<path>, the value later commands send back.
			properties.setProperty("remoteDir", tmpDir.toString());
			respondOk(properties);

		} catch (Exception e) {
			// Errors are only logged, so the client then gets no body.
			log.error("", e);
		}
	}

	//	-------------------------------------------------------------------------
	/**
	 * Verifier si les fichiers existent
	 */
	//	-------------------------------------------------------------------------
	public void processFilesExistCommand() throws Exception {
		try {

			BufferedReader br = null;
			Properties properties = new Properties();
			try {

				// Each UTF-8 body line is split at its first '=' with both sides trimmed; lines
				// without '=' are skipped, and a repeated key keeps its last value. For example,
				// "filename0 = a.shp" gives key filename0 and value a.shp.
				br = new BufferedReader(new InputStreamReader(getRequest().getInputStream(), "utf-8"));
				String line = null;
				while ((line = br.readLine()) != null) {
					int index = line.indexOf("=");
					if (index != -1)
						properties.put(line.substring(0, index).trim(), line.substring(index + 1).trim());
				}
			} finally {
				br.close();
			}

			String folderName = properties.getProperty("folder");
			File folder = new File(folderName);

			Properties filesExist = new Properties();
			// i walks filename0, filename1 and so on up to the first missing key, while j counts
			// only clashes, so output keys are dense: if filename0 and filename2 exist but
			// filename1 does not, the reply holds conflict0 and conflict1. When nothing clashes
			// the reply is empty.
			for (int i = 0, j = 0;; i++) {
				String filename = properties.getProperty("filename" + i);
				log.info("processFilesExistcommand() filename" + i + "=" + filename);
				if (filename == null)
					break;
				if (new File(folder, filename).exists()) {
					filesExist.setProperty("conflict" + (j++), filename);
				}
			}
			respondOk(filesExist);

		} catch (Exception e) {
			// Errors are only logged, with no reply written.
			log.error("", e);
		}
	}

	//	-------------------------------------------------------------------------
	/**
	 * Execute l'action demandee (à savoir -> resume supprime...)
	 * <br>
	 * Appelle la classe UpdateResumeCommand.
	 * Si la variable action vaut SimplePublish, une réponse vide est renvoyée,
	 * sinon renvoie l'URL de ProjectService.jsp avec comme parametre workspaceKey du nouveau projet.
	 */
	//	-------------------------------------------------------------------------
	public void processUpdateResumeCommand() throws Exception {
		try {
			Principal principal =
				(Principal) getRequest().getSession().getAttribute("user.principal");

			//parse full HTTP request
			BufferedReader br = null;
			Properties properties = new Properties();
			try {

				// Same key=value body parsing as processFilesExistCommand; the whole parsed set
				// goes to UpdateResumeCommand.
				br = new BufferedReader(new InputStreamReader(getRequest().getInputStream(), "utf-8"));
				String line = null;
				while ((line = br.readLine()) != null) {
					int index = line.indexOf("=");
					if (index != -1)
						properties.put(line.substring(0, index).trim(), line.substring(index + 1).trim());
				}
			} finally {
				br.close();
			}
			// remoteDir must lie inside publisherTemp as judged by
			// UpdateFileReceiverHandler.isInside; otherwise the IOException is caught below and
			// answered with the resume error. A missing remoteDir makes new File(null) throw
			// NullPointerException, which ends in the same error reply.
			if (!UpdateFileReceiverHandler.isInside(new File((File) getServlet().getServletContext().getAttribute("javax.servlet.context.tempdir"), "publisherTemp"), new File(properties.getProperty("remoteDir"))))
				throw new IOException("invalid remote directory " + properties.getProperty("remoteDir"));

			// send command
			UpdateResumeCommand cmd = new UpdateResumeCommand();
			// The command gets the session locale, the caller and every parsed body property.
			cmd.setLocale((Locale) getRequest().getSession().getAttribute("preferredLocale"));
			cmd.setPrincipal(principal);
			cmd.setProperties(properties);
			cmd.execute();
			// SimplePublish gets an empty 200 reply, written before the audit record, and the
			// record names the published table.
			if (cmd.getAction().equals("SimplePublish")) {
				properties = new Properties();
				respondOk(properties);

				// Missing headers or remote user appear as the text "null" through string
				// concatenation.
				String s =
					"<Desc>PublishGeobaseTable</Desc>"
						+ "<Info>TABLE "
						+ cmd.getGeobaseTableName()
						+ "</Info>"
						+ "<Caller>"
						+ principal.getName()
						+ "</Caller>"
						+ "<RemoteAddress>"
						+ getRequest().getRemoteAddr()
						+ "</RemoteAddress>"
						+ "<RemoteUser>"
						+ getRequest().getRemoteUser()
						+ "</RemoteUser>"
						+ "<HostName>"
						+ getRequest().getHeader("HOST")
						+ "</HostName>"
						+ "<Referer>"
						+ getRequest().getHeader("REFERER")
						+ "</Referer>";

				log4jLogger.info(s);

			} else {
				// Every other action yields a workspace key, which is returned with a URL of the
				// project service page.
				String finalWorkspaceKey = cmd.getFinalWorkspaceKey();

				// The base URL is rebuilt from the request scheme, the Host header and the context
				// path, so it reflects the address the client used.
				String baseURL =
					getRequest().getScheme()
						+ "://"
						+ getRequest().getHeader("HOST")
						+ getRequest().getContextPath();
				// A malformed result throws MalformedURLException, which the Throwable handler
				// turns into the resume error.
				URL servletURL =
					new URL(
						baseURL + "/ui/base/pub/edit/ProjectService.jsp?workspaceKey=" + finalWorkspaceKey);

				Properties sendProperties = new Properties();
				sendProperties.setProperty("servletURL", servletURL.toString());
				
				sendProperties.setProperty("finalWorkspaceKey", finalWorkspaceKey);

				// Desc is the action name followed by "Workspace"; Project shows the key after
				// StringUtil.decode, while the reply keeps it as received.
				String s =
					"<Desc>"
						+ cmd.getAction()
						+ "Workspace"
						+ "</Desc>"
						+ "<Project>"
						+ StringUtil.decode(finalWorkspaceKey)
						+ "</Project>"
						+ "<Caller>"
						+ principal.getName()
						+ "</Caller>"
						+ "<RemoteAddress>"
						+ getRequest().getRemoteAddr()
						+ "</RemoteAddress>"
						+ "<RemoteUser>"
						+ getRequest().getRemoteUser()
						+ "</RemoteUser>"
						+ "<HostName>"
						+ getRequest().getHeader("HOST")
						+ "</HostName>"
						+ "<Referer>"
						+ getRequest().getHeader("REFERER")
						+ "</Referer>";

				log4jLogger.info(s);
				// In this branch the reply is written after the audit record, unlike
				// SimplePublish.
				respondOk(sendProperties);

			}

		} //	:~ try
		catch (Throwable e) {
			// Any failure, Errors included, is logged and answered with error.message=resume.
			log.error("", e);
			respondErrors("resume");
		}

	}
	//	:~ PublisherCommandDispatcher::processUpdateResumeCommand ()

	//	-------------------------------------------------------------------------
	/**
	 * Made to abort an applet's file transfers.
	 * <br> @params remoteDir -- directory name used when uploading files.
	 */
	//	-------------------------------------------------------------------------
	public void processAbortTransferCommand() throws Exception {
		//////// get parameters from the request
		String dir = getRequest().getParameter("remoteDir");

		// AbortTransferCommand gets the client-supplied remoteDir and the publisherTemp root;
		// success=true is sent whenever execute returns, and its exceptions propagate.
		AbortTransferCommand cmd = new AbortTransferCommand();
		cmd.setRemoteDir(dir);
		cmd.setTransferDir(new File((File) getServlet().getServletContext().getAttribute("javax.servlet.context.tempdir"), "publisherTemp"));
		cmd.execute();

		Properties properties = new Properties();
		properties.setProperty("success", "true");
		respondOk(properties);
	}
	//	:~ PublisherCommandDispatcher::processAbortTransferCommand ()

	//	-------------------------------------------------------------------------
	/**
	 Convert from other charsets to UTF8.
	 Read input stream with charset = String from request header.
	 Write it to output with UTF8 charset.
	 */
	//	-------------------------------------------------------------------------
	public void processConvertToUnicodeCommand() throws Exception {
		// The writer encodes with the charset declared here, while the request body is decoded
		// with the charset named in the "charset" request header.
		getResponse().setContentType("text/plain;charset=UTF8");
		PrintWriter pw = getResponse().getWriter();
		try {
			String charset = getRequest().getHeader("charset");
			BufferedReader br =
				new BufferedReader(new InputStreamReader(getRequest().getInputStream(), charset));
			String s;
			// println rewrites each line ending as the platform line separator.
			while ((s = br.readLine()) != null)
				pw.println(s);
			pw.flush();
		} catch (Throwable e) {
			// Errors are only logged; lines already written stay in the reply.
			log.error("", e);
		} finally {
			// Both the request input and the writer are closed whatever happened.
			getRequest().getInputStream().close();
			pw.close();
		}

	}
	//	:~ processConvertToUnicodeCommand ()

	//	-------------------------------------------------------------------------
	/**
	 Responds to request with key = value pairs
	 */
	//	-------------------------------------------------------------------------
	public void respondOk(Properties properties) throws IOException {

		// Every entry is written as name=value followed by CRLF in UTF-8, in the Properties
		// enumeration order, which is hash order, not insertion order. No content type is set, and
		// since the output stream is used here, getWriter must not have been called on this
		// response.
		getResponse().setStatus(HttpServletResponse.SC_OK);
		OutputStreamWriter osw =
			new OutputStreamWriter(getResponse().getOutputStream(), "utf-8");
		try {
			for (Enumeration en = properties.keys(); en.hasMoreElements();) {
				String name = (String) en.nextElement();
				osw.write(name + "=" + properties.getProperty(name) + "\r\n");
			}
		} finally {
			// Closing flushes the buffered characters and ends the reply.
			osw.close();
		}
	}
	//	:~ PublisherCommandDispatcher::respondOk (Properties properties)

	//	-------------------------------------------------------------------------
	/**
	 * Renvoi un message d'erreur
	 * @param message The message
	 */
	//	-------------------------------------------------------------------------
	private void respondErrors(String message) throws IOException {
		Writer w = null;
		// Errors still use status 200, so clients must look for the error.message key. This uses
		// getWriter, which the servlet API rejects with IllegalStateException if respondOk already
		// took the output stream; close failures are ignored.
		getResponse().setStatus(HttpServletResponse.SC_OK);
		getResponse().setContentType("text/plain");
		try {
			w = getResponse().getWriter();
			w.write("error.message" + "=" + message);
			w.write("\r\n");
		} finally {
			if (w != null) {
				try {
					w.close();
				} catch (Exception e) {
					// Nothing to do
				}
			}
		}
	}
	//	:~ PublisherCommandDispatcher::respondErrors (String message)

	//	-------------------------------------------------------------------------
	/**
	 * Set Workspace Title
	 */
	//	-------------------------------------------------------------------------
	public void processSetWorkspaceTitleCommand() throws Exception {
		// The title is changed and saved only when the title parameter is present and non-empty;
		// End.jsp is shown in either case.
		Workspace w = ServerWorkspaceFactory.get(getRequest().getParameter("workspaceKey"));

		if (getRequest().getParameter("title") != null
			&& !getRequest().getParameter("title").equals("")) {
			w.setTitle(getRequest().getParameter("title"));
			w.saveProperties();
		}
		forward("/ui/base/publisher/End.jsp");
	}
	//	:~ PublisherCommandDispatcher::processSetWorkspaceTitleCommand ()

	/**
	 * Redirects to the index page framing the project service and the project tree.
	 */
	public void processShowFrameSetCommand() throws Exception {

		// Each inner URL carries workspaceKey as received and is then URL-encoded as a whole, so
		// its own '?' and '=' survive as index.jsp parameter values: "?workspaceKey=k" becomes
		// "%3FworkspaceKey%3Dk".
		String baseURL = getRequest().getScheme()+"://"+getRequest().getHeader("HOST")+getRequest().getContextPath();
		String urlMain = baseURL+"/ui/base/pub/edit/ProjectService.jsp?workspaceKey="+getRequest().getParameter("workspaceKey");
		String urlTree = baseURL+"/ui/base/pub/pnstree/Tree.jsp?workspaceKey="+getRequest().getParameter("workspaceKey");
		
		getResponse().sendRedirect(baseURL+"/index.jsp?pnsMain="+URLEncoder.encode(urlMain, "utf-8")+"&pnsTree="+URLEncoder.encode(urlTree, "utf-8"));
		
	}
}

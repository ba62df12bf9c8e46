/*
 * Serves two download commands that both end by streaming a zip archive into the HTTP response: a
 * whole workspace named by the encoded workspaceKey parameter, or a single table node resolved
 * from the root and path parameters. Each checks the session's user.principal for a download
 * permission before any file work, then builds or reuses the archive and hands it to
 * outputZipToStream. Each outcome is recorded on the operations logger as a string of
 * tag-delimited fields such as Desc, Caller, RemoteAddress and Referer.
 */
package com.obbelio.map.get.server;

import com.obbelio.acl.PermissionImpl;
import com.obbelio.map.db.Project;
import com.obbelio.map.db.RootReference;
import com.obbelio.map.db.SharedTable;
import com.obbelio.map.geobase.node.Node;
import com.obbelio.map.geobase.node.NodeFactory;
import com.obbelio.map.geobase.node.TableNode;
import com.obbelio.map.log.Constants;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.security.Permissions;
import com.obbelio.servlets.AbstractCommandDispatcher;
import com.obbelio.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axis.encoding.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

public class CommandDispatcher extends AbstractCommandDispatcher implements
		Constants {

	private static Log log = LogFactory.getLog(CommandDispatcher.class);
	/**
	 * Audit entries go to this logger named operations, apart from the class logger used for
	 * diagnostics.
	 */
	private Logger log4jLogger = Logger.getLogger("operations");

	public void reset() {

	}

	/**
	 * Copies in 100 KB chunks until read returns -1; the input is closed in finally even if a
	 * write fails, while os stays open for its owner, here the servlet response.
	 */
	private void writeFile(OutputStream os, File file) throws IOException {
		final int BUFFER_SIZE = 100 * 1024;
		byte[] buf = new byte[BUFFER_SIZE];
		InputStream in = null;
		in = new FileInputStream(file);
		int len;
		try {
			while ((len = in.read(buf)) != -1) {
				os.write(buf, 0, len);
			}
		} finally {
			in.close();
		}
	}

	public void processDownloadWorkspaceCommand() throws Exception {
		sendWorkspace();
	}

	/**
	 * Setup the response to send the user a zip file of the requested
	 * workspace
	 */
	private void sendWorkspace() throws Exception {

		String workspaceKey = getRequest().getParameter("workspaceKey");
		
		// The key arrives encoded, so it is decoded for the permission lookup; without DOWNLOAD
		// the request fails before any zipping or logging.
		if (!Project.checkPermission((Principal)getRequest().getSession().getAttribute("user.principal"), Permissions.DOWNLOAD, StringUtil.decode(workspaceKey))) {
			throw new RuntimeException("Forbidden");
		}	

		// zip the workspace and send it to the stream.
		log.info("sendWorkspace.workspaceKey=" + workspaceKey);

		Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);
		// WorkspaceZipper.run is called directly rather than through start, so zipping, or waiting
		// on another zipper's busy marker, finishes on this request thread before this same file
		// is streamed.
		File fileZipped = workspace.getZipFile();

		// Run zipping if needed
		new WorkspaceZipper(workspaceKey).run();

		// Send the zip file to the stream for the user to download
		outputZipToStream(fileZipped);

		// This entry is written only after the archive has been fully streamed; an exception
		// earlier leaves no log line for the download.
		String sLog4jLogEntry = "<Desc>DownloadWorkspace</Desc><Caller>"
				+ ((Principal) getRequest().getSession().getAttribute(
						"user.principal")).getName() + "</Caller>"
				+ "<Project>" + StringUtil.decode(workspaceKey) + "</Project>"
				+ "<RemoteAddress>" + getRequest().getRemoteAddr()
				+ "</RemoteAddress>" + "<RemoteUser>"
				+ getRequest().getRemoteUser() + "</RemoteUser>"
				+ "<HostName>" + getRequest().getHeader("HOST")
				+ "</HostName>" + "<Referer>"
				+ getRequest().getHeader("REFERER") + "</Referer>";

		log4jLogger.info(sLog4jLogEntry);
	}

	public void processDownloadNodeCommand() throws Exception {

		Principal p = (Principal) getRequest().getSession().getAttribute(
				"user.principal");

		// root and path are combined into an absolute filesystem path, and the node built from it
		// decides by its type whether a download is allowed.
		String filepath = RootReference.getAbsolutePath(getRequest()
				.getParameter("root"), getRequest().getParameter("path"));
		File file = new File(filepath);
		Node node = new NodeFactory().getNode(file.getPath());

		// Only table nodes can be downloaded; anything else is logged with Successfully no and
		// Error Invalid Download, then the request fails.
		if (!(node instanceof TableNode)) {
			String sLog4jLogEntry = "<Desc>DownloadGeobaseTable</Desc><Caller>"
					+ ((Principal) getRequest().getSession().getAttribute(
							"user.principal")).getName() + "</Caller>"
					+ "<Info>" + "TABLE " + file.getCanonicalPath()
					+ "</Info>" + "<Successfully>" + "no"
					+ "</Successfully>" + "<Error>" + "Invalid Download"
					+ "</Error>" + "<RemoteAddress>"
					+ getRequest().getRemoteAddr() + "</RemoteAddress>"
					+ "<RemoteUser>" + getRequest().getRemoteUser()
					+ "</RemoteUser>" + "<HostName>"
					+ getRequest().getHeader("HOST") + "</HostName>"
					+ "<Referer>" + getRequest().getHeader("REFERER")
					+ "</Referer>";

			log4jLogger.info(sLog4jLogEntry);
			throw new RuntimeException("Invalid Download");
		}

		// Permission is checked against the node's own path; a refusal is logged with Error
		// Forbidden.
		if (!SharedTable.checkPermission(node.getPath(), p,
				new PermissionImpl("download"))) {
			String sLog4jLogEntry = "<Desc>DownloadGeobaseTable</Desc><Caller>"
					+ ((Principal) getRequest().getSession().getAttribute(
							"user.principal")).getName() + "</Caller>"
					+ "<Info>" + "TABLE " + file.getCanonicalPath()
					+ "</Info>" + "<Successfully>" + "no"
					+ "</Successfully>" + "<Error>" + "Forbidden"
					+ "</Error>" + "<RemoteAddress>"
					+ getRequest().getRemoteAddr() + "</RemoteAddress>"
					+ "<RemoteUser>" + getRequest().getRemoteUser()
					+ "</RemoteUser>" + "<HostName>"
					+ getRequest().getHeader("HOST") + "</HostName>"
					+ "<Referer>" + getRequest().getHeader("REFERER")
					+ "</Referer>";
			log4jLogger.info(sLog4jLogEntry);
			throw new RuntimeException("Forbidden");
		}

		// execute must finish before getFile is read, since it sets the archive file.
		ZipNodeCommand cmd = new ZipNodeCommand();
		cmd.setNode(node);

		cmd.execute();

		outputZipToStream(cmd.getFile());

		String sLog4jLogEntry = "<Desc>DownloadGeobaseTable</Desc><Caller>"
				+ ((Principal) getRequest().getSession().getAttribute(
						"user.principal")).getName() + "</Caller>" + "<Info>"
				+ "TABLE " + file.getCanonicalPath() + "</Info>"
				+ "<Successfully>" + "yes" + "</Successfully>"
				+ "<RemoteAddress>" + getRequest().getRemoteAddr()
				+ "</RemoteAddress>" + "<RemoteUser>"
				+ getRequest().getRemoteUser() + "</RemoteUser>"
				+ "<HostName>" + getRequest().getHeader("HOST")
				+ "</HostName>" + "<Referer>"
				+ getRequest().getHeader("REFERER") + "</Referer>";

		log4jLogger.info(sLog4jLogEntry);
	}

	/**
	 * Send the end-user a zip file.
	 * 
	 * @param zipFile
	 * @throws IOException
	 */
	private void outputZipToStream(File zipFile) throws IOException {
		final HttpServletResponse response = getResponse();
		final HttpServletRequest request = getRequest();
		// Clears headers and buffered output set earlier so the response carries only the zip.
		response.reset();
		response.setContentType("application/zip");

		String filename = null;

		String userAgent = request.getHeader("User-Agent");

		// With no User-Agent, or one naming neither MSIE nor Opera, the name becomes an RFC 2047
		// encoded word: UTF-8 bytes in Base64 inside =?UTF-8?B?...?=. Otherwise it is URL-encoded
		// after spaces become underscores, so my file.zip is sent as my_file.zip.
		if (userAgent == null
				|| (!userAgent.contains("MSIE") && !userAgent.contains("Opera"))) {

			filename = "=?UTF-8?B?"
					+ new String(Base64.encode(
							zipFile.getName().getBytes("UTF-8")).getBytes(),
							"UTF-8") + "?=";

		} else {

			filename = URLEncoder.encode(zipFile.getName()
					.replaceAll("[ ]", "_"), "UTF-8");
		}

		response.setHeader("Content-Disposition", "attachment; filename="
				+ filename + ";");
		response.setHeader("Cache-Control", "private, must-revalidate");
		response.setContentLength((int) zipFile.length());
		OutputStream os = getResponse().getOutputStream();
		writeFile(os, zipFile);
	}
}

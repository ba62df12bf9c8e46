/*
 * Sends a stored attachment to the browser. The attachment is found by the "documentID" parameter
 * through ViewAttachmentsCommand. Type 1 entries hold a URL as their content and the client is
 * redirected to it; other entries are streamed with content type, file name, cache and length
 * headers. After a successful send, a tagged line describing the caller, project and document is
 * written to the "operations" logger.
 */
package com.obbelio.map.edit.attachments;

import com.obbelio.map.log.Constants;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.Principal;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axis.encoding.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Gets the attachment from DB. Updates HttpServletResponse with attachment.
 */
public class DisplayAttachmentsAction extends Action implements Constants {
    private static Log log = LogFactory.getLog(DisplayAttachmentsAction.class);
    private static Logger operationsLogger = Logger.getLogger("operations");
	/**
	 * Called by struts.<br> 
	 * Gets attachment from DB by the "documentID" request parameter.<br> 
	 * Loads the result to {@code HttpServletResponse} <br> 
	 * <b> Response is commited! </b> <br>Return -> <b> null </b>
	 * @param mapping not used
	 * @param form not used
	 * @param request request with the "documentID" and optional "download" parameters
	 * @param response {@code HttpServletResponse} for result writing
	 */
    public ActionForward execute(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws IOException, ServletException {
		Attachment attachment = null;
		String url = "";
		String error = "ok";
		// A missing or empty documentID makes the action write nothing and return null.
		if (request.getParameter("documentID") != null
				&& !request.getParameter("documentID").equals("")) {
			// A non-numeric documentID throws NumberFormatException, which is not caught here.
			int documentID = new Integer(request
					.getParameter("documentID"));
			ViewAttachmentsCommand vac = new ViewAttachmentsCommand();
			try {
				// A failed lookup is only logged; the attachment stays null, so no body is
				// written.
				attachment = vac.getAttachment(documentID);
			} catch (Exception e) {
				log.error("", e);
			}
			try {
				if (attachment != null) {
					// For type 1, the stored bytes are the URL text. They are read fully into
					// memory, turned into a String with the platform default charset, kept in url
					// for the log line and used as the redirect target.
					if (attachment.getTypeId() == 1) {
						BufferedReader in = null;
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						attachment.writeAttachmentToStream(baos);
						url = baos.toString();
						response.sendRedirect(baos.toString());
					} else {
						response.setContentType(attachment.getMimeType());
					    String userAgent = request.getHeader("User-Agent");
					    String encodedFileName = null;
					    // User agents containing "MSIE" or "Opera" get a URL-encoded name with
					    // spaces first turned into underscores, so "my file.pdf" becomes
					    // "my_file.pdf". All others get the MIME encoded-word form "=?UTF-8?B?" +
					    // Base64 of the UTF-8 bytes + "?=".
					    if (userAgent != null && (userAgent.contains("MSIE") || userAgent.contains("Opera")))
					    	encodedFileName = URLEncoder.encode(attachment.getFileName().replaceAll("[ ]", "_"), "UTF-8");
					    else
					    	encodedFileName = "=?UTF-8?B?" + new String(Base64.encode(attachment.getFileName().getBytes("UTF-8")).getBytes(), "UTF-8") + "?=";
						// new Boolean(String) is true only for "true" in any case. So a missing
						// "download" parameter or "true" sends the file as an attachment, while
						// "false" or any other text omits the header and lets the browser show it
						// inline.
						if ((request.getParameter("download") == null) || new Boolean(request.getParameter("download")).booleanValue() ) {
							response.setHeader("Content-Disposition","attachment; filename=\"" + encodedFileName + "\";");
						}
						response.setHeader("Cache-control", "private, must-revalidate");
						response.setDateHeader("Last-Modified", attachment.getPublicationDate().getTime());
						// The length comes from the stored size, so it must match the number of
						// bytes writeAttachmentToStream actually writes.
						response.setContentLength(attachment.getSize());
						// All headers are set above this line because once body bytes are written
						// the response may be committed and later headers are dropped.
						OutputStream os = response.getOutputStream();
						attachment.writeAttachmentToStream(os);
					}
				}
				// The principal is read from the session attribute "user.principal"; its name goes
				// into the Caller tag.
				Principal principal = (Principal) request.getSession().getAttribute("user.principal");
				String logMessage = "<Desc>ViewAttachment</Desc>" 
					+ "<Caller>" + principal.getName() + "</Caller>"
					+ "<Project>" + attachment.getWorkspaceKey() + "</Project>"
					+ "<Name>" + attachment.getName() + "</Name>"
					+ ((attachment.getTypeId() == 1) ? "<URL>" + url + "</URL>" : 
						"<FileName>" + attachment.getFileName() + "</FileName>"
						+ "<Size>" + attachment.getSize() + "</Size>")
					+ "<RemoteAddress>" + request.getRemoteAddr() + "</RemoteAddress>"
					+ "<RemoteUser>" + request.getRemoteUser() + "</RemoteUser>"
					+ "<HostName>" + request.getHeader("HOST") + "</HostName>"
					+ "<Referer>" + request.getHeader("REFERER") + "</Referer>";
				// The line is logged only after sending succeeded; an exception while sending
				// skips straight to the catch.
				operationsLogger.info(logMessage);
			} catch (Exception exception) {
				log.error("", exception);
			}
		}
		// Returning null tells Struts the response is already handled and no forward follows.
		return null;
	}

	/**
	 * Copies the whole input into the output in 100 KB chunks until read returns -1, and closes
	 * the input even if a write throws.
	 */
	private void writeInputStream(OutputStream os, InputStream is)
			throws IOException {
		int bufferSize = 100 * 1024;
		byte[] buffer = new byte[bufferSize];
		try {
			int bytesRead = 0;
			while ((bytesRead = is.read(buffer)) != -1) {
				os.write(buffer, 0, bytesRead);
			}
		} finally {
			is.close();
		}
	}
}

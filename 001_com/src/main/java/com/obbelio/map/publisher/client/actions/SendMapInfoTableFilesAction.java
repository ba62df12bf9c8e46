/*
 * Publishes the files of every table element in three server round trips. First it asks
 * RetrieveFilesTransferParameters for a remote directory. Next it streams every file through
 * SendFilesAction. Last it posts the stored properties, plus folder and remoteDir, to UpdateResume
 * for confirmation. Each step shows its own error key through the context's PublisherError and
 * rethrows; the outer catch then has the communication device delete the files under remoteDir and
 * logs the error, so execute never throws. On success the page switches to the end page through
 * JavaScript.
 */
package com.obbelio.map.publisher.client.actions;

import com.obbelio.map.publisher.client.PublisherCommunicationDevice;
import com.obbelio.map.publisher.client.PublisherError;
import com.obbelio.map.publisher.client.PublisherProgress;
import com.obbelio.map.publisher.client.TableElement;

import java.applet.Applet;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SendMapInfoTableFilesAction extends AbstractAction {
	private static final Log log = LogFactory
			.getLog(SendMapInfoTableFilesAction.class);

	public void execute() {
		try {
			Applet applet = (Applet) context.getAttribute("applet");
			PublisherCommunicationDevice comm = (PublisherCommunicationDevice) context
					.getAttribute("communicationDevice");

			Properties properties = new Properties();
			URL toURL = new URL(applet.getDocumentBase(), (String) context
					.getAttribute("servlet")
					+ "/publisher.server./RetrieveFilesTransferParameters");
			try {
				properties = comm.sendHTTPRequest(toURL);
			} catch (IOException ioe) {
				((PublisherError) context.getAttribute("publisherError"))
						.showError("InitializeTransfer");
				// If this first request fails, remoteDir has not been set yet, so the cleanup
				// below receives whatever remoteDir the context already held.
				throw ioe;
			}
			String remoteDir = properties.getProperty("remoteDir");
			// SendFilesAction reads remoteDir from the context for every file header, and the
			// cleanup in the outer catch reads it too, so it must be stored before sending.
			context.setAttribute("remoteDir", remoteDir);
			PublisherProgress pp = new PublisherProgress(applet);

			TableElement tableElements[] = (TableElement[]) context
					.getAttribute("tableElements");
			Vector vector = new Vector();
			long length = 0;
			// A null tableElements array leaves the list empty and the total length at 0; the
			// transfer still runs and sends only endTransfer.
			if (tableElements != null) {
				for (int i = 0; i < tableElements.length; i++) {
					File files[] = tableElements[i].getFiles();
					for (int j = 0; j < files.length; j++) {
						vector.addElement(files[j]);
						length += files[j].length();
					}
				}
			}
			// The total lets the progress display relate the running byte count from
			// SendFilesAction to the whole transfer.
			pp.setTotalLength(length);
			try {
				sendFiles(vector, pp);
			} catch (Exception e) {
				((PublisherError) context.getAttribute("publisherError"))
						.showError("Transfer");
				throw e;
			}
			toURL = new URL(applet.getDocumentBase(), (String) context
					.getAttribute("servlet")
					+ "/publisher.server./UpdateResume");
			// The properties object taken from the context is changed in place, so folder and
			// remoteDir remain in the context's copy as well.
			properties = (Properties) context.getAttribute("properties");
			properties.put("folder", applet.getParameter("folder"));
			properties.put("remoteDir", remoteDir);
			try {
				properties = comm.sendHTTPRequest(toURL, properties);
				// The server reports a failure as an error.message property, not as an HTTP
				// failure; turning it into an IOException routes it to the same Confirmation
				// error.
				if (properties.getProperty("error.message") != null) {
					throw new IOException(properties
							.getProperty("error.message"));
				}
			} catch (Exception e) {
				((PublisherError) context.getAttribute("publisherError"))
						.showError("Confirmation");
				throw e;
			}
			showEndPage();

		} catch (Exception e) {
			((PublisherCommunicationDevice) context.getAttribute("communicationDevice")).deleteRemoteFiles((String) context.getAttribute("remoteDir"));
			log.error(e);
		}
	}

	/**
	 * Copies the vector into an array for SendFilesAction and registers the action under
	 * SendAction in the context before running it, so the running transfer can be reached through
	 * the context.
	 */
	private void sendFiles(Vector filesVector, PublisherProgress pp)
			throws Exception {
		File files[] = new File[filesVector.size()];
		filesVector.copyInto(files);
		SendFilesAction action = new SendFilesAction();
		action.setFiles(files);
		action.setPublisherContext(context);
		action.setPublisherProgress(pp);
		context.setAttribute("SendAction", action);
		action.execute();
	}

	public void showEndPage() throws Exception {
		Applet applet = (Applet) context.getAttribute("applet");
		JSObject obj = null;
		obj = JSObject.getWindow(applet);
		URL url = new URL(applet.getDocumentBase(),
				"ui/base/publisher/Publisher.jsp?publisherPage=End");
		// changeLayerURL is a function of the hosting page; the URL is inserted into its
		// JavaScript call inside double quotes.
		obj.eval("changeLayerURL(\"" + url + "\")");
	}
}

/*
 * Publishes a workspace file together with the table files marked for sending, and tells the
 * server which tables use shared tables and which remote files to delete. sendFiles asks for
 * transfer parameters by workspace file name, builds a Properties manifest with numbered keys, and
 * streams the workspace and table files through SendFilesAction. It then posts the manifest to
 * UpdateResume and stores the returned servletURL and finalWorkspaceKey in the context. It needs
 * context attributes from earlier steps: selectedFile, tableElements, unusedRemoteTableElements
 * and, for updates, workspaceUpdated. Any failure deletes the remote files under remoteDir and is
 * logged rather than rethrown.
 */
package com.obbelio.map.publisher.client.actions;

import com.obbelio.map.publisher.PublisherUtils;
import com.obbelio.map.publisher.client.PublisherCommunicationDevice;
import com.obbelio.map.publisher.client.PublisherError;
import com.obbelio.map.publisher.client.PublisherProgress;
import com.obbelio.map.publisher.client.RemoteTableElement;
import com.obbelio.map.publisher.client.TableElement;

import java.applet.Applet;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.Vector;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SendWorkspaceFilesAction extends AbstractAction  implements PublisherUtils{
	private static Log log = LogFactory.getLog(SendWorkspaceFilesAction.class);
	public void execute() throws Exception {
		try{
			sendFiles();
			// The title page needs finalWorkspaceKey, which sendFiles stores. It is shown only
			// when context.isProcessed(STEP_TITLE) holds and this is not an update.
			if(context.isProcessed(STEP_TITLE)&&(!context.isUpdate())){
				showTitlePage();					
			}else{
				showEndPage();
			}
		}catch(Exception e){
			((PublisherCommunicationDevice) context.getAttribute("communicationDevice")).deleteRemoteFiles((String) context.getAttribute("remoteDir"));
			log.error(e);
		}
	}

	private void sendFiles() throws Exception {
		PublisherCommunicationDevice comm = (PublisherCommunicationDevice) context.getAttribute("communicationDevice");
		File workspaceFile = (File) context.getAttribute("selectedFile");
		Applet applet = (Applet) context.getAttribute("applet");
		Properties properties = new Properties();
    	StringBuffer sb=new StringBuffer();
    	// The name is URL-encoded as UTF-8 so that spaces or non-ASCII characters survive in the
    	// query string.
    	sb.append("?fileName="+ URLEncoder.encode(workspaceFile.getName(),"utf-8"));
    	URL toURL = new URL(applet.getDocumentBase(), (String) context.getAttribute("servlet")+ "/publisher.server./RetrieveFilesTransferParameters"+sb.toString());
		try{	        		
			properties = comm.sendHTTPRequest(toURL);	
	    }catch(IOException ioe){
        	((PublisherError) context.getAttribute("publisherError")).showError("InitializeTransfer");
        	throw ioe;
    	}    			
		String remoteDir=properties.getProperty("remoteDir");	
		context.setAttribute("remoteDir",remoteDir);		
		long length = 0;
		// m, n and o number the delete, send and shared-table entries independently, each starting
		// at 0, giving keys such as file.send.name0 and file.send.name1.
		int m = 0;
		int n = 0;
		int o = 0;
		Vector vector = new Vector();
		// A fresh Properties replaces the transfer-parameter response; only remoteDir carries over
		// into the manifest.
		properties = new Properties();
		properties.put("remoteDir",remoteDir);
		log.info("remoteDir= "+remoteDir);
		properties.put("fileName",workspaceFile.getName());
		log.info("fileName= "+workspaceFile.getName());
		properties.put("lastModified",Long.toString(workspaceFile.lastModified()));
		log.info("lastModified= "+Long.toString(workspaceFile.lastModified()));			
		properties.put("file",workspaceFile.getName());
		log.info("file= "+workspaceFile.getName());			
		// The workspace file is added first, so it is streamed first and counted in the total
		// length.
		vector.addElement(workspaceFile);
		length += workspaceFile.length();		
		if(context.isUpdate()){	        		
			// For an update, workspaceUpdated must be set: Properties, being a Hashtable, throws
			// NullPointerException on a null value.
			properties.put("workspace.key",(String)context.getAttribute("workspaceUpdated"));
		}		
		
		
		TableElement tableElements[] = (TableElement[]) context
				.getAttribute("tableElements");
		if (tableElements != null) {
			for (int i = 0; i < tableElements.length; i++) {
				TableElement tableElement = tableElements[i];
				// status bit 4: uses a shared table, bit 0x20: files to send
				if ((tableElement.getStatus()&USE_SHAREDTABLE)==USE_SHAREDTABLE){
					properties.put("file.useSharedTable.name"+o,tableElement.getName());
					properties.put("file.useSharedTable.pathName"+o,tableElement.getSharedTable());
					properties.put("file.useSharedTable.filename"+o,tableElement.getName());
					o++;
				}else if((tableElement.getStatus() & ACTION_SEND)==ACTION_SEND){
					File files[] = tableElement.getFiles();
					for (int j = 0; j < files.length; j++) {
						vector.addElement(files[j]);
						length += files[j].length();
						properties.put("file.send.name"+n,files[j].getName());
						// This key uses the file name, not the counter, so two sent files with the
						// same name share one lastmodified entry and the later one wins.
						properties.put("file.lastmodified."+files[j].getName(),files[j].lastModified()+"");
						n++;
					}
				}
			}
		}
		RemoteTableElement remoteTableElements[] = (RemoteTableElement[]) context
		.getAttribute("unusedRemoteTableElements");
		if (remoteTableElements != null) {
			for (int i = 0; i < remoteTableElements.length; i++) {
				RemoteTableElement remoteTableElement = remoteTableElements[i];					
				// Only remote tables left unmatched that are neither shared nor users of a shared
				// table, and that are flagged toDelete, contribute file names to delete; no bytes
				// are sent for them.
				if((!remoteTableElement.getShared())&&(!remoteTableElement.getUseShared())&&(remoteTableElement.toDelete())){
					File files[] = remoteTableElement.getFiles();
					for (int j = 0; j < files.length; j++) {
						properties.put("file.delete"+m,files[j].getName());
						m++;
					}
				}
			}			
		} 
		PublisherProgress pp = new PublisherProgress(applet);
		pp.setTotalLength(length);		
		try{
			sendFiles(vector, pp);		
		}catch(InterruptedIOException iioe){
			((PublisherError) context.getAttribute("publisherError")).showError("Interrupted",false);
			throw (iioe);			
		}catch(Exception e){
			((PublisherError) context.getAttribute("publisherError")).showError("Transfer");
			throw (e);			
		}		
		toURL = new URL(applet.getDocumentBase(), (String) context
				.getAttribute("servlet")
				+ "/publisher.server./UpdateResume");
		try{			
			properties = comm.sendHTTPRequest(toURL, properties);	
			if (properties.getProperty("error.message") != null) {
					log.debug("feedback properties="+properties);
					throw new IOException(properties.getProperty("error.message"));
			}	
		}catch (Exception e) {
			((PublisherError) context.getAttribute("publisherError")).showError("Confirmation");
			throw e;
		}
		// Both values come from the confirmation response; either one is null if the server
		// omitted it.
		context.setAttribute("endURL",properties.getProperty("servletURL"));	
		context.setAttribute("finalWorkspaceKey",properties.getProperty("finalWorkspaceKey"));	
	}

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

	public void showTitlePage() throws Exception {
		Applet applet = (Applet) context.getAttribute("applet");
		JSObject obj = null;
		obj = JSObject.getWindow(applet);
		// The key is concatenated without encoding, and a null key becomes the text "null" in the
		// URL.
		URL url = new URL(applet.getDocumentBase(),"ui/base/publisher/Publisher.jsp?publisherPage=TitlePage&workspaceKey="+(String) context.getAttribute("finalWorkspaceKey"));
		obj.eval("changeLayerURL(\"" + url + "\")");
	}

	public void showEndPage() throws Exception {
		Applet applet = (Applet) context.getAttribute("applet");
		JSObject obj = null;
		obj = JSObject.getWindow(applet);
		URL url = new URL(applet.getDocumentBase(),"ui/base/publisher/Publisher.jsp?publisherPage=End&projectLinks=true");
		obj.eval("changeLayerURL(\"" + url + "\")");
	}
	
	public void showInterruptedMessage() throws Exception {
		Applet applet = (Applet) context.getAttribute("applet");
		JSObject obj = null;
		obj = JSObject.getWindow(applet);
		URL url = new URL(applet.getDocumentBase(),"ui/base/publisher/Publisher.jsp?publisherPage=errors/InterruptedError");
		obj.eval("changeLayerURL(\"" + url + "\")");
	}
}

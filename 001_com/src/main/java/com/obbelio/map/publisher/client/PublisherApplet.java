/*
 * Applet that drives the publication wizard inside a browser page. init fills a shared
 * PublisherContext with the error reporter, the JavaScript window, the communication device, the
 * coordinator, the servlet name, the locale and the resource bundle. It then either starts parsing
 * a workspace given as a parameter or loads the workspace chooser into the page's layer. The page
 * calls back through JavaScript. setWorkspacePath sets the start folder, browseFile opens a
 * chooser on another thread, and fileChoosedEvent hands the chosen path back to a script function.
 * getDocumentBase is overridden to return the page's baseHREF, so every relative URL built from it
 * resolves against that value. That includes the URLs built in PublisherError. The other methods
 * read the context, so init must run first.
 */
package com.obbelio.map.publisher.client;

import com.obbelio.map.publisher.PublisherUtils;
import com.obbelio.map.publisher.client.actions.InterruptableAction;
import com.obbelio.map.publisher.client.coordinators.DefaultPublisherCoordinator;
import com.obbelio.map.publisher.client.coordinators.WorkspacePublisherCoordinator;

import java.applet.Applet;
import java.io.File;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PublisherApplet extends Applet implements FileDialogListener, PublisherUtils {

	private static Log log = LogFactory.getLog(PublisherApplet.class);
	
	private URL baseHREF = null;
	private PublisherContext context = null;
	private JSObject window;
	private String workspacePath = "";
	
	
	public void init(){
			
		context = new PublisherContext();
		PublisherError error = new PublisherError(this);
		try{			
			window = JSObject.getWindow(this);
			// This must be set before the URL below is built, since getDocumentBase returns it. If
			// the page has no baseHREF, the exception goes to the outer catch.
			baseHREF = new URL(window.getMember("baseHREF").toString());
			PublisherCommunicationDevice comm = new PublisherCommunicationDevice(this, context);	
			URL url = new URL(getDocumentBase(), "ui/base/publisher/Publisher.jsp?publisherPage=WorkspaceChooser");
			String endURL = getParameter("endURL");
			if(endURL!= null){
				context.setAttribute("endURL", endURL);				
			}				
			context.setAttribute("publisherError", error);
			context.setAttribute("applet", this);
			context.setAttribute("jsObject", window);
			context.setAttribute("communicationDevice", comm);
			context.setAttribute("coordinator", new DefaultPublisherCoordinator(context));
			context.setAttribute("servlet", getParameter("servlet"));
			context.setAttribute("properties", new Properties());
			Locale locale = PublisherApplet.getLocale(getParameter("preferredLocale"));
			context.setAttribute("preferredLocale", locale);
			context.setAttribute("resourceBundle", ResourceBundle.getBundle("com.obbelio.map.publisher.client.publisher", locale));
			// This branch runs only when a workspacePath parameter exists and the context does not
			// yet mark the choose step as processed. The stored coordinator is cast to two types,
			// so it must be both; otherwise the outer catch records an error.
			if(getParameter("workspacePath")!= null  && !context.isProcessed(STEP_CHOOSE)){
				((DefaultPublisherCoordinator)getCoordinator()).selectedFilesToPublish(getParameter("workspacePath"));
				((WorkspacePublisherCoordinator)getCoordinator()).showParsingWaitPage();
				try{	
						
					// The check thread asks the page to verify the wait page twice, two seconds
					// apart.
					Thread t = new Thread(new verifyNetscape(new URL(getDocumentBase(), "ui/base/publisher/Publisher.jsp?publisherPage=WaitParsing"), window));
					t.start();
					
				}catch (Exception e) {					
				}
			}else{			
				window.eval("changeLayerURL(\"" + url + "\")");
				try{		
					Thread t = new Thread(new verifyNetscape(url,window));
					t.start();
					
				}catch (Exception e) {					
				}
			}				
		} catch (Exception e) {
			log.error(e);
			// This only records the error name. Nothing is shown until PublisherError.showError()
			// with no arguments is called.
			error.showError("Unknow");
		}
		
	}
	
	/**
	 * Access to the coordinator that manages the publication.
	 * @return Coordinator
	 */
	public Object getCoordinator(){
		return context.getAttribute("coordinator");
	}
	
	/**
	 * Callback of the FileDialogThread.
	 * 
	 */	
	public void fileChoosedEvent(String filePath) {
		try {
			if(filePath != null){
				// Backslashes are doubled so the path stays intact inside the JavaScript string
				// literal: "C:\a\b.WOR" becomes "C:\\a\\b.WOR".
				String s = PublisherApplet.replace(filePath, "\\", "\\\\"); 
				window.eval("setWorkspaceFilePath(\"" + s + "\");window.focus()");
			}
		} catch (Throwable e) {
			log.error(e);
		}
	}
	
	/**
	 * Replaces symbols in a String.
	 * 
	 * @param string
	 * @param old (to replace)
	 * @param n (new symbol)
	 * @return the resulting string
	 */
	private static String replace(String string, String old, String n) {

		if(string==null)
			return null;
		if(n==null)n="";
			
		int index = string.indexOf(old);
		while (index != -1) {
			string = string.substring(0, index) + n + string.substring(index + old.length());
			// The search resumes at index+2, which steps past a two-character replacement such as
			// the doubled backslash, so the new text is not matched again.
			index = string.indexOf(old, index+2);
		}

		return string;
	}

	public void browseFile()
	{
		FileDialogThread fileDialog = new FileDialogThread();
		fileDialog.addFileDialogListener(this);
		String script = "function foo() {var w=window;\r\nvar s=\"\";var d=w.document;var cookieName = \"workspaceDirectory\";    if (d.cookie.length>0)    {     begin=d.cookie.indexOf(cookieName);         if (begin!=-1)         {              begin+=cookieName.length+1;              end=d.cookie.indexOf(\";\",begin);              if (end==-1) end =d.cookie.length;              s = unescape(d.cookie.substring(begin,end));         }    };publisher.setWorkspacePath(s)";

		String path = workspacePath;

		try{		
			log.info("path="+path);
			// An empty value or the string "undefined" means no start folder was set. Otherwise
			// "C:\work" gives "C:\work\" followed by the pattern.
			if(path!=null && path.length()>0 && !path.equalsIgnoreCase("undefined"))
				path = path + File.separator;
			else
				path = "";
		}catch (Exception e) {
			log.error(e);
		}
		String extension = getParameter("ext");
		if(extension==null){			
			// Without an "ext" parameter, the dialog filters for "*.WOR".
			extension = "*.WOR";
		}
		fileDialog.setExt(path + extension);

		fileDialog.setTitle(
				((ResourceBundle)context.getAttribute("resourceBundle")).getString("fileDialogTitle"));
		// The dialog runs on its own thread, so this call returns to the calling script at once.
		// The result comes back later through fileChoosedEvent.
		Thread thread = new Thread(fileDialog);
		thread.start();
	}
	
	/**
	 * Return a locale to the given string.
	 * @param preferredLocale
	 * @return Locale
	 */
	public static Locale getLocale(String preferredLocale){
		// The literal string "null" is treated like a missing parameter.
		if(preferredLocale ==null || preferredLocale.equals("null")) {
			return Locale.getDefault();
		}else{
			String lang = null;
			String country = null;
			int index = preferredLocale.indexOf("_");
			lang = preferredLocale.substring(0).trim();
			country = "";
			// "fr_CA" gives language "fr" and country "CA". "de" gives language "de" with an empty
			// country.
			if(index!=-1){
				lang = preferredLocale.substring(0, index).trim();
				country = preferredLocale.substring(index+1).trim();

			}
			return new Locale(lang, country);
		}
	}
	
	/**
	 * Returns true only when the ping succeeds. A false reply records the "User" error. An
	 * exception shows a localised alert and records the "Communication" error.
	 */
	private boolean checkServer()
	{
		PublisherError error = (PublisherError)context.getAttribute("publisherError");
		PublisherCommunicationDevice comm = (PublisherCommunicationDevice)context.getAttribute("communicationDevice");	
		try{
			boolean resp = comm.doPing();
			if(resp)
				return true;
			else{
				error.showError("User");
			}
		}
		
		catch (Exception e) {			
			JSObject obj = null;
			try {
				obj = JSObject.getWindow(this);
				obj.eval("alert('"+((ResourceBundle)context.getAttribute("resourceBundle")).getString("communicationError")+"')");
				error.showError("Communication");
			} catch (Exception e2) {
				log.error(e2);				
			}			
			log.error(e);		
			
		}
		return false;
	}
	
	/**
	 * Cancel the publication task.
	 */
	public void cancel(){
		// The send action may not be in the context yet. The remote files are deleted either way,
		// using the "remoteDir" attribute.
		InterruptableAction action = (InterruptableAction)context.getAttribute("SendAction");
		if(action!=null)
			action.interruptAction();
		((PublisherCommunicationDevice)context.getAttribute("communicationDevice")).deleteRemoteFiles((String)context.getAttribute("remoteDir"));		
	}
	
	
	/**
	 * Calls the page's verifyNetscape function twice, two seconds apart, with the given URL.
	 */
	private class verifyNetscape implements Runnable{
		
		URL urlToVerify  = null;
		JSObject obj = null;
		public verifyNetscape(URL urlToVerify, JSObject obj) {
			this.urlToVerify = urlToVerify;
			this.obj = obj;
		}
		
		public void run() {
			try{
				Thread.sleep(2000);
				obj.eval("verifyNetscape(\"" + urlToVerify + "\")");
				Thread.sleep(2000);
				obj.eval("verifyNetscape(\"" + urlToVerify + "\")");			
			}catch (Exception e) {
				log.error(e);
			}
		}
	}

	/**
	 * Relative URLs built in this class and in PublisherError go through this override.
	 */
	public URL getDocumentBase() {
		return baseHREF;
	}
	
	public void setWorkspacePath(String path){
		workspacePath = path;
	}
	
	public PublisherContext getContext(){
		return context;
	}
}

/*
 * Keeps the first error reported and later shows it by loading the publisher error page into the
 * page's layer. Each showError overload that takes arguments sets fields only while no error name
 * is stored. Later reports are ignored, and nothing here resets the stored error. The no-argument
 * showError builds the URL: extra parameters win first, then the tools flag, then the name alone.
 */
package com.obbelio.map.publisher.client;

import java.applet.Applet;
import java.net.URL;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PublisherError {
	private static final Log log = LogFactory.getLog(PublisherError.class);
	private Applet applet = null;
	private String errorName;
	private Boolean tools;
	private String extraParams;

	public PublisherError(Applet applet) {
		this.applet = applet;
	}
	
	private JSObject getJSObject(){
		try{
			return JSObject.getWindow(applet);
		}catch (Exception e) {
			log.error(e);
			return null;
		}
	}

	/**
	 * The boolean is boxed into tools. A non-null tools value selects the second URL form below.
	 */
	public void showError(String errorName, boolean tools) {
		if(this.errorName==null){
			this.errorName=errorName;
			this.tools=tools;

		}
	}

	public void showError(String errorName) {
		if(this.errorName==null){
			this.errorName=errorName;
		}
	}

	public void showError(String errorName, String extraParams) {
		if(this.errorName==null){
			this.errorName=errorName;
			this.extraParams=extraParams;
		}
	}

	public void showError() {
		if(errorName!=null && extraParams!=null){
			try{	
				// The extra parameters are appended as given after "&", for example "a=1".
				URL url = new URL(applet.getDocumentBase(), "ui/base/publisher/Publisher.jsp?publisherPage=PublisherError&errorName="+errorName+"&"+extraParams);
				// getJSObject returns null on failure; the resulting exception is caught and
				// logged below.
				getJSObject().eval("changeLayerURL(\"" + url + "\")");
			}catch (Exception e) {
				log.error(e);
			}

		}else if(errorName!=null && tools!=null){
			try{	
				// With tools false the query holds "&tools=false&errorName=X"; with tools true it
				// holds only "&errorName=X".
				URL url = new URL(applet.getDocumentBase(), "ui/base/publisher/Publisher.jsp?publisherPage=PublisherError"+(!tools.booleanValue()?"&tools=false":"")+"&errorName="+errorName);
				getJSObject().eval("changeLayerURL(\"" + url + "\")");
			}catch (Exception e) {
				log.error(e);
			}

		}else if(errorName!=null){
			try{	
				URL url = new URL(applet.getDocumentBase(), "ui/base/publisher/Publisher.jsp?publisherPage=PublisherError&errorName="+errorName);
				getJSObject().eval("changeLayerURL(\"" + url + "\")");
			}catch (Exception e) {
				log.error(e);
			}

		}
	}
}

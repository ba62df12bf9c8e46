/*
 * Base for the client-side verifications, which hold the applet, workspace, workspace file and
 * locale set by the caller. Subclasses build their messages from the bundle that setLocale loads.
 */
package com.obbelio.publish.simple.client.verify;

import com.obbelio.map.om.Workspace;

import java.applet.Applet;
import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

public abstract class AbstractClientVerify implements ClientVerify {
    protected Applet applet=null;
	protected Workspace workspace=null;
	protected File workspaceFile=null;
	protected Locale locale=null;
	/**
	 * This stays null until setLocale runs. The subclasses' verify() then fails at the message
	 * lookup and returns null, so call setLocale before verify().
	 */
	ResourceBundle verifyConfig=null;
	
	public void setApplet(Applet applet) {
	    this.applet=applet;
	}
	
	public void setLocale(Locale locale) {
	    this.locale=locale;
	    // getBundle picks the locale-specific variant of the bundle, falling back to the base
	    // bundle when none matches.
	    verifyConfig=ResourceBundle.getBundle("com.obbelio.publish.simple.client.verify.verify",locale);
	}
	
	public void setWorkspace(Workspace workspace) {
		this.workspace=workspace;
	}
	
	public void setWorkspaceFile(File workspaceFile) {
		this.workspaceFile=workspaceFile;
	}
	
	/**
	 * Takes everything after the last dot, e.g. "map.tab.bak" gives "bak". Returns "" when
	 * there is no dot.
	 */
	protected String getFileExt(File file) throws IOException {
		String filename=file.getName();
		if(filename.indexOf(".")==-1) {
			return "";
		} 
		return filename.substring(filename.lastIndexOf(".")+1);
	}
}

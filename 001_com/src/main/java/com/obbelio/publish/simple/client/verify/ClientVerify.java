/*
 * Contract for one workspace check, configured through setters and then run by verify, which
 * returns its message as a string.
 */
package com.obbelio.publish.simple.client.verify;

import com.obbelio.map.om.Workspace;

import java.applet.Applet;
import java.io.File;
import java.util.Locale;

public interface ClientVerify {
	public void setWorkspace(Workspace workspace);
	public void setWorkspaceFile(File workspaceFile);
	public String verify();
	public void setApplet(Applet applet);
	public void setLocale(Locale locale);
}

/*
 * Holds the state one dialog shares: the current node list, factory, filter, open or save mode,
 * selection options, display strings, approval and cancel flags, and selected files.
 */
package com.obbelio.servlets.ui.fd;

import java.util.Collection;

public interface NodeHandler {
	boolean isGuiReady();
	void setGuiReady(boolean ready);

	NodeFactory getNodeFactory();

	NodeList getNodeList();
	NodeList setNodeList(String nodelistPath);
	NodeList setNodeList(NodeList nodeList);
	
	Collection getRoots();
	
	NodeFilter getNodeFilter();	
	String getStylesCSS();
	boolean isAcceptBarVisible();

	boolean isFolderSelectable();	
	boolean isMultiSelect();	
	boolean isOpenDialog();	
	boolean isSaveDialog();	

	String getAction();

	String getTarget();
	String getWindowTitle();
	String getPage();
	boolean isApproved();
	void setApproved(boolean approved);

	boolean isCancelled();
	void setCancelled(boolean cancelled);
	/**
	 * Refuses the current state by throwing SecurityException.
	 */
	void checkAccess() throws SecurityException;

	Collection getSelectedFiles();
	void setSelectedFiles(Collection files);
}

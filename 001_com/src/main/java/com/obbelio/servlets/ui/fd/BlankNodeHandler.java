/*
 * Forwards almost every call to the wrapped NodeHandler but hides its content: getNodeList wraps
 * the current list in an EmptyNodeList, and getRoots returns an empty set. The approved and
 * cancelled flags are kept in this wrapper, and checkAccess does nothing.
 */
package com.obbelio.servlets.ui.fd;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class BlankNodeHandler implements NodeHandler {
	/**
	 * getRoots hands out this set directly, so anything a caller adds to it shows up in later
	 * calls.
	 */
	Set EMPTY = new HashSet();	
	NodeHandler handler;
	
		
	/**
	 * The handler must be non-null, since nearly every method dereferences it.
	 */
	public BlankNodeHandler(NodeHandler handler) {
		this.handler = handler;
	}
	public NodeList setNodeList(String pathname) {
		return handler.setNodeList(pathname);
	}
	public NodeList setNodeList(NodeList nl) {
		return handler.setNodeList(nl);
	}
	public NodeList getNodeList() {
		// A new wrapper is built on each call, so it follows the wrapped handler's current folder.
		return new EmptyNodeList(handler.getNodeList());
	}
	public Collection getRoots() {
		return EMPTY;
	}
	public boolean isOpenDialog() {
		return handler.isOpenDialog();
	}
	
	public boolean isSaveDialog() {
		return handler.isSaveDialog();
	}
	
	public boolean isMultiSelect() {
		return handler.isMultiSelect();
	}
	
	public boolean isFolderSelectable() {
		return handler.isFolderSelectable();
	}
	public boolean isGuiReady() {
		return handler.isGuiReady();
	}
	public void setGuiReady(boolean ready) {
		handler.setGuiReady(ready);
	}
	
	public String getAction() {
		return handler.getAction();
	}
	
	public String getTarget() {
		return handler.getTarget();
	}
	public String getWindowTitle() {
		return handler.getWindowTitle();
	}
	public String getPage() {
		return handler.getPage();
	}

	public boolean isAcceptBarVisible() {
		return handler.isAcceptBarVisible();
	}
	public NodeFilter getNodeFilter() {
		return handler.getNodeFilter();
	}
	
	public java.util.Collection getSelectedFiles() {
		return handler.getSelectedFiles();
	}

	public void setSelectedFiles(java.util.Collection selectedFiles) {
		handler.setSelectedFiles(selectedFiles);
	}
	
	public NodeFactory getNodeFactory() {
		return handler.getNodeFactory();
	}
	public String getStylesCSS() {
		return handler.getStylesCSS();
	}
	/**
	 * This flag is never forwarded, so the wrapped handler's own flag is neither read nor set;
	 * cancelled works the same way.
	 */
	boolean approved = false;
	public boolean isApproved() {
		return approved;
	}
	public void setApproved(boolean approved) {
		this.approved = approved;
	}
	boolean cancelled = false;
	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
	/**
	 * This call is not delegated, so the wrapped handler's checks never run through this object.
	 */
	public void checkAccess() throws SecurityException {
	}
}

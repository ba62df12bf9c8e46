/*
 * Serves a local file system to the dialog. It keeps the current folder as a NodeList, builds
 * nodes through a FileServerNodeFactory that points back to this handler, and holds the dialog
 * settings as plain fields. The defaults are open mode, single selection, folders not selectable,
 * accept bar shown and the title "Open". Field initializers run before the constructor body, so
 * the factory already exists when the constructor sets the starting folder; a path that is not a
 * directory makes that step throw.
 */
package com.obbelio.servlets.ui.fd.fs;

import com.obbelio.servlets.ui.fd.NodeFactory;
import com.obbelio.servlets.ui.fd.NodeFilter;
import com.obbelio.servlets.ui.fd.NodeHandler;
import com.obbelio.servlets.ui.fd.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class FileServerHandler implements NodeHandler {
	
	NodeFactory factory = new FileServerNodeFactory(this);
	NodeList folder = null;
	String action = null;
	NodeFilter filter = null;
	String page = null;
	
	public FileServerHandler(String pathname) {
		setNodeList(pathname);
	}

	public NodeList setNodeList(String pathname) {
		// Comparing with a String goes through FileNode.equals, which builds a node from the
		// pathname and compares pathnames; on a match the existing folder object is kept.
		if (folder!= null && folder.equals(pathname))
			return folder;
		folder = factory.createNodeList(pathname);
		return folder;
	}

	public NodeList setNodeList(NodeList nodelist) {
		if (folder!= null && folder.equals(nodelist))
			return folder;
		folder = nodelist;
		return folder;
	}

	public NodeList getNodeList() {
		return folder;
	}
	
	public Collection getRoots() {
		// File.listRoots gives one entry per file system root, for example C:\ and D:\ on Windows
		// or / elsewhere.
		File[] files = File.listRoots();	
		Collection roots = new ArrayList(files.length);
		String pathname = null;
		NodeList root = null;
		File file = null;
		for (int i = 0; i < files.length; i++) {
			file = files[i];
			// These two roots are skipped by name, ignoring case.
			if (file.toString().equalsIgnoreCase("A:\\") || 
				file.toString().equalsIgnoreCase("B:\\"))
				continue;
			try {
				pathname = file.toString();
				// The factory throws for roots that are not directories, and the catch below
				// leaves them out of the result.
				root = factory.createNodeList(pathname);
				roots.add(root);
			} catch (Exception e) {
				// roots that cannot be listed are skipped
			} finally {
				file = null;
				root = null;
			}
		}
		files = null;
		return roots;
	}

	public String getAction() {
		return action;
	}
	
	public void setAction(String action) {
		this.action = action;
	}

	public NodeFilter getNodeFilter() {
		return filter;
	}
	
	public void setNodeFilter(NodeFilter filter) {
		this.filter = filter;
	}
	
	public String getPage() {
		return page;
	}
	
	public void setPage(String page) {
		this.page = page;
	}
	public boolean isOpenDialog() {
		return openDialog;
	}
	public boolean isSaveDialog() {
		// Save mode is simply the inverse of open mode, so exactly one of the two is true at any
		// time.
		return !openDialog;
	}
	
	public void setOpenDialog(boolean open) {
		this.openDialog = open;
	}
	boolean openDialog = true;
	public boolean isMultiSelect() {
		return multiSelect;
	}

	public void setMultiSelect(boolean multi) {
		this.multiSelect = multi;
	}
	boolean multiSelect = false; 
	public boolean isFolderSelectable() {
		return folderSelectable;
	}

	public void setFolderSelectable(boolean selectable) {
		this.folderSelectable = selectable;
	}
	public String getTarget() {
		return target;
	}
	public void setTarget(String target) {
		this.target = target;
	}

	public java.util.Collection getSelectedFiles() {
		return selectedFiles;
	}

	public void setSelectedFiles(java.util.Collection selectedFiles) {
		this.selectedFiles = selectedFiles;
	}
	public NodeFactory getNodeFactory() {
		return factory;
	}
	public boolean isAcceptBarVisible() {
		return acceptBarVisible;
	}
	public void setAcceptBarVisible(boolean acceptBarVisible) {
		this.acceptBarVisible = acceptBarVisible;
	}
	public String getStylesCSS() {
		return null;
	}
	boolean guiReady = false;
	public boolean isGuiReady() {
		return this.guiReady;
	}
	public void setGuiReady(boolean ready) {
		this.guiReady = ready;
	}
	boolean acceptBarVisible = true;
	java.util.Collection selectedFiles;
	String target;
	boolean folderSelectable = false;
	
	public String getWindowTitle() {
		return windowTitle;
	}
	public void setWindowTitle(String title) {
		this.windowTitle = title;
	}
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

	public void checkAccess() throws SecurityException {
		// Needs a current folder to be set. Since exactly one mode is on, any folder whose
		// pathname starts with U:/ is refused, and the key says whether reading or writing was
		// asked for.
		if (isOpenDialog() && getNodeList().getPathname().startsWith("U:/"))
			throw new SecurityException(com.obbelio.servlets.ui.fd.Constants.ERROR_CANNOT_READ_FILE);
		if (isSaveDialog() && getNodeList().getPathname().startsWith("U:/"))
			throw new SecurityException(com.obbelio.servlets.ui.fd.Constants.ERROR_CANNOT_WRITE_FILE);
	}
	String windowTitle ="Open";
	
}

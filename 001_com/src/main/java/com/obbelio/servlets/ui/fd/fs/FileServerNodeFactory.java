/*
 * Builds nodes from pathnames on the local file system: directories become a FolderNode and
 * anything else a FileNode, each bound to the handler given at construction.
 */
package com.obbelio.servlets.ui.fd.fs;

import com.obbelio.servlets.ui.fd.Node;
import com.obbelio.servlets.ui.fd.NodeFactory;
import com.obbelio.servlets.ui.fd.NodeHandler;
import com.obbelio.servlets.ui.fd.NodeList;

import java.io.File;

public class FileServerNodeFactory implements NodeFactory {
	NodeHandler handler ;
	FileServerNodeFactory(NodeHandler handler) {
		this.handler = handler;
	}
	/**
	 * Throws a RuntimeException with no message for anything that is not an existing directory.
	 */
	public NodeList createNodeList(String pathname) {
		File f = new File(pathname);
		if (!f.isDirectory()) 
			throw new java.lang.RuntimeException();
		return new FolderNode(f, this.handler);
	}
	public Node createNode(String pathname) {
		File f = new File(pathname);
		// File.length() is 0 for a missing path, so every missing path throws
		// 'error.file_not_found'.
		if (!f.exists() && f.length() == 0)
			throw new RuntimeException("error.file_not_found");
		if (f.isDirectory())
			return createNodeList(pathname);

		return new FileNode(f, this.handler);
	}
}

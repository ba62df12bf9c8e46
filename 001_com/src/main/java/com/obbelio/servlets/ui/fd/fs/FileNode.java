/*
 * Represents one file system entry as a Node and reports its name and path with '/' as the
 * separator on any platform. Parent folders, and nodes compared against a String, are built
 * through the NodeFactory of the shared NodeHandler. Two nodes are equal when their pathnames
 * match.
 */
package com.obbelio.servlets.ui.fd.fs;

import com.obbelio.servlets.ui.fd.Node;
import com.obbelio.servlets.ui.fd.NodeHandler;
import com.obbelio.servlets.ui.fd.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileNode implements Node {
	NodeHandler handler;
	
	String NAME = "name";
	String PATH = "path";
    List METADATA_KEYS = Arrays.asList
             (new String[]{
            		       NAME,  PATH });
    
	File file;

	public FileNode(File file, NodeHandler handler) {
		this.file = file;
		this.handler = handler;
	}

	public List getMetadataKeys() {
		return METADATA_KEYS;
	}
	
	public String getName() {
		// roots have no plain name, so fall back to the parent or the absolute path
		String name = null;
		name = file.getName();
		if ("".equals(name))
			name = file.getParent();
		if (file.getParent() == null)
			name = file.getAbsolutePath();
		name = name.replace(File.separatorChar, '/');			
		return name;
	}

	/**
	 * A node with no parent returns itself, and the cast only works if it is a FolderNode.
	 * Otherwise the factory builds the parent folder and throws if that path is not a directory.
	 */
	public NodeList getParent() {
		String parentFile = file.getParent();
		if (parentFile == null)
			return (NodeList)this;
		return handler.getNodeFactory().createNodeList(parentFile);
	}

	public String getPath() {
		String s = file.getParent();
		if (s != null) 
			return s.replace(File.separatorChar, '/');
		return "";
	}

	/**
	 * For example, '/home/x/a.txt' gives path '/home/x' and pathname '/home/x/a.txt'. A root has
	 * an empty path, so its pathname is just its name, e.g. '/'.
	 */
	public String getPathname() {
		String path = getPath();
		if ("".equals(path))
			return getName();
		return path + '/'+ getName();
	}
	
	/**
	 * Values follow the order of METADATA_KEYS: the bare file name, then the path as the File
	 * holds it, with the platform separator unchanged.
	 */
	public List getMetadataValues() {
		List l = new ArrayList(1);
		l.add(file.getName());
		l.add(file.getPath());
		return l;
	}
	public Object getMetadata(String key) {
		return null;
	}

	/**
	 * A String argument is turned into a node by the factory, which throws for a path that does
	 * not exist instead of this method returning false.
	 */
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (obj instanceof Node) {
			Node in = (Node)obj;
			return getPathname().equals(in.getPathname());
		}
		if (obj instanceof String) {
			return equals(handler.getNodeFactory().createNode(obj.toString()));
		}
		return false;
	}
}

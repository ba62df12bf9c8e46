/*
 * A directory node that also serves as a NodeList. It resolves single child names and lists its
 * entries as nodes. Each child is built through the handler's NodeFactory, so folders come back as
 * FolderNode and files as FileNode.
 */
package com.obbelio.servlets.ui.fd.fs;

import com.obbelio.servlets.ui.fd.Node;
import com.obbelio.servlets.ui.fd.NodeFactory;
import com.obbelio.servlets.ui.fd.NodeHandler;
import com.obbelio.servlets.ui.fd.NodeList;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class FolderNode extends FileNode implements NodeList {
	public FolderNode(File directory, NodeHandler handler) {
		super(directory, handler);
	}
	
	/**
	 * Accepts only a plain direct child name; null, empty, '.' and '..' are refused before any
	 * file access.
	 */
	public Node getChild(String name) {
		if (name == null)
			throw new NullPointerException();
		if ("".equals(name))
			throw new IllegalArgumentException();
		if (".".equals(name))
			throw new IllegalArgumentException();
		if ("..".equals(name))
			throw new IllegalArgumentException();
		File f = new File(file, name);
		// Rejects names that do not map to exactly one direct entry. For 'a/b', File.getName()
		// returns 'b', which differs from the name given, so the method throws.
		if (!name.equals(f.getName()) || !file.equals(f.getParentFile()))
			throw new IllegalArgumentException();
		NodeFactory nodeFactory = this.handler.getNodeFactory();
		String path = f.getAbsolutePath();
		// The factory throws if the child does not exist.
		return nodeFactory.createNode(path);
	}

	public Iterator getChilds() {
		File f = file;		
		// listFiles() returns null when the path cannot be listed as a directory, and that case is
		// treated as an empty folder.
		File[] files = f.listFiles();
		if (files == null)
			files = new File[0];
		f = null;
		// folders first, then files, each sorted by name
		Arrays.sort(files, new Comparator () {
			public int compare(Object o1, Object o2) {
				File f1 = (File)o1;
				File f2 = (File)o2;
				// Names are compared with String.compareTo, which is case-sensitive, so 'B.txt'
				// sorts before 'a.txt'.
				if (f1.isDirectory()) {
					if (f2.isDirectory()) 
						return f1.getName().compareTo(f2.getName());
					else 
						return -1;
				}
				else {
					if (f2.isDirectory()) 
						return 1;
					else 
						return f1.getName().compareTo(f2.getName());
				}
			}
			public boolean equals(Object obj) {
				return (obj == this);
			}
			});
		Iterator it = Arrays.asList(files).iterator();
		List l = new LinkedList();
		while (it.hasNext()) {
			f = (File)it.next();
			Node node = null;
			try {
				// Canonical paths resolve links and '..' parts, so a child node may carry a path
				// outside this folder. Any failure, including a vanished file, aborts the whole
				// listing as a RuntimeException.
				node = handler.getNodeFactory().createNode(f.getCanonicalPath());
				l.add(node);
			} catch (Exception e) {			
				throw new RuntimeException(e);
			} finally {
				f = null;
			}
		}
		it = null;
		return l.iterator();
	}
	List orderByKeys;
	public void setOrderBy(List orderByKeys) {
		this.orderByKeys = orderByKeys;
	}
	boolean ascendingOrder = true;
	public void setAscendingOrder(boolean ascending) {
		this.ascendingOrder = ascending;
	}
}

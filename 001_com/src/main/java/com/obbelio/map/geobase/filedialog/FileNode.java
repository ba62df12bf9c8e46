/*
 * Models one entry of a file dialog by splitting a slash-separated pathname into a root name, a
 * parent sub-path and a leaf name, then rebuilding paths from those parts. getPath joins root and
 * sub-path, and getPathname adds the leaf unless the node is the root itself. Equality compares
 * pathnames; a String is first turned into a node through the handler's node factory. Metadata is
 * served as two lists matched by index.
 */
package com.obbelio.map.geobase.filedialog;

import com.obbelio.servlets.ui.fd.Node;
import com.obbelio.servlets.ui.fd.NodeHandler;
import com.obbelio.servlets.ui.fd.NodeList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileNode implements Node {
	
	NodeHandler handler;
	
	String NAME = "name";
	String PATH = "path";
	
	List METADATA_KEYS = Arrays.asList(new String[] { NAME, PATH });
		
	String rootName; 
	String parentSubPath;
	String name;
	
	/**
	 * Create a FileNode.  
	 * 
	 * @param pathname  The pathname of the the file such as "GeobaseHome/ChicagoData/Demographics.";
	 *                  Folder parts (above) always begin in with a foward slash (i.e "/ChicagoData/Demographics");
	 */
	public FileNode(String pathname, NodeHandler handler) {
				
		// Example: "Root/A/B/c.txt" gives parts Root, A, B, c.txt, so rootName is "Root",
		// parentSubPath is "/A/B" and name is "c.txt". A lone "Root" gives one part, an empty
		// sub-path and name "Root". String.split drops trailing empty parts, so "Root/" acts like
		// "Root".
		String[] parts = pathname.split("/");
			
		//The root name is the first part, when it is not empty;
		if (isNotEmpty(parts[0])) {
			rootName = parts[0];
		}
		
		if (parts.length > 2) {
			if (isNotEmpty(parts[1]) && isNotEmpty(parts[parts.length - 2])) {
				parentSubPath = createSubPath(parts);
			}
			else {
				parentSubPath = "";
			}
		}
		else {
			parentSubPath = "";
		}
		
		if (parts.length > 1 && isNotEmpty(parts[1])) {
			name = parts[parts.length - 1];
		}
		else {
			name = rootName;
		}
		
		this.handler = handler;
	}
	
	boolean isNotEmpty(String s) {
		return (s != null && s.length() > 0);
	}
	
	String createSubPath(String[] parts) {
		
		String s = "";
		for (int i = 1; i < parts.length - 1; i++) {
			s = s + "/" + parts[i];
		}
		return s;
	}
	
	public List getMetadataKeys() {
		return METADATA_KEYS;
	}

	public String getName() {
		return name;
	}

	public NodeList getParent() {
		
		String s = getPathname();
		if (s.indexOf("/") == -1) return (NodeList)this;

		return handler.getNodeFactory().createNodeList(getPath());
	}

	public String getPath() {
		return rootName + parentSubPath;
	}

	public String getPathname() {
		// For a root node the path and the name are both the root name, so the name is not
		// appended a second time.
		if (getPath().equals(getName())) {
			return getPath();
		}
		else {
			return getPath() + '/' + getName();
		}
	}

	public List getMetadataValues() {
		
		List values = new ArrayList(1);
		values.add(getName());
		values.add(getPath());
		
		return values;
	}

	public Object getMetadata(String key) {
		return getMetadataValues().get(METADATA_KEYS.indexOf(key));
	}

	public boolean equals(Object obj) {
		
		if (obj == null) return false;
		
		if (obj instanceof Node) {
			Node in = (Node)obj;
			return getPathname().equals(in.getPathname());
		}	
		
		if (obj instanceof String) {
			return this.equals(handler.getNodeFactory().createNode(obj.toString()));
		}
			
	return false;
	}

}

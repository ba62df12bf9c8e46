/*
 * Lists the contents of a dialog folder. getChilds maps the folder's display pathname to a native
 * path through RootReference and reads the geobase child nodes there. It turns each child back
 * into a root-relative display pathname and keeps it only if the handler's NodeFilter accepts it
 * and the principal has USE permission. Folders ending in __instantdb are dropped, and the rest
 * are sorted folders first, then by name. getChilds reads the GeobaseHandler's locale and, for the
 * session root, its session.
 */
package com.obbelio.map.geobase.filedialog;

import com.obbelio.map.db.RootReference;
import com.obbelio.map.geobase.node.NodeFactory;
import com.obbelio.map.security.Permissions;
import com.obbelio.servlets.ui.fd.Node;
import com.obbelio.servlets.ui.fd.NodeFilter;
import com.obbelio.servlets.ui.fd.NodeHandler;
import com.obbelio.servlets.ui.fd.NodeList;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FolderNode extends FileNode implements NodeList {
	
	private static   Log log = LogFactory.getLog(FolderNode.class);

	//	 Singleton Comparator
	public static final Comparator COMPARATOR = new Comparator() {
		
		// Folders sort before files, and within each kind names compare with String.compareTo,
		// which is case-sensitive. So folder "b" precedes file "a", and "Z" precedes "a".
		public int compare(Object o1, Object o2) {
			
		 FileNode f1 = (FileNode)(o1);
		 FileNode f2 = (FileNode)(o2);
		
		 // 1. Two folders
		 
		 if ((f1 instanceof FolderNode) && (f2 instanceof FolderNode)) {
			 return f1.getName().compareTo(f2.getName());
		 }

		 // 2. Not same kind
		 
		 if (f1 instanceof FolderNode) {
			 return -1;
		 }
		 
		 if (f2 instanceof FolderNode) {
			 return 1;
		 }
		 
		 // 3. Same kind
		 
		 return f1.getName().compareTo(f2.getName());		
		}
		
		public boolean equals(Object obj) {
			return obj == this;
		}
	};	
		
	
	List orderByKeys;
	
	boolean ascendingOrder = true;
	
	public FolderNode(String pathname, NodeHandler handler) {
		super(pathname,handler);		
	}
	
	public Node getChild(String name) {
		
		// Empty, "." and ".." are refused so the child pathname cannot name this folder or its
		// parent.
		if (name == null) throw new NullPointerException();
		if ("".equals(name)) throw new IllegalArgumentException();
		if (".".equals(name)) throw new IllegalArgumentException();
		if ("..".equals(name)) throw new IllegalArgumentException();

		String pathname = getPathname() + "/" + name;
		return handler.getNodeFactory().createNode(pathname);
	}
	
	public Iterator getChilds() {
		
		List children = new LinkedList();
		
		try {
			com.obbelio.map.geobase.node.Node[] nodes = null;
			String s = null;
			String rootDescription = null;
			String subPath = null;
			Iterator it = null;
			NodeFactory factory = new NodeFactory();
			
			s = getPathname();
			
			// Splits at the first slash: "Root/A" gives root "Root" and sub-path "/A", while a
			// bare "Root" gives an empty sub-path.
			int i = s.indexOf('/');
			
			if (i == -1) i = s.length();
			
			rootDescription = s.substring(0, i);
			subPath = s.substring(i);
			
			ResourceBundle rb = ResourceBundle.getBundle(
					"com.obbelio.map.geobase.LocalString",
					((GeobaseHandler)handler).locale);
			// The two special roots are shown under localized names. These are mapped back to
			// their internal descriptions, and the session root gets this session's id appended.
			if (rootDescription.equals(rb.getString("ui.base.geobase.navAction.projectFiles")))
				rootDescription = "Projects Files";
			else if (rootDescription.equals(rb.getString("root.httpSessionData.display.name")))
				rootDescription = "httpSessionData"+ ((GeobaseHandler)handler).session.getId();
			s = RootReference.getAbsolutePathFromRootDependantPath(rootDescription + subPath);		
			nodes = factory.getChildNodes(s);					

			s = null;
			
			RootReference root = null;
			String pathname = null;
			String absolutePath = null;
			Node fileDialogFileNode = null;
			
			it = Arrays.asList(nodes).iterator();
			
			while (it.hasNext()) {
				
				com.obbelio.map.geobase.node.Node node = (com.obbelio.map.geobase.node.Node)(it.next());
				root = RootReference.getDependance(node.getPath());
				// Native separators become '/' so the pathname splits the way FileNode expects.
				pathname = root.getRootRelativePathString(node.getPath()).replace(File.separatorChar, '/');
				s = root.getDescription() + "/" + pathname;
				NodeFilter filter = handler.getNodeFilter();
				fileDialogFileNode = handler.getNodeFactory().createNode(s);				
				
	    		if (filter.accept(fileDialogFileNode) == false) continue; // Without adding to children list!!
				
	    		absolutePath = root.getAbsolutePath(pathname);
				if (RootReference.checkPermission(absolutePath, ((GeobaseHandler)handler).principal, Permissions.USE)) {
										
					Object object = handler.getNodeFactory().createNode(s);
	
					// Skip __instantdb folders
					if (node instanceof com.obbelio.map.geobase.node.FolderNode) {
						if (absolutePath.endsWith("__instantdb")) {
							continue;
						}
					}
					children.add(object);
				}
			}			
			it = null;
			
			Collections.sort(children, COMPARATOR);
					
		}
		catch (Exception e) {
			log.error("",e);
			// Any failure is logged and rethrown unchecked, so the caller never receives a partial
			// list.
			throw new RuntimeException(e);
		}
				
		return children.iterator();
	}

	public void setOrderBy(List orderByKeys) {
		this.orderByKeys = orderByKeys;
	}
	
	public void setAscendingOrder(boolean ascending) {
		ascendingOrder = ascending;
	}
}

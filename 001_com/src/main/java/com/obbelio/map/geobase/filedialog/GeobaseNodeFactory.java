/*
 * Turns dialog pathnames into nodes by resolving each to a file under its root: directories become
 * FolderNode, anything else FileNode. The root is found by description, with the localized names
 * of the two special roots mapped back first. A resolved path must stay inside its root's
 * canonical path.
 */
package com.obbelio.map.geobase.filedialog;

import com.obbelio.map.db.RootReference;
import com.obbelio.servlets.ui.fd.Node;
import com.obbelio.servlets.ui.fd.NodeFactory;
import com.obbelio.servlets.ui.fd.NodeHandler;
import com.obbelio.servlets.ui.fd.NodeList;

import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

public class GeobaseNodeFactory implements NodeFactory {

	NodeHandler handler;
	
	GeobaseNodeFactory(NodeHandler handler) {
		this.handler = handler;
	}
	
   	public NodeList createNodeList(String pathname) {
   		
   		File file = getFile(pathname);
   		if (! file.isDirectory()) {
   			throw new RuntimeException("File is not a directory: " + file);
   		}
   		return new FolderNode(pathname, handler);
   		
   	}
   	
   	public Node createNode(String pathname) {
   		   		
   		File f = getFile(pathname);
   		if (f.isDirectory()) {
   			return createNodeList(pathname);
   		}
   		
   		return new FileNode(pathname, handler);
   	}
   	
   	File getFile(String pathname) {
   		
   		// Example: "Root/A/b" gives root "Root" and sub-path "/A/b". "Root" gives an empty
   		// sub-path and resolves to the root folder, as does "Root/".
   		int i = pathname.indexOf('/');
   		if (i == -1) i = pathname.length();

   		String rootDescription = null;
   		String subpathname = null;
		if (i != -1) {
			rootDescription = pathname.substring(0, i);
			subpathname = pathname.substring(i);
		}
		try {
   			GeobaseHandler geobaseHandler =  (GeobaseHandler)handler;
   			if (geobaseHandler.locale == null)
   				throw new NullPointerException("locale must not be null");
   			ResourceBundle rb = ResourceBundle.getBundle(
					"com.obbelio.map.geobase.LocalString",
					geobaseHandler.locale);
			if (rootDescription.equals(rb.getString("ui.base.geobase.navAction.projectFiles")))
				rootDescription = "Projects Files";
			else if (rootDescription.equals(rb.getString("root.httpSessionData.display.name")))
		    rootDescription = "httpSessionData"+ ((GeobaseHandler)handler).session.getId();
			RootReference root = RootReference.getByDescription((rootDescription != null) ? rootDescription : pathname);
			String rootPathname = root.getPathName();
			if (subpathname != null && subpathname.length()>1) {
				File file = new File(rootPathname + subpathname);
				// Canonical paths resolve ".." and symbolic links, so a path such as "Root/../x"
				// is refused.
				if (!isInside(new File(rootPathname), file))
					throw new IllegalArgumentException("Path is outside of its root: " + pathname);
				return file;
			}
			else 
				return new File(rootPathname);
		} catch (Exception e) {
			// Every failure, including the outside-root refusal and a missing locale, reaches the
			// caller as a RuntimeException naming the pathname.
			throw new RuntimeException("Error with path: " + pathname, e);
		}
		
   	}

   	private static boolean isInside(File base, File file) throws IOException {
   		String basePath = base.getCanonicalPath();
   		String filePath = file.getCanonicalPath();
   		// The trailing separator keeps a sibling such as "/data/root2" from passing as inside
   		// "/data/root".
   		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
   		return filePath.equals(basePath) || filePath.startsWith(prefix);
   	}

}

/*
 * Resolves a dialog node to its native path and asks the geobase node factory what kind of node it
 * is. Only tables and folders are accepted. A lookup failure is rethrown unchecked rather than
 * counted as a rejection.
 */
package com.obbelio.map.geobase.filedialog;

import com.obbelio.map.db.RootReference;
import com.obbelio.map.geobase.node.NodeFactory;
import com.obbelio.map.geobase.node.TableNode;
import com.obbelio.servlets.ui.fd.Node;
import com.obbelio.servlets.ui.fd.NodeFilter;

public class TableFilterNode implements NodeFilter {

	public boolean accept(Node node) {

		try {
			
			String pathname = node.getPathname();
			String nativePathname = RootReference.getAbsolutePathFromRootDependantPath(pathname);
			
			NodeFactory nf = new NodeFactory();
			com.obbelio.map.geobase.node.Node geoBaseNode = nf.getNode(nativePathname);

			return geoBaseNode instanceof TableNode || 
				   geoBaseNode instanceof com.obbelio.map.geobase.node.FolderNode;
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}

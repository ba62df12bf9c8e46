/*
 * Accepts nodes whose pathname ends in "ssd", in any case, or whose native path is a directory, so
 * folders stay browsable; a path-resolution failure is rethrown unchecked.
 */
package com.obbelio.map.geobase.filedialog;

import com.obbelio.map.db.RootReference;
import com.obbelio.servlets.ui.fd.Node;
import com.obbelio.servlets.ui.fd.NodeFilter;

import java.io.File;

public class SSDFilterNode implements NodeFilter {

	public boolean accept(Node node) {
		
		String s = node.getPathname();			
		
		String root = null;
		
		try {
			root = RootReference.getAbsolutePathFromRootDependantPath(s);
		} 
		catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		boolean reponse = false;
		
		if (s.toLowerCase().endsWith("ssd") || new File(root).isDirectory()) {
			
			reponse = true;
		}
		
		return reponse;
	}
}

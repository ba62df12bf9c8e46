package com.obbelio.servlets.ui.fd;

import java.util.List;

/**
 * node is a file / folder or any element of information and content management system
 * it's light with few methods and support key value access to any metadata
 */
public interface Node {
    /**
     * return this node parent node
     * @return parent node if exist else return this node
     */
	NodeList getParent();
	
	/**
	 * this node name
	 */
	String getName();
	
	/**
	 * 
	 * @return return parent path only
	 */
	String getPath();
	String getPathname();
	List getMetadataKeys();
	Object getMetadata(String key);
	List getMetadataValues();
}

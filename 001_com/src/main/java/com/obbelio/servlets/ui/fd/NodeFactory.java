/*
 * Turns a pathname string into a node list or a single node.
 */
package com.obbelio.servlets.ui.fd;

public interface NodeFactory {
	NodeList createNodeList(String pathname);
	Node createNode(String pathname);
}

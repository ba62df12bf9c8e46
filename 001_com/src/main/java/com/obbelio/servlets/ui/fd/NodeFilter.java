/*
 * Tests one node at a time and answers whether it is accepted.
 */
package com.obbelio.servlets.ui.fd;

public interface NodeFilter {
	boolean accept(Node node);
}

/*
 * A node that can also look up its children by name, iterate over them and take ordering settings.
 */
package com.obbelio.servlets.ui.fd;

import java.util.Iterator;
import java.util.List;

public interface NodeList extends Node {
	Node getChild(String name);
	Iterator getChilds();
	void setOrderBy(List orderByKeys);
	void setAscendingOrder(boolean ascending);
}

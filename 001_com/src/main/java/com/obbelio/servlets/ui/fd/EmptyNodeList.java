/*
 * Wraps a NodeList so that it reports no children, while name, path, parent, metadata and ordering
 * calls pass through to the wrapped list.
 */
package com.obbelio.servlets.ui.fd;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class EmptyNodeList implements NodeList {
    /**
     * Must be non-null, because all the other methods forward to it.
     */
    NodeList nodeList;
    EmptyNodeList(NodeList runNodeList) {
        this.nodeList = runNodeList;
    }
    public Node getChild(String name) {
        // Throws for every name, in line with getChilds, which yields nothing.
        throw new java.lang.RuntimeException();
    }
    public Iterator getChilds() {
        // Returns a fresh empty iterator on each call; the wrapped list's children are never read.
        return new ArrayList().iterator();
    }
    public void setOrderBy(List orderByKeys) {
        nodeList.setOrderBy(orderByKeys);
    }
    public void setAscendingOrder(boolean ascending) {
        nodeList.setAscendingOrder(ascending);
    }
    public Object getMetadata(String key) {
        return nodeList.getMetadata(key);
    }
    public List getMetadataKeys() {
        return nodeList.getMetadataKeys();
    }
    public List getMetadataValues() {
        return nodeList.getMetadataValues();
    }
    public String getName() {
        return nodeList.getName();
    }
    public com.obbelio.servlets.ui.fd.NodeList getParent() {
        return nodeList.getParent();
    }
    public String getPath() {
        return nodeList.getPath();
    }
    public String getPathname() {
        return nodeList.getPathname();
    }
}

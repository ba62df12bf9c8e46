/*
 * Contract for a workspace's string settings, bound to a workspace key: loaded and saved as a
 * whole, read and changed one key at a time, and enumerable by name so callers can scan keys
 * sharing a prefix.
 */
package com.obbelio.map.om;

import java.util.Enumeration;
import java.util.Map;
import java.util.Set;

public interface WorkspaceProperties extends Cloneable {
	public void saveProperties();

	public void setProperty(String id, String expr);

	public String getProperty(String id, String defaultValue);

	public String getProperty(String id);

	public void removeProperty(String id);

	public void removeAllProperties();

	public void setWorkspaceKey(String _getKey);

	public Map<String,String> selectProperties(String propertyName);

	public void loadProperties();

	public int size();

	public Set keySet();

	public Enumeration propertyNames();

	public Object clone() throws CloneNotSupportedException;
}

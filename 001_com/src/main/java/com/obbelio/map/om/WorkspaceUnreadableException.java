/*
 * Checked exception carrying a workspace key, read back through getKey; it sets no message or
 * cause.
 */
package com.obbelio.map.om;

public class WorkspaceUnreadableException extends Exception {
	String key;
	static final long serialVersionUID = -3318874675060301062L;

	public WorkspaceUnreadableException(String key) {
		super();
		this.key = key;
	}

	public String getKey() {
		return this.key;
	}
}

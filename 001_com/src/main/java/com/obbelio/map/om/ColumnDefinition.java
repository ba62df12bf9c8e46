package com.obbelio.map.om;

import java.io.Serializable;

/**
 * A column of a table: its name, its type as written in a .TAB file (e.g. "Char (20)", "Integer"),
 * and whether it is indexed, with the index text that follows the type.
 */
public class ColumnDefinition implements Serializable {

	static final long serialVersionUID = 1L;

	private String name;

	private String type;

	private boolean indexed;

	private String indexString;

	public ColumnDefinition(String name, String type, boolean indexed) {
		this(name, type, indexed, "");
	}

	public ColumnDefinition(String name, String type, boolean indexed, String indexString) {
		this.name = name;
		this.type = type;
		this.indexed = indexed;
		this.indexString = indexString;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public boolean getIndexed() {
		return indexed;
	}

	public String getIndexString() {
		return indexString;
	}
}

package com.obbelio.map.ws.util.digester;

import com.obbelio.map.ws.util.TableInfoUtils;

/**
 * helps to store a column (name, type, primary key flag) or a feature's attribute value (value,
 * null flag) read by Digester
 *
 */
public class DigesterAttribute {
	private String name;
	private String type;
	private String value;
	private boolean isNull;
	private String primaryKey;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the type name as written in the XML, e.g. "Char"
	 */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the TableInfo column type code of the type name, -1 when unknown
	 */
	public int getTableInfoType() {
		return TableInfoUtils.getTableInfoType(type);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isNull() {
		return isNull;
	}

	public void setIsNull(boolean isNull) {
		this.isNull = isNull;
	}

	public String getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(String primaryKey) {
		this.primaryKey = primaryKey;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}

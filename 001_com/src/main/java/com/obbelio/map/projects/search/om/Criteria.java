package com.obbelio.map.projects.search.om;

/**
 * One criterion of an advanced project search, read from the request's JSON list: the field to
 * search (title, description, author or all), the text to find, and the operator ("and" or "or")
 * that joins it to the criteria before it.
 */
public class Criteria {

	private String field;

	private String value;

	private String operator;

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}
}

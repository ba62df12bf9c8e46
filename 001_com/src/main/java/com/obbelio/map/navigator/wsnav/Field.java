/*
 * Holds one field's name, numeric id, display alias and two flags, searchable and visible, as a
 * plain mutable bean with getters and setters.
 */
package com.obbelio.map.navigator.wsnav;

public class Field {

	private String name;
	private int id;
	private String alias;
	private boolean searchable;
	private boolean visibility;

	/**
	 * Starts with an empty alias and visible set to true. Name stays null, id stays 0 and
	 * searchable stays false.
	 */
	public Field() {
		this.alias = "";
		this.visibility = true;
	}

	public Field(String name, int id, String alias, boolean search, boolean visibility) {
		this.name = name;
		this.id = id;
		this.alias = alias;
		this.searchable = search;
		this.visibility = visibility;
	}

	/**
	 * Searchable stays false, and the alias is set to an empty string rather than left null.
	 */
	public Field(String name, int id, boolean visibility) {
		this.name = name;
		this.id = id;
		this.visibility = visibility;
		this.alias = "";
	}

	public boolean isVisibility() {
		return visibility;
	}

	public void setVisibility(boolean visibility) {
		this.visibility = visibility;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public boolean isSearchable() {
		return searchable;
	}

	public void setSearchable(boolean search) {
		this.searchable = search;
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}

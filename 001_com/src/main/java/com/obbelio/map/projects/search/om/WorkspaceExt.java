/*
 * Carries one workspace's listing data in plain fields that callers fill through setters and read
 * back through getters. The author's display name is joined from its two stored parts. Equality
 * and hashing rest on the key alone, so a set or map of these holds one entry per non-null key
 * whatever the other fields hold.
 */
package com.obbelio.map.projects.search.om;

import java.sql.Date;
import java.text.DateFormat;

/**
 * A project (workspace) as listed and searched: key, title, description, author, dates, and
 * whether the caller may manage it. Two instances are equal when their keys are.
 */
public class WorkspaceExt {

	private String key;

	private String title;

	private String description;

	private String auteurNom;

	private String auteurPrenom;

	private Date creationDate;

	private Date modificationDate;

	private long lastModified;

	private boolean manage;

	private DateFormat dateFormat;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setAuteurNom(String auteurNom) {
		this.auteurNom = auteurNom;
	}

	public void setAuteurPrenom(String auteurPrenom) {
		this.auteurPrenom = auteurPrenom;
	}

	/**
	 * First name, then last name.
	 */
	public String getAuteur() {
		// Joined with one space, first name then last: parts A and B give "A B"; a part never set
		// is concatenated as the text null.
		return auteurPrenom + " " + auteurNom;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public Date getModificationDate() {
		return modificationDate;
	}

	public void setModificationDate(Date modificationDate) {
		this.modificationDate = modificationDate;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public boolean isManage() {
		return manage;
	}

	public void setManage(boolean manage) {
		this.manage = manage;
	}

	public void setDateFormat(DateFormat dateFormat) {
		this.dateFormat = dateFormat;
	}

	public boolean equals(Object o) {
		// Only another WorkspaceExt with an equal non-null key matches; a null argument fails the
		// instanceof test.
		return o instanceof WorkspaceExt && key != null && key.equals(((WorkspaceExt) o).key);
	}

	public int hashCode() {
		// Null key hashes to 0, other keys to their own hash.
		return key == null ? 0 : key.hashCode();
	}
}

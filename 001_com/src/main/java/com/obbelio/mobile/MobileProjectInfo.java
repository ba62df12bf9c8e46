package com.obbelio.mobile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A project, as the mobile project list shows it: its encoded workspace key, title, description,
 * publication date, the time its workspace file was last changed, and its authors.
 */
public class MobileProjectInfo {

	private String workspaceKey;
	private String title;
	private String description;
	private Date date;
	private long timestamp;
	private List<MobileAuthorInfo> authors = new ArrayList<MobileAuthorInfo>();

	public String getWorkspaceKey() {
		return workspaceKey;
	}

	public void setWorkspaceKey(String workspaceKey) {
		this.workspaceKey = workspaceKey;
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

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * The live list: authors added to it belong to the project.
	 */
	public List<MobileAuthorInfo> getAuthors() {
		return authors;
	}
}

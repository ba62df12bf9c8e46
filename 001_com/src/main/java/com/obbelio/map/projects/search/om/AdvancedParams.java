package com.obbelio.map.projects.search.om;

import java.sql.Date;
import java.util.List;

/**
 * The input of an advanced project search: an optional date range on the publish ("P") or
 * modification ("M") date, and a list of Criteria.
 */
public class AdvancedParams {

	private String projectDateType;

	private Date startDate;

	private Date endDate;

	private List criterias;

	public String getProjectDateType() {
		return projectDateType;
	}

	public void setProjectDateType(String projectDateType) {
		this.projectDateType = projectDateType;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public List getCriterias() {
		return criterias;
	}

	public void setCriterias(List criterias) {
		this.criterias = criterias;
	}
}

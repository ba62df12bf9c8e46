/*
 * Accepts a workspace whose date, chosen by the subclass through getDate, falls inside a DateRange
 * with inclusive bounds. A null start or end leaves that side open.
 */
package com.obbelio.map.projects.search.filter;

import com.obbelio.map.projects.search.ProjectFilter;
import com.obbelio.map.projects.search.om.WorkspaceExt;

import java.sql.Date;

public abstract class DateRangeFilter implements ProjectFilter {

	public abstract Date getDate(WorkspaceExt workspaceExt);
	
	@Override
	public boolean accept(WorkspaceExt workspaceExt, Object expression) {
		DateRange dateRange = (DateRange)expression;
		// Date.after and before are strict, so the equals checks make each bound inclusive: a date
		// equal to the start or the end is accepted.
		if(dateRange.getStartDate() != null && dateRange.getEndDate() != null){
			return (getDate(workspaceExt).after(dateRange.getStartDate()) 
					|| getDate(workspaceExt).equals(dateRange.getStartDate()))
					&&
				   (getDate(workspaceExt).before(dateRange.getEndDate())
					|| getDate(workspaceExt).equals(dateRange.getEndDate()));  
		}else if(dateRange.getStartDate() != null)
			return getDate(workspaceExt).after(dateRange.getStartDate())
					|| getDate(workspaceExt).equals(dateRange.getStartDate());
		else
			return getDate(workspaceExt).before(dateRange.getEndDate())
					|| getDate(workspaceExt).equals(dateRange.getEndDate());
	}
	
	/**
	 * Carries the range that is passed as the expression to accept; the constructor and setters
	 * store the dates as given.
	 */
	public static class DateRange {
		private Date startDate;
		private Date endDate;
		public DateRange(Date startDate, Date endDate) {
			super();
			this.startDate = startDate;
			this.endDate = endDate;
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
	}
}

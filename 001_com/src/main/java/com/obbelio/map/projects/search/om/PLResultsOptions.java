/*
 * Holds the settings of one project search (caller, sort, list and search types, free text,
 * criteria, date range, locale) with the ProjectListResult it produced. It turns the page size and
 * the 1-based current page into the slice, index range, page count and page links that a list view
 * needs. A negative page size puts everything on one page.
 */
package com.obbelio.map.projects.search.om;

import java.security.Principal;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PLResultsOptions {
	private Principal caller;
	private int itemsPerPage;
	private int currentPage;
	private String orderBy;
	private boolean orderByAsc;
	private String listType;
	private String searchType;
	private String resultType;
	private String searchSimpleText;
	private List<Criteria> criterias;
	private String searchDateType;
	private Date searchDate1;
	private Date searchDate2;
	private Locale locale;
	private Integer searchResultCount;
	private boolean filterApplied = false;
	private String[] projectsPerPageOptions;
	/**
	 * Replaced in the constructor by a result built with the given page size.
	 */
	private ProjectListResult result = new ProjectListResult(25);

	
	public PLResultsOptions(int itemPerPage){
		this.itemsPerPage = itemPerPage;
		this.result = new ProjectListResult(itemPerPage);
	}
	
	public String[] getProjectsPerPageOptions() {
		return projectsPerPageOptions;
	}

	public void setProjectsPerPageOptions(String[] projectsPerPageOptions){
		this.projectsPerPageOptions = projectsPerPageOptions;
	}
	
	public String getListType() {
		return listType;
	}

	public void setListType(String listType) {
		this.listType = listType;
	}

	public int getItemsPerPage() {
		return itemsPerPage;
	}

	/**
	 * Only this field changes; the held result keeps the page size it was built with, which
	 * getPageResult and getPageNoList still use.
	 */
	public void setItemPerPage(int itemPerPage) {
		this.itemsPerPage = itemPerPage;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public boolean isOrderByAsc() {
		return orderByAsc;
	}

	public void setOrderByAsc(boolean orderByAsc) {
		this.orderByAsc = orderByAsc;
	}

	public String getSearchType() {
		return searchType;
	}

	public void setSearchType(String searchType) {
		this.searchType = searchType;
	}

	public String getSearchSimpleText() {
		return searchSimpleText;
	}

	public void setSearchSimpleText(String searchSimpleText) {
		this.searchSimpleText = searchSimpleText;
	}

	public List<Criteria> getCriterias() {
		return criterias;
	}

	public void setCriterias(List<Criteria> criterias) {
		this.criterias = criterias;
	}

	public String getSearchDateType() {
		return searchDateType;
	}

	public void setSearchDateType(String searchDateType) {
		this.searchDateType = searchDateType;
	}

	public Date getSearchDate1() {
		return searchDate1;
	}

	public void setSearchDate1(Date searchDate1) {
		this.searchDate1 = searchDate1;
	}

	public Date getSearchDate2() {
		return searchDate2;
	}

	public void setSearchDate2(Date searchDate2) {
		this.searchDate2 = searchDate2;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public ProjectListResult getResult() {
		return result;
	}

	/**
	 * With a page size other than -1, currentPage must lie between 1 and the result's page count,
	 * or getCurrentPageItems throws IllegalArgumentException; the default currentPage of 0 fails
	 * this.
	 */
	public List<WorkspaceExt> getPageResult() {
		if(itemsPerPage != -1)
			return result.getCurrentPageItems(currentPage);
		else
			return result.getAllItems();
	}
	
	public void setResult(ProjectListResult result) {
		this.result = result;
	}
	
	public int getCount(){
		return result.getTotalResults();
	}
	
	public int getInitialProjectIndex(){
		if(itemsPerPage < 0)
			return 0;
		return (currentPage - 1) * itemsPerPage;
	}
	
	/**
	 * Zero-based and inclusive, paired with getInitialProjectIndex: 25 per page on page 3 of 60
	 * results gives 50 to min(74, 59) = 59; an empty result gives -1.
	 */
	public int getFinalProjectIndex(){
		if(itemsPerPage < 0)
			return result.getTotalResults() - 1;
		return Math.min(currentPage * itemsPerPage - 1, result.getTotalResults() - 1);
	}
	
	/**
	 * The result lists up to six page numbers near currentPage, adds the first and last pages when
	 * missing, and inserts -1 where numbers are skipped: 20 pages at page 10 gives 1, -1, 7 to 12,
	 * -1, 20.
	 */
	public List<Integer> getPageNoList(){
		return result.pageNoList(currentPage);
	}
	
	/**
	 * Rounds up: 60 results at 25 per page gives 60 / 25 + 1 = 3 pages, and no results gives 0.
	 */
	public Integer getPageCount(){
		if(itemsPerPage < 0)
			return 1;
		return result.getTotalResults() % itemsPerPage == 0 ? 
				result.getTotalResults() / itemsPerPage
				:
				result.getTotalResults() / itemsPerPage + 1;
	}

	public String getResultType() {
		return resultType;
	}

	public void setResultType(String resultType) {
		this.resultType = resultType;
	}

	public Integer getSearchResultCount() {
		return searchResultCount;
	}

	public void setSearchResultCount(Integer searchResultCount) {
		this.searchResultCount = searchResultCount;
	}

	public boolean isFilterApplied() {
		return filterApplied;
	}

	public void setFilterApplied(boolean filterApplied) {
		this.filterApplied = filterApplied;
	}

	public Principal getCaller() {
		return caller;
	}

	public void setCaller(Principal caller) {
		this.caller = caller;
	}
}

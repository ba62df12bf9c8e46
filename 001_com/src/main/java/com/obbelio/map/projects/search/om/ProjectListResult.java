package com.obbelio.map.projects.search.om;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the matching workspaces and splits them into pages.
 */
public class ProjectListResult {
	
	private int itemsPerPage;	
	/**
	 * Marks the "..." gap in the page number list, and is never a real page number.
	 */
	public static final int THREE_POINT_SEP_INT = -1;
	
	private List<WorkspaceExt> workspaceExts = new ArrayList<WorkspaceExt>();
	
	public ProjectListResult(int itemsPerPage){
		this.itemsPerPage = itemsPerPage;
	}

	/**
	 * Rounds up, so 51 items at 25 per page give 3 pages.
	 */
	public int getPageNumber(){
		return workspaceExts.size() % itemsPerPage == 0 ? 
				workspaceExts.size() / itemsPerPage 
				: 
				workspaceExts.size() / itemsPerPage + 1;
	}
	
	/**
	 * Returns a view of the internal list, so later changes to the items show through it.
	 */
	public List<WorkspaceExt> getCurrentPageItems(int currentPage){
		if(currentPage > getPageNumber() || currentPage < 1)
			throw new IllegalArgumentException("wrong currentPage : " + currentPage + " based on total of " + getPageNumber() + " pages.");
		return this.workspaceExts.subList((currentPage -1) * itemsPerPage, Math.min(currentPage * itemsPerPage, this.workspaceExts.size()));
	}
	
	public List<WorkspaceExt> getAllItems(){
		return this.workspaceExts;
	}
	
	public void addItem(WorkspaceExt workspaceExt){
		this.workspaceExts.add(workspaceExt);
	}
	
	public void addAllItems(List<WorkspaceExt> workspaceExts){
		this.workspaceExts.addAll(workspaceExts);
	}
	
	public int getTotalResults(){
		return workspaceExts.size();
	}
	
	public int getInitialProjectIndex(int currentPage){
		return (currentPage - 1) * itemsPerPage;
	}
	
	public int getFinalProjectIndex(int currentPage ){
		return Math.min(currentPage * itemsPerPage - 1, workspaceExts.size() - 1);
	}
	
	/**
	 * Lists at most six pages around currentPage, adding the first and last pages with -1 for any
	 * gap.
	 */
	public List<Integer> pageNoList(int currentPage){
		List<Integer> result = new ArrayList<Integer>();
		// -1 means all items are on one page, and no page at all (no result, or a page size of -1)
		// leaves no window to list: only page 1 is listed.
		if(currentPage == -1 || getPageNumber() < 1){/*one page*/
			result.add(0, 1);
			return result;
		}
		
		if(currentPage <= 3)
			for (int i = 1; i <= Math.min(getPageNumber(), 6) ; i++)
				result.add(i);
		else if(currentPage > getPageNumber() - 3){
			int start = getPageNumber() - 5;
			if (start < 1)
				start = 1;
			for (int i = start; i <= getPageNumber(); i++)
				result.add(i);
		}else if (currentPage > 3 && currentPage <= getPageNumber() - 3 ){
			// For 20 pages with current page 10, this gives 7 to 12 and the method returns 1, -1,
			// 7 to 12, -1, 20.
			for (int i = (currentPage - 3); i <= Math.min(currentPage + 2,getPageNumber()); i++)
				result.add(i);
		}
		
		if(!result.contains(1)){//add the first page
			Integer first = result.get(0);
			// No separator is added when the window starts at 2, because page 2 follows page 1.
			if (first > 2)//add 3 dot to separate the sequence of numbers
				result.add(0, THREE_POINT_SEP_INT);
			result.add(0, 1);
		}
		
		if(!result.contains(getPageNumber())){//add the last page
			Integer last = result.get(result.size() -1);
			if(last < getPageNumber()-1)//add 3 dots to separaqte the sequence of numbers
				result.add(THREE_POINT_SEP_INT);
			result.add(getPageNumber());
		}
		return result;
	}
}

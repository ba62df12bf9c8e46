/*
 * Builds a binary tree of filters that narrows a list of workspaces. A leaf holds a ProjectFilter
 * and its input, and an inner node joins the lists of its two children by union or intersection.
 * eval recurses from the root, and every leaf scans the full input list.
 */
package com.obbelio.map.projects.search.filter;

import com.obbelio.map.projects.search.ProjectFilter;
import com.obbelio.map.projects.search.om.WorkspaceExt;

import java.util.ArrayList;
import java.util.List;

public class FilterExpression {
	
	/**
	 * eval treats any operator other than OPERATOR_OR, OPERATOR_NONE included, as AND.
	 */
	public static final int OPERATOR_NONE = -1;
	public static final int OPERATOR_AND = 0;
	public static final int OPERATOR_OR = 1;
	
	private FilterExpression operand1;
	private FilterExpression operand2;
	private int operator;
	private ProjectFilter filter;
	/**
	 * Passed to accept for each workspace, for example a String or a DateRange, and it must be the
	 * type that the filter casts it to.
	 */
	private Object input;
	
	public FilterExpression(ProjectFilter filter, 
			FilterExpression operand1,
			FilterExpression operand2,
			int operator, 
			Object input) {
		super();
		this.filter = filter;
		this.operand1 = operand1;
		this.operand2 = operand2;
		this.operator = operator;
		this.input = input;
	}
	public FilterExpression getOperand1() {
		return operand1;
	}
	public void setOperand1(FilterExpression operand1) {
		this.operand1 = operand1;
	}
	public FilterExpression getOperand2() {
		return operand2;
	}
	public void setOperand2(FilterExpression operand2) {
		this.operand2 = operand2;
	}
	public int getOperator() {
		return operator;
	}
	public void setOperator(int operator) {
		this.operator = operator;
	}
	public ProjectFilter getFilter() {
		return filter;
	}
	public void setFilter(ProjectFilter filter) {
		this.filter = filter;
	}
	
	public List<WorkspaceExt> eval(List<WorkspaceExt> workspaceExts) throws Exception{
		// A non-null filter marks a leaf, and its operands are then ignored; otherwise both
		// operands must be set.
		if(filter != null)
			return applyFilter(workspaceExts);
		else{
			// Each child gets the same original list and returns a newly built list, so the
			// in-place changes below never touch the caller's list.
			List<WorkspaceExt> result1 = operand1.eval(workspaceExts);
			List<WorkspaceExt> result2 = operand2.eval(workspaceExts);
			if(this.operator == OPERATOR_OR){
				// Example: [A,B] OR [B,C] first drops B to give [A], then appends to give [A,B,C];
				// equality follows WorkspaceExt.equals.
				result1.removeAll(result2);//to avoid duplication;
				result1.addAll(result2);	
			}
			else//AND operator
				result1.retainAll(result2);
			return result1;
		}
	}
	
	private List<WorkspaceExt> applyFilter(List<WorkspaceExt> all) throws Exception{
		List<WorkspaceExt> buffer = new ArrayList<WorkspaceExt>();
		for(WorkspaceExt workspaceExt : all){
			//new filter instance for each workspace
			ProjectFilter projectFilter = (ProjectFilter) filter.getClass().newInstance();
			if(projectFilter.accept(workspaceExt, input))
				buffer.add(workspaceExt);
		}
		return buffer;
		
	}
}

/*
 * Builds the list of projects the caller may see, then filters and sorts it. A single query on the
 * stats database selects the workspaces on which the caller, or a group the caller belongs to,
 * holds "view" or "owner" permission, along with owner names. Each row is turned into a
 * WorkspaceExt using data from ServerWorkspaceFactory. A SystemAdministrator also receives every
 * other workspace the factory returns. The list is then narrowed either by a plain string through
 * AllFilter or by AdvancedParams compiled into a FilterExpression tree, and sorted in memory.
 * buildProjectList must run before getProjectListResult returns anything, and it writes filter
 * flags back into the shared PLResultsOptions.
 */
package com.obbelio.map.projects.search;

import com.obbelio.acl.AclFactory;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.WorkspaceUtils;
import com.obbelio.map.projects.search.filter.AllFilter;
import com.obbelio.map.projects.search.filter.AuthorFilter;
import com.obbelio.map.projects.search.filter.CreationDateRangeFilter;
import com.obbelio.map.projects.search.filter.DateRangeFilter;
import com.obbelio.map.projects.search.filter.DescriptionFilter;
import com.obbelio.map.projects.search.filter.FilterExpression;
import com.obbelio.map.projects.search.filter.TitleFilter;
import com.obbelio.map.projects.search.filter.UpdateDateRangeFilter;
import com.obbelio.map.projects.search.om.AdvancedParams;
import com.obbelio.map.projects.search.om.Criteria;
import com.obbelio.map.projects.search.om.PLResultsOptions;
import com.obbelio.map.projects.search.om.ProjectListResult;
import com.obbelio.map.projects.search.om.WorkspaceExt;
import com.obbelio.map.security.Role;
import com.obbelio.util.StringUtil;

import java.io.File;
import java.security.acl.Acl;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.Collator;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class ProjectListBuilder
{
	// criterias
	public static final String ORDER_BY_TITLE = "title";
	public static final String ORDER_BY_AUTHOR = "author";
	public static final String ORDER_BY_PUBLISH_DATE = "creationDate";
	public static final String ORDER_BY_UPDATE_DATE = "lastModificationDate";
	// search
	public static final String SEARCH_AUTHOR = "author";
	public static final String SEARCH_TITLE = "title";
	public static final String SEARCH_DESCRIPTION = "description";
	public static final String SEARCH_ALL = "all";

	public static final String SEARCH_OPERATOR_AND = "and";
	public static final String SEARCH_OPERATOR_OR = "or";

	/**
	 * Codes compared with AdvancedParams.getProjectDateType: "P" selects a creation date range
	 * filter and "M" an update date range filter.
	 */
	private static final String DATE_SEARCH_TYPE_PUBLISH = "P";
	private static final String DATE_SEARCH_TYPE_MODIFIED = "M";

	/**
	 * Supplies the caller and the page size, and receives the filterApplied and resultType flags
	 * set during buildProjectList.
	 */
	private PLResultsOptions pLResultsOptions;

	/**
	 * Stays null until buildProjectList runs, and is replaced on each run.
	 */
	private ProjectListResult projectListResult;
	
	/**
	 * Handed to every WorkspaceExt built here.
	 */
	private DateFormat dateFormat;
	
	public ProjectListBuilder (PLResultsOptions pLResultsOptions, DateFormat dateFormat)
	{
		this.pLResultsOptions = pLResultsOptions;
		this.dateFormat = dateFormat;
	}
	
	/**
	 * The sort operation is performed in memory, using a locale specific collator.
	 */
	public void buildProjectList (Object filter, final String orderBy, final boolean ascending) throws Exception
	{
		// The connection is closed in the finally block, even when the query, a workspace lookup
		// or the sort throws.
		Connection connStats = StatsDataSource.getDataSource().getConnection();
		try
		{
			//
			// collect projects
			//
			// keys of the workspaces that have not been collected from the database
			List<String> deletedWorkspaceKeys = new ArrayList<String>(Arrays.asList(ServerWorkspaceFactory.get()));
			// Starts as every key from the factory; each key collected from the query is removed,
			// so what remains is what an administrator is shown in addition.
			projectListResult = new ProjectListResult(pLResultsOptions.getItemsPerPage());

			// workspaces visible to the caller, with the name of their owner
			String sSQL = "SELECT distinct a.workspacekey,\n" +
						"  b.firstname,\n" +
						"  b.lastname\n" +
						"FROM\n" +
						"  (SELECT pnsprojectsacl.workspacekey\n" +
						"  FROM pnsprojectsacl\n" +
						"  WHERE (principal = ?\n" +
						"  OR principal    IN\n" +
						"    (SELECT groupname FROM pnsprofilesgroups WHERE userlogin = ?\n" +
						"    ))\n" +
						"  AND permission IN ('view', 'owner')\n" +
						"  GROUP BY workspacekey\n" +
						"  ) a\n" +
						"LEFT JOIN\n" +
						"  (SELECT pnsprojectsacl.workspacekey,\n" +
						"    principal,\n" +
						"    firstname,\n" +
						"    lastname\n" +
						"  FROM pnsprojectsacl\n" +
						"  LEFT JOIN pnsprofiles\n" +
						"  ON pnsprojectsacl.principal = pnsprofiles.userlogin\n" +
						"  WHERE permission            = 'owner'\n" +
						"  AND principal NOT          IN\n" +
						"    (SELECT groupname FROM pnsgroups\n" +
						"    )\n" +
						"  ) b ON a.workspacekey = b.workspacekey\n" +
						"ORDER BY a.workspacekey";

			// Both placeholders take the caller's name: one matches the caller as a direct
			// principal, the other finds the caller's groups in pnsprofilesgroups.
			PreparedStatement statement = connStats.prepareStatement(sSQL);
			statement.setString(1, pLResultsOptions.getCaller().getName());
			statement.setString(2, pLResultsOptions.getCaller().getName());

			ResultSet resultSet = statement.executeQuery();

			List<WorkspaceExt> tmpWorkspaceExts = new ArrayList<WorkspaceExt>();

			// collect user projects
			while (resultSet.next())
			{
				WorkspaceExt workspaceExt = new WorkspaceExt();				
				
				// The key read from the database goes through StringUtil.encode before the factory
				// lookup; the ACL lookup below decodes it back with StringUtil.decode.
				Workspace workspace = ServerWorkspaceFactory.get(StringUtil.encode(resultSet.getString("workspacekey")));
				workspaceExt.setKey(workspace.getKey());
				workspaceExt.setTitle(workspace.getTitle());
				// The property holds milliseconds as a decimal string; a non-numeric value makes
				// Long.parseLong throw, which aborts the whole build.
				if (workspace.getProperty("publishDate")!=null){
					workspaceExt.setCreationDate(new Date(Long.parseLong(workspace.getProperty("publishDate"))));
				}
				if (workspace.getProperty("date")!=null){
					workspaceExt.setModificationDate(new Date(Long.parseLong(workspace.getProperty("date"))));																										
				}
				// The owner columns come from a LEFT JOIN, so they are null when no owner row
				// matches or the owner has no profile; "-" is stored instead.
				workspaceExt.setAuteurNom((resultSet.getString("lastname")==null)?"-":resultSet.getString("lastname"));
				workspaceExt.setAuteurPrenom((resultSet.getString("firstname")==null)?"-":resultSet.getString("firstname"));

				workspaceExt.setDescription(workspace.getProperty("description"));				

				Acl acl = AclFactory.get(
						StatsDataSource.getDataSource(),
						"'pnsProjectsAcl'",
						"workspaceKey",
						StringUtil.decode(workspaceExt.getKey()));
				
				// si il est owner, on peut le faire les manages
				if (acl.isOwner(pLResultsOptions.getCaller())){
					// Only owners get the manage flag; callers who can merely view get false.
					workspaceExt.setManage(true);
				}else{	
					workspaceExt.setManage(false);
				}				

				// get workspace update date by comparing the lastmodified of the workspace files
				File[] files = WorkspaceUtils.getWorFiles(new File(workspace.getPath()));
				// A workspace whose path yields no files is left out, and its key stays in
				// deletedWorkspaceKeys.
				if (files == null || files.length == 0)
				{
					// there are problems with this workspace, we dont include it in the list
					continue;
				}
				
				// The timestamp of the first file returned is stored as the workspace's last
				// modification time.
				workspaceExt.setLastModified(files[0].lastModified());
				workspaceExt.setDateFormat(dateFormat);

				// The query can return more than one row for a workspace with several owners. Only
				// the first row accepted by WorkspaceExt.equals is kept, and only then is the key
				// removed from the list of remaining keys.
				if (!tmpWorkspaceExts.contains(workspaceExt))
				{
					tmpWorkspaceExts.add(workspaceExt);
					deletedWorkspaceKeys.remove(workspaceExt.getKey());
				}
			}

			// collect other projects
			if (Role.isUserInRole(pLResultsOptions.getCaller(), "SystemAdministrator"))
			{
				for (Iterator<String> iter = deletedWorkspaceKeys.iterator(); iter.hasNext();)
				{
					WorkspaceExt workspaceExt = new WorkspaceExt();
					String key = iter.next();
					// Keys here come straight from the factory, so they are used without
					// StringUtil.encode.
					Workspace workspace = ServerWorkspaceFactory.get(key);
					workspaceExt.setAuteurNom("-");
					workspaceExt.setAuteurPrenom("-");
					workspaceExt.setKey(key);

					// we check that we dont already have the workspace extracted from the db
					if (!tmpWorkspaceExts.contains(workspaceExt))
					{
						File[] files = WorkspaceUtils.getWorFiles(new File(workspace.getPath()));
						if (files == null || files.length == 0)
						{
							// there are problems with this workspace, we dont include it in the list
							continue;
						}
						workspaceExt.setLastModified(files[0].lastModified());
						
						// No properties are read here, so both dates come from the parent
						// directory of the first file. Date sorting therefore never finds them
						// unset.
						workspaceExt.setCreationDate(new Date(files[0].getParentFile().lastModified()));
						workspaceExt.setModificationDate(new Date(files[0].getParentFile().lastModified()));
						
						workspaceExt.setDescription(workspace.getDescription());
						
						workspaceExt.setDateFormat(dateFormat);

						workspaceExt.setTitle(workspace.getTitle());
						
						tmpWorkspaceExts.add(workspaceExt);
						
						// Administrators may manage every project added in this loop.
						workspaceExt.setManage(true);
					}
				}
			}

			//
			// Apply search filters
			//
			List<WorkspaceExt> workspaceExts;
			// A null filter means no filtering, and neither resultType nor filterApplied is
			// touched.
			if (filter != null)
			{
				// we need to know whether a filter has been applied
				int initialSize = tmpWorkspaceExts.size();

				workspaceExts = applyFilters(filter, tmpWorkspaceExts);

				// The flag depends only on the count: with 10 projects and a filter that keeps all
				// 10, resultType becomes "all" even though a filter ran.
				if (initialSize != workspaceExts.size())
				{
					pLResultsOptions.setFilterApplied(true);
				}
				else
				{
					pLResultsOptions.setResultType("all");
				}
			}
			else
			{
				workspaceExts = tmpWorkspaceExts;
			}

			projectListResult.addAllItems(workspaceExts);		
			// compare runs only when there are at least two items, so an unknown orderBy raises
			// IllegalArgumentException only then.
			Collections.sort(projectListResult.getAllItems(), new Comparator<WorkspaceExt>()
			{
					public int compare (WorkspaceExt o1, WorkspaceExt o2)
					{
						// Titles and author names are upper-cased and then compared with a
						// Canadian French collator, so accented letters sort with their base
						// letters.
						Collator coll = Collator.getInstance(Locale.CANADA_FRENCH);
						
						if (ORDER_BY_TITLE.equals(orderBy))
						{
							if (ascending)
							{
								return coll.compare(o1.getTitle().toUpperCase(), o2.getTitle().toUpperCase());
							}
							// Descending order is obtained by swapping the arguments rather than
							// negating the result.
							return coll.compare(o2.getTitle().toUpperCase(), o1.getTitle().toUpperCase());
						}
						else if (ORDER_BY_AUTHOR.equals(orderBy))
						{
							if (ascending)
							{
								return coll.compare(o1.getAuteur().toUpperCase(), o2.getAuteur().toUpperCase());
							}
							return coll.compare(o2.getAuteur().toUpperCase(), o1.getAuteur().toUpperCase());
						}
						else if (ORDER_BY_PUBLISH_DATE.equals(orderBy))
						{
							if (ascending)
							{
								return o1.getCreationDate().compareTo(o2.getCreationDate());	
							}
							return o2.getCreationDate().compareTo(o1.getCreationDate());	
						}
						else if (ORDER_BY_UPDATE_DATE.equals(orderBy))
						{
							if (ascending)
							{
								return o1.getModificationDate().compareTo(o2.getModificationDate());	
							}
							return o2.getModificationDate().compareTo(o1.getModificationDate());
						}
						else
						{
							throw new IllegalArgumentException("unrecognized order by : " + orderBy);
						}
					}
			});
		}
		finally
		{
			connStats.close();
		}
	}

	/**
	 * The page count is read from the options and is not computed here.
	 */
	public Integer getPageCount ()
	{
		return pLResultsOptions.getPageCount();
	}

	public ProjectListResult getProjectListResult ()
	{
		return projectListResult;
	}

	/**
	 * The input is either AdvancedParams or a String; any other type fails on the cast.
	 */
	private List<WorkspaceExt> applyFilters (Object input, List<WorkspaceExt> workspaceExts) throws Exception
	{
		// advanced search: the filters are combined with their logical operators into an expression tree
		List<WorkspaceExt> tmpWorkspaceExts = new ArrayList<WorkspaceExt>();

		if (input instanceof AdvancedParams)
		{
			AdvancedParams advancedParams = (AdvancedParams)input;
			// With no date range and no non-empty criterion, both lists are empty and
			// buildFilterTree returns null, so every workspace is kept.
			FilterExpression exp = buildFilterTree(buildOperatorList(advancedParams), buildFilterList(advancedParams), 0, null);
			if (exp != null)
			{
				tmpWorkspaceExts = exp.eval(workspaceExts);
			}
			else
			{
				tmpWorkspaceExts = workspaceExts;
			}
		}
		else
		{
			if (!StringUtils.isEmpty((String)input))
			{
				// Applied non-exclusively to an empty list, so the result is exactly the
				// workspaces that AllFilter accepts.
				tmpWorkspaceExts = applyFilter(AllFilter.class, input, false, tmpWorkspaceExts, workspaceExts);
			}
			else
			{
				// An empty or null search string keeps every workspace.
				tmpWorkspaceExts.addAll(workspaceExts);
			}
		}

		return tmpWorkspaceExts;
	}

	/**
	 * Apply filter on all the workspaces and combine the accepted ones with the given list:
	 * intersection when exclusive, union otherwise.
	 */
	private List<WorkspaceExt> applyFilter (Class filter, Object input, boolean exclusive, List<WorkspaceExt> workspaceExts, List<WorkspaceExt> all) throws Exception
	{
		// The filter class is instantiated through reflection once per workspace, so it needs an
		// accessible no-argument constructor and must implement ProjectFilter.
		List<WorkspaceExt> result = new ArrayList<WorkspaceExt>(workspaceExts);
		List<WorkspaceExt> buffer = new ArrayList<WorkspaceExt>();

		for (WorkspaceExt workspaceExt : all)
		{
			ProjectFilter projectFilter = (ProjectFilter)filter.newInstance();
			if (projectFilter.accept(workspaceExt, input))
			{
				buffer.add(workspaceExt);
			}
		}

		if (exclusive)
		{
			// keep only the element present inside result and buffer
			// intersection of the two set
			result.retainAll(buffer);
		}
		else
		{
			// a union of the two set is performed
			result.removeAll(buffer);
			// Removing before adding avoids duplicates: with result [A,B] and buffer [B,C], the
			// union is [A,B,C] in that order.
			result.addAll(buffer);
		}

		return result;
	}

	/**
	 * ops.get(i) joins filterInstances i and i+1, so the filter list must be one longer than the
	 * operator list, or an index is out of range. AND chains fold to the left, and OR splits the
	 * rest into a new subtree, so AND binds tighter. For example, A,B,C with [OR, AND] gives A OR
	 * (B AND C), and A,B,C,D with [AND, OR, AND] gives (A AND B) OR (C AND D).
	 */
	public FilterExpression buildFilterTree (List<Integer> ops, List<FilterInstance> filterInstances, int opIdx, FilterExpression parent)
	{
		if (ops.isEmpty() && filterInstances.size() == 1)
		{
			// OPERATOR_NONE marks a leaf that holds a filter and its pattern.
			return new FilterExpression(filterInstances.get(0).getFilter(), null, null, FilterExpression.OPERATOR_NONE, filterInstances.get(0).getPattern());
		}

		// Reached after the last operator. With both lists empty, this returns the null parent of
		// the top-level call.
		if (opIdx == ops.size())
		{
			return parent;
		}

		if (ops.get(opIdx) == FilterExpression.OPERATOR_AND) // AND
		{
			if (opIdx == 0)
			{
				FilterExpression exp1, exp2;
				exp1 = new FilterExpression(filterInstances.get(opIdx).getFilter(),null,null,FilterExpression.OPERATOR_NONE, filterInstances.get(opIdx).getPattern());
				exp2 = new FilterExpression(filterInstances.get(opIdx+1).getFilter(),null,null,FilterExpression.OPERATOR_NONE, filterInstances.get(opIdx+1).getPattern());
				// The first AND pairs the first two filters and passes the pair down as parent, so
				// the next operator extends it.
				FilterExpression exp = new FilterExpression(null, exp1, exp2,FilterExpression.OPERATOR_AND, null);
				return buildFilterTree(ops, filterInstances, opIdx+1, exp);
			}
			else
			{
				FilterExpression exp1, exp2;


				exp2 = new FilterExpression(filterInstances.get(opIdx+1).getFilter(),null, null, FilterExpression.OPERATOR_NONE, filterInstances.get(opIdx+1).getPattern());

				if (parent == null)
				{
					exp1 = new FilterExpression(filterInstances.get(opIdx).getFilter(),null,null,FilterExpression.OPERATOR_NONE, filterInstances.get(opIdx).getPattern());
					exp2 = new FilterExpression(filterInstances.get(opIdx+1).getFilter(),null,null,FilterExpression.OPERATOR_NONE, filterInstances.get(opIdx+1).getPattern());
					FilterExpression exp = new FilterExpression(null, exp1, exp2,FilterExpression.OPERATOR_AND, null);
					return buildFilterTree(ops, filterInstances, opIdx+1, exp);
				}
				else
				{
					// An AND chain grows to the left: with A,B,C and [AND, AND], this turns (A AND
					// B) into ((A AND B) AND C).
					FilterExpression exp = new FilterExpression(null, parent, exp2,FilterExpression.OPERATOR_AND, null);
					return buildFilterTree(ops, filterInstances, opIdx+1, exp);
				}
			}
		}
		else if (ops.get(opIdx) == FilterExpression.OPERATOR_OR) // OR
		{
			FilterExpression exp1 = null;
			FilterExpression exp2 = null;

			if (parent != null)
			{
				exp1 = parent;
				// On the last operator, the right side is the final filter: A,B,C with [AND, OR]
				// gives (A AND B) OR C.
				if (opIdx == ops.size()-1)
				{
					exp2 = new FilterExpression(filterInstances.get(opIdx+1).getFilter(),null, null, FilterExpression.OPERATOR_NONE, filterInstances.get(opIdx+1).getPattern());
				}
				else
				{
					if (parent.getOperator() == FilterExpression.OPERATOR_OR)
					{
						exp2 = buildFilterTree(ops, filterInstances, opIdx+1, parent);
					}
					else
					{
						// An AND parent is already the left operand, so the right side is built
						// afresh from the next operator with no parent.
						exp2 = buildFilterTree(ops, filterInstances, opIdx+1, null);
					}
				}
			}
			else
			{
				exp1 = new FilterExpression(filterInstances.get(opIdx).getFilter(),null, null, FilterExpression.OPERATOR_NONE, filterInstances.get(opIdx).getPattern());

				if (opIdx == ops.size() - 1)
				{
					exp2 = new FilterExpression(filterInstances.get(opIdx+1).getFilter(),null, null, FilterExpression.OPERATOR_NONE, filterInstances.get(opIdx+1).getPattern());
				}
				else
				{
					exp2 = buildFilterTree(ops, filterInstances, opIdx+1, null);
				}

			}

			return new FilterExpression(null, exp1, exp2,FilterExpression.OPERATOR_OR, null);
		}
		else
		{
			// An operator code other than AND or OR.
			throw new IllegalArgumentException("wrong use case");
		}
	}

	/**
	 * Maps a criterion's field name to a new filter; any other field name throws
	 * IllegalArgumentException.
	 */
	private ProjectFilter getProjectFilter(Criteria criteria)
	{
		if (SEARCH_TITLE.equals(criteria.getField()))
		{
			return new TitleFilter();
		}
		else if (SEARCH_DESCRIPTION.equals(criteria.getField()))
		{
			return new DescriptionFilter();
		}
		else if (SEARCH_AUTHOR.equals(criteria.getField()))
		{
			return new AuthorFilter();
		}
		else if (SEARCH_ALL.equals(criteria.getField()))
		{
			return new AllFilter();
		}
		throw new IllegalArgumentException("unknown field " + criteria.getField());
	}

	private List<FilterInstance> buildFilterList(AdvancedParams advancedParams)
	{
		List<FilterInstance> result = new ArrayList<FilterInstance>();
		// Either bound alone is enough to add a date filter, and a missing bound is passed to
		// DateRange as null. The date filter is always first in the list.
		if (advancedParams.getStartDate() != null || advancedParams.getEndDate() != null)
		{
			if (DATE_SEARCH_TYPE_PUBLISH.equals(advancedParams.getProjectDateType()))
			{
				result.add(new FilterInstance(new CreationDateRangeFilter(), new DateRangeFilter.DateRange(advancedParams.getStartDate(), advancedParams.getEndDate())));
			}
			else if (DATE_SEARCH_TYPE_MODIFIED.equals(advancedParams.getProjectDateType()))
			{
				result.add(new FilterInstance(new UpdateDateRangeFilter(), new DateRangeFilter.DateRange(advancedParams.getStartDate(), advancedParams.getEndDate())));
			}
			else
			{
				throw new IllegalArgumentException("unknown search type " + advancedParams.getProjectDateType());
			}
		}

		if (advancedParams.getCriterias() != null && !advancedParams.getCriterias().isEmpty())
		{
			for (int i = 0; i < advancedParams.getCriterias().size(); i++)
			{
				Criteria criteria = (Criteria)advancedParams.getCriterias().get(i);
				// Criteria with an empty value produce no filter, which buildOperatorList matches
				// by producing no operator for them.
				if (!StringUtils.isEmpty(criteria.getValue()))
				{
					result.add(new FilterInstance(getProjectFilter(criteria), criteria.getValue()));
				}
			}
		}

		return result;
	}

	private List<Integer> buildOperatorList(AdvancedParams advancedParams)
	{
		List<Integer> result = new ArrayList<Integer>();
		// With a date filter present, every non-empty criterion contributes an operator that joins
		// it to the filter before it.
		boolean opening = advancedParams.getStartDate() == null && advancedParams.getEndDate() == null;
		if (advancedParams.getCriterias() != null && !advancedParams.getCriterias().isEmpty())
		{
			for (int i = 0; i < advancedParams.getCriterias().size(); i++)
			{
				Criteria criteria = (Criteria)advancedParams.getCriterias().get(i);
				// Without a date filter the first non-empty criterion opens the expression and has no
				// operator before it.
				if (i == advancedParams.getCriterias().size()-1 && StringUtils.isEmpty(criteria.getValue())) continue;
				if (StringUtils.isEmpty(criteria.getValue())) continue;
				if (opening) { opening = false; continue; }
				// Any operator other than "and", null included, becomes OR. For example, with a
				// date range and criteria title "x" and, author "" or, description "y" or, the
				// filters are [date, title, description] and the operators [AND, OR].
				result.add("and".equals(criteria.getOperator())?FilterExpression.OPERATOR_AND:FilterExpression.OPERATOR_OR);
			}
		}
		return result;
	}

	/**
	 * Pairs a ProjectFilter with its pattern, either a criterion value or a
	 * DateRangeFilter.DateRange, and buildFilterTree copies both into a leaf expression.
	 */
	public static class FilterInstance
	{
		private Object pattern;
		private ProjectFilter filter;

		public FilterInstance()
		{}

		public FilterInstance(ProjectFilter filter, Object pattern)
		{
			this.pattern = pattern;
			this.filter = filter;
		}

		public Object getPattern()
		{
			return pattern;
		}

		public void setPattern(Object pattern)
		{
			this.pattern = pattern;
		}

		public ProjectFilter getFilter()
		{
			return filter;
		}

		public void setFilter(ProjectFilter filter)
		{
			this.filter = filter;
		}
	}
}

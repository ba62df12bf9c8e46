/*
 * Prepares the first display of the project list page. It collects the distinct years of the date
 * and publishDate values of every project the caller can view or owns, and puts them in
 * "yearList". It then sets "noload" to true and runs SearchProjectsAction in the same request.
 * With that flag set, the search action builds no list but still fills the paging, sort and cookie
 * state. The page then forwards to "success".
 */
package com.obbelio.map.projects.struts;

import com.obbelio.map.db.StatsDataSource;

import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ProjectListAction extends Action {
	
	private static final String SUCCESS = "success";
	
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
    	
    	List yearList = new ArrayList();
    	
    	yearList.add(2012);

    	request.setAttribute("yearList", getYearList(request, response));
    	// This must be set before SearchProjectsAction runs, because that action reads it to skip
    	// building the list.
    	request.setAttribute("noload", true);

    	SearchProjectsAction spa = new SearchProjectsAction();
    	// The forward returned here is ignored. Only the request attributes and cookies it sets
    	// are used.
    	spa.execute(mapping, form, request, response);

    	return mapping.findForward(SUCCESS);
    }
    
    /**
     * Returns the sorted, distinct calendar years of the caller's project dates, or an empty list
     * when no rows match.
     */
    private List<Integer> getYearList(HttpServletRequest request,
    		HttpServletResponse response) throws SQLException {
    	List<Integer> result = new ArrayList<Integer>();
        Connection db = StatsDataSource.getDataSource().getConnection();
        
        try {
	    	// The session must hold a principal, because its name is bound to both query
	    	// parameters below.
	    	Principal caller = (Principal) request.getSession().getAttribute("user.principal");
	    	
	    	// Workspaces qualify when the caller, or a group the caller belongs to, has view or
	    	// owner permission. The LEFT JOIN with owner names keeps every key from subquery a, so
	    	// it filters nothing within IN.
	    	String sqlDate = "SELECT propertyvalue\n" +
	    	    "FROM pnsprojectsproperties\n" +
	    	    "WHERE propertyname IN ('date', 'publishDate')\n" +
	    	    "AND workspacekey   IN\n" +
	    	    "  (SELECT a.workspacekey\n" +
	    	    "  FROM\n" +
	    	    "    (SELECT pnsprojectsacl.workspacekey\n" +
	    	    "    FROM pnsprojectsacl\n" +
	    	    "    WHERE (principal = ?\n" +
	    	    "    OR principal    IN\n" +
	    	    "      (SELECT groupname FROM pnsprofilesgroups WHERE userlogin = ?\n" +
	    	    "      ))\n" +
	    	    "    AND permission IN ('view', 'owner')\n" +
	    	    "    GROUP BY workspacekey\n" +
	    	    "    ) a\n" +
	    	    "  LEFT JOIN\n" +
	    	    "    (SELECT pnsprojectsacl.workspacekey,\n" +
	    	    "      principal,\n" +
	    	    "      firstname,\n" +
	    	    "      lastname\n" +
	    	    "    FROM pnsprojectsacl\n" +
	    	    "    LEFT JOIN pnsprofiles\n" +
	    	    "    ON pnsprojectsacl.principal = pnsprofiles.userlogin\n" +
	    	    "    WHERE permission            = 'owner'\n" +
	    	    "    AND principal NOT          IN\n" +
	    	    "      (SELECT groupname FROM pnsgroups\n" +
	    	    "      )\n" +
	    	    "    ) b ON a.workspacekey = b.workspacekey\n" +
	    	    "  )";
	    	PreparedStatement p = db.prepareStatement(sqlDate);
	    	try {
	    	p.setString(1, caller.getName());
	    	// The same name is bound twice: once as a direct principal and once to look up the
	    	// caller's groups.
	    	p.setString(2, caller.getName());
	    	
	    	ResultSet rs = p.executeQuery();
	    	try {
	    	
	    	while(rs.next()){
	    		// Each value must be epoch milliseconds as text. One non-numeric row throws and
	    		// aborts the whole list.
	    		Long time = Long.parseLong(rs.getString("propertyvalue"));
	    		// The year depends on the default time zone. For example, 1356998400000 is
	    		// 2013-01-01 at midnight UTC, but it falls in 2012 in zones west of UTC.
	    		Calendar calendar = new GregorianCalendar();
	    		calendar.setTimeInMillis(time);
	    		Integer year = calendar.get(Calendar.YEAR);
	    		// Adding a year only when it is absent keeps each year once, however many projects
	    		// share it.
	    		if(!result.contains(year)){
	    			result.add(year);
	    		}
	    	}
	    	
	    	} finally {
	    		// Resources are closed innermost first: the result set, then the statement, and
	    		// the connection in the outer finally.
	    		rs.close();
	    	}
	    	} finally {
	    		p.close();
	    	}
	    	
	    	// Sorts ascending, so [2014, 2012, 2013] becomes [2012, 2013, 2014].
	    	Collections.sort(result);
        }finally{
        	if ( db != null ) {
                try { db.close(); } catch ( Exception esql ) {}
        	}
        }

    	return result;
    }


}

/*
 * Resolves the project list's display and query settings. Request parameters win over cookies, and
 * cookies win over configured defaults from Tools. The settings are packed into a
 * PLResultsOptions. Unless the "noload" request attribute is true, ProjectListBuilder then runs
 * for all projects, a simple text search or an advanced search. The options, a role flag, the
 * unscaled page size and the search mode are published as request attributes. The resolved
 * settings are written back as cookies, so the next request starts from them.
 */
package com.obbelio.map.projects.struts;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.projects.search.ProjectListBuilder;
import com.obbelio.map.projects.search.om.AdvancedParams;
import com.obbelio.map.projects.search.om.Criteria;
import com.obbelio.map.projects.search.om.PLResultsOptions;
import com.obbelio.map.security.Role;
import com.obbelio.util.Tools;

import java.security.Principal;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SearchProjectsAction extends Action {
	
	/**
	 * Only the text list takes its page size as is. The other list types scale it by the viewport
	 * width.
	 */
	public static final String LIST_TYPE_TEXT_FORWARD = "text";
	public static final String LIST_TYPE_IMAGES_FORWARD = "imageList";
	public static final String LIST_TYPE_GALLERY_FORWARD = "gallery";
	
	public static final String RESULT_TYPE_ALL = "all";
	public static final String RESULT_TYPE_SEARCH = "search";

	/**
	 * Pattern for the startDate and endDate parameters, for example "2013-05-31".
	 */
	public static String DATE_FORMAT = "yyyy-MM-dd";

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ServerWorkspaceFactory.get();
		
		// Cookies carry the settings from the previous request. Missing ones fall back to the
		// defaults just below.
		String listTypeCookieValue = getCookieValue(request, "listTypeCookie");
		String resultTypeCookieValue = getCookieValue(request, "resultTypeCookie");
		String orderByCookieValue = getCookieValue(request, "sortByCookie");
		String orderByAscCookieValue = getCookieValue(request, "sortByAscCookie");
	
		String listType = listTypeCookieValue;
		String resultType = resultTypeCookieValue;
		String orderBy = orderByCookieValue;
		boolean orderByAsc;
		
		if ( listType == null ) {
			listType = "gallery";
		}
		if ( resultType == null ) {
			resultType = "all";
		}
		if ( orderBy == null ) {
			orderBy = Tools.getString("projectList.default.projects.list.order.column", "title");
		}
		if ( orderByAscCookieValue == null ) {
			orderByAsc = "asc".equals(Tools.getString("projectList.default.projects.list.order.direction", "asc"));
		} else {
			// Any value other than "true" (ignoring case) reads as descending.
			orderByAsc = Boolean.parseBoolean(orderByAscCookieValue);
		}
		
		if ( !StringUtils.isEmpty(request.getParameter("listType")) ) {
			listType = request.getParameter("listType");
		}
		if ( !StringUtils.isEmpty(request.getParameter("resultType")) ) {
			resultType = request.getParameter("resultType");
		}
		
		response.setHeader("Cache-Control", "no-cache");
		
		int projectsPerPage = -1;
		List<String> projectsPerPageOptions = null;
		if (LIST_TYPE_TEXT_FORWARD.equals(listType)) {
			// The allowed sizes are configured per list type as a semicolon-separated list. The
			// text default also offers 50, 75 and 100.
			projectsPerPageOptions = Arrays.asList(StringUtils.split(Tools.getString("projectList.default.projects.list.type.results."+listType+".page.projects.quantity","5;10;15;20;25;50;75;100;-1"),";"));
		} else {
			projectsPerPageOptions = Arrays.asList(StringUtils.split(Tools.getString("projectList.default.projects.list.type.results."+listType+".page.projects.quantity","5;10;15;20;25;-1"),";"));
		}
		
		//Get value from cookie
		String projectsPerPageValue = getCookieValue(request, "projectsPerPageCookie");
		// A cookie value is used only if it is one of the allowed options. Otherwise the
		// configured default (25 if unset) applies, and that default is not checked against the
		// options.
		String projectsPerPageString = 
			StringUtils.isEmpty(projectsPerPageValue) || !projectsPerPageOptions.contains(projectsPerPageValue)?
			Tools.getString("projectList.default.projects.list.type.results."+listType+".projects.quantity" , "25") :
			projectsPerPageValue;
		
		//Get final value for this pass
		if ( !StringUtils.isEmpty(request.getParameter("projectsPerPage")) && projectsPerPageOptions.contains(request.getParameter("projectsPerPage")) ) {
			projectsPerPageString = request.getParameter("projectsPerPage");
		}
		
		// With noload true, projectsPerPage keeps its initial -1.
		if ( request.getAttribute("noload") == null || !((Boolean)request.getAttribute("noload")).booleanValue() ) {
			if ( "-1".equals(projectsPerPageString) ) {
				projectsPerPage = -1;
			} else {
				if ( !LIST_TYPE_TEXT_FORWARD.equals(listType) ) {
					// For non-text types, the viewportWidth parameter is required, and parseInt
					// throws when it is missing. Integer division gives the number of cards per
					// row. For example, width 1300 gives 1300/310 = 4 for gallery, so 25 becomes
					// 100, and 1300/420 = 3 for imageList, so 25 becomes 75. A width under the
					// divisor gives 0.
					int viewPortSize = Integer.parseInt(request.getParameter("viewportWidth"));
					if (LIST_TYPE_IMAGES_FORWARD.equals(listType)) {
						viewPortSize = viewPortSize / 420;
					} else {
						viewPortSize = viewPortSize / 310;
					}

					projectsPerPage = Integer.parseInt(projectsPerPageString) * viewPortSize;
				} else {
					projectsPerPage = Integer.parseInt(projectsPerPageString);
				}
			}
		}
		
		// The unscaled size from the options, published separately from the scaled
		// projectsPerPage.
		int projectsPerPageConfig = Integer.parseInt(projectsPerPageString);
		
		PLResultsOptions plro = new PLResultsOptions(projectsPerPage);

		// The sort parameters are applied only here, after the cookie and config values, so they
		// win for this request.
		if ( !StringUtils.isEmpty(request.getParameter("orderBy")) ) {
			orderBy = request.getParameter("orderBy");
		}
		if ( !StringUtils.isEmpty(request.getParameter("orderByAsc")) ) {
			orderByAsc = Boolean.parseBoolean(request.getParameter("orderByAsc"));
		}

		plro.setListType(listType);
		plro.setResultType(resultType);
		plro.setOrderBy(orderBy);
		plro.setOrderByAsc(orderByAsc);
		
		String actualPageString = request.getParameter("nextPage");
		// A missing page or page "0" means page 1. Other values pass through unchecked.
		if(StringUtils.isEmpty(actualPageString) || "0".equals(actualPageString))
			actualPageString = "1";
		int actualPage = Integer.parseInt( actualPageString);
		plro.setCurrentPage(actualPage);
		  
		Principal caller = (Principal) request.getSession().getAttribute("user.principal");
		
		plro.setCaller(caller);
		
		// Advanced search params
		AdvancedParams advancedParams = new AdvancedParams();
		
		String simpleSearchText = request.getParameter("searchText");
		String projectDateType = request.getParameter("projectDateType");
		String startDate = request.getParameter("startDate");
		String endDate = request.getParameter("endDate");
		
		String jsonCriteriaList = request.getParameter("criterias");
		Collection<Criteria> criterias = null;
		if( ! StringUtils.isEmpty(jsonCriteriaList) ){
			// json-lib maps each element of the JSON array onto a Criteria bean.
			criterias = JSONArray.toCollection(JSONArray.fromObject(jsonCriteriaList), Criteria.class);
		}
		
		advancedParams.setProjectDateType(projectDateType);
		
		// SimpleDateFormat is not thread-safe, so a new one is made for each request.
		DateFormat dateFormat = new SimpleDateFormat( DATE_FORMAT );
		
		if( !StringUtils.isEmpty(startDate) ){
			// The start date is midnight of the given day in the default time zone.
			advancedParams.setStartDate(new Date( dateFormat.parse(startDate).getTime()));
		}

		if( !StringUtils.isEmpty(endDate) ){
			
			Date endDateDate = new Date( dateFormat.parse(endDate).getTime() );
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(endDateDate);
			// The end date is moved to 23:59:59 of the same day so that the whole day is included.
			// For example, 2013-05-31 becomes 2013-05-31 23:59:59.
			calendar.set(Calendar.HOUR_OF_DAY, 23);
			calendar.set(Calendar.MINUTE, 59);
			calendar.set(Calendar.SECOND, 59);
			
			advancedParams.setEndDate(new Date(calendar.getTime().getTime()));
		}
		
		if( criterias != null ){
			advancedParams.setCriterias(new ArrayList(criterias));
		}
		
		plro.setProjectsPerPageOptions(projectsPerPageOptions.toArray(new String[projectsPerPageOptions.size()]));
		
		Locale locale = request.getLocale();
		// A configured "formatingLocale" replaces the browser locale for date display.
		if( !Tools.getString("formatingLocale", "").equals("")){
			locale = Tools.getLocaleFromString(Tools.getString("formatingLocale", ""));
		}
		
		DateFormat dmf = DateFormat.getDateInstance(DateFormat.SHORT, locale);
		
		ProjectListBuilder projectListBuilder = new ProjectListBuilder(plro, dmf);
		if ( request.getAttribute("noload") == null || !((Boolean)request.getAttribute("noload")).booleanValue() ) {

			// "all" runs the builder with an empty text. Other result types use simpleSearch text
			// when searchMode asks for it, and the advanced parameters otherwise.
			if(RESULT_TYPE_ALL.equals(resultType)){
				projectListBuilder.buildProjectList("", orderBy, orderByAsc);
			}else{
				if("simpleSearch".equals(request.getParameter("searchMode"))){
					projectListBuilder.buildProjectList(simpleSearchText, orderBy, orderByAsc);
				}else{
					projectListBuilder.buildProjectList(advancedParams, orderBy, orderByAsc);
				}
			}
			
			plro.setResult(projectListBuilder.getProjectListResult());
	
			// A requested page past the end is clamped to the last page. For example, page 7 of 3
			// becomes 3, and with 0 pages the current page becomes 0.
			if(actualPage > projectListBuilder.getProjectListResult().getPageNumber()){
				plro.setCurrentPage(projectListBuilder.getProjectListResult().getPageNumber());
			}
			
			// Outside the "search" result type, a count sent by the client is kept. Otherwise the
			// builder's total is used.
			if ( !StringUtils.isEmpty(request.getParameter("searchResultCount")) && !RESULT_TYPE_SEARCH.equals(resultType)) {
				plro.setSearchResultCount(Integer.parseInt(request.getParameter("searchResultCount")));
			} else {
				plro.setSearchResultCount(projectListBuilder.getProjectListResult().getTotalResults());
			}
		}
		
		boolean admin = Role.isUserInRole(caller, "SystemAdministrator");
		boolean author = Role.isUserInRole(caller, "Author");

		request.setAttribute("adminOrAuthor", admin || author);
		request.setAttribute("resultsOption", plro);
		request.setAttribute("projectsPerPageConfig", projectsPerPageConfig);
		// The search mode defaults to "simpleSearch" when the parameter is missing.
		request.setAttribute("searchMode", (StringUtils.isEmpty(request.getParameter("searchMode")))? "simpleSearch" : request.getParameter("searchMode"));
		
		Map<String, String> cookiesMap = new HashMap<String, String>();
		cookiesMap.put("listTypeCookie", listType);
		// The unscaled choice is stored, so the viewport scaling is redone on each request.
		cookiesMap.put("projectsPerPageCookie", "" + projectsPerPageString);
		cookiesMap.put("resultTypeCookie", resultType);
		cookiesMap.put("sortByCookie", orderBy);
		cookiesMap.put("sortByAscCookie", ""+orderByAsc);

		setCookies(response, cookiesMap, getCookiePath(request));

		return mapping.findForward("default");
	}
	
	/**
	 * Returns the value of the first cookie with the given name, or null when the request has no
	 * cookies or no match.
	 */
	private String getCookieValue(HttpServletRequest request, String varname) {
		Cookie[] cookies = request.getCookies();
		if (cookies == null) {
			return null;
		}
		for (Cookie cookie : cookies) {
			if (cookie.getName().equals(varname)) {
				return cookie.getValue();
			}
		}
		return null;
	}
	
	private void setCookies(HttpServletResponse response, Map<String, String> map, String path) {
		for (Map.Entry<String, String> entry : map.entrySet()) {
			Cookie cookie = new Cookie(entry.getKey(), entry.getValue());
			// A maximum age of Integer.MAX_VALUE seconds keeps the settings across browser
			// sessions.
			cookie.setMaxAge(Integer.MAX_VALUE);
			cookie.setPath(path);
			response.addCookie(cookie);
		}
	}
	
	/**
	 * Returns the cookie path: the context path, or when it is empty,
	 * "/" for Internet Explorer or an unknown user agent and "" otherwise.
	 */
	private String getCookiePath(HttpServletRequest request) {
		String path;
		String userAgent = request.getHeader("User-Agent");
		if (userAgent == null || userAgent.contains("MSIE ")) {
			path = (StringUtils.isEmpty(request.getContextPath())) ? "/" : request.getContextPath();
		} else {
			path = (StringUtils.isEmpty(request.getContextPath())) ? "" : request.getContextPath();
		}
		
		return path;
	}
}

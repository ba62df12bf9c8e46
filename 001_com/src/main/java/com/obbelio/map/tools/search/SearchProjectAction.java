/*
 * Struts action answering a map search box request with JSON written straight to the response. It
 * parses the paging and display parameters, resolves the workspace from the session state named by
 * the token parameter, and runs the trimmed query through LuceneSearch when it is not empty. It
 * then chooses a status in a fixed order: indexing in progress, not indexed, no results, or
 * success. Success returns the result list's own JSON, while the other outcomes return the status
 * key and its localized message.
 */
package com.obbelio.map.tools.search;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.search.lucene.FeatureDocsList;
import com.obbelio.map.search.lucene.IndexedProject;
import com.obbelio.map.search.lucene.LuceneSearch;
import com.obbelio.map.ws.entity.State;
import com.obbelio.map.ws.entity.StateUtils;
import com.obbelio.util.StringUtil;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.jstl.core.Config;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * 
 * <p>The action servlet: SearchProjectAction is called after a search query from the search box in
 * the mapping module has been entered. It runs the query through LuceneSearch and writes
 * the results, or a status message, as JSON to the response.</p>
 * 
 * 
 */
public class SearchProjectAction
  extends Action {

  private static final Log log = LogFactory.getLog(SearchProjectAction.class);
  private static final String UNAVAILABLE = "unavailable";
  private static final String NO_RESULTS = "noResults";
  private static final String SUCCESS = "success";
  private static final String SUCCESS_HAS_MORE = "successHasMore";

  @Override
  @SuppressWarnings("unchecked")
  public ActionForward execute(ActionMapping mapping, ActionForm form,
    HttpServletRequest request, HttpServletResponse response) throws Exception {

    // Map size in pixels
    int mapWidth=-1,mapHeight=-1;

    /*
     * Create the LuceneSearch instance  */
    String maxResultsString = request.getParameter("maxResults");
    // Integer.parseInt throws NumberFormatException when maxResults is missing or not a number, so
    // the request fails before any search; the embedHeight parse below behaves the same way.
    int maxResults = Integer.parseInt(maxResultsString);
    LuceneSearch luceneSearch = new LuceneSearch();
    luceneSearch.setMaxResults(maxResults);

    FeatureDocsList resultList = null;

    String valueString = request.getParameter("searchValue");
    String   embedHeightValue = request.getParameter("embedHeight");
    request.setAttribute("embedHeight", new Integer(embedHeightValue));
    
    String   unitValue = request.getParameter("unit");
    request.setAttribute("unit", unitValue);

    // Trimming turns a query of only spaces into an empty string that skips the search, so the
    // result list stays null and the status becomes noResults if the workspace is indexed.
    valueString = (valueString != null) ? valueString.trim() : null;
    String token = request.getParameter("token");
    State state = (State) request.getSession().getAttribute(token);
    String encodedWorkspaceKey = StateUtils.getWorkspaceKey(state);
    // The encoded key addresses the index and the workspace, while the decoded key is only passed
    // into the JSON of successful results.
    String workspaceKey = (encodedWorkspaceKey != null) ? StringUtil.decode(encodedWorkspaceKey) : null;
    // Determine locale for the message bundle
    Locale locale = (Locale) request.getSession().getAttribute("preferredLocale");
    // The locale comes from the session's preferred locale, then from the JSTL locale stored in
    // the session, and the bundle falls back to the default locale when both are null.
    if(locale == null){      
      locale = (Locale)Config.get(request.getSession(),Config.FMT_LOCALE);
    }
    PropertyResourceBundle prb = null;
    if(locale != null)
      prb = (PropertyResourceBundle) ResourceBundle.getBundle("com.obbelio.map.tools.search.search", locale);
    else
      prb = (PropertyResourceBundle) ResourceBundle.getBundle("com.obbelio.map.tools.search.search");
    
    // is workspace currently being indexed
    Workspace workspace = ServerWorkspaceFactory.get(encodedWorkspaceKey);
    String isIndexingStatus = workspace.getProperty("IndexingStatus");
    // A missing IndexingStatus property counts as indexing, so such a workspace always reports
    // indexInProgress.
    boolean isIndexing = (isIndexingStatus==null || isIndexingStatus.equals("Indexing") || isIndexingStatus.equals("ReIndexPending")) ? true : false;
    
    // Only search if a query was entered
    if(!"".equals(valueString)) {
      // With a workspace key, the search is bounded by the map size in pixels and the hit is
      // recorded from the request; without one, the query runs on its own.
      if (encodedWorkspaceKey != null) {
        /*
         * Get the size of the map and pass it with the query
         * to the LuceneSearch instance */
        String mapWidthString = request.getParameter("mapWidth");
        String mapHeightString = request.getParameter("mapHeight");

        mapWidth = Integer.parseInt(mapWidthString);
        mapHeight = Integer.parseInt(mapHeightString);

        /*
         * Collect the request parameter names */
        Enumeration paramsEnum = request.getParameterNames();
        List<String> paramNames = new ArrayList<String>();
        while(paramsEnum.hasMoreElements()) {
          paramNames.add((String)paramsEnum.nextElement());
        }

        resultList = luceneSearch.getResults(encodedWorkspaceKey, valueString, mapWidth, mapHeight);

        luceneSearch.insertSearchHit(request);
      } else {
        resultList = luceneSearch.getResults(valueString);
      }
    }  

    Writer writer = response.getWriter();
    
    // search.indexInProgress, search.notIndexed, search.noResults, indexedOK
    String status = ""; 
    // Order matters: a workspace that is being indexed reports indexInProgress even when results
    // were found, and each status except indexedOK is also looked up as a key in the search
    // bundle.
    if (isIndexing){
      status="search.indexInProgress";
    }else if (!IndexedProject.isIndexed(encodedWorkspaceKey)){
      status="search.notIndexed";
    }else if (resultList==null || resultList.getAllResults().length==0){
      status="search.noResults";
    }else{
      // Only this status skips the bundle lookup, because the result list writes its own JSON.
      status="indexedOK";
    }
    
    // build corresponding message
    String temp = status.equals("indexedOK")
      ? resultList.listToJSON(workspaceKey, embedHeightValue, unitValue, valueString).toString()
      : "{\"status\": \"" + status + "\","
      + "\"statusMessage\": \"" + prb.getString(status) + "\"}";
    
    writer.write(temp);
    
    // Returning null tells Struts not to forward, since the response body has already been
    // written.
    return null;
  }

}

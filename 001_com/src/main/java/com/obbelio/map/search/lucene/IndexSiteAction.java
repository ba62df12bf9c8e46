/*
 * Struts action that either starts a full reindex of every workspace or reports the indexing state
 * as plain text. If the isReindexing parameter is present and not "false", it gathers the decoded
 * workspace keys, hands them to Indexer.reIndexAll and writes a confirmation. Otherwise it writes
 * a status string chosen from Indexer.isIndexing. Both paths write straight to the response body
 * and return no forward.
 */
package com.obbelio.map.search.lucene;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.util.StringUtil;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * 
 * Action for simple interface to index site
 */
public class IndexSiteAction extends Action {
	private static Log log = LogFactory.getLog(IndexSiteAction.class);

	final String SUCCESS = "success";
        final String CAN_INDEX = "canIndex";
	final String INDEXING_IN_PROGRESS = "indexingInProgress";

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
					throws Exception {

                    //Reindex all workspaces when requested, otherwise report the indexing status
                    if (request.getParameter("isReindexing") != null && !request.getParameter("isReindexing").equals("false")) {
                        String keys[] = ServerWorkspaceFactory.get();
                            List<String> projectKeys = new ArrayList<String>();
                            for (int i = 0; i < keys.length; i++) {
                                // Each key is decoded in place, overwriting its array entry, so
                                // the comparison below and the queued names both use the decoded
                                // form.
                                keys[i] = StringUtil.decode(keys[i]);
                                // The decoded name "_locks" is left out, so it is never queued for
                                // reindexing.
                                if (!keys[i].equals("_locks")) {
                                    projectKeys.add(keys[i]);
                                }
                            }              
                            try {
                                    Indexer.reIndexAll(projectKeys);
                            } catch (ConcurrentIndexException exception) {
                                    log.error("",exception );
                                    return mapping.findForward("error");
                            }
                            OutputStream out = response.getOutputStream();
                            out.write("Reindexing in progress".getBytes());
                            out.close();
                            // Returning null tells Struts the response is already written, so no
                            // forward is followed.
                            return null;
                    } else {
                        String status = Indexer.isIndexing() ? "Reindexing in progress" : "Not Indexing";
                        OutputStream out = response.getOutputStream();
                        out.write(status.getBytes());
                        out.close();
                        return null;                        
                    }
	}
}

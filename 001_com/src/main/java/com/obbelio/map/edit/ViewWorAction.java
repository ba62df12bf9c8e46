/*
 * Shows a workspace's WOR file to the viewer. It looks up the workspace named by the
 * "workspaceKey" request parameter, reads its first WOR file as text wrapped in pre tags, and
 * stores that text as the "worText" request attribute. If the workspace directory also holds a
 * file named "initialWor" with different text, it adds "hasInitialWor" and "initialWorText". It
 * then forwards to "default".
 */
package com.obbelio.map.edit;

import com.obbelio.map.om.ServerContext;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.WorkspaceUtils;
import com.obbelio.map.parser.wor.WORParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ViewWorAction extends Action {
  public ActionForward execute(ActionMapping mapping, ActionForm form, 
                              HttpServletRequest request, 
                              HttpServletResponse response)
    throws Exception {
      
    String workspaceKey = request.getParameter("workspaceKey");

    Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);

    // Only element [0] of the listing is used, so an empty listing ends the request with an
    // exception.
    String worTxt = extractWorText(WorkspaceUtils.getWorFiles(new File(workspace.getPath()))[0]);
    request.setAttribute("worText",worTxt);

    File initialWOR = new File(workspace.getPath(),"initialWor");
    if (initialWOR.exists()) {
      String initialWorTxt = extractWorText(new File(workspace.getPath(),"initialWor"));
      // The whole wrapped text is compared. An unchanged initial file sets no attributes, so the
      // page sees no initial version.
      if (!initialWorTxt.equals(worTxt)) {
        request.setAttribute("hasInitialWor",true);
        request.setAttribute("initialWorText",initialWorTxt);
      }
    }

    return mapping.findForward("default");
  }

  /**
   * Parses the file once only to learn its charset and falls back to utf-8 when the parser reports
   * none. It then rereads the raw lines, so lines "a" and "b" give "<pre>a\nb\n</pre>".
   */
  private String extractWorText(File file) throws Exception {
    WORParser parser = new WORParser(new ServerContext(null));
    parser.parse(file);
    String worTxt = "<pre>";
    BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), parser.getCharset() != null ? parser.getCharset() : "utf-8"));
    try {
      String temp;
      while((temp = br.readLine()) != null)
        worTxt += temp + "\n";
    } finally {
      // Closing in finally releases the file even when a read fails partway.
      br.close();
    }
    worTxt += "</pre>";
    return worTxt;
  }
}

/*
 * Struts action that lists the workspaces visible to the anonymous embed-map user. It builds a
 * WorkspaceListCommand, attaches a filter for that principal and runs it. The resulting workspaces
 * are exposed as the workspaces request attribute before forwarding to the default view.
 */
package com.obbelio.map.mobile;

import com.obbelio.acl.PrincipalImpl;
import com.obbelio.map.server.admin.WorkspaceListCommand;
import com.obbelio.map.server.admin.WorkspaceListFilter;
import com.obbelio.map.server.admin.WorkspaceListFilterFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ProjectsListAction extends Action {
  public ActionForward execute(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    WorkspaceListCommand wlc = new WorkspaceListCommand();
    // The filter is built for the anonymous principal, not the session user, so every caller gets
    // the same list; it must be added before execute.
    WorkspaceListFilter filter = WorkspaceListFilterFactory.create(PrincipalImpl.EMBED_MAP_ANONYMOUS_USER);
    wlc.addFilter(filter);
    wlc.execute();

    request.setAttribute("workspaces", wlc.getWorkspaces());
    return mapping.findForward("default");
  }
}

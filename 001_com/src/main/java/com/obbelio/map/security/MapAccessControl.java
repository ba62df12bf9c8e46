package com.obbelio.map.security;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.WorkspaceUtils;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MapAccessControl
{
  /**
  * The ip address of the client requesting application access
  * is matched against a list of ip addresses configured in the
  * workspace properties. If the ip addresses don't match, an
  * exception is thrown.
  */
  public static void validateMapAccess(HttpServletRequest request,
    HttpServletResponse response) throws Exception
  {
    Workspace workspace = null;
    String ipClient = request.getRemoteAddr();
    String workspaceKey = request.getParameter("workspaceKey");
    String mapInstanceKey = request.getParameter("mapInstanceKey");
    if(workspaceKey!=null)
    {
      workspace = ServerWorkspaceFactory.get(workspaceKey);
      checkAuthorizedAddress(workspace, ipClient, response);
    }
    if(mapInstanceKey!=null)
    {
      MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey, request.getSession());
      if(mapWrapper!=null)
      {
        workspace = mapWrapper.getWorkspace();
        checkAuthorizedAddress(workspace, ipClient, response);
      }
    }
  }

  private static void checkAuthorizedAddress(Workspace workspace,
    String ipClient, HttpServletResponse response) throws Exception
  {
    if(workspace == null) return;
    if(WorkspaceUtils.isIpAllowed(workspace, ipClient)) return;
    response.sendError(HttpServletResponse.SC_UNAUTHORIZED );
    throw new Exception("Unauthorized IP address");
  }
}

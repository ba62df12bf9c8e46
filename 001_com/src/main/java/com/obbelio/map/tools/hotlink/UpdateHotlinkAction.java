package com.obbelio.map.tools.hotlink;

import com.obbelio.acl.AclFactory;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.util.StringUtil;

import java.io.IOException;
import java.security.Principal;
import java.security.acl.Acl;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Ajout d'un ensemble de hotlink à une table, les hotlink correspondent à un nom de colonnes d'un table
 * de données.
 */
public class UpdateHotlinkAction extends Action implements HotLinkString
{

   /* Referent to the logging utility */
   private static final Log log = LogFactory.getLog(UpdateHotlinkAction.class);



   /**
    * This method is to be implemented by the Action sub-class
    * @param mapping  ActionMapping
    * @param form     ActionForm
    * @param request  HttpServletRequest
    * @param response HttpServletResponse
    * @throws IOException
    * @throws ServletException
    * @return ActionForward (forwarding address response after action)
    */
   public ActionForward execute(
         ActionMapping mapping,
         ActionForm form,
         HttpServletRequest request,
         HttpServletResponse response)
         throws IOException, ServletException
   {
      /* get the URI address of forward "success" */
      String path = mapping.findForward("map.tools.hotlink.Hotlink.success").getPath();
      try
      {
         String action = request.getParameter("action");
         if (action.equals("add"))
         {
            addHotlink(request);
         }
         else
         {
            removeHotlink(request);
         }

         /* return forward ok */
         path += "?error=ok";
      }
      catch (Exception e)
      {
         log.error("", e);
         path += "?error=fail";
      }

      return getActionForward(mapping, request.getParameter("workspaceKey"), path);
   }


   /* Make the redirection to URI with the parameter "workspaceKey" */
   public ActionForward getActionForward(ActionMapping mapping, String workspaceKey, String path)
   {
      path += "&" + "workspaceKey" + "=" + workspaceKey;
      ActionForward actionForward = new ActionForward(path, true);

      // returns a redirect forward with a custom query string including the workspace key
      return actionForward;
   }


   /* Ajout d'un ensemble hotlink */
   private void addHotlink(HttpServletRequest request) throws Exception
   {
      /* recupération du layerID et du projet */
      String layerID = request.getParameter("layerID");
      Workspace workspace = ServerWorkspaceFactory.get(request.getParameter("workspaceKey"));

      /* recupère l'ACL associé au projet */
      Acl acl = AclFactory.get(StatsDataSource.getDataSource(),
                     "pnsProjectsAcl",
                     "workspaceKey",
                     StringUtil.decode(workspace.getKey()));

      /* retrouve le user dans la session */
      Principal caller = (Principal) request.getSession().getAttribute("user.principal");
      if (!acl.isOwner(caller))
      {
         throw new IllegalAccessException();
      }

      /* creation du hotlink (ensemble de colonne spécifiés par layerID) */
      UpdateHotLinkCommand cmd = new UpdateHotLinkCommand();
      String[] fields = request.getParameterValues("fieldNames");

      cmd.updateHotlinks(workspace, workspace.getGeoset().findLayerByID(layerID), buildHotlinkString(fields));

      HotlinkLogCommand.log(caller.getName(),
                            "addHotlink",
                            StringUtil.decode(workspace.getKey()),
                            workspace.getGeoset().findLayerByID(layerID).getName(),
                            request);
   }


   /* Supprimer un ensemble hotlink */
   private void removeHotlink(HttpServletRequest request) throws Exception
   {
      /* recupération du layerID et du projet */
      String layerID = request.getParameter("layerID");
      Workspace workspace = ServerWorkspaceFactory.get(request.getParameter("workspaceKey"));

      /* recupère l'ACL associé au projet */
      Acl acl = AclFactory.get(StatsDataSource.getDataSource(),
                     "pnsProjectsAcl",
                     "workspaceKey",
                     StringUtil.decode(workspace.getKey()));

      /* retrouve le user dans la session */
      Principal caller = (Principal) request.getSession().getAttribute("user.principal");
      if (!acl.isOwner(caller))
      {
         throw new IllegalAccessException();
      }

      /* suppression du hotlink (ensemble de colonne spécifiés par layerID) */
      UpdateHotLinkCommand cmd = new UpdateHotLinkCommand();
      String[] fields = request.getParameterValues("fieldNames");

      cmd.deleteHotlinks(workspace, workspace.getGeoset().findLayerByID(layerID), buildHotlinkString(fields));

      HotlinkLogCommand.log(caller.getName(),
                            "removeHotlink",
                            StringUtil.decode(workspace.getKey()),
                            workspace.getGeoset().findLayerByID(layerID).getName(),
                            request);
   }

   /* Construction d'une liste de lien http à partir d'une liste de champ de table */
   private List buildHotlinkString(String[] fields)
   {
      List list = new LinkedList();
      for (int i = 0; i < fields.length; i++)
      {
         list.add(fields[i]);
      }
      return list;
   }
}

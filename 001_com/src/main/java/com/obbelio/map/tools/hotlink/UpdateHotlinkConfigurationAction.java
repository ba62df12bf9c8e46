/*
 * Handles the form that rewrites a project's hotlink settings: it loads the workspace named by the
 * workspaceKey parameter and checks that the session user both owns the project ACL and has the
 * Author role. It then records whether the hotlink tool is in use. Next it removes every per-layer
 * hotlink property of the TableLayer entries in the geoset and writes back the ones the form sent.
 * Removal runs over all table layers before any new value is written, so a field left blank in the
 * form ends up deleted rather than kept. The result is a redirect to the success forward carrying
 * error=ok or error=fail plus the workspace key.
 */
package com.obbelio.map.tools.hotlink;

import com.obbelio.acl.AclFactory;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.security.Role;
import com.obbelio.util.StringUtil;

import java.io.IOException;
import java.security.Principal;
import java.security.acl.Acl;
import java.util.Locale;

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
 * Mise à jour de la configuration des hotlinks d'un projet.
 */
public class UpdateHotlinkConfigurationAction extends Action implements HotLinkString
{

   /* Referent to the logging utility */
   private static final Log log = LogFactory.getLog(UpdateHotlinkConfigurationAction.class);



   /* This method is to be implemented by the Action sub-class */
   public ActionForward execute(
         ActionMapping mapping,
         ActionForm form,
         HttpServletRequest request,
         HttpServletResponse response)
         throws IOException, ServletException
   {
      /* get the URI address of forward "success" */
      String path = mapping.findForward("map.tools.hotlink.Hotlink.success").getPath();
      // A null workspace, ACL or session principal would raise a NullPointerException below; it is
      // caught by the handler at the end, and the redirect then carries error=fail.
      try
      {
         Workspace workspace = ServerWorkspaceFactory.get(request.getParameter("workspaceKey"));

         /* recupère l'ACL associé au projet */
         Acl acl = AclFactory.get(StatsDataSource.getDataSource(),
                                  "pnsProjectsAcl",
                                  "workspaceKey",
                                  StringUtil.decode(workspace.getKey()));

         /* retrouve le user dans la session */
         Principal caller = (Principal) request.getSession().getAttribute("user.principal");
         // Both checks must pass: a caller who owns the ACL but lacks the Author role, or the
         // reverse, falls into the else branch, which logs the refused attempt.
         if (acl.isOwner(caller) && Role.isUserInRole(caller, "Author"))
         {
            Locale locale = (Locale) request.getSession().getAttribute("preferredLocale");

            /* enregistrement de l'état d'utilisation de l'outil hotlink */
            String toolName = Class.forName("com.obbelio.map.tools.hotlink.HotLinkMapToolInfo").getName();
            // The checkbox parameter name is "use" followed by the class name, for example
            // "usecom.obbelio.map.tools.hotlink.HotLinkMapToolInfo"; Class.forName throws
            // ClassNotFoundException, caught below, if that class cannot be loaded.
            String use = request.getParameter("use" + toolName);
            // A browser does not send an unchecked checkbox, so a missing parameter is stored as
            // "false"; a present one is stored with whatever value the form sent.
            if (use == null)
            {
               use = "false";
            }
            // This only changes the in-memory workspace; it is persisted by the saveProperties
            // call at the end of updateHotlink, together with the hotlink settings.
            workspace.setProperty("tool." + toolName + ".use", use);

            /* return forward ok */
            path += "?error=ok";

            updateHotlink(request, workspace, caller);

         }
         else
         {
            // A refused caller changes no property and is recorded through logError with the
            // decoded workspace key.
            HotlinkLogCommand.logError(caller.getName(),
                                       "No access",
                                       StringUtil.decode(workspace.getKey()),
                                       "Try to update hotlink config.",
                                       request);
            path += "?error=fail";
         }
      }
      catch (Exception e)
      {
         // The message is empty, so the stack trace is the only detail in the log.
         log.error("", e);
         path += "?error=fail";
      }

      // The key comes from the raw request parameter rather than the loaded workspace, so the
      // redirect carries exactly the value the caller sent.
      return getActionForward(mapping, request.getParameter("workspaceKey"), path);
   }


   /* Make the redirection to URI with the parameter "workspaceKey" */
   public ActionForward getActionForward(ActionMapping mapping, String workspaceKey, String path)
   {
      // The path already holds a query string from "?error=...", which is why the key is joined
      // with "&".
      path += "&" + "workspaceKey" + "=" + workspaceKey;
      // The true flag makes Struts send a client-side redirect instead of a server-side forward,
      // so the browser shows the new URL.
      ActionForward actionForward = new ActionForward(path, true);

      /* returns a redirect forward with a custom query string including the workspace key */
      return actionForward;
   }


   /* Mise à jour de la configuration de Hotlink */
   private void updateHotlink(HttpServletRequest request, Workspace workspace, Principal caller) throws Exception
   {

      /* Suppression de la configuration existante */
      cleanHotlink(request, workspace, caller);
      /* Mise à jour de la configuration de Hotlink */
      UpdateHotlinkConfigurationAction.this.addHotlink(request, workspace, caller);

      // There is a single save after both clean and add. If cleanHotlink or addHotlink throws,
      // this save is skipped, although removals already made remain in the in-memory workspace.
      workspace.saveProperties();
   }


   /* Nettoyage des propriétés de HoltLink pour les tables présentes */
   private void cleanHotlink(HttpServletRequest request, Workspace workspace, Principal caller) throws Exception
   {
      Geoset geoset = workspace.getGeoset();
      // Names are joined with a trailing comma: table layers "roads" and "towns" give
      // "roads,towns,", which is logged once after the loop.
      String layerNames = "";

      /* parcours des tables "geoset" pour supprimer les propriétés Hotlink */
      for (int i = 0; i < geoset.size(); i++)
      {
         LayerInterface layerI = geoset.layerAt(i);
         if (layerI instanceof TableLayer)
         {
            layerNames += layerI.getName() + ",";
            // Only properties keyed by layer ID are removed here; entries keyed by layer name,
            // which UpdateHotLinkCommand also reads, are left in place.
            workspace.removeProperty("com.obbelio.map.tools.hotlink." + layerI.getLayerID() + ".hotlink");
            workspace.removeProperty("com.obbelio.map.tools.hotlink." + layerI.getLayerID() + ".hotlink.enabled");
            workspace.removeProperty("com.obbelio.map.tools.hotlink." + layerI.getLayerID() + ".tooltip");
            workspace.removeProperty("com.obbelio.map.tools.hotlink." + layerI.getLayerID() + ".tooltip.enabled");
            workspace.removeProperty("com.obbelio.map.tools.hotlink." + layerI.getLayerID() + ".description");
            // selectionType is a project-wide key, but it is removed inside the loop. It is
            // therefore cleared when the geoset holds at least one TableLayer and left untouched
            // when it holds none.
            workspace.removeProperty("com.obbelio.map.tools.hotlink.selectionType");
         }
      }
      // There is one log entry per clean, written even when no table layer was found; in that case
      // the name list is empty.
      HotlinkLogCommand.log(caller.getName(),
                            "cleanHotlink",
                            StringUtil.decode(workspace.getKey()),
                            layerNames,
                            request);

   }


   /* Enregistrement des propriétés de Hotlink pour les tables présentes */
   private void addHotlink(HttpServletRequest request, Workspace workspace, Principal caller) throws Exception
   {
      // Form fields are suffixed with the layer ID: for a layer with ID 12 the method reads
      // "hotlinkFields.12", "hotlink.actif.12", "tooltip.actif.12", "tooltip.12" and
      // "description.12".
      Geoset geoset = workspace.getGeoset();

      /* parcours des tables "geoset" pour insérer ou modifier un Hotlink */
      for (int i = 0; i < geoset.size(); i++)
      {
         LayerInterface layerI = geoset.layerAt(i);
         if (layerI instanceof TableLayer)
         {
            /* récupère les champs saisi dans la boite de dialogue */
            if (request.getParameter("hotlinkFields" + "." + layerI.getLayerID()) != null &&
                !request.getParameter("hotlinkFields" + "." + layerI.getLayerID()).equals(""))
            {
               // The field list is stored exactly as submitted, with no trimming and no check
               // against the table's columns.
               workspace.setProperty("com.obbelio.map.tools.hotlink." + layerI.getLayerID() + ".hotlink",
                                     request.getParameter("hotlinkFields" + "." + layerI.getLayerID()));
               HotlinkLogCommand.log(caller.getName(),
                                     "Hotlinks",
                                     StringUtil.decode(workspace.getKey()),
                                     layerI.getName() + "=" + request.getParameter("hotlinkFields" + "." + layerI.getLayerID()),
                                     request);
            }

            /* activation de l'intégration du lien */
            if (request.getParameter("hotlink.actif" + "." + layerI.getLayerID()) != null)
            {
               // Any value of the checkbox turns the link on, and the stored value is the literal
               // "enabled". Because cleanHotlink already removed this key, an absent checkbox
               // leaves the link disabled.
               workspace.setProperty("com.obbelio.map.tools.hotlink." + layerI.getLayerID() + ".hotlink.enabled",
                                     "enabled");
               HotlinkLogCommand.log(caller.getName(),
                                     "Hotlink.enabled",
                                     StringUtil.decode(workspace.getKey()),
                                     layerI.getName(),
                                     request);
            }
            if (request.getParameter("hotlink.target") != null)
            {
               // hotlink.target is not tied to a layer, yet this block sits inside the loop, so it
               // is written and logged once for each table layer with the same value.
               workspace.setProperty("com.obbelio.map.tools.hotlink.target", request.getParameter("hotlink.target"));
               HotlinkLogCommand.log(caller.getName(),
                                     "Target",
                                     StringUtil.decode(workspace.getKey()),
                                     request.getParameter("hotlink.target"),
                                     request);
            }

            /* -> si l'information est saisi */
            if (request.getParameter("tooltip.actif" + "." + layerI.getLayerID()) != null &&
                request.getParameter("tooltip" + "." + layerI.getLayerID()) != null &&
                !request.getParameter("tooltip" + "." + layerI.getLayerID()).equals(""))
            {
               // The tooltip text and its enabled flag are set together, and only when the tooltip
               // checkbox is present and the text is non-empty; a checked box with empty text
               // stores neither.
               workspace.setProperty("com.obbelio.map.tools.hotlink." + layerI.getLayerID() + ".tooltip",
                                     request.getParameter("tooltip" + "." + layerI.getLayerID()));
               HotlinkLogCommand.log(caller.getName(),
                                     "ToolTips",
                                     StringUtil.decode(workspace.getKey()),
                                     layerI.getName() + "=" + request.getParameter("tooltip" + "." + layerI.getLayerID()),
                                     request);
               workspace.setProperty("com.obbelio.map.tools.hotlink." + layerI.getLayerID() + ".tooltip.enabled",
                                     "enabled");
               HotlinkLogCommand.log(caller.getName(),
                                     "ToolTip.enabled",
                                     StringUtil.decode(workspace.getKey()),
                                     layerI.getName(),
                                     request);
            }

            /* -> si l'information est saisi */
            if (request.getParameter("hotlink.actif" + "." + layerI.getLayerID()) != null &&
                request.getParameter("description" + "." + layerI.getLayerID()) != null &&
                !request.getParameter("description" + "." + layerI.getLayerID()).equals(""))
            {
               // The description is guarded by the hotlink checkbox rather than a checkbox of its
               // own, so unchecking the hotlink drops the description even when text was typed.
               workspace.setProperty("com.obbelio.map.tools.hotlink." + layerI.getLayerID() + ".description",
                                     request.getParameter("description" + "." + layerI.getLayerID()));
               log.debug("Ecriture propriete: com.obbelio.map.tools.hotlink." + layerI.getLayerID() + ".description" + "=" +
                         request.getParameter("description" + "." + layerI.getLayerID()));
               HotlinkLogCommand.log(caller.getName(),
                                     "Description",
                                     StringUtil.decode(workspace.getKey()),
                                     layerI.getName() + "=" + request.getParameter("description" + "." + layerI.getLayerID()),
                                     request);
            }

            /* -> si le type de sélection est saisi */
            if (request.getParameter("selectionType") != null &&
                !request.getParameter("selectionType").equals(""))
            {
               // Like the target, this project-wide value is set and logged once per table layer.
               workspace.setProperty("com.obbelio.map.tools.hotlink.selectionType", request.getParameter("selectionType"));
               log.debug("Ecriture propriete: com.obbelio.map.tools.hotlink.selectionType=" + request.getParameter("selectionType"));
               HotlinkLogCommand.log(caller.getName(),
                                     "SelectionType",
                                     StringUtil.decode(workspace.getKey()),
                                     request.getParameter("selectionType"),
                                     request);
            }
         }
      }
   }
}

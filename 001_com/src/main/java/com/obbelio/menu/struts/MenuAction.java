/*
 * Builds the main menu for one request as a tree of MenuItem objects and stores it in the request
 * for the "default" forward. execute first works out the caller (session principal or anonymous),
 * the optional workspace named by the workspaceKey parameter, and the caller's SystemAdministrator
 * and Author roles. It then assembles a project folder, a geobase folder and, for non-anonymous
 * callers only, a system folder. Every href is absolute, built from the request's scheme, Host
 * header and context path. getToolsList supplies the children of the design tools folder from the
 * registered map tool infos.
 */
package com.obbelio.menu.struts;

import com.obbelio.acl.AclFactory;
import com.obbelio.acl.PrincipalImpl;
import com.obbelio.jsptags.SetLocaleTag;
import com.obbelio.map.db.RootReference;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.security.Role;
import com.obbelio.map.tools.MapToolCustomizer;
import com.obbelio.map.tools.MapToolInfo;
import com.obbelio.map.tools.MapToolInfoFinder;
import com.obbelio.menu.MenuItem;
import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;

import java.net.URLEncoder;
import java.security.Principal;
import java.security.acl.Acl;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Load and configure a main menu
 */
public class MenuAction extends Action {
    /**
     * Used only by getToolsList, to record customizers that fail to instantiate.
     */
    private static Log log = LogFactory.getLog(MenuAction.class);

    /**
     * Sets the request attributes baseHREF, homeLink and menuElements, then returns the mapping's
     * "default" forward; any failure from role, ACL, root or tool lookups propagates to Struts.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                 HttpServletResponse response)
            throws Exception {
        // Scheme, Host header and context path are joined, so links keep the host name the client
        // used; baseHREF is also the prefix for every tool link.
        String baseHREF = request.getScheme() + "://" + request.getHeader("HOST") + request.getContextPath() + "/";
        request.setAttribute("baseHREF", baseHREF);

        // folderURL and fileURL hold the same /ui/ prefix, used for folder items and leaf links
        // respectively; applURL equals baseHREF and is used for the .do action link.
        String folderURL = request.getScheme() + "://" + request.getHeader("HOST") + request.getContextPath() + "/ui/";
        String fileURL = request.getScheme() + "://" + request.getHeader("HOST") + request.getContextPath() + "/ui/";
        String applURL = request.getScheme() + "://" + request.getHeader("HOST") + request.getContextPath() + "/";


        HttpSession session = request.getSession();
        // Every label below comes from this bundle through getString, which throws
        // MissingResourceException if a tree.* key is absent for the locale and its fallbacks.
        Locale locale = SetLocaleTag.processLocale(request);
        ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.LocalStrings", locale);

        // A user
        boolean securityEnabled = Tools.getBoolean("security.enabled", true);
        // With security disabled the caller stays anonymous; with it enabled, a session without a
        // principal gets the anonymous one stored, so later requests find it there.
        Principal caller = PrincipalImpl.ANONYMOUS;
        if (securityEnabled) {
            caller = (Principal) session.getAttribute("user.principal");
            if (caller == null) {
                caller = PrincipalImpl.ANONYMOUS;
                session.setAttribute("user.principal", caller);
            }
        }

        // A workspace
        String workspaceKey = request.getParameter("workspaceKey") == null ? "" : request.getParameter("workspaceKey");
        // A missing or empty workspaceKey leaves workspace null, which skips the whole project
        // subtree and its ACL lookup.
        Workspace workspace = null;
        if (!workspaceKey.isEmpty()) {
            workspace = ServerWorkspaceFactory.get(workspaceKey);
        }

        // Is an administrator or an Author ?
        boolean admin = Role.isUserInRole(caller, "SystemAdministrator");
        // admin and author gate most of the folders below; both are checked even for the anonymous
        // principal.
        boolean author = Role.isUserInRole(caller, "Author");

        //Root references for Geobase
        RootReference[] roots = RootReference.getAll(caller, session);

        //home icon;
        request.setAttribute("homeLink", new MenuItem("home", rb.getString("tree.home"), "home", folderURL + "custom/KMSService.jsp"));
        // menu holds the top-level entries in display order: project, geobase, then system when
        // present.
        List<MenuItem> menu = new ArrayList<MenuItem>();
        List<MenuItem> projectFolder = new ArrayList<MenuItem>();

        // If there is a workspace and the user is its Owner and an Author we will load all projects options
        if (workspace != null) {
            // The ACL is looked up by the decoded workspace key; ownership alone does not unlock
            // the editing folders, which also need the Author role.
            Acl acl = AclFactory.get(StatsDataSource.getDataSource(), "'pnsProjectsAcl'", "workspaceKey", StringUtil.decode(workspace.getKey()));
            boolean owner = acl.isOwner(caller);

            // Put the current workspace in a folder with its name
            List<MenuItem> projectNameFolder = new ArrayList<MenuItem>();
            // Only an owner who is also an Author gets content, design, deployment and sessions;
            // anyone else sees the workspace folder with no children.
            if (owner && author) {
                // Add the content part (Layers, Tables and Thematics)
                List<MenuItem> contentFolder = new ArrayList<MenuItem>();
                contentFolder.add(new MenuItem("layers", rb.getString("tree.layers"), "link", fileURL + "base/pub/edit/content/LayersService.jsp?workspaceKey=" + workspace.getKey()));
                contentFolder.add(new MenuItem("tables", rb.getString("tree.tables"), "link", fileURL + "base/edit/content/TablesService.jsp?workspaceKey=" + workspace.getKey()));
                contentFolder.add(new MenuItem("thematics", rb.getString("tree.thematics"), "link", fileURL + "base/edit/content/ThematicsService.jsp?workspaceKey=" + workspace.getKey()));
                projectNameFolder.add(new MenuItem("content", rb.getString("tree.content"), "folder", folderURL + "base/edit/content/ContentService.jsp?workspaceKey=" + workspace.getKey(), contentFolder));

                // Add the design part (map properties, layer display parameters, templates and tools)
                List<MenuItem> designFolder = new ArrayList<MenuItem>();
                // The tools folder is computed first so it can be nested as a child of the tools
                // item.
                List<MenuItem> toolsFolder = getToolsList(locale, workspace, baseHREF);
                designFolder.add(new MenuItem("mapProperties", rb.getString("tree.mapProperties"), "link", fileURL + "base/edit/design/MapPropertiesService.jsp?workspaceKey=" + workspace.getKey()));
                designFolder.add(new MenuItem("layersDisplaySettings", rb.getString("tree.layersDisplaySettings"), "link", applURL + "map.tools.display.layerDisplayConfigAction.do?workspaceKey=" + workspace.getKey()));
                designFolder.add(new MenuItem("templates", rb.getString("tree.templates"), "link", fileURL + "base/author/edit/design/InitTemplate.do?workspaceKey=" + workspace.getKey()));
                designFolder.add(new MenuItem("tools", rb.getString("tree.tools"), "folder", folderURL + "base/author/edit/design/tools/initToolsDesign.do?workspaceKey=" + workspace.getKey(), toolsFolder));
                projectNameFolder.add(new MenuItem("design", rb.getString("tree.design"), "folder", folderURL + "base/edit/design/DesignService.jsp?workspaceKey=" + workspace.getKey(), designFolder));

                // Add the deployment part (authorizations, embed code, Google API)
                List<MenuItem> deploymentFolder = new ArrayList<MenuItem>();
                deploymentFolder.add(new MenuItem("authorizations", rb.getString("tree.authorizations"), "link", fileURL + "base/edit/access/AuthorizationService.jsp?workspaceKey=" + workspace.getKey()));
                // The embed code link needs the CanEmbedCode role or administrator rights.
                if (Role.isUserInRole(caller, "CanEmbedCode") || admin) {
                    deploymentFolder.add(new MenuItem("embed", rb.getString("tree.embed"), "link", fileURL + "base/edit/access/AppletCodeService.jsp?workspaceKey=" + workspace.getKey()));
                }
                // owner already holds inside this branch, so the Google API link is added every
                // time the deployment folder is built.
                if (owner) {
                    deploymentFolder.add(new MenuItem("google", rb.getString("tree.google"), "link", fileURL + "base/edit/InitGoogleAPI.do?workspaceKey=" + workspace.getKey()));
                }
                projectNameFolder.add(new MenuItem("deployment", rb.getString("tree.deployment"), "folder", folderURL + "base/edit/access/AccessService.jsp?workspaceKey=" + workspace.getKey(), deploymentFolder));

                // Add sessions
                projectNameFolder.add(new MenuItem("sessions", rb.getString("tree.sessions"), "link", fileURL + "base/author/session/SessionInfoService.jsp?workspaceKey=" + workspace.getKey()));
            }

            // The workspace folder is labelled with the workspace title rather than a bundle
            // string, and is added whenever a workspace was found.
            projectFolder.add(new MenuItem("projectName", workspace.getTitle(), "folder", folderURL + "base/pub/edit/ProjectService.jsp?workspaceKey=" + workspace.getKey(), projectNameFolder));
        }

        // The project folder is always added, even when it has no children because no workspace
        // was given.
        menu.add(new MenuItem("project", rb.getString("tree.project"), "folder", folderURL + "base/pub/projects/projectList.do", projectFolder));

        // Geobase menu part
        List<MenuItem> geobaseFolder = new ArrayList<MenuItem>();
        // Each root becomes a link whose id and label are its localized description, while the
        // root parameter carries the unlocalized description URL-encoded as UTF-8 and the folder
        // parameter is left empty.
        if (roots.length > 0) {
            for (int i = 0; i < roots.length; i++) {
                String name = roots[i].getLocalizedDescription(locale);
                geobaseFolder.add(new MenuItem(name,  name, "link", fileURL + "base/geobase/ShowFolderService.jsp?root=" + URLEncoder.encode(roots[i].getDescription(), "utf-8") + "&folder="));
            }
        }

        // Added even when roots is empty, giving an empty geobase folder.
        menu.add(new MenuItem("geobase", rb.getString("tree.geobase"), "folder", folderURL + "base/geobase/GeobaseService.jsp", geobaseFolder));

        // System menu part
        if (!PrincipalImpl.ANONYMOUS.equals(caller)) {
            // Reached only when security is enabled, because a disabled setting keeps the caller
            // anonymous; so the !securityEnabled tests below are false here and the items depend
            // on admin or author alone.
            List<MenuItem> systemFolder = new ArrayList<MenuItem>();
            // users and groups
            if (securityEnabled) {
                List<MenuItem> usersAndGroupsFolder = new ArrayList<MenuItem>();
                usersAndGroupsFolder.add(new MenuItem("users", rb.getString("tree.users"), "link", fileURL + "base/pub/admin/userGroup/UserService.jsp"));
                usersAndGroupsFolder.add(new MenuItem("groups", rb.getString("tree.groups"), "link", fileURL + "base/pub/admin/userGroup/GroupService.jsp"));
                systemFolder.add(new MenuItem("usersGroups", rb.getString("tree.usersGroups"), "folder", folderURL + "base/pub/admin/userGroup/UserGroupService.jsp", usersAndGroupsFolder));
            }
            // maintenance
            if (admin) {
                List<MenuItem> maintenanceFolder = new ArrayList<MenuItem>();
                // Licensing, update and history links are built only for administrators.
                maintenanceFolder.add(new MenuItem("liscencing", rb.getString("tree.liscencing"), "link", fileURL + "base/admin/maintenance/licence/licenceService.jsp"));
                maintenanceFolder.add(new MenuItem("updateKMS", rb.getString("tree.updateKMS"), "link", fileURL + "base/admin/maintenance/UpdateService.jsp"));
                maintenanceFolder.add(new MenuItem("history", rb.getString("tree.history"), "link", fileURL + "base/admin/maintenance/HistoryAction.do?operation=readHistory"));
                systemFolder.add(new MenuItem("maintenance", rb.getString("tree.maintenance"), "folder", folderURL + "base/admin/maintenance/MaintenanceService.jsp", maintenanceFolder));
            }
            // stat
            if (admin) {
                List<MenuItem> statFolder = new ArrayList<MenuItem>();
                statFolder.add(new MenuItem("hitsReport", rb.getString("tree.hitsReport"), "link", fileURL + "base/admin/DatabaseLogsService.jsp?include=Hits"));
                statFolder.add(new MenuItem("hitsReport", rb.getString("tree.navHitsReport"), "link", fileURL + "base/pub/admin/NavHitLog.do?group=2"));
                statFolder.add(new MenuItem("HDSpaceReport", rb.getString("tree.HDSpaceReport"), "link", fileURL + "base/admin/DatabaseLogsService.jsp?include=HDSpace"));
                systemFolder.add(new MenuItem("statFolder", rb.getString("tree.stat"), "folder", folderURL + "base/admin/statsService.jsp", statFolder));
            }
            // parameters
            if (!securityEnabled || admin) {
                // Settings and database connections each need administrator rights in this branch.
                systemFolder.add(new MenuItem("settings", rb.getString("tree.settings"), "link", fileURL + "base/admin/ParametersService.jsp"));
            }
            // Connections database
            if (!securityEnabled || admin) {
                systemFolder.add(new MenuItem("databaseConnections", rb.getString("tree.databaseConnections"), "link", fileURL + "base/pub/admin/MIConnectionService.jsp"));
            }
            // Custom map symbols
            if (!securityEnabled || (author || admin)) {
                // Custom map symbols are open to authors as well as administrators.
                systemFolder.add(new MenuItem("customMapSymbols", rb.getString("tree.customMapSymbols"), "link", fileURL + "base/edit/CustomMapSymbolsService.jsp"));
            }
            // Geocoding
            if (admin) {
                systemFolder.add(new MenuItem("geocoding", rb.getString("tree.geocoding"), "link", fileURL + "base/admin/geocoder/ServerListService.jsp"));
            }
            //full text search reindexing
            if (admin && Tools.getBoolean("search.lucene.active")) {
                systemFolder.add(new MenuItem("reindexing", rb.getString("tree.reindexing"), "link", fileURL + "base/admin/lucene/ReindexingService.jsp"));
            }
            if (admin) {
                systemFolder.add(new MenuItem("WMS", rb.getString("tree.WMS"), "link", fileURL + "base/admin/wms/in/ServerListService.jsp"));
            }
            menu.add(new MenuItem("system", rb.getString("tree.system"), "folder", folderURL + "base/pub/admin/SystemService.jsp", systemFolder));
        }

        // The view reads the finished tree from menuElements; homeLink is stored separately and is
        // not part of this list.
        request.setAttribute("menuElements", menu);
        return mapping.findForward("default");
    }

    /**
     * Get the list of available tools for workspace.
     */
    private List<MenuItem> getToolsList(Locale locale, Workspace workspace, String baseHREF) throws InstantiationException, IllegalAccessException {
        // toolsList keeps editor paths in discovery order and rejects duplicates; hashTools maps
        // each kept path to its display name, so when two tools share an editor the first one
        // found wins.
        Hashtable hashTools = new Hashtable();
        Vector toolsList = new Vector();
        Enumeration e = null;

        e = MapToolInfoFinder.getMapToolInfoFinder().getMapToolInfos();
        while (e.hasMoreElements()) {
            Class mapToolInfoClass = (Class) e.nextElement();
            // Each info class needs an accessible no-argument constructor; a failure here is not
            // caught and aborts the whole menu build.
            MapToolInfo mapToolInfo = (MapToolInfo) mapToolInfoClass.newInstance();
            mapToolInfo.setLocale(locale);
            Class clazz = mapToolInfo.getCustomizerClass();
            String jspEditor = null;
            // A customizer that cannot be instantiated is logged and its tool skipped, because
            // jspEditor stays null.
            try {
                if (clazz != null) {
                    jspEditor = ((MapToolCustomizer) mapToolInfo.getCustomizerClass().newInstance()).getJSPEditor();
                }
            } catch (Exception ex) {
                log.error(ex);
            }

            String displayName = mapToolInfo.getDisplayName();
            if (jspEditor != null && !toolsList.contains(jspEditor)) {
                // The navigator type defaults to classic; classic workspaces list tools with
                // isCanBeUsedInAdvancedNavigator, any other type lists tools with
                // isCanBeUsedInBaseNavigator.
                String navType = workspace.getProperty("navigator.type", "classic");
                if ((navType.equals("classic") && mapToolInfo.isCanBeUsedInAdvancedNavigator()) || !navType.equals("classic") && mapToolInfo.isCanBeUsedInBaseNavigator()) {
                    toolsList.addElement(jspEditor);
                    hashTools.put(jspEditor, displayName);
                }
            }
        }

        List<MenuItem> tools = new ArrayList<MenuItem>();

        // Links are emitted in toolsList order, so the menu follows the finder's enumeration
        // order.
        for (int k = 0; k < toolsList.size(); k++) {
            String href = (String) toolsList.elementAt(k);
            // For example, editor path tools/Zoom.jsp with workspace key k1 gives baseHREF +
            // "tools/Zoom.jsp?workspaceKey=k1".
            String link = baseHREF + href + "?workspaceKey=" + workspace.getKey();
            String name = (String) hashTools.get(href);
            // The display name serves as both item id and label, so two tools with the same name
            // but different editors produce items with equal ids.
            tools.add(new MenuItem(name, name, "link", link));
        }

        return tools;
    }
}

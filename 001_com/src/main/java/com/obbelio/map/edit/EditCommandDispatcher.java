/*
 * Handles servlet requests that edit a map workspace: its title and description, display and tool
 * properties, access lists and shared tables, plus showing layers or tables and serving custom
 * symbol images. execute() resolves the workspace key from the path info, a request attribute or a
 * request parameter into a field before handing over to the inherited execute(), and most process
 * methods read that field afterwards. A typical handler loads the Workspace through
 * ServerWorkspaceFactory, changes properties, calls saveProperties(), writes an XML-like audit
 * entry to the "operations" logger and redirects to a JSP carrying an error flag. Several handlers
 * first read the project ACL from the "pnsProjectsAcl" table, keyed by the decoded workspace key,
 * to allow or refuse the change.
 */
package com.obbelio.map.edit;

import com.obbelio.acl.AclFactory;
import com.obbelio.acl.PermissionImpl;
import com.obbelio.locate.CustomSymbolLocator;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.log.Constants;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.WorkspaceUtils;
import com.obbelio.map.security.AddAccessCommand;
import com.obbelio.map.security.DeleteAccessCommand;
import com.obbelio.map.security.LastOwnerException;
import com.obbelio.map.security.ModifyAccessCommand;
import com.obbelio.map.security.Role;
import com.obbelio.map.server.MapException;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.ServerProtocolString;
import com.obbelio.map.server.admin.FileNotSupportedException;
import com.obbelio.map.server.admin.ShowLayerCommand;
import com.obbelio.map.server.admin.ShowTableCommand;
import com.obbelio.map.tools.MapToolCustomizer;
import com.obbelio.map.tools.MapToolInfo;
import com.obbelio.map.tools.nv.server.SaveViewListCommand;
import com.obbelio.map.writer.wor.WORWriter;
import com.obbelio.servlets.AbstractCommandDispatcher;
import com.obbelio.servlets.LocaleUtil;
import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.NotOwnerException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

public class EditCommandDispatcher extends AbstractCommandDispatcher implements ServerProtocolString, Constants {

    /**
     * Receives stack traces and diagnostic messages; audit entries go to log4jLogger instead.
     */
    private static Log log = LogFactory.getLog(EditCommandDispatcher.class);
    /**
     * Audit log named "operations": each entry is a run of tags such as Desc, Caller, Project,
     * Info and Successfully, with no enclosing root element, followed by the remote address,
     * remote user, Host header and Referer header.
     */
    private Logger log4jLogger = Logger.getLogger("operations");
    /**
     * Per-request state written by execute(). It holds the key as received; handlers pass it
     * through StringUtil.decode before ACL lookups and audit entries, but use it unchanged for
     * ServerWorkspaceFactory and in redirect URLs.
     */
    private String workspaceKey;

    public void execute() throws ServletException, IOException {
        try {

            // The key is the third path-info element (index 2), so a vector of three or more
            // elements takes precedence over both fallbacks below.
            Vector pathInfoParams = getPathInfoVector();

            // With a null vector, or one of two elements or fewer, the key is taken from the
            // "workspaceKey" request attribute instead.
            if (pathInfoParams == null || pathInfoParams.size() <= 2)
                workspaceKey = (String) getRequest().getAttribute("workspaceKey");
            else
                workspaceKey = pathInfoParams.elementAt(2).toString();

            // Last fallback is the request parameter; if all three sources are empty the field
            // stays null and is passed on unchanged to the handlers.
            if (workspaceKey == null)
                workspaceKey = getRequest().getParameter("workspaceKey");

            // Runs only after the key is resolved, because the handlers reached from here read the
            // field rather than the request.
            super.execute();

        } catch (ServletException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Throwable e) {
            throw new ServletException("EditCommandDispatcher.execute", e);
        }
    }

    /**
     * Readiness depends only on both the request and the response being present; no other state is
     * checked.
     */
    public boolean isReadyToCallExecute() {

        if (getRequest() != null && getResponse() != null) {
            return true;
        } else {
            return false;
        }
    }

    public void reset() {

    }

    /**
     * The locale comes from the session attribute "preferredLocale" and may be null; it is passed
     * to LocaleUtil.find together with the real filesystem path of the web application root.
     */
    public String getLocalizedPage(String page) {

        Locale locale = (Locale) getRequest()
                .getSession().getAttribute("preferredLocale");

        String contextPath = getServlet().getServletContext().getRealPath("/");
        return LocaleUtil.find(locale, contextPath, page);
    }

    /**
     * Looks up the workspace by the field key, so an unknown key fails here before any attribute
     * is set or the redirect is sent.
     */
    public void processRemoteDeploymentCommand() throws Exception {

        Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);
        getRequest().setAttribute("title", workspace.getTitle());
        getRequest().setAttribute("description", workspace.getDescription());
        getRequest().setAttribute("workspaceKey", workspaceKey);
        // The configured map width and height are ints turned into strings by concatenation with
        // an empty string.
        getRequest().setAttribute("clientWidth", "" + Tools.getInt("mapWidth"));
        getRequest().setAttribute("clientHeight", "" + Tools.getInt("mapHeight"));
        getRequest().setAttribute("receiver", new Boolean("false"));
        // The target URL is rebuilt from the scheme, the Host header and the context path; only
        // workspaceKey is passed in its query string.
        getResponse().sendRedirect(getRequest().getScheme() + "://" + getRequest().getHeader("HOST") + getRequest().getContextPath() + "/ui/base/edit/access/AppletCodeService.jsp?" + "workspaceKey=" + workspaceKey);
    }


    /**
     * The class named by the "customizer" parameter is loaded with this class's loader without
     * running its static initialisers; asSubclass throws ClassCastException unless it is a
     * MapToolCustomizer, and newInstance needs a public no-argument constructor. The customizer
     * then writes the response itself.
     */
    public void processMapToolCommand() throws Exception {
        String className = getRequest().getParameter("customizer");
        MapToolCustomizer customizer = Class.forName(className, false, getClass().getClassLoader()).asSubclass(MapToolCustomizer.class).newInstance();
        getRequest().setAttribute("workspaceKey", workspaceKey);
        customizer.process(getRequest(), getResponse());
    }

    public void processUpdateProjectMetadataCommand() throws Exception {

        // Stays "ok" unless the try block below throws; it decides both the Successfully tag and
        // the error flag of the redirect.
        String error = "ok";
        String doneActions = "";
        Workspace workspace = null;

        try {

            workspace = ServerWorkspaceFactory.get(workspaceKey);

            // A title that differs from the stored one is recorded in the audit entry; a missing
            // title parameter never equals the stored title, so it is logged as "TITLE null" and
            // stored as null.
            if (!workspace.getTitle().equals(getRequest().getParameter("title")))
                doneActions = "<Info>TITLE " + getRequest().getParameter("title") + "</Info>"; // log in xml doc

            workspace.setTitle(getRequest().getParameter("title"));
            String oldDesc = workspace.getDescription();
            String newDesc = getRequest().getParameter("description");

            // Descriptions longer than 4000 characters are cut; for example a 4500-character text
            // keeps its first 4000 characters.
            if (newDesc != null && newDesc.length() > 4000) {
                newDesc = newDesc.substring(0, 4000);
            }

            // A stored null description is always reported as changed, even when the new value is
            // also null.
            if (oldDesc == null || !oldDesc.equals(newDesc)) {
                doneActions += "<Info>" + "DESCRIPTION " + newDesc + "</Info>";  // log in xml doc
            }
            workspace.setDescription(newDesc);
            workspace.saveProperties();

        } catch (Exception e) {
            // On any failure the workspace properties are asked to load again, so the title and
            // description set above do not stay in memory; an error while reloading is only
            // logged.
            log.error("", e);
            error = "fail";
            if (workspace != null) {
                try {
                    workspace.getProperties().loadProperties();
                } catch (Exception ex) {
                    log.error("", ex);
                }
            }
        }

        // The caller's name comes from the session attribute "user.principal"; the cast and
        // getName() require an authenticated session.
        String logMessage = "<Desc>UpdateProjectMetadata</Desc>" +
                "<Caller>" + ((Principal) getRequest().getSession().getAttribute("user.principal")).getName() + "</Caller>" +
                "<Project>" + StringUtil.decode(workspaceKey) + "</Project>" +
                doneActions +
                "<Successfully>" + (error.equals("ok") ? "yes" : "no") + "</Successfully>" +
                "<RemoteAddress>" + getRequest().getRemoteAddr() + "</RemoteAddress>" +
                "<RemoteUser>" + getRequest().getRemoteUser() + "</RemoteUser>" +
                "<HostName>" + getRequest().getHeader("HOST") + "</HostName>" +
                "<Referer>" + getRequest().getHeader("REFERER") + "</Referer>";

        log4jLogger.info(logMessage);

        // The browser is sent back to the metadata page with error "ok" or "fail".
        getResponse().sendRedirect(
                getRequest().getScheme() + "://" + getRequest().getHeader("HOST") +
                        getRequest().getContextPath() +
                        "/ui/base/edit/MetadataService.jsp?" +
                        "workspaceKey=" + workspaceKey +
                        "&error=" + error);
    }

    public void processDeleteWorkspaceCommand() throws Exception {

        // One command object is reused for every key in the loop below, so getErrorMessage()
        // reflects whichever execute() ran last.
        DeleteWorkspaceCommand cmd = new DeleteWorkspaceCommand();
        cmd.setPreferredLocale((Locale) getRequest().getSession().getAttribute("preferredLocale"));
        Principal principal = (Principal) getRequest().getSession().getAttribute("user.principal");
        cmd.setPrincipal(principal);

        // The "params" parameter carries several encoded keys for a bulk delete; when it is absent
        // the single key from the field is used instead.
        String[] workspaceKeys = getRequest().getParameterValues("params");
        Acl acl = null;
        String errorMessage = "";
        String error = "deleteProject";

        if (workspaceKeys != null) {
            for (int y = 0; y < workspaceKeys.length; y++) {

                // The ACL is looked up per workspace using the decoded key, so each project's
                // ownership is checked separately.
                acl = AclFactory.get(
                        StatsDataSource.getDataSource(),
                        "pnsProjectsAcl",
                        "workspaceKey",
                        StringUtil.decode(workspaceKeys[y]));

                // Only owners reach the delete command; everyone else takes the else branch.
                if (acl.isOwner(principal)) {

                    cmd.setWorkspaceKey(workspaceKeys[y]);
                    try {
                        // A NotOwnerException from the command is turned into the
                        // "deleteProject.no.authorization" error with that workspace's title; any
                        // other exception leaves the method.
                        cmd.execute();
                    } catch (NotOwnerException e) {
                        errorMessage = ServerWorkspaceFactory.get(workspaceKeys[y]).getTitle();
                        error = "deleteProject.no.authorization";
                    }
                    // Success is judged from the command's error message alone; an ownership error
                    // caught above does not change this tag.
                    String logMessage = "<Desc>DeleteWorkspace</Desc>" +
                            "<Caller>" + principal.getName() + "</Caller>" +
                            "<Project>" + StringUtil.decode(workspaceKeys[y]) + "</Project>" +
                            "<Successfully>" + (cmd.getErrorMessage() == null ? "yes" : "no") + "</Successfully>" +
                            "<RemoteAddress>" + getRequest().getRemoteAddr() + "</RemoteAddress>" +
                            "<RemoteUser>" + getRequest().getRemoteUser() + "</RemoteUser>" +
                            "<HostName>" + getRequest().getHeader("HOST") + "</HostName>" +
                            "<Referer>" + getRequest().getHeader("REFERER") + "</Referer>";

                    log4jLogger.info(logMessage);

                } else {
                    // A non-owned workspace stops the loop: the keys before it have already been
                    // deleted and those after it are not tried. For keys A and B where only A is
                    // owned, A is deleted and B's title is reported.
                    errorMessage = ServerWorkspaceFactory.get(workspaceKeys[y]).getTitle();
                    error = "deleteProject.no.authorization";
                    String logMessage = "<Desc>DeleteWorkspace</Desc>" +
                            "<Caller>" + principal.getName() + "</Caller>" +
                            "<Project>" + StringUtil.decode(workspaceKeys[y]) + "</Project>" +
                            "<Successfully>" + ("no") + "</Successfully>" +
                            "<RemoteAddress>" + getRequest().getRemoteAddr() + "</RemoteAddress>" +
                            "<RemoteUser>" + getRequest().getRemoteUser() + "</RemoteUser>" +
                            "<HostName>" + getRequest().getHeader("HOST") + "</HostName>" +
                            "<Referer>" + getRequest().getHeader("REFERER") + "</Referer>";
                    log4jLogger.info(logMessage);
                    break;
                }
            }
        } else {
            // Single-key path: here a NotOwnerException from the command is not caught and
            // propagates out of the method.
            acl = AclFactory.get(
                    StatsDataSource.getDataSource(),
                    "pnsProjectsAcl",
                    "workspaceKey",
                    StringUtil.decode(workspaceKey));

            if (acl.isOwner(principal)) {

                cmd.setWorkspaceKey(workspaceKey);
                cmd.execute();

            } else {
                errorMessage = ServerWorkspaceFactory.get(workspaceKey).getTitle();
                error = "deleteProject.no.authorization";
            }
            // Success requires both that no ownership error was recorded and that the command
            // reports no error.
            String logMessage = "<Desc>DeleteWorkspace</Desc>" +
                    "<Caller>" + principal.getName() + "</Caller>" +
                    "<Project>" + StringUtil.decode(workspaceKey) + "</Project>" +
                    "<Successfully>" + ((errorMessage.equals("") && cmd.getErrorMessage() == null) ? "yes" : "no") + "</Successfully>" +
                    "<RemoteAddress>" + getRequest().getRemoteAddr() + "</RemoteAddress>" +
                    "<RemoteUser>" + getRequest().getRemoteUser() + "</RemoteUser>" +
                    "<HostName>" + getRequest().getHeader("HOST") + "</HostName>" +
                    "<Referer>" + getRequest().getHeader("REFERER") + "</Referer>";

            log4jLogger.info(logMessage);

        }
        // The project list gets "error=ok" only when both checks pass; otherwise it gets the error
        // code and the title of the last workspace that failed.
        if (errorMessage.equals("") && cmd.getErrorMessage() == null) {
            getResponse().sendRedirect(
                    getRequest().getScheme() + "://" + getRequest().getHeader("HOST") +
                            getRequest().getContextPath() +
                            "/ui/base/pub/projects/projectList.do" +
                            "?error=ok");
        } else {
            getResponse().sendRedirect(
                    getRequest().getScheme() + "://" + getRequest().getHeader("HOST") +
                            getRequest().getContextPath() +
                            "/ui/base/pub/projects/projectList.do" +
                            "?error=" + error +
                            "&errorMessage=" + errorMessage
            );
        }

    }

    public void processUseSharedTableEditorCommand() throws Exception {

        // The caller must both own the project and hold the "Author" role; failing either check
        // sends the browser back to the project list with "error=owner".
        Principal caller = (Principal)getRequest().getSession().getAttribute("user.principal");

        Acl acl = AclFactory.get(StatsDataSource.getDataSource(), "pnsProjectsAcl", "workspaceKey", StringUtil.decode(workspaceKey));

        if (!acl.isOwner(caller)  || !Role.isUserInRole(caller, "Author")) {
                getResponse().sendRedirect(
                        getRequest().getScheme() + "://" + getRequest().getHeader("HOST") +
                                getRequest().getContextPath() +
                                "/ui/base/pub/projects/projectList.do" +
                                "?workspaceKey=" + workspaceKey +
                                "&error=owner");
                return;
         }

        // FieldsPropertiesCommand computes the column data of the chosen table, and its results
        // are copied into the editor command below.
        FieldsPropertiesCommand cmd1 = new FieldsPropertiesCommand();
        Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);
        // The table name is the first "params" value; when the parameter is absent, indexing the
        // null array throws NullPointerException.
        final String tablename = getRequest().getParameterValues("params")[0];
        cmd1.setWorkspaceKey(workspaceKey);
        cmd1.setTable(workspace.getTable(tablename));
        cmd1.execute();

        UseSharedTableEditorCommand cmd = new UseSharedTableEditorCommand();
        cmd.setCds(cmd1.getCds());
        cmd.setLabelColumns(cmd1.getLabelColumns());
        cmd.setThematicColumns(cmd1.getThematicColumns());
        cmd.setTable(cmd1.getTable());
        cmd.setPrincipal((Principal) getRequest().getSession().getAttribute("user.principal"));

        // Failures of the editor command are wrapped in MapException together with the workspace
        // key.
        try {
            cmd.execute();
        } catch (Exception e) {
            throw new MapException(workspaceKey, e);
        }

        // The command is stored as a request attribute and the request is forwarded, not
        // redirected, so the JSP reads the same request and its results.
        getRequest().setAttribute("UseSharedTableEditorCommand", cmd);
        this.forward("/ui/base/edit/content/UseSharedService.jsp");
    }

    public void processSetUseSharedTableCommand() throws Exception {

        Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);
        // "name" selects the workspace table and "pathname" the shared table that replaces it;
        // both are passed to the command as given.
        String tableName = getRequest().getParameter("name");
        String pathName = getRequest().getParameter("pathname");
        String error = "ok";

        log.info("processSetUseSharedTableCommand() pathname = " + pathName);

        SetUseSharedTableCommand cmd = new SetUseSharedTableCommand();
        cmd.setWorkspace(workspace);
        cmd.setTableName(tableName);
        cmd.setSharedTablePathName(pathName);

        // A failing execute() leaves the method through MapException, so the audit entry and
        // redirect below run only after execute() returns normally.
        try {
            cmd.execute();
        } catch (Exception e) {
            error = "fail";
            throw new MapException(workspaceKey, e);
        }

        String logMessage = "<Desc>SetUseSharedTable</Desc>" +
                "<Caller>" + ((Principal) getRequest().getSession().getAttribute("user.principal")).getName() + "</Caller>" +
                "<Project>" + StringUtil.decode(workspaceKey) + "</Project>" +
                "<Info>" + "tableName " + tableName + "</Info>" +
                "<Info>" + "replace by " + pathName + "</Info>" +
                "<Successfully>" + (error.equals("ok") ? "yes" : "no") + "</Successfully>" +
                "<RemoteAddress>" + getRequest().getRemoteAddr() + "</RemoteAddress>" +
                "<RemoteUser>" + getRequest().getRemoteUser() + "</RemoteUser>" +
                "<HostName>" + getRequest().getHeader("HOST") + "</HostName>" +
                "<Referer>" + getRequest().getHeader("REFERER") + "</Referer>";

        log4jLogger.info(logMessage);

        getResponse().sendRedirect(
                getRequest().getScheme() + "://" + getRequest().getHeader("HOST") +
                        getRequest().getContextPath() +
                        "/ui/base/edit/content/TablesService.jsp?workspaceKey=" + workspaceKey + "&error=" + error);
    }

    public void processUpdateWorkspacePropertiesCommand() throws Exception {

        // The key is trimmed here, so surrounding whitespace in the path or parameter does not
        // break the lookup.
        Workspace workspace = ServerWorkspaceFactory.get(workspaceKey.trim());

        Hashtable hashtable = new Hashtable();
        String key;
        String error = "ok";

        Enumeration parameterNames = getRequest().getParameterNames();

        Acl acl = AclFactory.get(StatsDataSource.getDataSource(), "pnsProjectsAcl", "workspaceKey", StringUtil.decode(workspace.getKey()));
        Principal caller = (Principal) getRequest().getSession().getAttribute("user.principal");
        String keys = "";
        // Every request parameter, including workspaceKey and any page flags, goes into the table
        // and the audit entry; for a multi-valued parameter only its first value is kept.
        while (parameterNames.hasMoreElements()) {
            key = (String) parameterNames.nextElement();
            keys += "<Info>" + key + "=" + getRequest().getParameter(key) + "</Info>";
            hashtable.put(key, getRequest().getParameter(key));
        }
        UpdateWorkspacePropertiesCommand uwpc = new UpdateWorkspacePropertiesCommand();
        // The command runs only for an owner who also has the "Author" role; otherwise it is never
        // executed and the entry below reports its unexecuted state.
        if (acl.isOwner(caller) && Role.isUserInRole(caller, "Author")) {
            uwpc.setWorkspace(workspace);
            uwpc.setHashtable(hashtable);
            uwpc.execute();
        }
        // The added-key and removed-key fragments are supplied by the command and inserted into
        // the entry as they are.
        String logMessage = "<Desc>UpdateWorkspaceProperties</Desc>" +
                "<Caller>" + caller.getName() + "</Caller>" +
                "<Project>" + StringUtil.decode(workspaceKey) + "</Project>" +
                uwpc.getAddedKeys() +
                uwpc.getRemovedKeys() +
                "<Successfully>" + (uwpc.isWorkspaceUpdated() ? "yes" : "no") + "</Successfully>" +
                "<RemoteAddress>" + getRequest().getRemoteAddr() + "</RemoteAddress>" +
                "<RemoteUser>" + getRequest().getRemoteUser() + "</RemoteUser>" +
                "<HostName>" + getRequest().getHeader("HOST") + "</HostName>" +
                "<Referer>" + getRequest().getHeader("REFERER") + "</Referer>";

        log4jLogger.info(logMessage);

        if (!uwpc.isWorkspaceUpdated()) {
            error = "fail";
        }

        // The presence of "authorization.page" selects the authorization page as the target;
        // otherwise the map properties page is used.
        if (getRequest().getParameter("authorization.page") != null) {
            getResponse().sendRedirect(
                    getRequest().getScheme() + "://" + getRequest().getHeader("HOST") +
                            getRequest().getContextPath() +
                            "/ui/base/edit/access/AuthorizationService.jsp?error=" + error + "&workspaceKey=" + workspaceKey);
        } else {
            getResponse().sendRedirect(
                    getRequest().getScheme() + "://" + getRequest().getHeader("HOST") +
                            getRequest().getContextPath() +
                            "/ui/base/edit/design/MapPropertiesService.jsp?error=" + error + "&workspaceKey=" + workspaceKey);
        }
    }


    public void processUpdateAnnotationCommand() throws Exception {

        try {
            // For each of the two keys a non-empty parameter is stored, and an absent or empty
            // parameter removes the property, so clearing a field in the form deletes the setting.
            String key = "annotationTool.symbol";
            Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);

            if (getRequest().getParameter(key) != null && !getRequest().getParameter(key).equals("")) {
                workspace.setProperty(key, getRequest().getParameter(key));
            } else {
                workspace.removeProperty(key);
            }

            key = "annotationTool.text.font";

            if (getRequest().getParameter(key) != null && !getRequest().getParameter(key).equals("")) {
                workspace.setProperty(key, getRequest().getParameter(key));
            } else {
                workspace.removeProperty(key);
            }
            // Both properties are saved before the customizer runs, so a failure inside the
            // customizer does not undo them.
            workspace.saveProperties();

            String className = getRequest().getParameter("customizer");
            MapToolCustomizer customizer = Class.forName(className, false, getClass().getClassLoader()).asSubclass(MapToolCustomizer.class).newInstance();
            getRequest().setAttribute("workspaceKey", workspaceKey);
            customizer.process(getRequest(), getResponse());

        } catch (Exception e) {
            throw new MapException(workspaceKey, e);
        }
    }

    public void processUpdateMapPropertiesCommand() throws Exception {

        String error;
        String doneActions = "";

        Acl acl = AclFactory.get(StatsDataSource.getDataSource(), "pnsProjectsAcl", "workspaceKey", StringUtil.decode(workspaceKey));
        Principal caller = (Principal) getRequest().getSession().getAttribute("user.principal");

        // Owners and the "SystemAdministrator" role may change map properties; anyone else only
        // gets error "fail", with nothing changed.
        if (!acl.isOwner(caller) && !Role.isUserInRole(caller, "SystemAdministrator")) {

            error = "fail";

        } else {
            // Event listeners are updated and saved first, before any other property, and this
            // step reports "ok" or throws.
            error = updateMapEventListeners();
            Workspace workspace = ServerWorkspaceFactory.get(workspaceKey.trim());

            // Each setting below is compared with the stored value before being set, and a change
            // is added to doneActions for the audit entry.
            if (workspace.getProperty("legendType") == null || !workspace.getProperty("legendType").equals(getRequest().getParameter("legendType")))
                doneActions += "<Info>" + "LEGEND TYPE " + getRequest().getParameter("legendType") + "</Info>";

            workspace.setProperty("legendType", getRequest().getParameter("legendType"));

            String imageFormat = getRequest().getParameter("imageFormat");
            String currentImageFormat = workspace.getProperty("output.image.mime.type");

            // When no image format is posted, the configured "raster.format" value is used.
            if (imageFormat == null) imageFormat = Tools.getString("raster.format");

            if (currentImageFormat == null || !currentImageFormat.equals(imageFormat))
                doneActions += "<Info>" + "SET IMAGE FORMAT " + imageFormat + "</Info>";


            workspace.setProperty("output.image.mime.type", imageFormat);
            currentImageFormat = null;

            String enableOverride = getRequest().getParameter("enableOverride");

            if (workspace.getProperty("com.obbelio.map.loader.enable_off_overrides") == null ||
                    !workspace.getProperty("com.obbelio.map.loader.enable_off_overrides").equals(getRequest().getParameter("enableOverride")))
                doneActions += "<Info>" + "ENABLE OFF OVERRIDE " + getRequest().getParameter("enableOverride") + "</Info>";

            // An absent "enableOverride" parameter is stored as "false".
            if (enableOverride == null) {
                enableOverride = "false";
            }

            workspace.setProperty("com.obbelio.map.loader.enable_off_overrides", enableOverride);

            UpdateResolutionCommand cmd = new UpdateResolutionCommand();
            cmd.setWorkspaceKey(workspaceKey);

            // "newResolution" is parsed with new Integer; a missing or non-numeric value throws
            // NumberFormatException, which ends the method before the audit entry and the
            // redirect.
            if (workspace.getScreenResolution() != new Integer(getRequest().getParameter("newResolution")).intValue())
                doneActions += "<Info>" + "RESOLUTION " + getRequest().getParameter("newResolution") + "</Info>";

            cmd.setNewResolution(new Integer(getRequest().getParameter("newResolution")));
            cmd.execute();

            // The resolution command reports through isOperationCompletd(); if it did not
            // complete, the error flag becomes "fail" but the remaining settings are still
            // applied.
            if (!cmd.isOperationCompletd()) {
                error = "fail";
            }

            // The width and height are applied only when "tf_lg" is posted, and then "tf_ht" and
            // "dimensionsType" must be present too. Each number goes through Integer, so "0800" is
            // stored as "800".
            if (getRequest().getParameter("tf_lg") != null) {

                workspace.setProperty("map.width", "" + new Integer(getRequest().getParameter("tf_lg")).intValue());
                workspace.setProperty("map.height", "" + new Integer(getRequest().getParameter("tf_ht")).intValue());
                // "dimensionsType" equal to "4" marks the map as full size; any other value stores
                // "false".
                workspace.setProperty("map.size.full", getRequest().getParameter("dimensionsType").equals("4") ? "true" : "false");
                workspace.saveProperties();

                if (workspace.getProperty("map.width") == null || !workspace.getProperty("map.width").equals(getRequest().getParameter("tf_lg")))
                    doneActions += "<Info>" + "MAP WIDTH " + getRequest().getParameter("tf_lg") + "</Info>";

                if (workspace.getProperty("map.height") == null || !workspace.getProperty("map.height").equals(getRequest().getParameter("tf_ht")))
                    doneActions += "<Info>" + "MAP HEIGHT " + getRequest().getParameter("tf_ht") + "</Info>";

            }

            // The "size" parameter is optional and is stored only when posted.
            if (getRequest().getParameter("size") != null) {
                workspace.setProperty("wsnav_size", getRequest().getParameter("size"));
            }

            if (!cmd.isOperationCompletd()) {
                error = "fail";
            }

            Geoset geoset = workspace.getGeoset();
            String distanceUnit = getRequest().getParameter("distanceUnit");
            String xyUnit = getRequest().getParameter("xyUnit");

            // The units are compared ignoring case, and only a difference triggers rewriting the
            // workspace file.
            if (!distanceUnit.equalsIgnoreCase(geoset.getDisplayDistanceUnit()) ||
                    !xyUnit.equalsIgnoreCase(geoset.getDisplayXYUnit())) {

                log.info("processUpdateMapPropertiesCommand REWRITE WOR file");

                if (!geoset.getDisplayDistanceUnit().equals(distanceUnit))
                    doneActions += "<Info>" + "DISTANCE UNIT " + distanceUnit + "</Info>";

                if (!geoset.getDisplayXYUnit().equals(xyUnit))
                    doneActions += "<Info>" + "XY UNIT " + xyUnit + "</Info>";

                geoset.setDisplayDistanceUnit(distanceUnit);
                geoset.setDisplayXYUnit(xyUnit);
                Writer writer;
                // The first file returned by WorkspaceUtils.getWorFiles for the workspace folder
                // is overwritten, encoded in the workspace charset.
                writer = new OutputStreamWriter(new FileOutputStream(WorkspaceUtils.getWorFiles(
                        new File(workspace.getPath()))[0]), workspace.getCharset());
                try {
                    // After the file is written the workspace is removed from the factory's
                    // memory.
                    WORWriter worWriter = new WORWriter(workspace);
                    worWriter.write(writer);
                    ServerWorkspaceFactory.freeWorkspaceOfMemory(workspace.getKey());
                } finally {
                    // The writer is closed in finally, so the file handle is released even when
                    // writing fails.
                    writer.close();
                }
            }
            // Stores the properties set earlier in this branch: legend type, image format,
            // override flag and navigator size.
            workspace.saveProperties();
        }

        String logMessage = "<Desc>UpdateMapProperties</Desc>" +
                doneActions +
                "<Caller>" + ((Principal) getRequest().getSession().getAttribute("user.principal")).getName() + "</Caller>" +
                "<Project>" + StringUtil.decode(workspaceKey) + "</Project>" +
                "<Successfully>" + (!error.equals("fail") ? "yes" : "no") + "</Successfully>" +
                "<RemoteAddress>" + getRequest().getRemoteAddr() + "</RemoteAddress>" +
                "<RemoteUser>" + getRequest().getRemoteUser() + "</RemoteUser>" +
                "<HostName>" + getRequest().getHeader("HOST") + "</HostName>" +
                "<Referer>" + getRequest().getHeader("REFERER") + "</Referer>";

        log4jLogger.info(logMessage);

        getResponse().sendRedirect(
                getRequest().getScheme() + "://" + getRequest().getHeader("HOST") +
                        getRequest().getContextPath() +
                        "/ui/base/edit/design/MapPropertiesService.jsp?error=" + error + "&workspaceKey=" + workspaceKey);
    }

    /**
     * The "mapEventListeners" property is replaced and saved only when that parameter is posted;
     * the method returns "ok" whenever it does not throw.
     */
    private String updateMapEventListeners() throws Exception {

        String error;
        HttpServletRequest request = getRequest();
        Workspace workspace = ServerWorkspaceFactory.get(workspaceKey.trim());
        String mapEventListeners = request.getParameter("mapEventListeners");
        if (mapEventListeners != null) {
            workspace.removeProperty("mapEventListeners");
            workspace.setProperty("mapEventListeners", mapEventListeners);
            workspace.saveProperties();
        }
        error = "ok";
        return error;
    }

    public void processUpdateSendToFriendCommand() throws Exception {

        try {
            Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);
            // The four send-to-friend settings are copied straight from the parameters; none of
            // them is checked for presence.
            workspace.setProperty("sendtofriend.mailhost", getRequest().getParameter("mailhost"));
            workspace.setProperty("sendtofriend.www", getRequest().getParameter("www"));
            workspace.setProperty("sendtofriend.webname", getRequest().getParameter("webname"));
            workspace.setProperty("sendtofriend.mailreply", getRequest().getParameter("mailreply"));
            workspace.saveProperties();

            String className = getRequest().getParameter("customizer");
            MapToolCustomizer customizer = Class.forName(className, false, getClass().getClassLoader()).asSubclass(MapToolCustomizer.class).newInstance();
            getRequest().setAttribute("workspaceKey", workspaceKey);
            customizer.process(getRequest(), getResponse());

        } catch (Exception e) {
            throw new MapException(workspaceKey, e);
        }
    }

    public void processUpdateExportKmlCommand() throws Exception {

        try {
            // Nothing is stored here; all the work is left to the customizer class named in the
            // request.
            String className = getRequest().getParameter("customizer");
            MapToolCustomizer customizer = Class.forName(className, false, getClass().getClassLoader()).asSubclass(MapToolCustomizer.class).newInstance();
            getRequest().setAttribute("workspaceKey", workspaceKey);
            customizer.process(getRequest(), getResponse());

        } catch (Exception e) {
            throw new MapException(workspaceKey, e);
        }
    }

    public void processUpdateOverviewCommand() throws Exception {

        try {
            Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);

            // Each of the five overview settings is trimmed and stored only when posted, so an
            // absent parameter keeps its previous value.
            if (getRequest().getParameter("width") != null)
                workspace.setProperty("overview.width", getRequest().getParameter("width").trim());

            if (getRequest().getParameter("height") != null)
                workspace.setProperty("overview.height", getRequest().getParameter("height").trim());

            if (getRequest().getParameter("hoffset") != null)
                workspace.setProperty("overview.hoffset", getRequest().getParameter("hoffset").trim());

            if (getRequest().getParameter("voffset") != null)
                workspace.setProperty("overview.voffset", getRequest().getParameter("voffset").trim());

            if (getRequest().getParameter("overviewKey") != null)
                workspace.setProperty("overview.key", getRequest().getParameter("overviewKey").trim());

            workspace.saveProperties();

            String className = getRequest().getParameter("customizer");
            MapToolCustomizer customizer = Class.forName(className, false, getClass().getClassLoader()).asSubclass(MapToolCustomizer.class).newInstance();
            getRequest().setAttribute("workspaceKey", workspaceKey);
            customizer.process(getRequest(), getResponse());

        } catch (Exception e) {
            throw new MapException(workspaceKey, e);
        }
    }

    public void processUpdateHotLinkToolTipCommand() throws Exception {

        try {
            Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);
            // All four tooltip properties are removed first, so only the settings posted in this
            // request remain after saving.
            workspace.removeProperty("hotlinktooltips.table");
            workspace.removeProperty("hotlinktooltips.textfield");
            workspace.removeProperty("hotlinktooltips.urlfield");
            workspace.removeProperty("hotlinktooltips.maxElements");
            // The table is stored as the name of the layer found by "tableSelect"; if no layer
            // matches, the exception goes to MapException before saveProperties, so the removals
            // above are not saved.
            workspace.setProperty("hotlinktooltips.table", workspace.getGeoset().findLayerByName(getRequest().getParameter("tableSelect")).getName());
            // The text and URL fields are stored only when both the checkbox parameter and its
            // select parameter are posted.
            if (getRequest().getParameter("textField") != null && getRequest().getParameter("textFieldSelect") != null)
                workspace.setProperty("hotlinktooltips.textfield", getRequest().getParameter("textFieldSelect"));
            if (getRequest().getParameter("urlField") != null && getRequest().getParameter("urlFieldSelect") != null)
                workspace.setProperty("hotlinktooltips.urlfield", getRequest().getParameter("urlFieldSelect"));
            if (getRequest().getParameter("maxElements") != null) {
                // maxElements is stored only if it parses as an int: "12" is stored as "12", while
                // "abc" is skipped without an error and the property stays removed.
                try {
                    workspace.setProperty("hotlinktooltips.maxElements", Integer.parseInt(getRequest().getParameter("maxElements")) + "");
                } catch (Exception e) {
                }
            }
            workspace.saveProperties();

            String className = getRequest().getParameter("customizer");
            MapToolCustomizer customizer = Class.forName(className, false, getClass().getClassLoader()).asSubclass(MapToolCustomizer.class).newInstance();
            getRequest().setAttribute("workspaceKey", workspaceKey);
            customizer.process(getRequest(), getResponse());

        } catch (Exception e) {
            throw new MapException(workspaceKey, e);
        }
    }


    public void processSaveListCommand() throws Exception {

        String error = "ok";
        try {

            // This local key from the request parameter hides the field inside the try block,
            // while the customizer attribute and the redirect below use the field.
            String workspaceKey = getRequest().getParameter("workspaceKey");

            SaveViewListCommand cmd = new SaveViewListCommand();
            cmd.setRequest(getRequest());
            cmd.setWorkspace(ServerWorkspaceFactory.get(workspaceKey));
            cmd.execute();

            String className = getRequest().getParameter("customizer");
            MapToolCustomizer customizer = Class.forName(className, false, getClass().getClassLoader()).asSubclass(MapToolCustomizer.class).newInstance();
            getRequest().setAttribute("workspaceKey", this.workspaceKey);
            customizer.process(getRequest(), getResponse());

            // After the view list is saved and the customizer has run, WorkspaceEditorCommand is
            // run for the same key.
            WorkspaceEditorCommand cmd2 = new WorkspaceEditorCommand();
            cmd2.setWorkspaceKey(workspaceKey);
            cmd2.execute();

        } catch (Exception e) {
            error = "fail";
        }

        getResponse().sendRedirect(
                getRequest().getScheme() + "://" + getRequest().getHeader("HOST") +
                        getRequest().getContextPath() +
                        "/ui/base/edit/design/tools/nv/NameViewEditorService.jsp?workspaceKey=" + workspaceKey + "&error=" + error);
    }

    public void processUpdateMapToolStatusWithButtonListCommand() throws Exception {

        String error = "ok";
        String type = "";

        try {
            // Every tool-use property is removed and saved before the button list is read, so a
            // later failure leaves all tools switched off.
            setAllButtonPropertyUseAtFalse();

            Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);
            type = getRequest().getParameter("buttonList");

            ResourceBundle resourceBundle = ResourceBundle.getBundle("com.obbelio.map.tools.ToolsConf");
            // The resource bundle value for "<buttonList>.button" lists groups in braces, each
            // holding class names separated by commas.
            String mapToolsList = resourceBundle.getString(type + ".button");
            StringTokenizer stGroup = new StringTokenizer(mapToolsList);

            // Tracing "{a.B,c.D}{e.F}": the first nextToken("}") yields "{a.B,c.D"; the brace is
            // replaced by a space and trimmed, and splitting on commas gives "a.B" and "c.D". The
            // next group yields "e.F". A space after a comma stays in the class name.
            while (stGroup.hasMoreTokens()) {
                String group = stGroup.nextToken("}");
                group = group.replace('{', ' ');
                StringTokenizer st = new StringTokenizer(group.trim());

                while (st.hasMoreTokens()) {
                    String mapToolInfoClassName = st.nextToken(",");
                    // Each listed class gets the property "tool.<class name>.use" set to "true"
                    // and is instantiated so that its checkConfig can run for this workspace.
                    String key = "tool." + mapToolInfoClassName + ".use";
                    MapToolInfo mapToolInfo = (MapToolInfo) Class.forName(mapToolInfoClassName).newInstance();
                    workspace.setProperty(key, "true");
                    mapToolInfo.checkConfig(workspaceKey);
                }
            }

            // Choosing a button list always switches the navigator type to "classic".
            workspace.setProperty("navigator.type", "classic");
            workspace.saveProperties();

        } catch (Exception e) {
            log.error("", e);
            error = "fail";
        }

        String logMessage = "<Desc>UpdateNavigationMode</Desc>" +
                "<Info>" + "MODE " + type + "</Info>" +
                "<Caller>" + ((Principal) getRequest().getSession().getAttribute("user.principal")).getName() + "</Caller>" +
                "<Project>" + StringUtil.decode(workspaceKey) + "</Project>" +
                "<Successfully>" + (!error.equals("fail") ? "yes" : "no") + "</Successfully>" +
                "<RemoteAddress>" + getRequest().getRemoteAddr() + "</RemoteAddress>" +
                "<RemoteUser>" + getRequest().getRemoteUser() + "</RemoteUser>" +
                "<HostName>" + getRequest().getHeader("HOST") + "</HostName>" +
                "<Referer>" + getRequest().getHeader("REFERER") + "</Referer>";

        log4jLogger.info(logMessage);
        getResponse().sendRedirect(
                getRequest().getScheme() + "://" + getRequest().getHeader("HOST") +
                        getRequest().getContextPath() +
                        "/ui/base/edit/design/tools/ToolsService.jsp?workspaceKey=" + workspaceKey +
                        "&error=" + error +
                        "&buttonList=" + type);
    }

    /**
     * Removes rather than sets to false every property whose name starts with "tool" and ends with
     * "use", for example "tool.x.Y.use", and saves the result.
     */
    private void setAllButtonPropertyUseAtFalse() throws Exception {
        Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);
        Enumeration propertyNames = workspace.getProperties().propertyNames();

        while (propertyNames.hasMoreElements()) {
            String pName = propertyNames.nextElement().toString();
            if (pName.startsWith("tool") && pName.endsWith("use")) {
                workspace.removeProperty(pName);
            }
        }
        workspace.saveProperties();
    }

    private void updateMapToolStatusClassic() throws Exception {
    }

    public void processUpdateMapToolStatusCommand() throws Exception {
        updateMapToolStatusClassic();
    }


    public void processAddAccessCommand() throws Exception {

        // The decoded key is used for both the SQL statements and the ACL, so it is decoded once
        // here.
        String decodedKey = StringUtil.decode(workspaceKey);
        Principal caller = (Principal) getRequest().getSession().getAttribute("user.principal");
        String doneActions = "";
        String error = "ok";

        ResultSet rs = null;
        PreparedStatement pstmt = null;
        boolean bRegisterProject;

        // The connection is closed in the outer finally block, whatever happens in the select or
        // the insert.
        Connection db = StatsDataSource.getDataSource().getConnection();

        try {

            try {
                // The project is registered by running the configured insert only when the
                // configured select returns no row for the key; after that the ACL lookup below
                // can find the project.
                pstmt = db.prepareStatement(StatsDataSource.getSQLProperty(this, "processAddAccessCommand.select"));
                pstmt.setString(1, decodedKey);
                rs = pstmt.executeQuery();
                bRegisterProject = !rs.next();
            } finally {
                if (rs != null) rs.close();
                if (pstmt != null) pstmt.close();
            }

            if (bRegisterProject) {
                try {
                    pstmt = db.prepareStatement(StatsDataSource.getSQLProperty(this, "processAddAccessCommand.insert"));
                    pstmt.setString(1, decodedKey);
                    pstmt.executeUpdate();
                } finally {
                    if (pstmt != null) pstmt.close();
                }
            }

        } finally {
            db.close();
        }

        Acl acl = AclFactory.get(StatsDataSource.getDataSource(), "pnsProjectsAcl", "workspaceKey", decodedKey);

        // Owners and the "SystemAdministrator" role may grant access; for anyone else nothing is
        // granted and the error flag becomes "fail".
        if (!acl.isOwner(caller) && !Role.isUserInRole(caller, "SystemAdministrator")) {
            error = "fail";
        } else {
            AddAccessCommand cmd = new AddAccessCommand();
            cmd.setCaller(caller);
            cmd.setPrincipals(getRequest().getParameterValues("principals"));

            // The parameter values are read a second time only to list the target principals and,
            // further down, the permissions in the audit entry.
            String[] principals = getRequest().getParameterValues("principals");
            if (principals != null)
                for (int n = 0; n < principals.length; n++)
                    doneActions += "<TargetPrincipal>" + principals[n] + "</TargetPrincipal>";

            cmd.setPermissions(getRequest().getParameterValues("permissions"));
            String[] permissions = getRequest().getParameterValues("permissions");

            if (permissions != null)
                for (int n = 0; n < permissions.length; n++)
                    doneActions += "<Permission>" + permissions[n] + "</Permission>";

            cmd.setTableAcl("pnsProjectsAcl");

            cmd.setKeyName("workspaceKey");
            cmd.setKeyValue(decodedKey);
            cmd.execute();

            // Missing principals or permissions count as failure even when the command reports
            // completion.
            if (!cmd.isOpertionCompleted() || permissions == null || principals == null) {
                error = "fail";
            }

        }

        String logMessage = "<Desc>AddWorkspacePermissions</Desc>" +
                "<Caller>" + caller.getName() + "</Caller>" +
                doneActions +
                "<Project>" + decodedKey + "</Project>" +
                "<Successfully>" + (error.equals("ok") ? "yes" : "no") + "</Successfully>" +
                "<RemoteAddress>" + getRequest().getRemoteAddr() + "</RemoteAddress>" +
                "<RemoteUser>" + getRequest().getRemoteUser() + "</RemoteUser>" +
                "<HostName>" + getRequest().getHeader("HOST") + "</HostName>" +
                "<Referer>" + getRequest().getHeader("REFERER") + "</Referer>";

        log4jLogger.info(logMessage);
        getResponse().sendRedirect(
                getRequest().getScheme() + "://" + getRequest().getHeader("HOST") +
                        getRequest().getContextPath() +
                        "/ui/base/edit/access/AuthorizationService.jsp?error=" + error +
                        "&workspaceKey=" + workspaceKey);
    }

    public void processModifyAccessCommand() throws Exception {

        Principal caller = (Principal) getRequest().getSession().getAttribute("user.principal");
        String[] permissions = getRequest().getParameterValues("permissions");

        ModifyAccessCommand cmd = new ModifyAccessCommand();

        String permissionsList = "";
        String error = "ok";

        cmd.setCaller(caller);
        // No ownership check is made here; the caller is handed to the command along with the
        // target principal and the new permissions.
        cmd.setPrincipal(getRequest().getParameter("principal"));
        cmd.setPermissions(permissions);
        cmd.setTableAcl("pnsProjectsAcl");
        cmd.setKeyName("workspaceKey");
        cmd.setKeyValue(StringUtil.decode(workspaceKey));

        try {
            cmd.execute();
        } catch (LastOwnerException e) {

            getResponse().sendRedirect(
                    getRequest().getScheme() + "://" + getRequest().getHeader("HOST") +
                            getRequest().getContextPath() +
                            "/ui/base/edit/access/EditAccessService.jsp" +
                            "?principal=" + getRequest().getParameter("principal") +
                            "&workspaceKey=" + workspaceKey +
                            "&error=needAtLeastOneOwner");

            return;
        }

        error = cmd.isOperationCompleted() ? "ok" : "fail";

        if (permissions != null)
            for (int n = 0; n < permissions.length; n++)
                permissionsList += "<Permission>" + permissions[n] + "</Permission>";

        String logMessage = "<Desc>ModifyWorkspacePermissions</Desc>" +
                "<Caller>" + ((Principal) getRequest().getSession().getAttribute("user.principal")).getName() + "</Caller>" +
                permissionsList +
                "<Project>" + StringUtil.decode(workspaceKey) + "</Project>" +
                "<Successfully>" + (error.equals("ok") ? "yes" : "no") + "</Successfully>" +
                "<RemoteAddress>" + getRequest().getRemoteAddr() + "</RemoteAddress>" +
                "<RemoteUser>" + getRequest().getRemoteUser() + "</RemoteUser>" +
                "<HostName>" + getRequest().getHeader("HOST") + "</HostName>" +
                "<Referer>" + getRequest().getHeader("REFERER") + "</Referer>";

        log4jLogger.info(logMessage);

        // The ACL is read after the change, so a caller who has just reduced their own rights is
        // sent to a page matching their new rights.
        Acl acl = AclFactory.get(StatsDataSource.getDataSource(), "pnsProjectsAcl", "workspaceKey", StringUtil.decode(workspaceKey));

        // Neither owner nor viewer goes to the project list, a viewer who is not an owner goes to
        // the project page, and an owner goes to the authorization page.
        if (!acl.isOwner(caller) && !acl.checkPermission(caller, new PermissionImpl("view"))) {

            getResponse().sendRedirect(
                    getRequest().getScheme() + "://" + getRequest().getHeader("HOST") +
                            getRequest().getContextPath() +
                            "/ui/base/pub/projects/projectList.do" +
                            "?workspaceKey=" + workspaceKey +
                            "&error=" + error);

        } else if (!acl.isOwner(caller)) {

            getResponse().sendRedirect(
                    getRequest().getScheme() + "://" + getRequest().getHeader("HOST") +
                            getRequest().getContextPath() +
                            "/ui/base/pub/edit/ProjectService.jsp" +
                            "?workspaceKey=" + workspaceKey +
                            "&error=" + error);

        } else {

            getResponse().sendRedirect(
                    getRequest().getScheme() + "://" + getRequest().getHeader("HOST") +
                            getRequest().getContextPath() +
                            "/ui/base/edit/access/AuthorizationService.jsp" +
                            "?workspaceKey=" + workspaceKey +
                            "&error=" + error);
        }
    }

    public void processDeleteAccessCommand() throws Exception {

        String redirect = getRequest().getScheme() + "://" + getRequest().getHeader("HOST") + getRequest().getContextPath();
        Principal caller = (Principal) getRequest().getSession().getAttribute("user.principal");
        // "params" is read twice, once for the command and once to list the targets in the audit
        // entry; both reads give the same values.
        String[] principals = getRequest().getParameterValues("params");

        DeleteAccessCommand cmd = new DeleteAccessCommand();

        String[] targets = getRequest().getParameterValues("params");
        String targetPrincipals = "";

        cmd.setCaller(caller);
        cmd.setPrincipals(principals);
        cmd.setTableAcl("pnsProjectsAcl");
        cmd.setKeyName("workspaceKey");
        cmd.setKeyValue(StringUtil.decode(workspaceKey));

        try {
            cmd.execute();
        } catch (LastOwnerException e) {

            getResponse().sendRedirect(redirect + "/ui/base/edit/access/AuthorizationService.jsp" + "?principal=" + getRequest().getParameter("principal") +
                    "&workspaceKey=" + workspaceKey +
                    "&error=needAtLeastOneOwner");

            return;
        }

        for (int n = 0; n < targets.length; n++)
            targetPrincipals += "<TargetPrincipal>" + targets[n] + "</TargetPrincipal>";

        // This entry always reports success, because a failure either takes the return above or
        // leaves the method with an exception.
        String logMessage = "<Desc>RemoveWorkspacePermissions</Desc>" +
                targetPrincipals +
                "<Caller>" + ((Principal) getRequest().getSession().getAttribute("user.principal")).getName() + "</Caller>" +
                "<Project>" + StringUtil.decode(workspaceKey) + "</Project>" +
                "<Successfully>" + ("yes") + "</Successfully>" +
                "<RemoteAddress>" + getRequest().getRemoteAddr() + "</RemoteAddress>" +
                "<RemoteUser>" + getRequest().getRemoteUser() + "</RemoteUser>" +
                "<HostName>" + getRequest().getHeader("HOST") + "</HostName>" +
                "<Referer>" + getRequest().getHeader("REFERER") + "</Referer>";

        log4jLogger.info(logMessage);

        // As in the modify handler, the ACL is read after the removal to pick the target page from
        // the caller's remaining rights.
        Acl acl = AclFactory.get(StatsDataSource.getDataSource(), "pnsProjectsAcl", "workspaceKey", StringUtil.decode(workspaceKey));

        if (!acl.isOwner(caller) && !acl.checkPermission(caller, new PermissionImpl("view"))) {

            getResponse().sendRedirect(
                    redirect +
                            "/ui/base/pub/projects/projectList.do" +
                            "?workspaceKey=" + workspaceKey +
                            "&error=ok");

        } else if (!acl.isOwner(caller)) {

            getResponse().sendRedirect(
                    redirect +
                            "/ui/base/pub/edit/ProjectService.jsp" +
                            "?workspaceKey=" + workspaceKey +
                            "&error=ok");

        } else {

            getResponse().sendRedirect(
                    redirect +
                            "/ui/base/edit/access/AuthorizationService.jsp" +
                            "?workspaceKey=" + workspaceKey +
                            "&error=ok"
            );
        }
    }


    public void processUpdateNavigatorTypeCommand() throws Exception {

        String error = "ok";

        // The type is stored exactly as posted, with no check against the known navigator types.
        Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);
        workspace.setProperty("navigator.type", getRequest().getParameter("type"));
        workspace.saveProperties();

        String logMessage = "<Desc>UpdateNavigatorType</Desc>" +
                "<Caller>" + ((Principal) getRequest().getSession().getAttribute("user.principal")).getName() + "</Caller>" +
                "<Project>" + StringUtil.decode(workspaceKey) + "</Project>" +
                "<Info>" + "NAVIGATOR TYPE " + getRequest().getParameter("type") + "</Info>" +
                "<Successfully>" + (error.equals("ok") ? "yes" : "no") + "</Successfully>" +
                "<RemoteAddress>" + getRequest().getRemoteAddr() + "</RemoteAddress>" +
                "<RemoteUser>" + getRequest().getRemoteUser() + "</RemoteUser>" +
                "<HostName>" + getRequest().getHeader("HOST") + "</HostName>" +
                "<Referer>" + getRequest().getHeader("REFERER") + "</Referer>";

        log4jLogger.info(logMessage);
        getResponse().sendRedirect(
                getRequest().getScheme() + "://" + getRequest().getHeader("HOST") +
                        getRequest().getContextPath() +
                        "/ui/base/edit/design/tools/ToolsService.jsp?workspaceKey=" + workspaceKey +
                        "&error=" + error +
                        "&type=" + getRequest().getParameter("type"));
    }

    /**
     * Any failure only sets "fail"; this handler writes no audit entry.
     */
    public void processUpdateNavigatorColorCommand() throws Exception {

        String error = "ok";

        try {

            Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);
            workspace.setProperty("navigatorColor", getRequest().getParameter("navigatorColor"));
            workspace.saveProperties();

        } catch (Exception e) {
            error = "fail";
        }

        getResponse().sendRedirect(
                getRequest().getScheme() + "://" + getRequest().getHeader("HOST") +
                        getRequest().getContextPath() +
                        "/ui/base/edit/design/ModelsService.jsp" +
                        "?workspaceKey=" + workspaceKey +
                        "&error=" + error);
    }


    public void processLayerInfoCommand() throws Exception {

        // Reads the workspace and the layer from request parameters rather than the field; the
        // redirect passes both values on in its query string.
        Workspace workspace = ServerWorkspaceFactory.get(getRequest().getParameter("workspaceKey"));
        workspace.getGeoset().findLayerByID(getRequest().getParameter("layerID"));

        String base = getRequest().getScheme() + "://" + getRequest().getHeader("HOST") + getRequest().getContextPath() + "/";

        getResponse().sendRedirect(base + "ui/base/pub/edit/content/LayersInfosService.jsp" +
                "?workspaceKey=" + getRequest().getParameter("workspaceKey") + "&layerID=" + getRequest().getParameter("layerID"));
    }

    public void processShowLayerCommand() throws Exception {

        String mapInstanceKey;

        try {
            getRequest().getParameter("workspaceKey");
            String[] params = getRequest().getParameterValues("params");

            // ShowLayerCommand builds a MapWrapper for the given layers; MapStore registers it in
            // the session and returns the key the included page uses to find it.
            ShowLayerCommand slc = new ShowLayerCommand();
            slc.setWorkspaceKey(workspaceKey);
            slc.setParams(params);
            slc.setRoot(getRequest().getParameter("root"));
            slc.execute();

            MapWrapper mapWrapper = slc.getMapWrapper();
            mapInstanceKey = MapStore.createMapWrapper(mapWrapper, getRequest().getSession()).toString();
            getRequest().setAttribute("mapInstanceKey", mapInstanceKey);

            include("/ui/custom/navigator/js/JSNavigatorContent.jsp");

        } catch (FileNotSupportedException e) {

            include("/ui/custom/AppError.jsp?error=fileTypeNotSupported&errorMessage=" + e.getMessage());

        } catch (Exception e) {
            // An exception whose message contains "seamed table" renders the seamless-table error
            // page; every other exception becomes MapException.
            if (e.getMessage() != null && e.getMessage().indexOf("seamed table") != -1) {
                include("/ui/custom/AppError.jsp?error=seamlessTable");
            } else {
                throw new MapException(workspaceKey, e);
            }
        }
    }

    public void processShowTableCommand() throws Exception {

        String mapInstanceKey;
        String[] params = null;

        try {

            // A "params" request attribute takes precedence over the request parameter, which lets
            // an earlier forward or include supply the table list.
            params = (String[]) getRequest().getAttribute("params");
            if (params == null)
                params = getRequest().getParameterValues("params");

            // Unlike the layer handler, no workspace key is given to ShowTableCommand; the field
            // is used only when wrapping exceptions.
            ShowTableCommand stc = new ShowTableCommand();
            stc.setParams(params);
            stc.setRoot(getRequest().getParameter("root"));
            stc.execute();

            MapWrapper mapWrapper = stc.getMapWrapper();
            mapInstanceKey = MapStore.createMapWrapper(mapWrapper, getRequest().getSession()).toString();
            getRequest().setAttribute("mapInstanceKey", mapInstanceKey);

            include("/ui/custom/navigator/js/JSNavigatorContent.jsp");

        } catch (FileNotSupportedException e) {

            include("/ui/custom/AppError.jsp?error=fileTypeNotSupported&errorMessage=" + e.getMessage());

        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().indexOf("seamed table") != -1) {
                include("/ui/custom/AppError.jsp?error=seamlessTable");
            } else {
                throw new MapException(workspaceKey, e);
            }
        }
    }

    public void processShowCustomMapSymbolCommand() throws Exception {

        String path = getRequest().getParameter("path");
        // Relative paths are resolved against the Custom symbols folder under "filesHome"; an
        // absolute path is kept as given and still has to pass the folder check.
        File customMapSymbolsFolder = new File(Tools.getString("filesHome") + "/WEB-INF/classes/symbols/Custom");
        File file = new File(path);
        if (!file.isAbsolute()) {
            file = new File(customMapSymbolsFolder, path);
        }
        // For the folder "/f/symbols/Custom", the path "../x.gif" resolves to "/f/symbols/x.gif",
        // which is outside the folder, so the response is 403 Forbidden.
        if (!isInsideFolder(file, customMapSymbolsFolder)) {
            getResponse().sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        OutputStream os = getResponse().getOutputStream();
        writeFile(os, file);
    }

    private boolean isInsideFolder(File file, File folder) throws IOException {
        // Canonical paths resolve ".." and symbolic links. The trailing separator keeps a sibling
        // such as "/f/symbols/CustomExtra/a.gif" from matching the prefix "/f/symbols/Custom".
        String folderPath = folder.getCanonicalPath();
        if (!folderPath.endsWith(File.separator)) {
            folderPath += File.separator;
        }
        return file.getCanonicalPath().startsWith(folderPath);
    }

    private void writeFile(OutputStream os, File file) throws IOException {

        // Copies in chunks of 102400 bytes until read returns -1; only the input stream is closed
        // here, and the output stream is left open for the caller.
        int bufferSize = 1024 * 100;
        byte[] buffer = new byte[bufferSize];
        InputStream is = null;

        is = new FileInputStream(file);

        try {
            for (int bytesRead; (bytesRead = is.read(buffer)) != -1; ) {
                os.write(buffer, 0, bytesRead);
            }
        } finally {
            is.close();
        }
    }

    public void processDownLoadCustomMapSymbolCommand() throws Exception {

        String symbolName = getRequest().getParameter("symbolName");
        String customMapSymbolsFolder = Tools.getString("filesHome") + "/WEB-INF/classes/symbols/Custom";
        CustomSymbolLocator locator = new CustomSymbolLocator(new File(customMapSymbolsFolder));

        // The file is found by CustomSymbolLocator, given the symbol name and the Custom folder.
        File file = locator.locate(symbolName);

        // Only GIF and JPEG names are sent, as a download attachment with the file length set; any
        // other file gets 403 Forbidden.
        if (isImageFile(file)) {
            getResponse().setContentType("application/octet-stream");
            getResponse().setHeader("Content-Disposition", "attachment; filename=" + file.getName() + ";");
            getResponse().setHeader("Cache-Control", "private, must-revalidate");
            getResponse().setContentLength(Math.round(file.length()));
            writeFile(getResponse().getOutputStream(), file);
        } else {
            getResponse().sendError(HttpServletResponse.SC_FORBIDDEN);
        }
        // The audit entry is written whether the symbol was sent or refused, and it has no
        // Successfully tag.
        String logMessage = "<Desc>DownloadCustomMapSymbols</Desc>" + "<Info>" + "SYMBOL NAME " + symbolName  + "</Info>"
                + "<Caller>" + ((Principal) getRequest().getSession().getAttribute("user.principal")).getName() + "</Caller>" +
                "<RemoteAddress>" + getRequest().getRemoteAddr() + "</RemoteAddress>" +
                "<RemoteUser>" + getRequest().getRemoteUser() + "</RemoteUser>" +
                "<HostName>" + getRequest().getHeader("HOST") + "</HostName>" +
                "<Referer>" + getRequest().getHeader("REFERER") + "</Referer>";
        log4jLogger.info(logMessage);

    }

    /**
     * The extension test ignores case, so "Pin.GIF" passes while ".jpeg" and ".png" do not.
     */
    private boolean isImageFile(File file) {
        return file.getName().toLowerCase().endsWith(".gif") || file.getName().toLowerCase().endsWith(".jpg");
    }

}

/*
 * Struts action that creates a new project workspace on disk from request parameters. It picks the
 * name, generating one when the placeholder text was submitted, checks that the target directory
 * lies under workspacesHome and is unused, creates it, writes a .wor file from an empty workspace
 * with the chosen projection and transformed centre, then reloads it to set title, description,
 * tools and date properties and creates an owner ACL. On any exception the created directory is
 * deleted and the error forward returned; in every case the operation is logged with success "yes"
 * or "no".
 */
package com.obbelio.map.edit;

import com.obbelio.acl.AclEntryImpl;
import com.obbelio.acl.AclFactory;
import com.obbelio.jsptags.SetLocaleTag;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.log.OperationLogger;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.MapUtils;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.Zoom;
import com.obbelio.map.security.Permissions;
import com.obbelio.map.tools.MapToolInfo;
import com.obbelio.map.writer.wor.WORWriter;
import com.obbelio.util.FileUtil;
import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action to Create a new Project
 */
public class CreateProject extends Action {

    private static Log log = LogFactory.getLog(CreateProject.class);

    public ActionForward execute(ActionMapping mapping,
                                 ActionForm actionForm,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
            throws IOException {
        
        // Defaults to the error forward so every early return and the exception path go to
        // "error".
        ActionForward af = mapping.findForward("error");
        // Stays "no" unless the last step is reached; the finally block logs this value.
        String success = "no";
        Map props = new LinkedHashMap();
        // Read before the try so the finally logger has the caller even when setup fails.
        Principal caller = (Principal) request.getSession().
            getAttribute("user.principal");
        // Set only when this request made the directory, so cleanup never removes a pre-existing
        // one.
        File createdDir = null;
        
        try {
            Locale locale = SetLocaleTag.processLocale(request);
            ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.edit.edit", locale);
            // Preset so the path check's early return carries the invalid-name message.
            request.setAttribute("message", rb.getString("create_project.error.name_not_valid"));

            String workspaceKey = null;
            File f = null;
            // get project-name from form
            String projectName = request.getParameter("projectName");
            // Records the submitted name, not a generated one.
            props.put("name", projectName);

            if(projectName.equals(rb.getString("create_project.text_name_text"))) { 
                projectName = generateName(rb);
            }

            // The key is identical to the project name, as toWorkspaceKey returns it unchanged.
            workspaceKey = toWorkspaceKey(projectName);
            props.put("workspaceKey", workspaceKey);
            // check if workspaceKey is already in use
            String workspacesHome = Tools.getString("workspacesHome");
            // With workspacesHome unset both homeDir and f resolve against the working directory.
            File homeDir = new File(workspacesHome == null ? "" : workspacesHome);
            f = new File(workspacesHome, workspaceKey);
            // Rejects names escaping the home directory; "../other" canonicalises outside home,
            // and an empty name makes f equal home itself, which lacks the trailing separator
            // isInside requires.
            if (!isInside(homeDir, f) || !isInside(f, new File(f, workspaceKey + ".wor"))) {
                return af;
            }
            if (f.exists()) {
                request.setAttribute("message", rb.getString("create_project.error.name_is_in_use"));
                return af;
            } else {
                // Create directory
                if (f.mkdir()) {
                    createdDir = f;
                }
            }

            // generate empty workspace
            String creator = request.getSession(false).getAttribute("user.principal").toString();
           
            Workspace w = createEmptyWorkspace(creator, rb);

            // The stored key is encoded, while the directory and .wor file use the raw key.
            w.setKey(StringUtil.encode(workspaceKey));
            w.setPath(f.getCanonicalPath());
            w.getGeoset().setCoordSys("CoordSys Earth Projection " + request.getParameter("projectionTypes"));
            // perform transformation
            CoordTransform transf = new CoordTransform(CoordSys.createFromPRJ("1, 0"), CoordSys.createFromPRJ(request.getParameter("projectionTypes")));
            double[] center = new double[] {0.0, 0.0};
            // Placeholder values, overwritten by forward for the single point requested.
            double[] centerTransformed = new double[] {-1.0, -1.0};
            transf.forward(center, centerTransformed, 1);
            w.getGeoset().setCenter((float)centerTransformed[0],(float)centerTransformed[1]);
            // The file must be written before the reload below reads it; the finally block closes
            // the writer even if writing throws.
            Writer out = new FileWriter(new File(f, workspaceKey + ".wor"));
            try {
                WORWriter writer = new WORWriter(w);
                writer.write(out);
            } finally {
                out.close();
            }
            // reload the workspace from the written file
            w = ServerWorkspaceFactory.get(StringUtil.encode(workspaceKey));
            
            // Title, description, tools and properties are set on the reloaded instance and
            // persisted by saveProperties, not in the .wor file.
            w.setTitle(projectName);
            // generate short description
            String description = MessageFormat.format(rb.getString("create_project.description_string"), creator);            
            w.setDescription(description);       

            // Set default tools
            initTools(w);
            
            // add properties to the workspace
            w.setProperty("publishDate", System.currentTimeMillis() + "");
            // Copies publishDate so both properties hold the same millisecond timestamp.
            w.setProperty("date", w.getProperty("publishDate"));
            w.saveProperties();
           
            
            // Initialize the ACL associated with this workspace
            initAuthorization(workspaceKey, caller);

            af = mapping.findForward("done");
            request.setAttribute("workspaceKey", StringUtil.encode(workspaceKey));
            success = "yes";                                        
        } catch (Exception e) {
            // The exception object replaces the message string for the error page.
            request.setAttribute("message", e);
            log.error("", e);
            if (createdDir != null) {
                // Removes the directory recursively, including any partly written .wor file.
                FileUtil.deleteDirectory(createdDir.getPath());
            }
            return af;
        }
        finally {
            // Runs on early returns too, so rejected or duplicate names are logged with success
            // "no".
            OperationLogger ol = OperationLogger.getLogger();
            ol.log("CreateProject", caller, success, request, props);  
        }
        return af;
    }


    /**
     * Generate Default Name Project
     */
    private String generateName(ResourceBundle rb) {
        // Formats the base with 0, 1, 2, ... and returns the first name with no entry under
        // workspacesHome; if the names for 0 and 1 exist it returns the one for 2. It loops until
        // a free name appears.
        String base = rb.getString("create_project.default_name");
        int i = 0;
        while (true) {
            String s = MessageFormat.format(base, new Integer(i));
            File f = new File(Tools.getString("workspacesHome"), s);
            if (!f.exists()) {    
                return s;
            } else {
                i++;
            }
        }
    }

    /**
     * Generate workspaceKey from the Project name
     *
     */
    private String toWorkspaceKey(String projectName) { return projectName; }    

    /**
     * Tells whether a file lies below the given directory.
     */
    private static boolean isInside(File dir, File file) throws IOException {
        // Canonical paths resolve ".." segments and symbolic links before comparing.
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            // The separator stops a sibling matching by prefix: "/srv/ws" would otherwise accept
            // "/srv/wsx/a".
            dirPath += File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * Generate Empty Workspace
     */
    private Workspace createEmptyWorkspace(String creator, ResourceBundle rb) {
        // Most values are defaults; execute later replaces the coordinate system, centre and
        // description.
        Workspace w = ServerWorkspaceFactory.create();
        w.setTimeStamp(System.currentTimeMillis());
        Geoset g = new Geoset(null);
        g.setCenter(0, 0);              // default
        g.setCoordSys(CoordSys.longLatDatumless.createMapBasicString());   // default
        g.setDisplayAreaUnit("sq km");
        g.setDisplayDistanceUnit("km"); // default
        g.setDisplayScale("Zoom");      // default
        g.setDisplayXYUnit("m");        // default
        g.setPreserveScale("Scale");    // default
        // Default zoom width of 44000 km.
        g.setZoom(new Zoom(44000f, "km")); // default
        w.setGeoset(g);
        w.setDescription(MessageFormat.format(rb.getString("create_project.description_string"), creator));
        // Map window is 4 by 3 in metres.
        w.setMapWindowWidth(4);
        w.setMapWindowHeigth(3);
        w.setMapWindowUnit("m");
        w.setScreenResolution(MapUtils.DEFAULT_RESOLUTION);
        return w;
    }     

    /**
     * Sets a "tool.<class>.use" property per configured tool class, then fixed layer-dialog and
     * listener properties.
     */
    private void initTools(Workspace w) {
        // Initialize Map Tools
        String mapToolsList = Tools.getString("list.button.empty");

        // A missing list throws, which execute catches, removing the created directory.
        if (mapToolsList == null) {
            throw new NullPointerException();
        }
        StringTokenizer stGroup = new StringTokenizer(mapToolsList);      
        MapToolInfo mapToolInfo = null;
        while (stGroup.hasMoreTokens()) {
            // Groups are split on "}" and each "{" turned into a space, so "{a.B,c.D}{e.F}" yields
            // the groups "a.B,c.D" and "e.F", then their comma-separated class names.
            String group = stGroup.nextToken("}");
            group = group.replace('{',' ');
            StringTokenizer st = new StringTokenizer(group.trim());
            while (st.hasMoreTokens()) {
                String mapToolInfoClassName = st.nextToken(",");
                String key = "tool." + mapToolInfoClassName +".use";
                try {
                    // The property is set only after instantiation succeeds; a checkConfig failure
                    // leaves it "true". Each failure is logged and the loop continues.
                    mapToolInfo = (MapToolInfo) Class.forName(mapToolInfoClassName).newInstance();
                    w.setProperty(key, "true");
                    String workspaceKey = w.getKey();
                    mapToolInfo.checkConfig(workspaceKey);
                }
                catch (Exception e) {
                    log.error("", e);
                }
            }
        }
        // Add default layer dialog and listener properties
        w.setProperty("navigator.type", "classic");
        // These layer-dialog options are enabled whatever the configured tool list contains.
        w.setProperty("com.obbelio.map.tools.layers.client.LayersDialogMapToolInfo.tool.addLayer", "true");
        w.setProperty("com.obbelio.map.tools.layers.client.LayersDialogMapToolInfo.tool.layerLabel", "true");
        w.setProperty("com.obbelio.map.tools.layers.client.LayersDialogMapToolInfo.tool.layerSelectable", "true");
        w.setProperty("com.obbelio.map.tools.layers.client.LayersDialogMapToolInfo.tool.layerVisible", "true");
        w.setProperty("com.obbelio.map.tools.layers.client.LayersDialogMapToolInfo.tool.moveLayerDown", "true");
        w.setProperty("com.obbelio.map.tools.layers.client.LayersDialogMapToolInfo.tool.moveLayerUp", "true");
        w.setProperty("com.obbelio.map.tools.layers.client.LayersDialogMapToolInfo.tool.removeLayer", "true");
        w.setProperty("com.obbelio.map.tools.layers.client.LayersDialogMapToolInfo.tool.showLayerOptions", "true");
        w.setProperty("mapEventListeners", Tools.getString("list.loaderlistener.publish"));
    }    

    /**
     * Initialize the ACL associated with this workspace.
     *
     * @param  workspaceKey               The workspace key
     * @param  ownerPrincipal             The owner Principal
     * @exception  Exception              An exception
     */
    public void initAuthorization( String workspaceKey, Principal ownerPrincipal )
        throws Exception {
            // Create the ACL
            Acl acl = AclFactory.create(StatsDataSource.getDataSource(), "pnsProjectsAcl", 
                                        "workspaceKey", workspaceKey, ownerPrincipal);

            // Create the ACL entry.
            AclEntry aclEntry = new AclEntryImpl();
            // The owner's single entry grants OWNER, VIEW and DOWNLOAD permissions.
            aclEntry.addPermission(Permissions.OWNER);
            aclEntry.addPermission(Permissions.VIEW);
            aclEntry.addPermission(Permissions.DOWNLOAD);
            aclEntry.setPrincipal(ownerPrincipal);

            // Add the ACL entry to the ACL.
            acl.addEntry( ownerPrincipal, aclEntry );

    }
}

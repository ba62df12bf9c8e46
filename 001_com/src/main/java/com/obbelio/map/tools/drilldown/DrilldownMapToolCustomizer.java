/*
 * Saves the drilldown tool's settings from the editor form and redirects back to the editor page.
 * The checked tables, each layer's label column, the hierarchy manager and the optional zoom flag
 * go into one UpdateDrilldownCommand, which is executed first. Then every registered tool-info
 * class whose name contains "Drilldown" gets a "use" flag stored as a workspace property, and the
 * properties are saved. Any exception along the way only changes the reported status to "fail".
 */
package com.obbelio.map.tools.drilldown;

import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.tools.MapToolCustomizer;
import com.obbelio.map.tools.MapToolInfo;
import com.obbelio.map.tools.MapToolInfoFinder;
import com.obbelio.map.tools.drilldown.server.UpdateDrilldownCommand;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DrilldownMapToolCustomizer extends MapToolCustomizer {

    @Override
    public String getJSPEditor() {
		return "ui/base/edit/design/tools/drilldown/DrilldownEditorService.jsp";
    }

	/**
	 * Processes user's configuration request.
	 */
    @Override
    public void process(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        // This status becomes the error query parameter of the redirect; it stays "ok" unless some
        // step below throws.
        String error = "ok";
        try {            
            // convert the tables list into a comma separated string list
            String tablesList = ",";
            String[] tables = request.getParameterValues("tableCheck");

            // With no box checked, tablesList stays ",". Otherwise each name is comma-wrapped:
            // tables {"A","B"} build ",A,B,".
            if(tables != null) {
                for (int i = 0; i < tables.length; i++) {
                    tablesList = tablesList + tables[i] + ",";
                }

                // get rid of trailing comma
                if (tablesList.length() > 2) {
                    // Only the trailing comma goes and the leading one stays, so ",A,B," becomes
                    // ",A,B" and ",A," becomes ",A".
                    tablesList = tablesList.substring(0, tablesList.length() - 1);
                }
            }

            String workspaceKey = (String)request.getAttribute("workspaceKey");
            Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);
            Geoset geoset = workspace.getGeoset();

            UpdateDrilldownCommand cmd = new UpdateDrilldownCommand();

            // save display labels for each layer of the geoset
            for(int i=0; i<geoset.size(); i++) {
                // Appending "" turns the layer ID into text for the parameter name, for example
                // layerLabelColumn3. A missing parameter passes a null label column to the
                // command.
                String layerID = geoset.layerAt(i).getLayerID() + "";
                String labelColumn = request.getParameter("layerLabelColumn" + layerID);

                cmd.addLayerLabelColumn(labelColumn, layerID);
            }


            cmd.setWorkspaceKey(workspaceKey);
            cmd.setTablesInDrilldown(tablesList);
            cmd.setHierarchyManager(request.getParameter("hierarchyManager"));

            // The zoom flag is passed only when the form sent it, so an absent field leaves the
            // command's own value in place.
            if(request.getParameter("initWithZoom") != null) {
                cmd.setInitWithZoom(request.getParameter("initWithZoom"));
            }

            // The command runs before any tool flags are written. If it throws, no properties are
            // saved and the status becomes "fail".
            cmd.execute();

			Enumeration e = MapToolInfoFinder.getMapToolInfoFinder()
					.getMapToolInfos();
			while (e.hasMoreElements()) {
				// Each enumerated element is a Class that gets a fresh instance here. The locale
				// is set so the instance matches the user's session.
				MapToolInfo mapToolInfo = (MapToolInfo) ((Class) e
						.nextElement()).newInstance();
				mapToolInfo.setLocale((Locale) request.getSession()
						.getAttribute("preferredLocale"));

				String name = mapToolInfo.getClass().getName();
				String key = "use" + name;

				// Only class names containing "Drilldown" are touched. The flag is true only when
				// the "use<class name>" parameter reads "true" ignoring case; absent or other
				// values store "false" under "tool.<class name>.use".
				if (name.indexOf("Drilldown") != -1) {
					boolean use = new Boolean(request.getParameter(key))
							.booleanValue();

					key = "tool."
							+ mapToolInfo.getClass().getName()
							+ ".use";
					workspace.setProperty(key, use + "");
				}
			}
			
			// All property changes from the loop are persisted together in this one call.
			workspace.saveProperties();
        }
        catch (Exception e) {
            // The exception itself is discarded; the redirect carries only "fail".
            error = "fail";
        }

        String path = "/ui/base/edit/design/tools/drilldown/DrilldownEditorService.jsp";
        response.sendRedirect(request.getContextPath() + path + "?workspaceKey=" + request.getAttribute("workspaceKey") + "&error=" + error);
    }
}

/*
 * Describes the zoom-and-center tool to the map tool framework: its bundle, icon, toolbar,
 * navigator availability, customizer and the tag class that renders it. checkConfig writes a
 * default mode into the workspace.
 */
package com.obbelio.map.tools.status;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.tools.AbstractMapToolInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ZoomAndCenterComponentMapToolInfo extends AbstractMapToolInfo
{
    private static final Log log = LogFactory.getLog(ZoomAndCenterComponentMapToolInfo.class);
    public ZoomAndCenterComponentMapToolInfo()
    {
        super();
        this.bundleName="com.obbelio.map.tools.status.LocaleStrings";
        this.iconPath="js/openlayers/skin/base/images/tools/zoom_centre.gif";
        this.groupable=false;
        this.name="zoomandcenter";
        this.canBeUsedInBaseNavigator=false;
        this.canBeUsedInAdvancedNavigator=true;
        this.toolbar="options";
        this.customizerClass=ZoomAndCenterMapToolCustomizer.class;
    }
    public Class getMapToolClass()
    {
        return ZoomAndCenterToolTag.class;
    }

    public void checkConfig(String workspaceKey)
    {
        try
        {
            Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);
            String name = ZoomAndCenterComponentMapToolInfo.class.getName();
            // The property key is built from the full class name, the same key the configuration
            // and update classes in this package read. It is written only when absent, so a
            // configured mode is kept.
            if ( workspace.getProperty("tool." + name + ".mode") == null )
            {
                workspace.setProperty("tool." + name + ".mode", "classic");
            }
        }
        catch ( Exception e )
        {
            log.error(e);
        }
    }//end checkConfig()
}

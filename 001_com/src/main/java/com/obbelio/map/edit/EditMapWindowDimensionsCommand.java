/*
 * Works out the pixel size a workspace's map window should use and classifies where that size came
 * from. execute takes map.width/map.height from the workspace, or else the configured
 * mapWidth/mapHeight, and keeps the configured values as defaults. It then converts the
 * workspace's own window size to pixels and calls verifySource, which reads all of these values.
 * The getters report the results afterwards.
 */
package com.obbelio.map.edit;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.AbstractWorkspaceEditorCommand;
import com.obbelio.util.Tools;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;

import java.awt.Toolkit;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EditMapWindowDimensionsCommand extends AbstractWorkspaceEditorCommand {
    private static Log             log             = LogFactory.getLog(EditMapWindowDimensionsCommand.class);

    private int                    mapWidth;
    private int                    mapHeight;

    private int workspaceWidth;
    private int workspaceHeight;
    private int defaultWidth;
    private int defaultHeight;

    private String                 handler;
    private Locale                 locale;

    private String dimensionsSource = null;
    
    public void execute() throws Exception {
        if (!isReadyToCallExecute()) {
            throw new RuntimeException("command.not.ready");
        } 
        // Any failure, such as a non-numeric value making new Integer throw NumberFormatException,
        // is only logged; fields not yet reached keep their earlier values and dimensionsSource
        // may stay null.
        try {
            
            if(workspaceKey!=null)
                workspace = ServerWorkspaceFactory.get(workspaceKey);
            
            if (workspace.getProperty("map.width") != null && workspace.getProperty("map.height") != null) {// if we got map.width and map.height properties
                mapWidth = new Integer(workspace.getProperty("map.width")).intValue();
                mapHeight = new Integer(workspace.getProperty("map.height")).intValue();
            } else {
                // Both properties must be present; with only one of them, both sizes come from the
                // configuration.
                mapWidth = new Integer(Tools.getString("mapWidth")).intValue();
                mapHeight = new Integer(Tools.getString("mapHeight")).intValue();
            }
            
        	defaultWidth=new Integer(Tools.getString("mapWidth")).intValue();
            defaultHeight=new Integer(Tools.getString("mapHeight")).intValue();
            
            // Must precede verifySource, which compares mapWidth/mapHeight with the workspace size
            // computed here.
            dimensionsFromWorFile(workspace);
            verifySource();
        } catch (Throwable e) {
            log.error("", e);
        }
    }

    public void dimensionsFromWorFile(Workspace workspace) {
        int screenResolution = workspace.getScreenResolution();
        // A stored resolution of 0 means none was set, so the screen's dots per inch are used
        // instead.
        if (screenResolution == 0) {
            screenResolution = Toolkit.getDefaultToolkit().getScreenResolution();
        }

        LinearUnit lu1 = LinearUnit.inch;
        LinearUnit lu2 = UnitFactory.createLinearUnit(workspace.getMapWindowUnit());
        double inchWidth = lu1.convert(workspace.getMapWindowWidth(), lu2);
        double inchHeight = lu1.convert(workspace.getMapWindowHeigth(), lu2);

        // The inch value times dots per inch gives pixels, and the cast truncates: 4.51 inches at
        // 96 DPI is 432.96, stored as 432.
        workspaceWidth = (int) (inchWidth * screenResolution);
        workspaceHeight = (int) (inchHeight * screenResolution);
    }
    
    public void verifySource() {
        int configWidth=new Integer(Tools.getString("mapWidth")).intValue();
        int configHeight=new Integer(Tools.getString("mapHeight")).intValue();

        // map.size.full overrides every size comparison; if it is absent, mapFullSizeDefault
        // decides, and if that is absent too, the answer is true exactly when the workspace has no
        // map.width property.
        if (workspace.getProperty("map.size.full", Tools.getString("mapFullSizeDefault", (workspace.getProperty("map.width") == null)+"")).equals("true")){
        	dimensionsSource="full";
        }else{
            // This is tested before the workspace size, so a configured size equal to the
            // workspace's own pixel size is reported as default, not original.
            if(configWidth==mapWidth && configHeight==mapHeight) {
            dimensionsSource="default";
            }else{
                if(mapWidth==workspaceWidth && mapHeight==workspaceHeight)
                    dimensionsSource="original";
                else
                    dimensionsSource="custom";
            }
        }
    }
    
    public boolean isReadyToCallExecute() {
        // Either a key to look up or an already set workspace lets execute run.
        return workspaceKey != null || workspace!=null;
    }
    
    public String getDimensionsSource(){
    	return dimensionsSource;
    }
    
    public int getDefaultWidth(){
    	return defaultWidth;
    }
    
    public int getDefaultHeight(){
    	return defaultHeight;
    }
    
    public int getWorkspaceWidth(){
    	return workspaceWidth;
    }
    
    public int getWorkspaceHeight(){
    	return workspaceHeight;
    }
    
    public void setMapWidth(int mapWidth) {
        this.mapWidth = mapWidth;
    }

    public void setMapHeight(int mapHeight) {
        this.mapHeight = mapHeight;
    }
    
    public int getMapHeight() {
        return mapHeight;
    }

    public int getMapWidth() {
        return mapWidth;
    }

    public void setHandler(String handler) {
        this.handler = handler;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public String getHandler() {
        return handler;
    }
}
